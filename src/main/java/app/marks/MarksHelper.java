package app.marks;

import android.database.Cursor;
import android.os.Handler;

import java.util.HashMap;

import app.contacts.ui.ReminderScheduler;
import contacts.AttachmentBase;
import contacts.ContactActions;
import contacts.ContactRepository;
import database.CommandQueue;
import log.DebugLog;
import log.Session;

/**
 * Reads and changes marks (notes with a flag type, a reminder and an optional link to a message)
 * in the local marks table. A mark is known by its local id (MRK_INC_ID) or by its own key
 * (MRK_SER_ID, MRK_NUM_ID); a change is written locally and queued for the server.
 */
public final class MarksHelper {

    /** Flag types in the order the type pickers list them. */
    private static final int[] REMIND_TYPES = {0, 1, 5, 2, 3, 4};

    /** A mark's link: its scope ("feed_msgs", "msgs_with_user" or other), the linked message and url. */
    public static class MarkKey {
        public final String type;
        public final DebugLog.IdPair message;
        public String link;

        public MarkKey(DebugLog.IdPair message, String type) {
            this.message = message;
            this.type = type;
            this.link = "";
        }

        /** Whether the mark points at a message or a page. */
        public boolean hasLink() {
            return (message != null && (message.first > 0 || message.second > 0)) || (link != null && link.length() > 0);
        }
    }

    /** What is known about the mark on a message: key is the mark's own key. */
    public static class MarkInfo {
        public boolean loaded;
        public boolean exists;
        public boolean favorite;
        public boolean flagged;
        public DebugLog.IdPair key;
    }

    public static int getRemindTypeAt(int index) {
        return index >= 0 && index < REMIND_TYPES.length ? REMIND_TYPES[index] : 0;
    }

    /** The picker position of a flag type, 0 for an unknown type. */
    public static int getRemindIndex(int type) {
        for (int i = 0; i < REMIND_TYPES.length; i++) {
            if (REMIND_TYPES[i] == type) {
                return i;
            }
        }
        return 0;
    }

