package text;

/**
 * Reads the tags of an HTML fragment one start tag at a time (for example the options of a
 * select list): each tag's attributes and the text that follows it up to the next tag.
 */
public class TagParser {

    private final String html;
    private int pos;
    private String tagText = "";
    private String text = "";

    public TagParser(String html) {
        this.html = html == null ? "" : html;
    }

    /** The inner HTML of the first <tag ...>...</tag>, or the default when there is none. */
    public static String getTagContent(String html, String tag, String defaultValue) {
        if (html == null) {
            return defaultValue;
        }
        String lower = html.toLowerCase();
        int start = lower.indexOf("<" + tag.toLowerCase());
        while (start >= 0) {
            char after = start + tag.length() + 1 < lower.length() ? lower.charAt(start + tag.length() + 1) : '>';
            if (after == '>' || after == '/' || Character.isWhitespace(after)) {
                break;
            }
            start = lower.indexOf("<" + tag.toLowerCase(), start + 1);
        }
        if (start < 0) {
            return defaultValue;
        }
        int open = lower.indexOf('>', start);
        int end = lower.indexOf("</" + tag.toLowerCase(), open + 1);
        if (open < 0 || end < 0) {
            return defaultValue;
        }
        return html.substring(open + 1, end);
    }

    /** Moves to the next start tag; false when there is none left. */
    public boolean nextTag() {
        while (true) {
            int lt = html.indexOf('<', pos);
            if (lt < 0 || lt + 1 >= html.length()) {
                pos = html.length();
                return false;
            }
            int gt = html.indexOf('>', lt);
            if (gt < 0) {
                pos = html.length();
                return false;
            }
            pos = gt + 1;
            char first = html.charAt(lt + 1);
            if (first == '/' || first == '!' || first == '?') {
                continue;
            }
            tagText = html.substring(lt + 1, gt);
            int next = html.indexOf('<', pos);
            text = StringUtils.unescape(html.substring(pos, next < 0 ? html.length() : next)).trim();
            return true;
        }
    }

    /** The current tag's attribute value ("" for an attribute without one), or the default when absent. */
    public String getAttribute(String name, String defaultValue) {
        int i = 0;
        int n = tagText.length();
        while (i < n && !Character.isWhitespace(tagText.charAt(i))) {
            i++;
        }
        while (i < n) {
            while (i < n && (Character.isWhitespace(tagText.charAt(i)) || tagText.charAt(i) == '/')) {
                i++;
            }
            int nameStart = i;
            while (i < n && tagText.charAt(i) != '=' && !Character.isWhitespace(tagText.charAt(i))) {
                i++;
            }
            String attr = tagText.substring(nameStart, i);
            while (i < n && Character.isWhitespace(tagText.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && tagText.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(tagText.charAt(i))) {
                    i++;
                }
                if (i < n && (tagText.charAt(i) == '"' || tagText.charAt(i) == '\'')) {
                    char q = tagText.charAt(i);
                    int end = tagText.indexOf(q, i + 1);
                    if (end < 0) {
                        end = n;
                    }
                    value = tagText.substring(i + 1, end);
                    i = end + 1;
                } else {
                    int start = i;
                    while (i < n && !Character.isWhitespace(tagText.charAt(i))) {
                        i++;
                    }
                    value = tagText.substring(start, i);
                }
            }
            if (attr.length() > 0 && attr.equalsIgnoreCase(name)) {
                return StringUtils.unescape(value);
            }
        }
        return defaultValue;
    }

    /** The text after the current tag, up to the next tag. */
    public String getText() {
        return text;
    }
}
