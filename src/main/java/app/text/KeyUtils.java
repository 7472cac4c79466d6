package app.text;

/**
 * Keys of the images an element or message shows: "type:id" (after an optional prefix), and
 * "key#n" for its n-th image.
 */
public class KeyUtils {

    public static String build(String prefix, int type, int id) {
        String key = type + ":" + id;
        return prefix == null || prefix.length() == 0 ? key : prefix + ":" + key;
    }

    public static String withIndex(String key, int index) {
        return key + "#" + index;
    }
}
