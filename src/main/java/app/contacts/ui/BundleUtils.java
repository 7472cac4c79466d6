/*
 * Reads and writes Bundle and Intent extras so call sites need no null checks. A null bundle,
 * intent or key reads as the default and makes a put do nothing. Every read goes through raw, then
 * toInt or toBoolean convert whatever type was stored. The read* variants return a BundleResult
 * that also says whether a usable value was found, so a caller can tell a stored value equal to
 * the default from a missing one. copyExtraToMap and toDebugString turn extras into text.
 */
package app.contacts.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.TreeSet;

/**
 * Null-safe reads and writes of Bundle and Intent extras. Numbers and booleans are read whatever
 * type they were put as: "12" reads as 12, "true"/"1" as true.
 */
public final class BundleUtils {

    /** Outcome of a read: whether the key was there, and its value in the asked type. */
    public static class BundleResult {
        /**
         * True only when the key held a value convertible to the asked type; a stored "abc" read
         * as int gives found false.
         */
        public boolean found;
        public String stringValue;
        public int intValue;
        public boolean booleanValue;
    }

    /**
     * Intent.getExtras gives null for an intent without extras, which the readers treat like a
     * missing key.
     */
    private static Bundle extras(Intent intent) {
        return intent != null ? intent.getExtras() : null;
    }

    private static Object raw(Bundle bundle, String key) {
        // A key stored with a null value and an absent key both come back as null, so callers
        // cannot tell them apart.
        if (bundle == null || key == null || !bundle.containsKey(key)) {
            return null;
        }
        return bundle.get(key);
    }

    private static Integer toInt(Object value) {
        if (value instanceof Number) {
            // Numbers are narrowed by intValue: a stored 3.9 reads as 3.
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            // true reads as 1, false as 0.
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof CharSequence) {
            // Surrounding whitespace is ignored: " 12 " reads as 12.
            String s = value.toString().trim();
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                try {
                    // Fallback for decimal text: "12.7" reads as 12 and "1e3" as 1000.
                    return (int) Double.parseDouble(s);
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        // Other types such as arrays or parcelables give null, so the default is used.
        return null;
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any nonzero int value is true, e.g. 2; a stored 0.5 narrows to 0 and is false.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim();
            // Only these spellings are accepted; "yes" or "2" give null and so the default.
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    public static String getString(Bundle bundle, String key, String defaultValue) {
        Object value = raw(bundle, key);
        // Any stored type becomes text through toString, e.g. an int 5 gives "5".
        return value != null ? value.toString() : defaultValue;
    }

    public static String getString(Intent intent, String key, String defaultValue) {
        return getString(extras(intent), key, defaultValue);
    }

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        Integer value = toInt(raw(bundle, key));
        return value != null ? value : defaultValue;
    }

    public static int getInt(Intent intent, String key, int defaultValue) {
        return getInt(extras(intent), key, defaultValue);
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        Boolean value = toBoolean(raw(bundle, key));
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(Intent intent, String key, boolean defaultValue) {
        return getBoolean(extras(intent), key, defaultValue);
    }

    public static void putString(Bundle bundle, String key, String value) {
        if (bundle != null && key != null) {
            // A null value is stored as a null entry, which raw later reads as missing.
            bundle.putString(key, value);
        }
    }

    public static void putString(Intent intent, String key, String value) {
        if (intent != null && key != null) {
            intent.putExtra(key, value);
        }
    }

    public static void putInt(Bundle bundle, String key, int value) {
        if (bundle != null && key != null) {
            bundle.putInt(key, value);
        }
    }

    public static void putInt(Intent intent, String key, int value) {
        if (intent != null && key != null) {
            intent.putExtra(key, value);
        }
    }

    public static void putBoolean(Bundle bundle, String key, boolean value) {
        if (bundle != null && key != null) {
            bundle.putBoolean(key, value);
        }
    }

    public static void putBoolean(Intent intent, String key, boolean value) {
        if (intent != null && key != null) {
            intent.putExtra(key, value);
        }
    }

    public static BundleResult readString(Bundle bundle, String key, String defaultValue) {
        BundleResult result = new BundleResult();
        Object value = raw(bundle, key);
        // For strings, found is false only for a missing key or a null entry.
        result.found = value != null;
        result.stringValue = value != null ? value.toString() : defaultValue;
        return result;
    }

    public static BundleResult readInt(Bundle bundle, String key, int defaultValue) {
        BundleResult result = new BundleResult();
        Integer value = toInt(raw(bundle, key));
        result.found = value != null;
        result.intValue = value != null ? value : defaultValue;
        return result;
    }

    public static BundleResult readBoolean(Bundle bundle, String key, boolean defaultValue) {
        BundleResult result = new BundleResult();
        Boolean value = toBoolean(raw(bundle, key));
        result.found = value != null;
        result.booleanValue = value != null ? value : defaultValue;
        return result;
    }

    /** Puts the extra into map under the same key, as text, when the bundle has it. */
    public static void copyExtraToMap(Bundle bundle, Map<String, String> map, String key) {
        Object value = raw(bundle, key);
        if (value != null && map != null) {
            // An existing map entry under the same key is overwritten.
            map.put(key, value.toString());
        }
    }

    public static void copyExtraToMap(Intent intent, Map<String, String> map, String key) {
        copyExtraToMap(extras(intent), map, key);
    }

    /** "{key=value, ...}" with keys sorted, for logs; "null" for no bundle. */
    public static String toDebugString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        // Keys are sorted, so two dumps of the same extras list them in the same order.
        for (String key : new TreeSet<>(bundle.keySet())) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            // A null entry prints as key=null.
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }
}
