/*
 * Runs at most one background thread, which repeats sync rounds for as long as new requests keep
 * arriving. In each round, every queued command is read in id order and POSTed together with the
 * login, password and last stamp. On success the whole reply is applied in one database
 * transaction: answered commands are deleted, returned rows are upserted table by table in
 * TABLE_ORDER, and settings plus the new stamp are stored. Reply handlers and
 * ContactChangeNotifier hear of results only after that transaction ends. After a network failure
 * the commands stay queued; after a server error each sent command is reported with status 1.
 */
package storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import app.contacts.ui.ApiUrls;
import app.contacts.ui.ConnectionUtils;
import app.contacts.ui.ContactChangeNotifier;

import contacts.ContactRepository;

import core.ContactEvent;

import database.CommandQueue;

import log.DebugLog;
import log.Session;

/**
 * Exchanges data with the server on a background thread: sends the queued commands, applies the
 * server's answers and the rows it returns to the local tables, and tells the screens what changed
 * (message 15 per answered command, 16 for a refused login, 3/63/64/78/153 for changed data).
 */
public class DataSync {

    private static final String TAG = "DataSync";

    /** Table to the columns that identify a server row in it. */
    private static final HashMap<String, String[]> KEYS = new HashMap<String, String[]>();

    static {
        // Every table in TABLE_ORDER needs an entry here: applyRow reads the key array without a
        // null check and builds its WHERE from it.
        KEYS.put("elements", new String[] {"type", "id"});
        KEYS.put("contact_members", new String[] {"group_id", "user_id"});
        KEYS.put("counters", new String[] {"type", "id", "kind"});
        KEYS.put("messages", new String[] {"ser", "num"});
        KEYS.put("forum_messages", new String[] {"ser", "num"});
        KEYS.put("forum_message_history", new String[] {"ser", "num", "version"});
        // Marks are matched on the server's id, which is why a mark_create result writes that id
        // into MRK_ID.
        KEYS.put("marks", new String[] {"MRK_ID"});
        KEYS.put("mark_folders", new String[] {"folder_id"});
        KEYS.put("pinned", new String[] {"chat_id", "msg_id"});
        KEYS.put("notes", new String[] {"remote_id"});
        KEYS.put("note_history", new String[] {"remote_id", "version"});
        KEYS.put("notifications", new String[] {"id"});
    }

    /** The tables in the order their rows are applied (notes before their history). */
    private static final String[] TABLE_ORDER = {
        "elements", "contact_members", "counters", "messages", "forum_messages", "forum_message_history", "marks", "mark_folders",
        "pinned", "notes", "note_history", "notifications"
    };

    /**
     * Guards both worker and pending; worker is non-null while a thread is running rounds.
     */
    private static final Object lock = new Object();
    private static Thread worker;
    private static boolean pending;

