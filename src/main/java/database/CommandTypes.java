package database;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The commands the app queues for the server (a name plus a JSON payload) and the SQL the screens
 * run on the local tables. Query builders whose callers take the SQL as a String hold int values
 * only; SQL with text values goes through CommandQueue with ? args.
 */
public class CommandTypes {

    /** One outgoing command: the server applies it by name (see the stand-in's command list). */
    public static class Command {
        public final String name;
        public final JSONObject payload;

        private Command(String name, JSONObject payload) {
            this.name = name;
            this.payload = payload;
        }

        public static Command create(String name, JSONObject payload) {
            return new Command(name, payload == null ? new JSONObject() : payload);
        }

        @Override
        public String toString() {
            return name + payload.toString();
        }
    }

    /** A new version of a note's text; times are seconds since 2010-01-01. */
    public static class NoteChangeCommand {

        public static Command create(int remoteId, int time, int type, int op, int length, String text, String plainText) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("remote_id", remoteId);
                payload.put("time", time);
                payload.put("type", type);
                payload.put("op", op);
                payload.put("length", length);
                payload.put("text", text);
                payload.put("plain", plainText);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return Command.create("note_change", payload);
        }
    }

    /** Queries on the marks table; columns are in Schema order (SELECT *). */
    public static class MarksQueries {

        private static final String NOW = "CAST(strftime('%s','now') AS INTEGER)";

        /** One mark by its local id; account and folder narrow it when not negative. */
        public static String selectMark(int incId, int accountId, int folderId) {
            StringBuilder sql = new StringBuilder("SELECT * FROM marks WHERE MRK_INC_ID = ").append(incId);
            if (accountId >= 0) {
                sql.append(" AND MRK_ACCOUNT_ID = ").append(accountId);
            }
            if (folderId >= 0) {
                sql.append(" AND MRK_FOLDER_ID = ").append(folderId);
            }
            return sql.toString();
        }

        /**
         * Full: every live mark. Otherwise the marks changed after sinceStamp or added after
         * sinceIncId, deleted ones included. type above 0 keeps that flag type; status 1 keeps
         * reminders still ahead, status 2 the due ones (reminder passed, or its alert went off).
         */
        public static String selectMarks(int sinceStamp, int sinceIncId, int type, int status, boolean full) {
            StringBuilder sql = new StringBuilder("SELECT * FROM marks WHERE ");
            if (full) {
                sql.append("MRK_STATUS >= 0");
            } else {
                sql.append("(MRK_STAMP > ").append(sinceStamp).append(" OR MRK_INC_ID > ").append(sinceIncId).append(")");
            }
            if (type > 0) {
                sql.append(" AND MRK_TYPE = ").append(type);
            }
            if (status == 1) {
                sql.append(" AND MRK_REMIND > ").append(NOW);
            } else if (status == 2) {
                sql.append(" AND ((MRK_REMIND > 0 AND MRK_REMIND <= ").append(NOW).append(")")
                    .append(" OR (MRK_REMIND > ").append(NOW).append(" AND MRK_ALERT > 0 AND MRK_ALERT <= ")
                    .append(NOW).append("))");
            }
            return sql.append(" ORDER BY MRK_INC_ID").toString();
        }

        /** Column 0: the flag type of every live mark. */
        public static String selectMarkTypes() {
            return "SELECT MRK_TYPE FROM marks WHERE MRK_STATUS >= 0";
        }

        /** Column 0 the alert time, column 1 the reminder time of every live mark with a reminder. */
        public static String selectReminders() {
            return "SELECT MRK_ALERT, MRK_REMIND FROM marks WHERE MRK_STATUS >= 0 AND MRK_REMIND > 0";
        }

        public static int countMarks() {
            Cursor cursor = CommandQueue.query("SELECT COUNT(*) FROM marks WHERE MRK_STATUS >= 0");
            try {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
    }

    /** Queries on the messages table. */
    public static class MessageQueryBuilder {

        /** ser, mtype, time, params, text of the messages about objectId with either action code. */
        public static String forObject(int objectId, int mtypeA, int mtypeB) {
            return "SELECT ser, mtype, time, params, text FROM messages WHERE object_id = " + objectId
                + " AND mtype IN (" + mtypeA + ", " + mtypeB + ") AND deleted = 0 ORDER BY time, ser, num";
        }
    }

    /** Queries on a note's change history. */
    public static class archive {

        public static String selectFor(int noteId) {
            return "SELECT * FROM note_history WHERE note_id = " + noteId + " ORDER BY time DESC, version DESC";
        }
    }
}
