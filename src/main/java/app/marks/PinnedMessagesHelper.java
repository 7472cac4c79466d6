package app.marks;

import app.contacts.ui.ContactChangeNotifier;
import contacts.ContactActions;
import contacts.ContactRepository;
import database.CommandQueue;

/**
 * Chat messages the user pinned to the favourites list (list 123, the chats' favourites), kept in
 * the pinned table; a change is written locally and queued for the server.
 */
public final class PinnedMessagesHelper {

    public static boolean isPinned(int listId, int chatId, int msgId) {
        return ContactRepository.queryInt("SELECT COUNT(*) FROM pinned WHERE chat_id = ? AND msg_id = ?", chatId, msgId) > 0;
    }

    /** Pins (state 1) or unpins (state 0) the message on this device, tells the open lists (64) and the server. */
    public static void notifyPinnedChanged(int listId, int chatId, int msgId, int state) {
        if (state != 0) {
            CommandQueue.update("INSERT OR IGNORE INTO pinned (chat_id, msg_id) VALUES (?, ?)", chatId, msgId);
        } else {
            CommandQueue.update("DELETE FROM pinned WHERE chat_id = ? AND msg_id = ?", chatId, msgId);
        }
        ContactChangeNotifier.notifyChange(64, 0, 0, null);
        ContactActions.queue("pinned_set", null, "chat_id", chatId, "msg_id", msgId, "pinned", state != 0 ? 1 : 0);
    }
}
