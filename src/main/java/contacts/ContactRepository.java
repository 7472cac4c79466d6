package contacts;

import android.database.Cursor;

import java.util.HashMap;

import app.contacts.data.ContactListProvider;
import app.counters.ElementCounters;
import database.CommandQueue;
import elements.UserElement;
import log.Session;

/**
 * Looks elements up in the local database by id and type (users, contact groups, notes, channels …)
 * and keeps the ones read in a cache that the sync drops (invalidate) after it stored changes.
 */
public final class ContactRepository {

    private static final HashMap<String, AttachmentBase> cache = new HashMap<>();
    private static final HashMap<Integer, ContactListProvider> providers = new HashMap<>();
    private static int loads;

    /** The element of that id and type, null when the database has none. */
    public static AttachmentBase findElement(int id, int type) {
        String key = AttachmentBase.formatElementKey(type, id);
        synchronized (cache) {
            AttachmentBase cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        AttachmentBase element = load(id, type);
        if (element != null) {
            synchronized (cache) {
                AttachmentBase raced = cache.get(key);
                if (raced != null) {
                    return raced;
                }
                cache.put(key, element);
            }
        }
        return element;
    }

    private static AttachmentBase load(int id, int type) {
        Cursor c;
        if (type == -10) {
            c = CommandQueue.query("SELECT * FROM notes WHERE note_id = ?", id);
        } else {
            c = CommandQueue.query("SELECT * FROM elements WHERE type = ? AND id = ?", type, id);
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            synchronized (cache) {
                loads++;
            }
            return create(c, type);
        } finally {
            c.close();
        }
    }

    static AttachmentBase create(Cursor c, int type) {
        if (type == -10) {
            return new AttachmentBase.Note(c);
        }
        if (type == 2) {
            return new UserElement(c);
        }
        if (type == -1) {
            return new AttachmentBase.ContactGroupItem(c);
        }
        return new AttachmentBase(c);
    }

    /** The catalog user with this public id (the newest revision up to revision, or any with 0), null if none. */
    public static AttachmentBase find(int publicId, int revision, String name) {
        Cursor c = CommandQueue.query("SELECT id FROM elements WHERE type = 2 AND public_id = ? AND (? <= 0 OR revision <= ?)"
                + " ORDER BY (name = ?) DESC, revision DESC LIMIT 1", publicId, revision, revision, name == null ? "" : name);
        try {
            return c.moveToFirst() ? findElement(c.getInt(0), 2) : null;
        } finally {
            c.close();
        }
    }

    /** The list of all elements of one type (-1 contact groups). */
    public static ContactListProvider getProvider(int type) {
        synchronized (providers) {
            ContactListProvider p = providers.get(type);
            if (p == null) {
                p = new ContactListProvider(type);
                providers.put(type, p);
            }
            return p;
        }
    }

    /**
     * After the database changed: every kept element takes its row again (so screens holding it see
     * the change) or is dropped when its row is gone; the derived sets are read again.
     */
    public static void invalidate() {
        java.util.ArrayList<AttachmentBase> kept;
        synchronized (cache) {
            kept = new java.util.ArrayList<>(cache.values());
        }
        for (AttachmentBase element : kept) {
            int type = element.getElementType();
            Cursor c = type == -10
                    ? CommandQueue.query("SELECT * FROM notes WHERE note_id = ?", element.getElementId())
                    : CommandQueue.query("SELECT * FROM elements WHERE type = ? AND id = ?", type, element.getElementId());
            try {
                if (c.moveToFirst()) {
                    element.load(c);
                } else {
                    synchronized (cache) {
                        cache.remove(AttachmentBase.formatElementKey(type, element.getElementId()));
                    }
                }
            } finally {
                c.close();
            }
        }
        synchronized (AttachmentBase.notifyKeys) {
            AttachmentBase.notifyKeys.clear();
            Cursor c = CommandQueue.query("SELECT type, id FROM elements WHERE (flags & ?) != 0 AND (flags & ?) = 0",
                    AttachmentBase.FLAG_PINNED, AttachmentBase.FLAG_DELETED);
            try {
                while (c.moveToNext()) {
                    AttachmentBase.notifyKeys.add(AttachmentBase.formatElementKey(c.getInt(0), c.getInt(1)));
                }
            } finally {
                c.close();
            }
        }
        synchronized (UserElement.unreadCounts) {
            UserElement.unreadCounts.clear();
            Cursor c = CommandQueue.query("SELECT id, new_value FROM counters WHERE type = 2 AND kind = 1 AND new_value > 0");
            try {
                while (c.moveToNext()) {
                    AttachmentBase user = findElement(c.getInt(0), 2);
                    if (user instanceof UserElement) {
                        UserElement.unreadCounts.put((UserElement) user, c.getInt(1));
                    }
                }
            } finally {
                c.close();
            }
        }
        ElementCounters.reload();
    }

    /** One line for the start-up log: cached elements and how many rows the database holds. */
    public static String getStatus() {
        int cached;
        int read;
        synchronized (cache) {
            cached = cache.size();
            read = loads;
        }
        return String.format("elements: %d stored, %d cached, %d loaded", queryInt("SELECT COUNT(*) FROM elements"), cached, read);
    }

    /** The signed-in user's own element, null when not signed in or not stored yet. */
    public static UserElement getOwnElement() {
        int id = Session.getCurrentUserId();
        AttachmentBase own = id > 0 ? findElement(id, 2) : null;
        return own instanceof UserElement ? (UserElement) own : null;
    }

    /** The first column of the first row of a query as an int, 0 when there is no row. */
    public static int queryInt(String sql, Object... args) {
        Cursor c = CommandQueue.query(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
