package params;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.LinkedHashMap;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Small string maps per action code: open() gives the one kept in the preferences
 * "params_<code>" (values per element id, e.g. a note's flag or reminder time); a map made with
 * new ParamMap(category, code) lives in memory and is filled by load() from the params text of a
 * logged action ("key=value&key2=value2", URL-encoded UTF-8).
 */
public final class ParamStore {

    public static ParamMap open(int actionCode) {
        Context context = ApplicationCustom.getAppContext();
        return new ParamMap(context.getSharedPreferences("params_" + actionCode, Context.MODE_PRIVATE));
    }

    /** A string map, stored or in memory. Changes to a stored one go between beginEdit and commit. */
    public static class ParamMap {
        private final SharedPreferences prefs;
        private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        private final int category;
        private final int code;
        private SharedPreferences.Editor editor;

        /** An in-memory map for the params of action (category, code). */
        public ParamMap(int category, int code) {
            this.prefs = null;
            this.category = category;
            this.code = code;
        }

        private ParamMap(SharedPreferences prefs) {
            this.prefs = prefs;
            this.category = -1;
            this.code = -1;
        }

        /** Adds defaults' entries, then the entries of text ("a=1&b=x%20y"); null text adds none. */
        public void load(String text, ParamMap defaults) {
            if (defaults != null) {
                values.putAll(defaults.values);
            }
            if (text == null || text.length() == 0) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                try {
                    values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (Exception e) {
                    values.put(key, value);
                }
            }
        }

        public String getString(String key, String defaultValue) {
            if (prefs != null) {
                return prefs.getString(key, defaultValue);
            }
            String value = values.get(key);
            return value != null ? value : defaultValue;
        }

        /** The keys of the map (a stored map: every key kept in its preferences). */
        public java.util.Set<String> keys() {
            return new java.util.LinkedHashSet<>(prefs != null ? prefs.getAll().keySet() : values.keySet());
        }

        public void beginEdit() {
            if (prefs != null && editor == null) {
                editor = prefs.edit();
            }
        }

        public void putString(String key, String value) {
            if (prefs == null) {
                values.put(key, value);
                return;
            }
            beginEdit();
            editor.putString(key, value);
        }

        public void commit() {
            if (editor != null) {
                editor.commit();
                editor = null;
            }
        }

        @Override
        public String toString() {
            return prefs != null ? "ParamMap(stored)" : "ParamMap(" + category + "," + code + ")" + values;
        }
    }
}