    /** Starts a sync round soon; requests made while one runs lead to one more round. */
    public static void requestSync() {
        synchronized (lock) {
            // Set before the worker check, so a running worker sees it at its next loop. Three
            // requests during one round still give just one extra round.
            pending = true;
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runRounds();
                    }
                }, "DataSync");
                worker.start();
            }
        }
    }

    private static void runRounds() {
        while (true) {
            synchronized (lock) {
                if (!pending) {
                    // Cleared under the same lock that checks pending, so a later request either
                    // sees null and starts a new thread or is picked up by this loop.
                    worker = null;
                    return;
                }
                pending = false;
            }
            try {
                // Caught so the loop goes on and can clear worker; if the exception escaped,
                // worker would stay set and no thread would start again.
                syncOnce();
            } catch (Exception e) {
                Log.w(TAG, "sync failed", e);
            }
        }
    }

    private static void syncOnce() throws JSONException {
        String login = Session.getLogin();
        // With no login nothing is sent, and the commands wait in the queue.
        if (login == null || login.length() == 0) {
            return;
        }
        JSONArray commands = new JSONArray();
        HashMap<Long, JSONObject> sent = new HashMap<Long, JSONObject>();
        Cursor cursor = CommandQueue.query("SELECT id, name, payload FROM commands ORDER BY id");
        try {
            while (cursor.moveToNext()) {
                JSONObject command = new JSONObject();
                command.put("id", cursor.getLong(0));
                command.put("name", cursor.getString(1));
                // The payload is stored as JSON text; if it fails to parse, the JSONException ends
                // the round and nothing is sent.
                command.put("payload", new JSONObject(cursor.getString(2)));
                commands.put(command);
                // Lets apply find the name and payload of each answered command by its id.
                sent.put(cursor.getLong(0), command);
            }
        } finally {
            cursor.close();
        }
        JSONObject request = new JSONObject();
        request.put("login", login);
        request.put("password", Session.getPassword());
        // The stamp from the last applied reply, or 0 before any reply has stored one.
        request.put("since", Long.parseLong(getSetting("stamp", "0")));
        request.put("commands", commands);

        String response;
        try {
            // post also throws IOException for any status other than 200, so that case is handled
            // like an unreachable server.
            response = post(ApiUrls.getSyncUrl(), request.toString());
        } catch (IOException e) {
            // The commands stay queued for the next round.
            Log.w(TAG, "server unreachable: " + e);
            return;
        }
        JSONObject reply = new JSONObject(response);
        String error = reply.optString("error", "");
        if (error.length() > 0) {
            // A refused login: the waiting screens learn it, the commands stay queued; the main
            // menu shows the message (16) and opens the registration.
            for (Long id : sent.keySet()) {
                // Status 1 with the server's text, for each sent command.
                report(id, 1, error);
            }
            ContactChangeNotifier.notifyChange(16, 0, 0, error);
            return;
        }
        apply(reply, sent);
    }

    private static void apply(JSONObject reply, HashMap<Long, JSONObject> sent) throws JSONException {
        ArrayList<long[]> answered = new ArrayList<long[]>();
        ArrayList<String> errors = new ArrayList<String>();
        LinkedHashSet<String> changedElements = new LinkedHashSet<String>();
        HashSet<String> changedTables = new HashSet<String>();
        boolean blacklistChanged = false;

        SQLiteDatabase db = CommandQueue.getDatabase();
        // If any JSONException is thrown inside, endTransaction runs without success and rolls
        // back. The commands stay queued, the stamp does not move, and the same work is retried in
        // a later round.
        db.beginTransaction();
        try {
            if (reply.has("user_id")) {
                putSetting("user_id", String.valueOf(reply.getInt("user_id")));
            }
            JSONArray results = reply.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                long id = result.getLong("id");
                int status = result.optInt("status", 0);
                JSONObject command = sent.get(id);
                if (command != null && status == 0 && "mark_create".equals(command.getString("name")) && result.has("mark_id")) {
                    // The server's id for a mark created here; later rows of it come keyed by it.
                    CommandQueue.update("UPDATE marks SET MRK_ID = ? WHERE MRK_INC_ID = ?",
                        result.getInt("mark_id"), command.getJSONObject("payload").optInt("inc_id", -1));
                }
                // Deleted whatever its status, so a command the server answered with an error is
                // not sent again.
                CommandQueue.update("DELETE FROM commands WHERE id = ?", id);
                // answered and errors are filled in step, so index i in one matches index i in the
                // other when reporting.
                answered.add(new long[] {id, status});
                errors.add(result.optString("error", ""));
            }

            JSONObject changes = reply.optJSONObject("changes");
            if (changes != null) {
                // Fixed order: notes come before note_history because applyRow looks up the local
                // note_id from notes for each history row.
                for (String table : TABLE_ORDER) {
                    JSONArray rows = changes.optJSONArray(table);
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        // Checked before applyRow, because applyRow overwrites the stored flags it
                        // compares against.
                        boolean blacklistDiffers = "elements".equals(table) && blacklistBitDiffers(row);
                        // Rows the server sends again unchanged (such as an element asked for
                        // with element_info) tell the screens nothing.
                        if (!applyRow(table, row)) {
                            continue;
                        }
                        changedTables.add(table);
                        blacklistChanged |= blacklistDiffers;
                        // A counter belongs to its element: the screens showing its badges learn it too.
                        if ("elements".equals(table) || "counters".equals(table)) {
                            // The LinkedHashSet merges duplicates and keeps first-seen order;
                            // element type 2 id 5 and one of its counters give a single "2:5".
                            changedElements.add(row.getInt("type") + ":" + row.getInt("id"));
                        }
                        if ("notes".equals(table)) {
                            // A note is reported as type -10 under its local note_id, which is 0
                            // when no note row has that remote_id.
                            changedElements.add("-10:" + noteIdOf(row.getInt("remote_id")));
                        }
                    }
                }
                JSONObject settings = changes.optJSONObject("settings");
                if (settings != null) {
                    Iterator<String> keys = settings.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        putSetting(key, settings.getString(key));
                    }
                }
            }
            if (reply.has("stamp")) {
                // Stored inside the transaction, so the stamp moves forward only together with the
                // rows it covers.
                putSetting("stamp", String.valueOf(reply.getLong("stamp")));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (reply.has("user_id")) {
            // Session is updated only after the commit, so it never holds an id whose rows were
            // rolled back.
            Session.setUserId(reply.getInt("user_id"));
        }
        if (reply.has("auth_token")) {
            Session.setAuthToken(reply.getString("auth_token"));
        }
        if (!changedTables.isEmpty()) {
            ContactRepository.invalidate();
        }
        for (int i = 0; i < answered.size(); i++) {
            // Reports go out in the order the server listed its results.
            report(answered.get(i)[0], (int) answered.get(i)[1], errors.get(i));
        }
        boolean groupsChanged = changedTables.contains("contact_members");
        for (String key : changedElements) {
            // Splits at the first colon, so negative types parse: "-10:7" gives type -10 and id 7.
            int type = Integer.parseInt(key.substring(0, key.indexOf(':')));
            int id = Integer.parseInt(key.substring(key.indexOf(':') + 1));
            // A changed element of type -1 also counts as a group change, as does any changed
            // contact_members row.
            groupsChanged |= type == -1;
            ContactChangeNotifier.notifyChange(3, type, id, new DebugLog.IdPair(type, id));
        }
        if (groupsChanged) {
            ContactChangeNotifier.notifyChange(63, 0, 0, null);
        }
        if (changedTables.contains("marks") || changedTables.contains("pinned")) {
            ContactChangeNotifier.notifyChange(64, 0, 0, null);
        }
        if (changedTables.contains("forum_messages") || changedTables.contains("forum_message_history")) {
            ContactChangeNotifier.notifyChange(196, 0, 0, null);
        }
        if (changedTables.contains("notifications")) {
            ContactChangeNotifier.notifyChange(78, 0, 0, null);
        }
        if (blacklistChanged) {
            // Sent only when bit 1024 of an element's flags changed in a row that was actually
            // written.
            ContactChangeNotifier.notifyChange(153, 0, 0, null);
        }
    }

    private static void report(long commandId, int status, String error) {
        Handler handler = CommandQueue.takeReplyHandler(commandId);
        ContactChangeNotifier.notifyChange(15, status, 0, new ContactEvent(handler, commandId, status, error));
    }

    /**
     * Updates the row with the same key, or inserts it; "deleted":1 removes membership-like rows.
     * Returns false when the local row already held these values.
     */
    private static boolean applyRow(String table, JSONObject row) throws JSONException {
        // For messages this builds "ser = ? AND num = ?", with keyValues bound in the same order.
        String[] key = KEYS.get(table);
        Object[] keyValues = new Object[key.length];
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            keyValues[i] = value(row, key[i]);
            where.append(i == 0 ? "" : " AND ").append(key[i]).append(" = ?");
        }
        HashSet<String> columns = columnsOf(table);
        // Tables with a deleted column keep the flag as an ordinary column; for the others, a
        // deleted row is removed, and true comes back only if a row existed.
        if (!columns.contains("deleted") && row.optInt("deleted", 0) == 1) {
            return CommandQueue.update("DELETE FROM " + table + " WHERE " + where, keyValues) > 0;
        }
        if ("note_history".equals(table)) {
            // Relies on notes having been applied first in this same transaction.
            row.put("note_id", noteIdOf(row.getInt("remote_id")));
        }
        if ("notes".equals(table)) {
            // Every note row from the server is written with sync_state 0, and that value is
            // compared like any other column.
            row.put("sync_state", 0);
        }
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Object> values = new ArrayList<Object>();
        Iterator<String> it = row.keys();
        while (it.hasNext()) {
            String name = it.next();
            // The local id and change counter of a mark are this device's own.
            if (columns.contains(name) && !name.equals("MRK_INC_ID") && !name.equals("MRK_STAMP")) {
                names.add(name);
                values.add(value(row, name));
            }
        }
        // False when no row has this key yet, which leads on to the update and then the insert.
        if (sameAsStored(table, where.toString(), keyValues, names, values)) {
            return false;
        }
        StringBuilder set = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            set.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
        }
        if ("marks".equals(table)) {
            // One above the largest MRK_STAMP in the table: a maximum of 41 gives 42, and an empty
            // table gives 1.
            set.append(set.length() == 0 ? "" : ", ").append("MRK_STAMP = (SELECT IFNULL(MAX(MRK_STAMP), 0) + 1 FROM marks)");
        }
        Object[] updateArgs = new Object[values.size() + keyValues.length];
        for (int i = 0; i < values.size(); i++) {
            updateArgs[i] = values.get(i);
        }
        // The SET values come first and the key values last, matching the order of the
        // placeholders.
        System.arraycopy(keyValues, 0, updateArgs, values.size(), keyValues.length);
        // An update count of 0 means no row has this key, so the code falls through to the insert.
        if (set.length() > 0 && CommandQueue.update("UPDATE " + table + " SET " + set + " WHERE " + where, updateArgs) > 0) {
            return true;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        if ("marks".equals(table)) {
            CommandQueue.insert("INSERT INTO marks (" + String.join(", ", names) + ", MRK_STAMP) VALUES (" + marks
                + ", (SELECT IFNULL(MAX(MRK_STAMP), 0) + 1 FROM marks))", values.toArray());
        } else {
            // For marks a plain INSERT is used so that MRK_STAMP can be computed; the other tables
            // use INSERT OR REPLACE.
            CommandQueue.insert("INSERT OR REPLACE INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + marks + ")", values.toArray());
        }
        return true;
    }

    /** The stored row with this key holds exactly these values (compared as SQLite text). */
    private static boolean sameAsStored(String table, String where, Object[] keyValues, ArrayList<String> names, ArrayList<Object> values) {
        Cursor cursor = CommandQueue.query("SELECT " + String.join(", ", names) + " FROM " + table + " WHERE " + where, keyValues);
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            for (int i = 0; i < names.size(); i++) {
                Object value = values.get(i);
                // Booleans become "1" or "0" and other values their toString, so Integer 5 matches
                // a stored "5".
                String text = value == null ? null : value instanceof Boolean ? (((Boolean) value) ? "1" : "0") : value.toString();
                String stored = cursor.getString(i);
                // A null value matches only a stored NULL.
                if (text == null ? stored != null : !text.equals(stored)) {
                    return false;
                }
            }
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * Filled once per table on first use and never cleared, so column changes made later in the
     * process are not seen.
     */
    private static final HashMap<String, HashSet<String>> columnCache = new HashMap<String, HashSet<String>>();

    private static HashSet<String> columnsOf(String table) {
        synchronized (columnCache) {
            HashSet<String> columns = columnCache.get(table);
            if (columns == null) {
                columns = new HashSet<String>();
                Cursor cursor = CommandQueue.query("PRAGMA table_info(" + table + ")");
                try {
                    while (cursor.moveToNext()) {
                        columns.add(cursor.getString(1));
                    }
                } finally {
                    cursor.close();
                }
                columnCache.put(table, columns);
            }
            return columns;
        }
    }

    /** A JSON value as a value SQLite can bind: objects and arrays as their JSON text. */
    private static Object value(JSONObject row, String name) throws JSONException {
        Object value = row.opt(name);
        // JSONObject.NULL turns into Java null so the column is bound as SQL NULL.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return value;
    }

    private static boolean blacklistBitDiffers(JSONObject row) throws JSONException {
        if (!row.has("flags")) {
            return false;
        }
        Cursor cursor = CommandQueue.query("SELECT flags FROM elements WHERE type = ? AND id = ?", row.getInt("type"), row.getInt("id"));
        try {
            // A missing row counts as flags 0. For example, old 1024 with new 0 gives xor 1024, so
            // the result is true.
            int old = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            return ((old ^ row.getInt("flags")) & 1024) != 0;
        } finally {
            cursor.close();
        }
    }

    private static int noteIdOf(int remoteId) {
        Cursor cursor = CommandQueue.query("SELECT note_id FROM notes WHERE remote_id = ?", remoteId);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static String getSetting(String key, String defaultValue) {
        Cursor cursor = CommandQueue.query("SELECT value FROM settings WHERE key = ?", key);
        try {
            // A stored NULL is treated like a missing key and gives defaultValue.
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    private static void putSetting(String key, String value) {
        CommandQueue.insert("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", key, value);
    }

    /** POSTs a JSON body to url and returns the answer text (HTTP 200 only). */
    public static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            ConnectionUtils.configure(connection);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            // Any status but 200 throws, and the body is not read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0, so the loop stops only at the end.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs after errors too, releasing the connection on every path.
            connection.disconnect();
        }
    }
}
