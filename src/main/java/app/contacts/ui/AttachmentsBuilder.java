package app.contacts.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the attachments block that precedes a mark's text:
 * "[attachments][img]url1[/img][img]url2[/img][/attachments]". Each picture is added under a key;
 * a key added again replaces its url, so one picture is listed once, in the order first added.
 */
public final class AttachmentsBuilder {

    private final LinkedHashMap<String, String> images = new LinkedHashMap<>();

    private AttachmentsBuilder() {
    }

    public static AttachmentsBuilder create() {
        return new AttachmentsBuilder();
    }

    /** Adds the picture at url under key (null key: the url itself); an empty url is skipped. */
    public AttachmentsBuilder add(String url, String key) {
        if (url == null || url.length() == 0) {
            return this;
        }
        images.put(key != null ? key : url, url);
        return this;
    }

    public boolean hasItems() {
        return !images.isEmpty();
    }

    /** The block with every picture, "" when there is none. */
    public String build() {
        if (images.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("[attachments]");
        for (Map.Entry<String, String> e : images.entrySet()) {
            sb.append("[img]").append(e.getValue()).append("[/img]");
        }
        return sb.append("[/attachments]").toString();
    }
}
