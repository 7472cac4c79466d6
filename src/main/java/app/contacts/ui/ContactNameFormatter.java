package app.contacts.ui;

/**
 * Names of contacts and elements as lists and titles show them: the full name with its spacing
 * tidied, or a short form that fits a tab or title.
 */
public class ContactNameFormatter {

    private static final int SHORT_LENGTH = 30;

    /** Trimmed, runs of spaces and line breaks made one space; "" for null. */
    public static String getFullName(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().replaceAll("\\s+", " ");
    }

    /** The full name cut at a word boundary to at most 30 characters, with "…" when cut. */
    public static String getShortName(String name) {
        String full = getFullName(name);
        if (full.length() <= SHORT_LENGTH) {
            return full;
        }
        int cut = full.lastIndexOf(' ', SHORT_LENGTH - 1);
        if (cut <= 0) {
            cut = SHORT_LENGTH - 1;
        }
        return full.substring(0, cut).trim() + "…";
    }
}
