/*
 * Defines the app's local SQLite database through SQLiteOpenHelper: the file name, the schema
 * version, one name constant per table and the CREATE statements for all fourteen tables. The
 * helper opens the file on first use and calls onCreate only when the file does not exist yet;
 * onCreate then runs every CREATE statement. TABLES lists the same names in the same order as
 * CREATE, so the two arrays must be kept in step. The nested Notifications class supplies
 * ready-made SQL for the notifications table.
 */
package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite database (file app.db): the tables the screens read and the sync fills,
 * and the queries that belong to one table.
 */
public class Schema extends SQLiteOpenHelper {

    public static final String DB_NAME = "app.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * this is higher; since onUpgrade runs no statements, raising it alone changes no table.
     */
    public static final int VERSION = 1;

    /**
     * These names must match the names in the CREATE statements. Queries elsewhere in this
     * document, such as those in ContactRepository, spell names like elements as literals, so
     * renaming a constant does not change those queries.
     */
    public static final String ELEMENTS = "elements";
    public static final String CONTACT_MEMBERS = "contact_members";
    public static final String COUNTERS = "counters";
    public static final String MESSAGES = "messages";
    public static final String FORUM_MESSAGES = "forum_messages";
    public static final String FORUM_MESSAGE_HISTORY = "forum_message_history";
    public static final String MARKS = "marks";
    public static final String MARK_FOLDERS = "mark_folders";
    public static final String PINNED = "pinned";
    public static final String NOTES = "notes";
    public static final String NOTE_HISTORY = "note_history";
    public static final String NOTIFICATIONS = "notifications";
    public static final String SETTINGS = "settings";
    public static final String COMMANDS = "commands";

    /** Every table, in creation order. */
    public static final String[] TABLES = {
        ELEMENTS, CONTACT_MEMBERS, COUNTERS, MESSAGES, FORUM_MESSAGES, FORUM_MESSAGE_HISTORY, MARKS, MARK_FOLDERS, PINNED,
        NOTES, NOTE_HISTORY, NOTIFICATIONS, SETTINGS, COMMANDS
    };

