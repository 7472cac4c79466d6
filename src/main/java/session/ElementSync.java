package session;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import contacts.AttachmentBase;

import database.CommandQueue;
import database.CommandTypes;

import storage.DataSync;

/**
 * Keeps a shown element up to date with the server, and reads the server's choice of the simple
 * tab set for element pages.
 */
public class ElementSync {

    /** Asks the server for the element's current data; one request per element waits at a time. */
    public static void requestUpdate(AttachmentBase element) {
        if (element == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", element.getElementType());
            payload.put("id", element.getElementId());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Cursor cursor = CommandQueue.query("SELECT COUNT(*) FROM commands WHERE name = ? AND payload = ?",
            "element_info", payload.toString());
        try {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return;
            }
        } finally {
            cursor.close();
        }
        CommandQueue.enqueue(CommandTypes.Command.create("element_info", payload), null);
        DataSync.requestSync();
    }

    /** The server setting tabs_simplified ("1"): element pages then show the reduced tab set. */
    public static boolean isTabsSimplified() {
        return "1".equals(DataSync.getSetting("tabs_simplified", "0"));
    }
}
