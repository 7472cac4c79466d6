package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;

import java.util.HashMap;

import data.Schema;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Access to the local database: runs SQL with ? arguments and keeps the queue of commands waiting
 * to be sent to the server (table commands), with the handler each result goes to.
 */
public class CommandQueue {

    private static Schema schema;
    private static android.content.Context schemaContext;

    /** Command id to the handler that gets its result; handlers cannot be stored in the table. */
    private static final HashMap<Long, Handler> replyHandlers = new HashMap<Long, Handler>();

    /** The database of the running application (a new application, as a test host makes, opens its own). */
    public static synchronized SQLiteDatabase getDatabase() {
        if (schema == null || schemaContext != ApplicationCustom.getAppContext()) {
            schemaContext = ApplicationCustom.getAppContext();
            schema = new Schema(schemaContext);
            contacts.ContactRepository.invalidate();
        }
        return schema.getWritableDatabase();
    }

    public static Cursor query(String sql, final Object... args) {
        return getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, android.database.sqlite.SQLiteCursorDriver driver, String table, android.database.sqlite.SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, table, query);
            }
        }, sql, null, null);
    }

    /** Runs an INSERT and returns the new row id, or -1. */
    public static long insert(String sql, Object... args) {
        SQLiteStatement statement = getDatabase().compileStatement(sql);
        try {
            bind(statement, args);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /** Runs an UPDATE or DELETE and returns the number of rows changed. */
    public static int update(String sql, Object... args) {
        SQLiteStatement statement = getDatabase().compileStatement(sql);
        try {
            bind(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /** Stores the command for the next sync and returns its id; replyTo (may be null) gets its result. */
    public static long enqueue(CommandTypes.Command command, Handler replyTo) {
        long id = insert("INSERT INTO commands (name, payload, created) VALUES (?, ?, ?)",
            command.name, command.payload.toString(), System.currentTimeMillis() / 1000L);
        if (id > 0 && replyTo != null) {
            synchronized (replyHandlers) {
                replyHandlers.put(id, replyTo);
            }
        }
        return id;
    }

    /** The handler waiting for a command's result, removed from the queue's keeping. */
    public static Handler takeReplyHandler(long commandId) {
        synchronized (replyHandlers) {
            return replyHandlers.remove(commandId);
        }
    }

    /** Opens (and on first start creates) the database and tells how many commands wait. */
    public static String getStatus() {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = query("SELECT COUNT(*) FROM commands");
        try {
            int queued = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            return String.format("db %s v%d: %d queued commands", Schema.DB_NAME, db.getVersion(), queued);
        } finally {
            cursor.close();
        }
    }

    /** Deletes every row of every table. */
    public static void clearAll() {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (String table : Schema.TABLES) {
                db.execSQL("DELETE FROM " + table);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        synchronized (replyHandlers) {
            replyHandlers.clear();
        }
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            int index = i + 1;
            if (value == null) {
                program.bindNull(index);
            } else if (value instanceof Boolean) {
                program.bindLong(index, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                program.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof Number) {
                program.bindDouble(index, ((Number) value).doubleValue());
            } else {
                program.bindString(index, value.toString());
            }
        }
    }
}
