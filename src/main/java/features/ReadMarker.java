package features;

import contacts.AttachmentBase;
import contacts.ContactActions;

/**
 * Marks every message of an element's feed read on the server; the cleared counters come back with
 * the sync.
 */
public final class ReadMarker {

    public static long markAllRead(AttachmentBase element) {
        if (element == null) {
            return -1;
        }
        return ContactActions.queue("read_all", null, "type", element.getElementType(), "id", element.getElementId());
    }
}
