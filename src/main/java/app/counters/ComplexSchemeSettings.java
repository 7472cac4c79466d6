package app.counters;

import org.json.JSONException;
import org.json.JSONObject;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;
import database.CommandTypes;
import storage.DataSync;

/**
 * The "read tracking" (complex scheme) setting of a channel: when on, every feed message is marked
 * read on its own. Kept by the server; the local copy is the element's flag.
 */
public final class ComplexSchemeSettings {

    public static boolean isEnabledFor(int type, int id) {
        return ContactRepository.queryInt("SELECT COUNT(*) FROM elements WHERE type = ? AND id = ? AND (flags & ?) != 0",
                type, id, AttachmentBase.FLAG_COMPLEX_SCHEME) > 0;
    }

    /** Asks the server to switch read tracking of the element; the change comes back with the sync. */
    public static void setEnabled(AttachmentBase element, boolean enabled) {
        if (element == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", element.getElementType());
            payload.put("id", element.getElementId());
            payload.put("enabled", enabled ? 1 : 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        CommandQueue.enqueue(CommandTypes.Command.create("complex_scheme", payload), null);
        DataSync.requestSync();
    }
}
