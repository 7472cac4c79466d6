package app.adapters;

import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.database.Cursor;

import app.marks.MarksHelper;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;
import log.DebugLog;
import log.Session;
import params.ParamStore;
import text.StringUtils;

/**
 * One row of a chat with a user: the message (key chatId:msgId, sender, time in Unix seconds,
 * text, delivery status), what the list measured and parsed from it (quote, images, files, lines)
 * and its marks.
 */
public class MessageItem {
    /** Delivery statuses below 0: draft, blocked by the server, being sent. */
    public static final int STATUS_DRAFT = -3;
    public static final int STATUS_BLOCKED = -2;
    public static final int STATUS_SENDING = -1;

    public int chatId;
    public int msgId;
    public int senderId;
    /** When the message was sent, Unix seconds. */
    public int time;
    public String text;
    public boolean outgoing;
    public int deliveryStatus;
    public boolean hasBubbleTail;
    public boolean hasDateHeader;
    public boolean flagged;
    public boolean favorite;
    public boolean highlighted;

    public int maxWidth;
    public int contentWidth;
    public SpannableStringBuilder cachedText;
    public boolean textHidden;
    public boolean hasImages;
    public ArrayList<String> imageUrls;
    public ArrayList<FileAttachment> fileAttachments;
    public int imageCount;
    public boolean isExpanded;
    public boolean isCollapsed;
    public boolean isLongText;
    /** Lines of the text as last measured, -1 until measured. */
    public int lineCount = -1;
    public int lastLineWidth = -1;

    public SpannableStringBuilder quoteText;
    /** When the quoted message was sent (Unix seconds), -1 none. */
    public int quoteDate = -1;
    public AttachmentBase quoteSender;
    public DebugLog.IdPair quoteKey;
    /** Date pattern for the quote's time. */
    public String dateFormat = "dd.MM.yyyy HH:mm";

    /** The author of a forwarded message, and when it was first sent (Unix seconds). */
    public AttachmentBase originalAuthor;
    public int originalSendDate;

    /** A file attached to the message ([files_json] block). */
    public static class FileAttachment {
        public String name;
        public String url;
        public String infoUrl;
        public String ext;
        public String deleteUrl;
        public int size;
    }

    /** The list's width for the bubble; a change drops the measured lines. */
    public void setAvailableWidth(int width) {
        if (width != maxWidth) {
            maxWidth = width;
            lineCount = -1;
            lastLineWidth = -1;
        }
    }

    public boolean isBlockedByServer() {
        return deliveryStatus == STATUS_BLOCKED;
    }

    public boolean isDraft() {
        return deliveryStatus == STATUS_DRAFT;
    }

    public boolean isSending() {
        return deliveryStatus == STATUS_SENDING;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /** Forwarded from someone other than the sender. */
    public boolean hasOriginalAuthor() {
        return originalAuthor != null && !(originalAuthor.getElementType() == 2 && originalAuthor.getElementId() == senderId);
    }

    /** The day ("dd MMMM yyyy", for the date header) or the time of day ("HH:mm"). */
    public String getDateText(boolean day) {
        Date date = new Date(time * 1000L);
        if (!day) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return "Сегодня";
        }
        return new SimpleDateFormat("d MMMM yyyy", new Locale("ru")).format(date);
    }

    /** Drawable spec of the delivery icon. */
    public String getStatusIconRes() {
        if (deliveryStatus < 0) {
            return "@drawable;vmg_status_message_sending";
        }
        return deliveryStatus >= 2 ? "@drawable;vmg_marks_checkmark" : "@drawable;vmg_empty";
    }

    /** 1 when the row ends with attachments only (the time is laid over the last one), 0 otherwise. */
    public int getLayoutMode() {
        boolean files = fileAttachments != null && fileAttachments.size() > 0;
        return files && (textHidden || text == null || text.trim().length() == 0) ? 1 : 0;
    }

    /** The row must be drawn again: its text was not parsed yet or its images are still loading. */
    public boolean needsRefresh() {
        return cachedText == null || lineCount < 0 || imageCount > 0;
    }

    /**
     * The text messages (mtype 0) of the chat with a user from the local database, oldest first:
     * own ones outgoing, a date header on each day's first message, a bubble tail where the sender
     * changes. A forwarded message names its first author in params ("author=<user id>&author_time=<db s>").
     */
    public static ArrayList<MessageItem> loadChat(int userId) {
        ArrayList<MessageItem> list = new ArrayList<>();
        int me = Session.getCurrentUserId();
        Cursor c = CommandQueue.query("SELECT ser, num, time, params, text, sender_id, status FROM messages"
                + " WHERE chat_id = ? AND mtype = 0 AND deleted = 0 ORDER BY time, ser, num", userId);
        try {
            MessageItem prev = null;
            while (c.moveToNext()) {
                MessageItem m = new MessageItem();
                m.chatId = c.getInt(0);
                m.msgId = c.getInt(1);
                m.time = (int) DebugLog.toLocalTime(c.getLong(2));
                m.text = c.isNull(4) ? "" : c.getString(4);
                m.senderId = c.getInt(5);
                m.deliveryStatus = c.getInt(6);
                m.outgoing = m.senderId == me;
                ParamStore.ParamMap params = new ParamStore.ParamMap(0, 0);
                params.load(c.getString(3), null);
                int author = StringUtils.parseInt(params.getString("author", ""), 0);
                if (author > 0) {
                    m.originalAuthor = ContactRepository.findElement(author, 2);
                    m.originalSendDate = (int) DebugLog.toLocalTime(StringUtils.parseLong(params.getString("author_time", ""), 0));
                }
                m.hasDateHeader = prev == null || !m.getDateText(true).equals(prev.getDateText(true));
                m.hasBubbleTail = m.hasDateHeader || prev.senderId != m.senderId;
                m.flagged = MarksHelper.hasMarkFor(m.chatId, m.msgId);
                m.favorite = MarksHelper.getMarkInfo(new MarksHelper.MarkKey(new DebugLog.IdPair(m.chatId, m.msgId), "msgs_with_user")).favorite;
                list.add(m);
                prev = m;
            }
        } finally {
            c.close();
        }
        return list;
    }
}