    /** The link of the live mark whose own key this is, null when there is no such mark. */
    public static MarkKey findByKey(DebugLog.IdPair key) {
        if (key == null) {
            return null;
        }
        Cursor c = CommandQueue.query("SELECT MRK_SCOPE, MRK_LINK_SER_ID, MRK_LINK_NUM_ID, MRK_LINK_URL FROM marks"
                + " WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0 ORDER BY MRK_INC_ID DESC LIMIT 1", key.first, key.second);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            MarkKey mk = new MarkKey(new DebugLog.IdPair(c.getInt(1), c.getInt(2)), c.isNull(0) ? "" : c.getString(0));
            mk.link = c.isNull(3) ? "" : c.getString(3);
            return mk;
        } finally {
            c.close();
        }
    }

    /** Whether the favourite link applies to the mark: it is linked to a feed or chat message. */
    public static boolean isSupported(int serId, int numId, int elementType, int elementId) {
        MarkKey key = findByKey(new DebugLog.IdPair(serId, numId));
        if (key == null || key.message == null || (key.message.first <= 0 && key.message.second <= 0)) {
            return false;
        }
        if (key.type.equals("msgs_with_user")) {
            return elementType == 2;
        }
        return key.type.equals("feed_msgs") && elementId > 0;
    }

    public static boolean hasMarkFor(int serId, int numId) {
        return ContactRepository.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0",
                serId, numId) > 0;
    }

    /** The periodic reminder spec of the mark, null when it has none. */
    public static String getAlarmCode(int serId, int numId) {
        Cursor c = CommandQueue.query("SELECT MRK_ALARM_CODE FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0"
                + " ORDER BY MRK_INC_ID DESC LIMIT 1", serId, numId);
        try {
            if (c.moveToFirst() && !c.isNull(0) && c.getString(0).length() > 0) {
                return c.getString(0);
            }
            return null;
        } finally {
            c.close();
        }
    }

    /** Every marks folder by id. */
    public static HashMap<Integer, AttachmentBase.Folder> getFolders() {
        HashMap<Integer, AttachmentBase.Folder> folders = new HashMap<>();
        Cursor c = CommandQueue.query("SELECT folder_id, title FROM mark_folders");
        try {
            while (c.moveToNext()) {
                folders.put(c.getInt(0), new AttachmentBase.Folder(c.getInt(0), c.isNull(1) ? "" : c.getString(1)));
            }
        } finally {
            c.close();
        }
        return folders;
    }

    /**
     * Creates a mark on the element and returns its local id. The mark's own key is taken from its
     * local id until the server gives it one.
     */
    public static int createMark(AttachmentBase owner, String text, int type, int remindTime, AttachmentBase.Folder folder,
            String alarmCode, boolean favorite, DebugLog.IdPair link, String scope, Handler replyTo) {
        int ownerType = owner != null ? owner.getElementType() : 0;
        int ownerId = owner != null ? owner.getElementId() : 0;
        int folderId = folder != null ? folder.id : 0;
        int account = Session.getCurrentUserId();
        long incId = CommandQueue.insert("INSERT INTO marks (MRK_ATT_TYPE, MRK_ATT_ID, MRK_ACCOUNT_ID, MRK_CATEGORY, MRK_FOLDER_ID,"
                + " MRK_STAMP, MRK_STATUS, MRK_TYPE, MRK_REMIND, MRK_TEXT, MRK_ALARM_CODE, MRK_FAVORITE, MRK_LINK_SER_ID, MRK_LINK_NUM_ID, MRK_SCOPE)"
                + " VALUES (?, ?, ?, ?, ?, (SELECT IFNULL(MAX(MRK_STAMP),0)+1 FROM marks), 0, ?, ?, ?, ?, ?, ?, ?, ?)",
                ownerType, ownerId, account, folderId, folderId, type, remindTime, text == null ? "" : text,
                alarmCode == null ? "" : alarmCode, favorite ? 1 : 0, link != null ? link.first : 0, link != null ? link.second : 0,
                scope == null ? "" : scope);
        if (incId <= 0) {
            return -1;
        }
        int id = (int) incId;
        CommandQueue.update("UPDATE marks SET MRK_SER_ID = ?, MRK_NUM_ID = ? WHERE MRK_INC_ID = ?", account, -id, id);
        ContactActions.queue("mark_create", replyTo, "inc_id", id, "ser_id", account, "num_id", -id, "type", ownerType, "id", ownerId,
                "text", text == null ? "" : text, "flag", type, "reminder", remindTime, "folder_id", folderId, "category", folderId,
                "account_id", account, "scope", scope == null ? "" : scope);
        if (link != null || favorite) {
            ContactActions.queue("mark_favorite", replyTo, "ser_id", account, "num_id", -id, "favorite", favorite ? 1 : 0,
                    "link_ser", link != null ? link.first : 0, "link_num", link != null ? link.second : 0);
        }
        if (alarmCode != null && alarmCode.length() > 0) {
            ContactActions.queue("mark_alarm_code", replyTo, "ser_id", account, "num_id", -id, "code", alarmCode);
        }
        ReminderScheduler.schedule(ReminderScheduler.getContext());
        return id;
    }

    /** Changes the text, flag type and/or reminder (null leaves a value as it is) of the mark markId. */
    public static void updateMark(AttachmentBase owner, int markId, String text, Integer type, Integer remindTime) {
        if (markId <= 0 || (text == null && type == null && remindTime == null)) {
            return;
        }
        if (text != null) {
            CommandQueue.update("UPDATE marks SET MRK_TEXT = ? WHERE MRK_INC_ID = ?", text, markId);
        }
        if (type != null) {
            CommandQueue.update("UPDATE marks SET MRK_TYPE = ? WHERE MRK_INC_ID = ?", type, markId);
        }
        if (remindTime != null) {
            CommandQueue.update("UPDATE marks SET MRK_REMIND = ?, MRK_ALERT = 0 WHERE MRK_INC_ID = ?", remindTime, markId);
        }
        touch(markId);
        ReminderScheduler.schedule(ReminderScheduler.getContext());
        ContactActions.queue("mark_update", null, "inc_id", markId, "mark_id", serverId(markId), "text", text, "flag", type, "reminder", remindTime);
    }

    /** Deletes the mark markId (its status becomes -1). */
    public static void deleteMark(AttachmentBase owner, int markId) {
        if (markId <= 0) {
            return;
        }
        CommandQueue.update("UPDATE marks SET MRK_STATUS = -1 WHERE MRK_INC_ID = ?", markId);
        touch(markId);
        ReminderScheduler.schedule(ReminderScheduler.getContext());
        ContactActions.queue("mark_delete", null, "inc_id", markId, "mark_id", serverId(markId));
    }

    /** Sets the periodic reminder spec (null or "" clears it) of the mark with that own key. */
    public static void setAlarmCode(AttachmentBase owner, int serId, int numId, String alarmCode) {
        String code = alarmCode == null ? "" : alarmCode;
        String old = getAlarmCode(serId, numId);
        if (code.equals(old == null ? "" : old)) {
            return;
        }
        CommandQueue.update("UPDATE marks SET MRK_ALARM_CODE = ?, MRK_STAMP = (SELECT IFNULL(MAX(MRK_STAMP),0)+1 FROM marks)"
                + " WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0", code, serId, numId);
        ReminderScheduler.schedule(ReminderScheduler.getContext());
        ContactActions.queue("mark_alarm_code", null, "ser_id", serId, "num_id", numId, "code", code);
    }

    /**
     * Sets whether the mark with that own key keeps its message in the favourites; link and scope
     * (when given) replace the linked message. A chat message's pin follows the favourite.
     */
    public static void updateFavorite(AttachmentBase owner, int serId, int numId, boolean favorite, DebugLog.IdPair link,
            String linkUrl, String scope, String sourceTag, Handler replyTo) {
        MarkKey current = findByKey(new DebugLog.IdPair(serId, numId));
        DebugLog.IdPair target = link != null ? link : current != null ? current.message : null;
        String targetScope = scope != null ? scope : current != null ? current.type : "";
        int linkSer = target != null ? target.first : 0;
        int linkNum = target != null ? target.second : 0;
        int changed = CommandQueue.update("UPDATE marks SET MRK_FAVORITE = ?, MRK_LINK_SER_ID = ?, MRK_LINK_NUM_ID = ?, MRK_SCOPE = ?,"
                + " MRK_LINK_URL = IFNULL(?, MRK_LINK_URL), MRK_STAMP = (SELECT IFNULL(MAX(MRK_STAMP),0)+1 FROM marks)"
                + " WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0 AND (MRK_FAVORITE != ? OR ? = 1)",
                favorite ? 1 : 0, linkSer, linkNum, targetScope, linkUrl, serId, numId, favorite ? 1 : 0, link != null ? 1 : 0);
        if (changed <= 0) {
            return;
        }
        ContactActions.queue("mark_favorite", replyTo, "ser_id", serId, "num_id", numId, "favorite", favorite ? 1 : 0,
                "link_type", owner != null ? owner.getElementType() : 0, "link_ser", linkSer, "link_num", linkNum, "source", sourceTag);
        if (targetScope.equals("msgs_with_user") && target != null) {
            PinnedMessagesHelper.notifyPinnedChanged(123, linkSer, linkNum, favorite ? 1 : 0);
        }
    }

    /** Takes a chat message out of the favourites on this device: its favourite marks of that scope lose the flag. */
    public static void removeMarkLocal(int chatId, int msgId, String scope) {
        CommandQueue.update("UPDATE marks SET MRK_FAVORITE = 0, MRK_STAMP = (SELECT IFNULL(MAX(MRK_STAMP),0)+1 FROM marks)"
                + " WHERE MRK_LINK_SER_ID = ? AND MRK_LINK_NUM_ID = ? AND MRK_SCOPE = ? AND MRK_FAVORITE = 1", chatId, msgId, scope);
    }

    /** The mark (of that scope) linked to a message; key.message is the message key. */
    public static MarkInfo getMarkInfo(MarkKey key) {
        MarkInfo info = new MarkInfo();
        if (key == null || key.message == null) {
            return info;
        }
        Cursor c = CommandQueue.query("SELECT MRK_SER_ID, MRK_NUM_ID, MRK_FAVORITE, MRK_TYPE, MRK_REMIND FROM marks"
                + " WHERE MRK_LINK_SER_ID = ? AND MRK_LINK_NUM_ID = ? AND MRK_SCOPE = ? AND MRK_STATUS >= 0 ORDER BY MRK_INC_ID DESC LIMIT 1",
                key.message.first, key.message.second, key.type == null ? "" : key.type);
        try {
            info.loaded = true;
            if (c.moveToFirst()) {
                info.exists = true;
                info.key = new DebugLog.IdPair(c.getInt(0), c.getInt(1));
                info.favorite = c.getInt(2) != 0;
                info.flagged = c.getInt(3) > 0;
                synchronized (AttachmentBase.favoriteStates) {
                    AttachmentBase.favoriteStates.put(info.key, c.getInt(3));
                    AttachmentBase.reminderTimes.put(info.key, c.getInt(4));
                }
            }
        } finally {
            c.close();
        }
        return info;
    }

    /** The reminder time (epoch s, 0 none) of the mark with that own key. */
    public static int getMarkTime(DebugLog.IdPair key) {
        if (key == null) {
            return 0;
        }
        return ContactRepository.queryInt("SELECT MRK_REMIND FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0"
                + " ORDER BY MRK_INC_ID DESC LIMIT 1", key.first, key.second);
    }

    /** The flag type (MRK_TYPE, 0 none) of the live mark with that own key. */
    public static int getFlagType(DebugLog.IdPair key) {
        if (key == null) {
            return 0;
        }
        return ContactRepository.queryInt("SELECT MRK_TYPE FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0"
                + " ORDER BY MRK_INC_ID DESC LIMIT 1", key.first, key.second);
    }

    /** The local id (MRK_INC_ID) of the live mark with that own key, -1 when there is none. */
    public static int findMarkId(DebugLog.IdPair key) {
        if (key == null) {
            return -1;
        }
        int id = ContactRepository.queryInt("SELECT MRK_INC_ID FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0"
                + " ORDER BY MRK_INC_ID DESC LIMIT 1", key.first, key.second);
        return id > 0 ? id : -1;
    }

    public static boolean isReminderSet(DebugLog.IdPair key) {
        return getMarkTime(key) > 0;
    }

    /** 1 the mark's reminder is due, 0 it is ahead, -1 it has none. */
    public static int getReminderState(int serId, int numId) {
        int time = getMarkTime(new DebugLog.IdPair(serId, numId));
        if (time <= 0) {
            return -1;
        }
        return time <= System.currentTimeMillis() / 1000L ? 1 : 0;
    }

    /** Whether the element is one of the user's favourite (pinned) elements. */
    public static boolean isFavorite(int elementId, int elementType) {
        return AttachmentBase.notifyKeys.contains(AttachmentBase.formatElementKey(elementType, elementId))
                || ContactRepository.queryInt("SELECT COUNT(*) FROM elements WHERE type = ? AND id = ? AND (flags & ?) != 0",
                elementType, elementId, AttachmentBase.FLAG_PINNED) > 0;
    }

    private static void touch(int markId) {
        CommandQueue.update("UPDATE marks SET MRK_STAMP = (SELECT IFNULL(MAX(MRK_STAMP),0)+1 FROM marks) WHERE MRK_INC_ID = ?", markId);
    }

    private static Integer serverId(int markId) {
        int id = ContactRepository.queryInt("SELECT MRK_ID FROM marks WHERE MRK_INC_ID = ?", markId);
        return id > 0 ? id : null;
    }
}
