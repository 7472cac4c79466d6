package app.contacts.ui;

import android.net.Uri;

/**
 * Builds folder URLs under a base URL one segment at a time; each built path holds every segment
 * appended so far, encoded, and ends with "/".
 */
public class UrlPathBuilder {

    private String baseUrl = "";
    private final StringBuilder path = new StringBuilder();

    public void setBaseUrl(String baseUrl) {
        String base = baseUrl == null ? "" : baseUrl;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        this.baseUrl = base;
    }

    public void appendSegment(String segment) {
        path.append('/').append(Uri.encode(segment == null ? "" : segment));
    }

    public String buildPath() {
        return baseUrl + path + "/";
    }
}
