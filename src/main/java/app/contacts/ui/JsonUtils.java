/*
 * Wraps org.json reads so that none of them throws. Every getter goes through value, which turns a
 * null object, a null key, a missing key and JSON null into null. Each getter then only checks the
 * Java type of what is left: Number values are converted, and string values are trimmed and
 * parsed.
 */
package app.contacts.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads server JSON without exceptions: each getter returns its default for a null object, a
 * missing key, a JSON null or a value of another type.
 */
public class JsonUtils {

    /** The object the text holds, or null when it is not a JSON object. */
    public static JSONObject parseObject(String text) {
        if (text == null) {
            return null;
        }
        // Text that is not a JSON object, such as "[1]" or "", makes the constructor throw, and
        // null is returned.
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object value(JSONObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        Object v = obj.opt(key);
        return v == JSONObject.NULL ? null : v;
    }

    public static String getString(JSONObject obj, String key, String defaultValue) {
        Object v = value(obj, key);
        // Values that are not strings are turned into text. Example: the number 5 gives "5", and a
        // nested object gives its JSON text.
        return v == null ? defaultValue : v.toString();
    }

    public static int getInt(JSONObject obj, String key, int defaultValue) {
        Object v = value(obj, key);
        if (v instanceof Number) {
            // intValue drops the fraction, so 3.9 gives 3.
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                // A string like "12.0" fails to parse and gives defaultValue, while the number
                // 12.0 gives 12.
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long getLong(JSONObject obj, String key, long defaultValue) {
        Object v = value(obj, key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** true/false, or a number (non-zero is true), or the strings "true"/"false"/"1"/"0". */
    public static boolean getBoolean(JSONObject obj, String key, boolean defaultValue) {
        Object v = value(obj, key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // The number is truncated before it is tested, so 0.5 counts as false.
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return false;
            }
        }
        return defaultValue;
    }

    public static JSONObject getJSONObject(JSONObject obj, String key, JSONObject defaultValue) {
        Object v = value(obj, key);
        return v instanceof JSONObject ? (JSONObject) v : defaultValue;
    }

    public static JSONArray optArray(JSONObject obj, String key, JSONArray defaultValue) {
        Object v = value(obj, key);
        return v instanceof JSONArray ? (JSONArray) v : defaultValue;
    }
}