    /**
     * One statement per table, in the same order as TABLES. elements is keyed by (type, id), so
     * the same id can appear under different types; for example group (-1, 5) and user (2, 5) are
     * separate rows, which matches ContactRepository caching by type and id. notes uses note_id as
     * its key and keeps remote_id unique. note_history allows only one row per (remote_id,
     * version).
     */
    private static final String[] CREATE = {
        "CREATE TABLE elements (type INTEGER NOT NULL, id INTEGER NOT NULL, name TEXT, ex_status TEXT,"
            + " avatar_url TEXT, public_id INTEGER DEFAULT 0, revision INTEGER DEFAULT 0,"
            + " parent_type INTEGER DEFAULT 0, parent_id INTEGER DEFAULT 0, linked_type INTEGER DEFAULT 0,"
            + " linked_id INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, sort_order INTEGER DEFAULT 0,"
            + " note TEXT, note_date INTEGER DEFAULT 0, props TEXT, PRIMARY KEY (type, id))",
        "CREATE TABLE contact_members (group_id INTEGER NOT NULL, user_id INTEGER NOT NULL,"
            + " PRIMARY KEY (group_id, user_id))",
        "CREATE TABLE counters (type INTEGER NOT NULL, id INTEGER NOT NULL, kind INTEGER NOT NULL,"
            + " value INTEGER DEFAULT 0, new_value INTEGER DEFAULT 0, PRIMARY KEY (type, id, kind))",
        "CREATE TABLE messages (ser INTEGER NOT NULL, mtype INTEGER DEFAULT 0, time INTEGER DEFAULT 0,"
            + " params TEXT, text TEXT, num INTEGER NOT NULL, chat_id INTEGER DEFAULT 0,"
            + " sender_id INTEGER DEFAULT 0, object_id INTEGER DEFAULT 0, status INTEGER DEFAULT 0,"
            + " deleted INTEGER DEFAULT 0, PRIMARY KEY (ser, num))",
        "CREATE TABLE forum_messages (ser INTEGER NOT NULL, num INTEGER NOT NULL, forum_type INTEGER DEFAULT 0, forum_id INTEGER DEFAULT 0,"
            + " topic_id INTEGER DEFAULT 0, sender_type INTEGER DEFAULT 0, sender_id INTEGER DEFAULT 0,"
            + " author_id INTEGER DEFAULT 0, time INTEGER DEFAULT 0, title TEXT, text TEXT,"
            + " important INTEGER DEFAULT 0, unread INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
            + " PRIMARY KEY (ser, num))",
        "CREATE TABLE forum_message_history (ser INTEGER NOT NULL, num INTEGER NOT NULL, version INTEGER NOT NULL,"
            + " time INTEGER DEFAULT 0, title TEXT, text TEXT, important INTEGER DEFAULT 0, editor_id INTEGER DEFAULT 0,"
            + " PRIMARY KEY (ser, num, version))",
        "CREATE TABLE marks (MRK_SER_ID INTEGER DEFAULT 0, MRK_NUM_ID INTEGER DEFAULT 0,"
            + " MRK_INC_ID INTEGER PRIMARY KEY AUTOINCREMENT, MRK_ID INTEGER DEFAULT 0,"
            + " MRK_ATT_ID INTEGER DEFAULT 0, MRK_ATT_TYPE INTEGER DEFAULT 0, MRK_ACCOUNT_ID INTEGER DEFAULT 0,"
            + " MRK_CATEGORY INTEGER DEFAULT 0, MRK_STAMP INTEGER DEFAULT 0, MRK_ALERT INTEGER DEFAULT 0,"
            + " MRK_STATUS INTEGER DEFAULT 0, MRK_TYPE INTEGER DEFAULT 0, MRK_REMIND INTEGER DEFAULT 0,"
            + " MRK_TEXT TEXT, MRK_TYPE_VALUE INTEGER DEFAULT 0, MRK_ALARM_CODE TEXT,"
            + " MRK_FAVORITE INTEGER DEFAULT 0, MRK_FOLDER_ID INTEGER DEFAULT 0, MRK_LINK_TYPE INTEGER DEFAULT 0,"
            + " MRK_LINK_SER_ID INTEGER DEFAULT 0, MRK_LINK_NUM_ID INTEGER DEFAULT 0, MRK_LINK_URL TEXT,"
            + " MRK_SCOPE TEXT)",
        "CREATE TABLE mark_folders (folder_id INTEGER PRIMARY KEY, title TEXT, type INTEGER DEFAULT 0,"
            + " id INTEGER DEFAULT 0)",
        "CREATE TABLE pinned (chat_id INTEGER NOT NULL, msg_id INTEGER NOT NULL, PRIMARY KEY (chat_id, msg_id))",
        "CREATE TABLE notes (note_id INTEGER PRIMARY KEY, remote_id INTEGER UNIQUE, type INTEGER DEFAULT 0,"
            + " kind INTEGER DEFAULT 0, value TEXT, title TEXT, content TEXT, text_format TEXT, bg_color TEXT,"
            + " deleted INTEGER DEFAULT 0, sync_state INTEGER DEFAULT 0, time INTEGER DEFAULT 0)",
        "CREATE TABLE note_history (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER DEFAULT 0,"
            + " note_id INTEGER DEFAULT 0, remote_id INTEGER DEFAULT 0, version INTEGER DEFAULT 0,"
            + " type INTEGER DEFAULT 0, title TEXT, text_format TEXT, content TEXT,"
            + " UNIQUE (remote_id, version))",
        "CREATE TABLE notifications (id INTEGER PRIMARY KEY, text TEXT, important INTEGER DEFAULT 0,"
            + " time INTEGER DEFAULT 0, url TEXT, read INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
        "CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)",
        "CREATE TABLE commands (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, payload TEXT,"
            + " created INTEGER DEFAULT 0)"
    };

    /**
     * Opens nothing by itself; the helper creates or opens the file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public Schema(Context context) {
        // The null factory makes queries return the platform's default cursors.
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs inside the transaction that SQLiteOpenHelper opens around onCreate. If any
        // statement throws, the transaction is not committed and the stored version stays unset,
        // so onCreate runs again on the next open.
        for (String sql : CREATE) {
            db.execSQL(sql);
        }
    }

    /**
     * Called only when VERSION is greater than the version stored in the file; it executes
     * nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    /** Queries on the notifications table. */
    public static class Notifications {

        /** Column 0 id, column 1 text of the unread important notifications, newest first. */
        public static String important() {
            // Keeps only rows that are important, unread and not deleted. id DESC orders rows that
            // share the same time, so two notifications at one time always come back in the same
            // order.
            return "SELECT id, text FROM notifications WHERE important = 1 AND read = 0 AND deleted = 0"
                + " ORDER BY time DESC, id DESC";
        }
    }
}
