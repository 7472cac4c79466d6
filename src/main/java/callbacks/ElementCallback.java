package callbacks;

import contacts.AttachmentBase;

/**
 * Tells a screen that an element was chosen or changed in a panel it hosts (a note saved, a mark
 * list refreshed, an element clicked in a list); code says what happened or which entry.
 */
public interface ElementCallback {
    void onElementChanged(AttachmentBase element, int code);
}
