package util;

import android.text.Html;

/**
 * Text of notifications, which the server sends as HTML.
 */
public final class NotificationText {

    /** Tags removed, entities decoded, whitespace runs collapsed; null for null. */
    public static String toPlainText(String html) {
        if (html == null) {
            return null;
        }
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        return text.replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
    }
}
