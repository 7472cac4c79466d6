package contacts;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import database.CommandQueue;

/**
 * The contact list's groups (element type -1, not deleted) in their stored order, read once and
 * kept until invalidated (on a contacts change message).
 */
public class ContactCache {

    private List<AttachmentBase> items;
    private String lastSource = "";

    /** Drops the kept list; source tells who asked (kept for the status line). */
    public synchronized void invalidate(String source) {
        items = null;
        lastSource = source == null ? "" : source;
    }

    /** The groups, read from the database when not kept. */
    public synchronized List<AttachmentBase> getItems() {
        if (items == null) {
            ArrayList<AttachmentBase> groups = new ArrayList<>();
            Cursor c = CommandQueue.query("SELECT id FROM elements WHERE type = -1 AND (flags & ?) = 0 ORDER BY sort_order, id",
                    AttachmentBase.FLAG_DELETED | AttachmentBase.FLAG_HIDDEN);
            try {
                while (c.moveToNext()) {
                    AttachmentBase group = ContactRepository.findElement(c.getInt(0), -1);
                    if (group != null) {
                        groups.add(group);
                    }
                }
            } finally {
                c.close();
            }
            items = groups;
        }
        return new ArrayList<>(items);
    }

    @Override
    public synchronized String toString() {
        return "ContactCache[" + (items == null ? "empty" : items.size() + " groups") + ", " + lastSource + "]";
    }
}
