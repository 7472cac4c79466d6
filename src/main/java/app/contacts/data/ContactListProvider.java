package app.contacts.data;

import android.database.Cursor;

import java.util.List;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;

/**
 * The elements of one type in their stored order (for type -1: the signed-in user's contact
 * groups), read from the local database through the repository cache.
 */
public class ContactListProvider {

    private final int type;

    public ContactListProvider(int type) {
        this.type = type;
    }

    /** Adds every element of this type, deleted ones included, in sort order. */
    public void collectEntries(List<AttachmentBase> out) {
        Cursor c = CommandQueue.query("SELECT id FROM elements WHERE type = ? ORDER BY sort_order, id", type);
        try {
            while (c.moveToNext()) {
                AttachmentBase element = ContactRepository.findElement(c.getInt(0), type);
                if (element != null) {
                    out.add(element);
                }
            }
        } finally {
            c.close();
        }
    }
}
