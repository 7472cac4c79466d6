package elements;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import contacts.AttachmentBase;
import contacts.ContactRepository;

/**
 * A user element (type 2): status, contact membership, department, live/typing state and the note
 * the signed-in user keeps about the contact.
 */
public class UserElement extends AttachmentBase {

    /** Unread chat messages per user, refreshed with the repository cache. */
    public static final HashMap<UserElement, Integer> unreadCounts = new HashMap<>();

    /** The user's department (or other parent element), null when none. */
    public AttachmentBase department;
    /** The user's profile details, null until the server sent them. */
    public Info info;
    /** The signed-in user's note about this contact. */
    public ContactGroupDetails details;

    public UserElement(Cursor c) {
        super(c);
    }

    @Override
    protected void load(Cursor c) {
        super.load(c);
        this.department = parentType != 0 && parentId != 0 ? ContactRepository.findElement(parentId, parentType) : null;
        this.info = props.has("info") ? new Info(props.optJSONObject("info") != null) : null;
        this.details = new ContactGroupDetails(note, noteDate);
    }

    /** Drawable spec of a user without a photo. */
    public static String getDefaultPhotoSpec() {
        return "@drawable;vmg_empty;vmg_search_contacts";
    }

    /** Whether the catalog user with this public id is in the signed-in user's contacts. */
    public static boolean isPublicIdInContacts(int publicId) {
        return ContactRepository.queryInt("SELECT COUNT(*) FROM elements WHERE type = 2 AND public_id = ? AND (flags & ?) != 0",
                publicId, FLAG_CONTACT) > 0;
    }

    public boolean isInContacts() {
        return (flags & FLAG_CONTACT) != 0;
    }

    public int getPublicId() {
        return publicId;
    }

    /** The status text the user set. */
    public String getStatus() {
        return exStatus == null ? "" : exStatus;
    }

    /** The avatar url, for AttachmentBase.resolveAvatar. */
    public String getAvatarData() {
        return avatarUrl;
    }

    public boolean isTyping() {
        return (flags & FLAG_TYPING) != 0;
    }

    public boolean isLive() {
        return (flags & FLAG_LIVE) != 0;
    }

    public boolean isPinned() {
        return (flags & FLAG_PINNED) != 0;
    }

    /** Whether an unsent draft message to this user exists. */
    public boolean hasBadge() {
        return ContactRepository.queryInt("SELECT COUNT(*) FROM messages WHERE chat_id = ? AND status = -3 AND deleted = 0",
                elementId) > 0;
    }

    public boolean hasNote() {
        return note != null && note.length() > 0;
    }

    /** The first contact group that holds this user, null when the user is not a contact. */
    public AttachmentBase.ContactGroupItem getContactGroup() {
        int groupId = ContactRepository.queryInt("SELECT IFNULL(MIN(group_id), -2147483648) FROM contact_members WHERE user_id = ?", elementId);
        if (groupId == Integer.MIN_VALUE) {
            return null;
        }
        AttachmentBase group = ContactRepository.findElement(groupId, -1);
        return group instanceof AttachmentBase.ContactGroupItem ? (AttachmentBase.ContactGroupItem) group : null;
    }

    /**
     * The header subtitle: "в сети" while live, else the status text or the last-seen time. count is
     * the last-seen time (epoch s) the text depends on, 0 when it does not change with time.
     */
    public TitleInfo getTitleInfo() {
        if (isLive()) {
            return new TitleInfo("в сети", 0);
        }
        String status = getStatus();
        if (status.length() > 0) {
            return new TitleInfo(status, 0);
        }
        long lastSeen = props.optLong("last_seen", 0L);
        if (lastSeen <= 0) {
            return new TitleInfo("", 0);
        }
        String when = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(lastSeen * 1000L));
        return new TitleInfo("был(а) в сети " + when, (int) lastSeen);
    }

    /** A subtitle text and the time it depends on. */
    public static class TitleInfo {
        public final String text;
        public final int count;

        public TitleInfo(String text, int count) {
            this.text = text;
            this.count = count;
        }
    }

    /** The user's profile details as far as the server sent them. */
    public static class Info {
        private final boolean complete;

        public Info(boolean complete) {
            this.complete = complete;
        }

        public boolean isComplete() {
            return complete;
        }
    }

    /** The note kept about a contact and when it was written (Unix seconds). */
    public static class ContactGroupDetails {
        public final String text;
        public final long date;

        public ContactGroupDetails(String text, long date) {
            this.text = text;
            this.date = date;
        }
    }
}
