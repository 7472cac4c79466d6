package app.adapters;

import android.content.res.Resources;
import android.database.Cursor;

import contacts.AttachmentBase;
import contacts.ContactActions;
import contacts.ContactRepository;
import database.CommandQueue;
import storage.DataSync;
import log.Session;

/**
 * One message of an element's feed (forum_messages row): its key, sender, reposted author, date and
 * the flags the feed list draws (important, own, unread, quote).
 */
public class ForumMessage {
    /** Bubble insets in px (left, right) taken off the row width. */
    public static final int LEFT_INSET = dp(12);
    public static final int RIGHT_INSET = dp(6);

    /** Message key (ser, num) of this message. */
    public int forumId;
    public int topicId;
    /** Number of the message, negative for one not yet stored. */
    public int id;
    /** The sender element's type and id. */
    public int senderForumId;
    public int senderTopicId;
    public boolean senderHasAttachments;
    public boolean ownHasAttachments;
    public String avatarUrl;
    public boolean showDate;
    public String dateText;
    public boolean highlighted;
    public Author author;
    public String title;
    public String text;
    private final int feedType;
    private final int feedId;
    private final boolean important;
    private boolean unread;

    /** The first author of a reposted message. */
    public static class Author {
        public int gender;
        public String url;
        private final int userId;

        public Author(int userId, int gender, String url) {
            this.userId = userId;
            this.gender = gender;
            this.url = url;
        }

        /** The author's user element, null when not stored. */
        public AttachmentBase getAvatar() {
            return userId > 0 ? ContactRepository.findElement(userId, 2) : null;
        }
    }

    /** A forum_messages row of the feed of element (feedType, feedId). */
    public ForumMessage(Cursor c, int feedType, int feedId) {
        this.forumId = c.getInt(c.getColumnIndexOrThrow("ser"));
        this.topicId = c.getInt(c.getColumnIndexOrThrow("num"));
        this.id = topicId;
        this.senderForumId = c.getInt(c.getColumnIndexOrThrow("sender_type"));
        this.senderTopicId = c.getInt(c.getColumnIndexOrThrow("sender_id"));
        int authorId = c.getInt(c.getColumnIndexOrThrow("author_id"));
        this.title = c.getString(c.getColumnIndexOrThrow("title"));
        this.text = c.getString(c.getColumnIndexOrThrow("text"));
        this.important = c.getInt(c.getColumnIndexOrThrow("important")) != 0;
        this.unread = c.getInt(c.getColumnIndexOrThrow("unread")) != 0;
        this.feedType = feedType;
        this.feedId = feedId;
        AttachmentBase sender = getSenderAttachment();
        this.avatarUrl = sender instanceof elements.UserElement ? ((elements.UserElement) sender).getAvatarData() : "";
        if (authorId > 0 && !(senderForumId == 2 && senderTopicId == authorId)) {
            AttachmentBase a = ContactRepository.findElement(authorId, 2);
            String url = a instanceof elements.UserElement ? ((elements.UserElement) a).getAvatarData() : "";
            this.author = new Author(authorId, a != null ? parseGender(a.getProperty("gender", "0")) : 0, url);
        }
    }

    private static int parseGender(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Avatars in feeds are on unless the server's setting "forum_avatars" is "0". */
    public static boolean isAvatarEnabled() {
        return !"0".equals(DataSync.getSetting("forum_avatars", "1"));
    }

    /** The message has a sender element whose avatar is drawn. */
    public boolean hasAvatar() {
        return senderForumId != 0 && senderTopicId > 0;
    }

    public AttachmentBase getSenderAttachment() {
        return hasAvatar() ? ContactRepository.findElement(senderTopicId, senderForumId) : null;
    }

    /** The feed's own element, drawn for messages without a sender. */
    public AttachmentBase getStubAttachment() {
        return ContactRepository.findElement(feedId, feedType);
    }

    public String getAvatarName() {
        AttachmentBase sender = getSenderAttachment();
        return sender != null ? sender.getDisplayName() : "";
    }

    public boolean isRepost() {
        return author != null;
    }

    /** The text drawn on the reposted author's placeholder: the author's name, else the gender. */
    public String getGenderLabel(String gender) {
        AttachmentBase a = author != null ? author.getAvatar() : null;
        if (a != null && a.getDisplayName().length() > 0) {
            return a.getDisplayName();
        }
        if ("male".equals(gender)) {
            return "М";
        }
        return "female".equals(gender) ? "Ж" : "";
    }

    public boolean isImportant() {
        return important;
    }

    /** Sent by the signed-in user. */
    public boolean isOwn() {
        return senderForumId == 2 && senderTopicId == Session.getCurrentUserId();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean hasQuote() {
        return text != null && text.contains("[quote");
    }

    /**
     * Marks an unread message read once it was seen (force: at once). Returns whether it changed; the
     * read state is stored and sent to the server.
     */
    public boolean updateUnread(boolean force) {
        if (!unread || !force) {
            return false;
        }
        unread = false;
        CommandQueue.update("UPDATE forum_messages SET unread = 0 WHERE ser = ? AND num = ?", forumId, topicId);
        ContactActions.queue("read", null, "type", feedType, "id", feedId, "ser", forumId, "num", topicId);
        return true;
    }
}
