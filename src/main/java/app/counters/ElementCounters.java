package app.counters;

import android.database.Cursor;

import java.util.HashMap;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;

/**
 * Feed (channel) message counters of elements, read from the counters table: kind 2 unread feed
 * messages, kind 4 unread replies to the signed-in user. "Total" counts add the element's child
 * elements (those whose parent it is) when asked.
 */
public final class ElementCounters {

    /** Unread feed messages per element that has any, refreshed by reload(). */
    public static final HashMap<AttachmentBase, Integer> chatUnreadCounts = new HashMap<>();

    public static int getTotalUnreadCount(AttachmentBase element, boolean withChildren) {
        return count(element, 2, withChildren);
    }

    public static int getTotalReplyCount(AttachmentBase element, boolean withChildren) {
        return count(element, 4, withChildren);
    }

    private static int count(AttachmentBase element, int kind, boolean withChildren) {
        if (element == null) {
            return 0;
        }
        int type = element.getElementType();
        int id = element.getElementId();
        if (!withChildren) {
            return ContactRepository.queryInt("SELECT IFNULL(SUM(new_value),0) FROM counters WHERE kind = ? AND type = ? AND id = ?",
                    kind, type, id);
        }
        return ContactRepository.queryInt("SELECT IFNULL(SUM(c.new_value),0) FROM counters c WHERE c.kind = ? AND ((c.type = ? AND c.id = ?)"
                + " OR EXISTS (SELECT 1 FROM elements e WHERE e.type = c.type AND e.id = c.id AND e.parent_type = ? AND e.parent_id = ?))",
                kind, type, id, type, id);
    }

    /** Reads chatUnreadCounts again from the database. */
    public static void reload() {
        synchronized (chatUnreadCounts) {
            chatUnreadCounts.clear();
            Cursor c = CommandQueue.query("SELECT type, id, new_value FROM counters WHERE kind = 2 AND new_value > 0");
            try {
                while (c.moveToNext()) {
                    AttachmentBase element = ContactRepository.findElement(c.getInt(1), c.getInt(0));
                    if (element != null) {
                        chatUnreadCounts.put(element, c.getInt(2));
                    }
                }
            } finally {
                c.close();
            }
        }
    }
}
