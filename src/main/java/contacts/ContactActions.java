package contacts;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import core.ContactEvent;
import database.CommandQueue;
import database.CommandTypes;
import elements.UserElement;
import storage.DataSync;

/**
 * Changes to the signed-in user's contact groups (add, move, remove users; move and delete groups).
 * Each one is queued as a command for the server and a sync is requested; the result comes back as
 * message 15 to replyTo, which the returned ContactEvent matches, and the new groups with the sync.
 */
public final class ContactActions {

    /** Moves a group one place (or to the start/end when toEdge) up or down the list. */
    public static ContactEvent moveGroup(AttachmentBase group, boolean up, boolean toEdge, Handler replyTo, String sourceTag) {
        return send("group_move", replyTo, "group_id", group.getElementId(), "up", up ? 1 : 0, "to_edge", toEdge ? 1 : 0, "source", sourceTag);
    }

    /** Deletes a group; its users move to "Прочие контакты" on the server. */
    public static ContactEvent deleteGroup(AttachmentBase group, Handler replyTo, String sourceTag) {
        return send("group_delete", replyTo, "group_id", group.getElementId(), "source", sourceTag);
    }

    public static ContactEvent renameGroup(AttachmentBase group, String title, Handler replyTo, String sourceTag) {
        return send("group_rename", replyTo, "group_id", group.getElementId(), "title", title, "source", sourceTag);
    }

    public static ContactEvent removeUserFromGroup(AttachmentBase user, AttachmentBase group, Handler replyTo, String sourceTag) {
        return send("group_remove_user", replyTo, "group_id", groupId(user, group), "user_id", user.getElementId(), "source", sourceTag);
    }

    public static ContactEvent addToGroup(AttachmentBase user, AttachmentBase group, Handler replyTo, String sourceTag) {
        return send("group_add_user", replyTo, "group_id", group.getElementId(), "user_id", user.getElementId(), "source", sourceTag);
    }

    /** Creates a group named title and adds the user to it. */
    public static ContactEvent addToNewGroup(AttachmentBase user, String title, Handler replyTo, String sourceTag) {
        return send("group_new_add_user", replyTo, "title", title, "user_id", user.getElementId(), "source", sourceTag);
    }

    /** Moves the user from fromGroup (null: the user's current group) to toGroup. */
    public static ContactEvent moveToGroup(AttachmentBase user, AttachmentBase fromGroup, AttachmentBase toGroup, Handler replyTo, String sourceTag) {
        return send("group_move_user", replyTo, "from_group_id", groupId(user, fromGroup), "to_group_id", toGroup.getElementId(),
                "user_id", user.getElementId(), "source", sourceTag);
    }

    /** Moves the user from fromGroup (null: the user's current group) into a new group named title. */
    public static ContactEvent moveToNewGroup(AttachmentBase user, AttachmentBase fromGroup, String title, Handler replyTo, String sourceTag) {
        return send("group_new_move_user", replyTo, "from_group_id", groupId(user, fromGroup), "title", title,
                "user_id", user.getElementId(), "source", sourceTag);
    }

    private static int groupId(AttachmentBase user, AttachmentBase group) {
        if (group != null) {
            return group.getElementId();
        }
        AttachmentBase current = user instanceof UserElement ? ((UserElement) user).getContactGroup() : null;
        return current != null ? current.getElementId() : -1;
    }

    private static ContactEvent send(String name, Handler replyTo, Object... keyValues) {
        long id = queue(name, replyTo, keyValues);
        return new ContactEvent(replyTo, id);
    }

    /**
     * Queues the command name with the payload given as key, value pairs (null values left out) and
     * wakes the sync; returns the command id.
     */
    public static long queue(String name, Handler replyTo, Object... keyValues) {
        JSONObject payload = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (keyValues[i + 1] != null) {
                    payload.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        long id = CommandQueue.enqueue(CommandTypes.Command.create(name, payload), replyTo);
        DataSync.requestSync();
        return id;
    }
}
