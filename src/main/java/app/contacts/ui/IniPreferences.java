/*
 * Reads and writes two ini files through a cache shared by the whole process. load parses each
 * file once into ordered section and key maps, stored in files by path, and every getter, putter,
 * getContents and clear works on that cached map while holding the files lock. The typed getters
 * parse what getString returns and fall back to their default. The putters turn values into
 * strings, and putString writes the whole map back through save, which writes a .tmp file and
 * renames it onto the target. escape and unescape are a pair, so values that contain line breaks
 * still fit on one key=value line.
 */
package app.contacts.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Settings kept as sections and keys in ini files in the app's files dir:
 * "user_settings.ini" (userFile true: the user's screen settings) and "app_settings.ini" (false:
 * settings of the installation, such as update checks). Lines are "[section]" and "key=value";
 * backslash, newline and carriage return in values are written as \\, \n and \r. Every put
 * saves the file.
 */
public final class IniPreferences {
    /** The files read so far, by path. */
    private static final HashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> files = new HashMap<>();

    /**
     * A missing section or a missing key gives defaultValue. A key saved with an empty value
     * returns "", not the default.
     */
    public static String getString(String section, String key, String defaultValue, boolean userFile) {
        synchronized (files) {
            Map<String, String> values = load(fileName(userFile)).get(section);
            String value = values != null ? values.get(key) : null;
            return value != null ? value : defaultValue;
        }
    }

    /**
     * Example: " 42 " gives 42. "4.5", "abc" or an absent key give defaultValue.
     */
    public static int getInt(String section, String key, int defaultValue, boolean userFile) {
        String value = getString(section, key, null, userFile);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * After trimming, only true or false in any letter case, 1 and 0 are read. Anything else, such
     * as "yes", gives defaultValue.
     */
    public static boolean getBoolean(String section, String key, boolean defaultValue, boolean userFile) {
        String value = getString(section, key, null, userFile);
        if (value == null) {
            return defaultValue;
        }
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equals("1")) {
            return true;
        }
        if (v.equalsIgnoreCase("false") || v.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * A missing section is created first. A null value removes only the key, so an emptied section
     * stays and is still written as its "[section]" header line.
     */
    public static void putString(String section, String key, String value, boolean userFile) {
        synchronized (files) {
            String name = fileName(userFile);
            LinkedHashMap<String, LinkedHashMap<String, String>> sections = load(name);
            LinkedHashMap<String, String> values = sections.get(section);
            if (values == null) {
                values = new LinkedHashMap<>();
                sections.put(section, values);
            }
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            save(name, sections);
        }
    }

    public static void putBoolean(String section, String key, boolean value, boolean userFile) {
        putString(section, key, String.valueOf(value), userFile);
    }

    /**
     * String.valueOf writes 1.5f as "1.5", which getInt would not parse and would replace with its
     * default.
     */
    public static void putFloat(String section, String key, float value, boolean userFile) {
        putString(section, key, String.valueOf(value), userFile);
    }

    /** The file as it is saved: "[section]" and "key=value" lines ("" when it holds nothing). */
    public static String getContents(boolean userFile) {
        // Built from the cached map rather than from disk, using the same layout that save writes.
        synchronized (files) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, LinkedHashMap<String, String>> section : load(fileName(userFile)).entrySet()) {
                sb.append('[').append(section.getKey()).append("]\n");
                for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                    sb.append(entry.getKey()).append('=').append(escape(entry.getValue())).append('\n');
                }
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    /** Removes every section and key of the file. */
    public static void clear(boolean userFile) {
        // The cached map is cleared in place, so later reads see no sections even if the save
        // fails.
        synchronized (files) {
            String name = fileName(userFile);
            LinkedHashMap<String, LinkedHashMap<String, String>> sections = load(name);
            sections.clear();
            save(name, sections);
        }
    }

    private static String fileName(boolean userFile) {
        return userFile ? "user_settings.ini" : "app_settings.ini";
    }

    /**
     * The full path of this file is the key under which load caches the parsed map.
     */
    private static File file(String name) {
        Context context = ApplicationCustom.getAppContext();
        return new File(context.getFilesDir(), name);
    }

    /**
     * Once a path is cached, changes made to its file on disk are never read again.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, String>> load(String name) {
        File f = file(name);
        LinkedHashMap<String, LinkedHashMap<String, String>> sections = files.get(f.getPath());
        if (sections != null) {
            return sections;
        }
        sections = new LinkedHashMap<>();
        // The map is cached before the file is read, so a missing or unreadable file is cached as
        // empty and is not retried on later calls.
        files.put(f.getPath(), sections);
        if (!f.isFile()) {
            return sections;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            LinkedHashMap<String, String> current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith(";") || t.startsWith("#")) {
                    continue;
                }
                if (t.startsWith("[") && t.endsWith("]")) {
                    // A header that repeats an earlier section adds its keys to that section
                    // instead of replacing it.
                    String section = t.substring(1, t.length() - 1);
                    current = sections.get(section);
                    if (current == null) {
                        current = new LinkedHashMap<>();
                        sections.put(section, current);
                    }
                    continue;
                }
                // The position of "=" is taken from the untrimmed line and the value is not
                // trimmed. Example: "k= a=b" stores key k with the value " a=b", because only the
                // first "=" splits the line.
                int eq = line.indexOf('=');
                // Key lines that come before any header, or that start with "=", are dropped. When
                // a key appears twice, the later line wins.
                if (current != null && eq > 0) {
                    current.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1)));
                }
            }
        } catch (Exception e) {
            // an unreadable file counts as empty; the next put writes it anew
        }
        return sections;
    }

    private static void save(String name, Map<String, LinkedHashMap<String, String>> sections) {
        File target = file(name);
        // The whole file is first written to name.tmp, so the target is replaced only by the
        // rename, once writing has finished.
        File tmp = new File(target.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, LinkedHashMap<String, String>> section : sections.entrySet()) {
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                    writer.write(entry.getKey() + "=" + escape(entry.getValue()) + "\n");
                }
                writer.write("\n");
            }
        } catch (Exception e) {
            tmp.delete();
            return;
        }
        // If the rename fails, the .tmp file is removed and the target keeps its previous
        // contents.
        if (!tmp.renameTo(target)) {
            tmp.delete();
        }
    }

    /**
     * Backslashes are doubled first, so the backslashes added for \n and \r are not doubled again.
     * Example: a value with a real line break between a and b is written as the four characters
     * a\nb.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A backslash followed by n becomes a line break and one followed by r becomes a carriage
     * return. Any other character after a backslash is kept alone, so \\ gives one backslash. A
     * backslash at the very end is kept as it is.
     */
    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
