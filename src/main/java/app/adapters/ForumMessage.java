/*
 * Wraps one stored forum_messages row of an element's feed and draws it into a list row. loadFeed
 * reads the rows oldest first, builds each through the cursor constructor and then fills in local
 * time and the day-header flag. bind calls parseContent the first time, or again whenever no
 * spannable is cached; parseContent splits the raw text into quote fields, body and file list, and
 * bind reads those fields to fill the ViewHolder. The spannable bind builds is cached only when
 * the text has no image links. updateUnread changes the local row and queues a "read" command, and
 * getTextBody reuses the same parser through a text-only instance.
 */
package app.adapters;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

import app.contacts.BaseFragment;
import app.contacts.ui.JsonUtils;
import app.contacts.ui.LinkMovementHelper;
import app.contacts.ui.LinkOpener;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.marks.FavoriteActions;
import app.marks.MarksHelper;
import app.panels.ScreenMetrics;
import contacts.AttachmentBase;
import contacts.ContactActions;
import contacts.ContactRepository;
import database.CommandQueue;
import storage.DataSync;
import log.DebugLog;
import log.Session;
import ru.talvovan.app_288000025707.BaseActivity;
import text.StringUtils;

/**
 * One message of an element's feed (forum_messages row): its key, sender, reposted author, date and
 * the flags the feed list draws (important, own, unread, quote).
 */
public class ForumMessage {
    /** Bubble insets in px (left, right) taken off the row width. */
    public static final int LEFT_INSET = dp(12);
    /**
     * Both insets are computed once when the class loads, from the system display density; at
     * density 2.0 they are 24 and 12 px.
     */
    public static final int RIGHT_INSET = dp(6);

    /** Message key (ser, num) of this message. */
    public int forumId;
    /**
     * The num half of the key; the cursor constructor also copies it into id, and updateUnread
     * finds the row by forumId and topicId.
     */
    public int topicId;
    /** Number of the message, negative for one not yet stored. */
    public int id;
    /** The sender element's type and id. */
    public int senderForumId;
    /**
     * With senderForumId this gives the sender lookup; hasAvatar needs a nonzero type and a
     * positive id, and isOwn needs type 2 and the signed-in user's id.
     */
    public int senderTopicId;
    public boolean senderHasAttachments;
    /**
     * bind shows the important flag when this is true, even without a mark.
     */
    public boolean ownHasAttachments;
    /**
     * The sender's avatar data when the sender is a UserElement, otherwise the empty string.
     */
    public String avatarUrl;
    /**
     * Set by loadFeed: true for the first message of each formatted day.
     */
    public boolean showDate;
    public String dateText;
    public boolean highlighted;
    /**
     * Null unless the row names a different author than the sending user; isRepost tests exactly
     * this.
     */
    public Author author;
    public String title;
    public String text;
    /**
     * The element whose feed holds the message; used for the stub avatar, the favorite check and
     * the read command.
     */
    private final int feedType;
    private final int feedId;
    private final boolean important;
    /**
     * Cleared only by updateUnread; it is never set back to true.
     */
    private boolean unread;
    /** When the message was sent, Unix seconds. */
    public long time;
    /** The whole text is shown (a long one is cut to 10 lines otherwise). */
    public boolean expanded;
    /**
     * The spannable from the last bind; null makes the next bind parse again and rebuild it.
     */
    private SpannableStringBuilder cachedText;
    /**
     * Filled by parseContent: quote body, sender element and Unix time, and the kept files (null
     * when none).
     */
    private String quoteBody;
    private AttachmentBase quoteSender;
    private long quoteTime;
    private ArrayList<MessageItem.FileAttachment> files;

    /** The first author of a reposted message. */
    public static class Author {
        public int gender;
        public String url;
        /**
         * Looked up as element type 2, the same type isOwn pairs with user ids.
         */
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
        // The cursor must be positioned on a row; a missing column makes getColumnIndexOrThrow
        // throw.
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
        // Must come after the sender fields are set, since getSenderAttachment reads them.
        AttachmentBase sender = getSenderAttachment();
        this.avatarUrl = sender instanceof elements.UserElement ? ((elements.UserElement) sender).getAvatarData() : "";
        // A row whose author is the sending user itself is not a repost: sender_type 2, sender_id
        // 5, author_id 5 leaves author null, while author_id 7 makes Author(7, ...).
        if (authorId > 0 && !(senderForumId == 2 && senderTopicId == authorId)) {
            AttachmentBase a = ContactRepository.findElement(authorId, 2);
            String url = a instanceof elements.UserElement ? ((elements.UserElement) a).getAvatarData() : "";
            // A missing element gives gender 0 and an empty avatar URL.
            this.author = new Author(authorId, a != null ? parseGender(a.getProperty("gender", "0")) : 0, url);
        }
    }

    /**
     * Text that is not a number gives 0; " 1 " gives 1 because of the trim.
     */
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
        // A missing setting counts as "1", so only an explicit "0" turns avatars off.
        return !"0".equals(DataSync.getSetting("forum_avatars", "1"));
    }

    /** The message has a sender element whose avatar is drawn. */
    public boolean hasAvatar() {
        return senderForumId != 0 && senderTopicId > 0;
    }

    public AttachmentBase getSenderAttachment() {
        // Null for messages without a sender; bind then draws getStubAttachment.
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
        // The stored author's display name wins; otherwise a one-letter label for "male" or
        // "female", and empty for any other value.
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
        // Checks only for "[quote" in the raw text, while parseContent also needs the space, a
        // closing "]" and "[/quote]" before it shows a quote.
        return text != null && text.contains("[quote");
    }

    /**
     * Marks an unread message read once it was seen (force: at once). Returns whether it changed; the
     * read state is stored and sent to the server.
     */
    public boolean updateUnread(boolean force) {
        // A call without force never changes anything, and a read message always returns false.
        if (!unread || !force) {
            return false;
        }
        unread = false;
        // The local row is changed first and the server command is queued after it; both use the
        // same (ser, num) key.
        CommandQueue.update("UPDATE forum_messages SET unread = 0 WHERE ser = ? AND num = ?", forumId, topicId);
        ContactActions.queue("read", null, "type", feedType, "id", feedId, "ser", forumId, "num", topicId);
        return true;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * The feed of element (type, id) from the local database (forum_messages.forum_type, forum_id), oldest
     * first; the first message of each day carries the date header.
     */
    public static ArrayList<ForumMessage> loadFeed(int type, int id) {
        ArrayList<ForumMessage> list = new ArrayList<>();
        // Deleted rows are left out; ordering by ser and num after time keeps messages with the
        // same second in a fixed order.
        Cursor c = CommandQueue.query("SELECT * FROM forum_messages WHERE forum_type = ? AND forum_id = ? AND deleted = 0 ORDER BY time, ser, num", type, id);
        try {
            String lastDay = null;
            while (c.moveToNext()) {
                ForumMessage m = new ForumMessage(c, type, id);
                // The stored time is turned into local time before the day text is formatted from
                // it.
                m.time = DebugLog.toLocalTime(c.getLong(c.getColumnIndexOrThrow("time")));
                m.dateText = StringUtils.formatDate(m.time);
                // The first message has lastDay null, so it always shows the date; days A, A, B
                // give true, false, true.
                m.showDate = !m.dateText.equals(lastDay);
                lastDay = m.dateText;
                list.add(m);
            }
        } finally {
            // Closed in finally, so the cursor is released even when a row constructor throws.
            c.close();
        }
        return list;
    }

    /**
     * Draws the message's content into the row: sender line with its marks and menu, the quoted
     * message ("[quote msgid=..;sender=t:i;date=unix]..[/quote]"), title and text (long ones cut to
     * 10 lines with a "more" button), files of a trailing [files_json] block and the time. Image
     * links of the text are left as CRLF lines in contentTotalView's tag; their URLs are handed to
     * imageUrlsCallback. Links open through linkCallback unless the caller gives its own
     * movementMethod.
     */
    public void bind(ForumMessageAdapter.ViewHolder holder, int availWidth,
                     View.OnClickListener onQuoteClick, View.OnClickListener onMenuClick,
                     View.OnClickListener onReposterClick, View.OnClickListener onLinkClick,
                     HashSet<String> pendingUrls, final View.OnClickListener onTextClick,
                     final View.OnLongClickListener onTextLongClick, MovementMethod movementMethod,
                     final ForumMessageAdapter.LinkCallback linkCallback,
                     ForumMessageAdapter.ImageUrlsCallback imageUrlsCallback, BaseFragment fragment) {
        // Used only to find the activity when no fragment is given.
        View rowView = holder.contentTotalView != null ? holder.contentTotalView : holder.mainLayout;
        final BaseActivity activity = fragment != null ? fragment.getMainActivity()
                : rowView != null && rowView.getContext() instanceof BaseActivity ? (BaseActivity) rowView.getContext() : null;
        // True on the first bind and after any bind whose text had image links; only then are the
        // quote and file fields refilled and image URLs reported.
        boolean parsed = cachedText == null;
        if (parsed) {
            parseContent();
        }
        if (holder.senderName != null) {
            // Messages without a sender show the feed element's own name.
            AttachmentBase sender = hasAvatar() ? getSenderAttachment() : getStubAttachment();
            ViewUtils.applyCaptionTypeface(holder.senderName);
            ViewUtils.setTextSize(holder.senderName, ScreenMetrics.getPrimaryTextSize());
            holder.senderName.setText(sender != null ? sender.getDisplayName() : "");
        }
        // A null name hides the view, so this icon stays hidden and onLinkClick is not attached
        // here.
        showIcon(holder.talvovanLinkImage, null, onLinkClick);
        // Shown when a mark exists for this message's key or ownHasAttachments is set.
        showIcon(holder.pinnedImage, MarksHelper.hasMarkFor(forumId, topicId) || ownHasAttachments ? "vmg_flag_important" : null, null);
        showIcon(holder.favoriteImage, FavoriteActions.isFavorite(feedType, feedId, forumId, topicId) ? "vmg_favorites_star" : null, null);
        showIcon(holder.menuImage, "vmg_message_menu", onMenuClick);
        // The message is put in the tags so the shared click listeners can find which message was
        // touched.
        if (holder.menuImage != null) {
            holder.menuImage.setTag(this);
        }
        if (holder.menuButton != null) {
            holder.menuButton.setTag(this);
            holder.menuButton.setOnClickListener(onMenuClick);
        }
        if (holder.dummyMenuImage != null) {
            holder.dummyMenuImage.setTag(this);
        }

        // Uses the quote parseContent actually found, not hasQuote's looser text check.
        boolean hasQuote = quoteBody != null;
        if (holder.quoteView != null) {
            holder.quoteView.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
            // A recycled row without a quote drops the earlier message and listener.
            holder.quoteView.setTag(hasQuote ? this : null);
            holder.quoteView.setOnClickListener(hasQuote ? onQuoteClick : null);
        }
        if (hasQuote) {
            if (holder.quoteLineImage != null) {
                holder.quoteLineImage.setBackgroundColor(ChatColors.QUOTE_TEXT);
            }
            setSmallText(holder.quoteSenderName, quoteSender != null ? quoteSender.getDisplayName() : "");
            if (holder.quoteSenderName != null) {
                holder.quoteSenderName.setTag(quoteSender);
                holder.quoteSenderName.setOnClickListener(quoteSender != null ? onReposterClick : null);
            }
            // quoteTime is 0 when the date is missing or not a number, which leaves the time
            // blank.
            setSmallText(holder.quoteTimeText, quoteTime > 0 ? StringUtils.formatDateTime(quoteTime) : "");
            if (holder.quoteTextValue != null) {
                // setSmallText applies font, size and color; the spannable then replaces its empty
                // text, built with no image set and zero image sizes.
                setSmallText(holder.quoteTextValue, "");
                holder.quoteTextValue.setText(StringUtils.buildSpannable(quoteBody, holder.quoteTextValue.getTextSize(), null,
                        0, 0, null, null, ChatColors.QUOTE_TEXT, holder.quoteTextValue.getPaint(), true));
            }
        }
        // Recycled rows may have shown these parts for another item, so each bind hides them
        // again.
        hide(holder.quoteAttachments);
        hide(holder.quoteFiles);
        hide(holder.closedMaterialLayout);
        hide(holder.specialContentLayout);
        hide(holder.answerView);
        hide(holder.standardAttachments);

        HashSet<String> imageLinks = new HashSet<>();
        ArrayList<String> images = new ArrayList<>();
        if (holder.standardText != null) {
            final TextView text = holder.standardText;
            ViewUtils.applyTypeface(text);
            ViewUtils.setTextSize(text, ScreenMetrics.getBaseTextSize());
            text.setTextColor(Color.BLACK);
            SpannableStringBuilder shown = cachedText;
            if (shown == null) {
                // A non-blank title is trimmed and bolded on its own line before the parsed body:
                // title " News " and body "Hi" give "[b]News[/b]\nHi".
                String body = (title != null && title.trim().length() > 0 ? "[b]" + title.trim() + "[/b]\n" : "") + textBody;
                // buildSpannable fills imageLinks and images; half the row width is given as both
                // image size limits, and the key "forum:ser:num" is passed with them.
                shown = new SpannableStringBuilder(StringUtils.buildSpannable(body, text.getTextSize(), imageLinks,
                        availWidth / 2, availWidth / 2, images, "forum:" + forumId + ":" + topicId, -1, text.getPaint(), true));
                // Text with images is parsed again on the next bind, when they may have come.
                cachedText = imageLinks.isEmpty() ? shown : null;
            }
            text.setVisibility(shown.length() > 0 ? View.VISIBLE : View.GONE);
            text.setText(shown);
            holder.standardText.resetPostfix();
            holder.standardText.setMaxAvailableWidth(availWidth);
            holder.standardText.setCorrespondingMsgItem(this);
            holder.standardText.setPostfixTextSize((int) ViewUtils.spToPx(ScreenMetrics.getSmallTextSize(), text.getContext()));
            holder.standardText.setPostfixTextColor("#ACB5DD");
            holder.standardText.setPostfixText("  " + StringUtils.formatDate("HH:mm", time));
            // Lines are counted at the full width (at least 1): 15 or more lines count as long and
            // are cut to 10 until expanded, while a 12-line text is shown whole with no button.
            boolean longText = ViewUtils.countLines(shown, text.getPaint(), Math.max(1, availWidth)) >= 15;
            text.setMaxLines(longText && !expanded ? 10 : Integer.MAX_VALUE);
            if (holder.standardMoreLayout != null) {
                holder.standardMoreLayout.setVisibility(longText ? View.VISIBLE : View.GONE);
                final ImageView more = holder.standardMoreImage;
                if (more != null) {
                    more.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_more_btn_down"));
                    more.setRotation(expanded ? 180 : 0);
                }
                // expanded lives on the message, so the choice survives the next bind; the arrow
                // turns 180 degrees when open.
                holder.standardMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expanded = !expanded;
                        text.setMaxLines(expanded ? Integer.MAX_VALUE : 10);
                        if (more != null) {
                            more.setRotation(expanded ? 180 : 0);
                        }
                    }
                });
            }
            holder.standardText.applyPostfix();
            text.setLinkTextColor(Color.parseColor("#002880"));
            // With no movementMethod given, linkCallback must be non-null for taps on links.
            text.setMovementMethod(movementMethod != null ? movementMethod
                    : LinkMovementHelper.create(text.getContext(), new LinkMovementHelper.ClickListener() {
                @Override
                public void onLinkClick(LinkMovementHelper.Click click, boolean longClick) {
                    // A tap on a link goes to linkCallback, and a long press on one opens link
                    // options at the screen point; away from links the text click or long-click
                    // listener runs.
                    String url = linkAt(click);
                    if (url != null && !longClick) {
                        linkCallback.onLinkClick(url);
                    } else if (url != null) {
                        LinkOpener.showLinkOptions(url, activity, click.textView, (int) click.screenX, (int) click.screenY);
                    } else if (longClick && onTextLongClick != null) {
                        onTextLongClick.onLongClick(click.textView);
                    } else if (!longClick && onTextClick != null) {
                        onTextClick.onClick(click.textView);
                    }
                }
            }));
        }
        // Image URLs are reported only after a fresh parse, not on binds that reuse the cached
        // text.
        if (imageUrlsCallback != null && parsed) {
            imageUrlsCallback.onImageUrls(forumId, topicId, images);
        }
        if (holder.standardFiles != null) {
            holder.standardFiles.removeAllViews();
            // Files need an activity to build their views; without one the list stays hidden.
            holder.standardFiles.setVisibility(files != null && activity != null ? View.VISIBLE : View.GONE);
            for (int i = 0; files != null && activity != null && i < files.size(); i++) {
                // The last argument tells the factory whether this file is not the first one.
                View fileView = MessageListAdapter.createAttachmentView(activity, files.get(i), onTextLongClick, i > 0);
                if (fileView != null) {
                    holder.standardFiles.addView(fileView);
                }
            }
        }
        // Links already waiting for their image are not handed over again.
        imageLinks.removeAll(pendingUrls);
        if (holder.contentTotalView != null) {
            // The tag holds the remaining links joined by joinLines, or null when none are left.
            holder.contentTotalView.setTag(imageLinks.isEmpty() ? null : ForumMessageAdapter.joinLines(imageLinks));
        }
    }

    /** The text without quote and files block. */
    private String textBody = "";

    /**
     * Used only by getTextBody: just the text is set, and the feed key is 0.
     */
    private ForumMessage(String text) {
        this.text = text;
        this.feedType = 0;
        this.feedId = 0;
        this.important = false;
    }

    /** The text a message row shows of a message text: without its quote and trailing files block. */
    public static String getTextBody(String text) {
        ForumMessage message = new ForumMessage(text);
        message.parseContent();
        return message.textBody;
    }

    /** Splits the text into the quote, the body and the files of a trailing [files_json] block. */
    private void parseContent() {
        // Every result field is cleared first, so parsing again never keeps a quote or files from
        // earlier text.
        String src = text == null ? "" : text;
        quoteBody = null;
        quoteSender = null;
        quoteTime = 0;
        files = null;
        // Only the first "[quote " is used; end is the first "[/quote]" after it and paramsEnd the
        // first "]" after it, and the quote counts only when that "]" comes before the closing
        // tag.
        int start = src.indexOf("[quote ");
        int end = start >= 0 ? src.indexOf("[/quote]", start) : -1;
        int paramsEnd = start >= 0 ? src.indexOf("]", start) : -1;
        if (start >= 0 && end > 0 && paramsEnd < end) {
            quoteBody = src.substring(paramsEnd + 1, end);
            // Parameters run from just after "[quote " to the "]": "[quote
            // sender=2:5;date=100]hi[/quote]rest" gives params "sender=2:5;date=100", body "hi",
            // and leaves "rest".
            StringUtils.Tokenizer params = new StringUtils.Tokenizer(StringUtils.unescape(src.substring(start + 7, paramsEnd)));
            while (!params.isFinished()) {
                String token = params.nextToken(";");
                if (token.startsWith("sender=")) {
                    DebugLog.IdPair key = AttachmentBase.parseElementKey(token.substring(7));
                    // An element is looked up only for a positive type and a non-negative id;
                    // otherwise the quote has no sender.
                    quoteSender = key.first > 0 && key.second >= 0 ? ContactRepository.findElement(key.second, key.first) : null;
                } else if (token.startsWith("date=")) {
                    quoteTime = StringUtils.parseLong(token.substring(5), 0);
                }
            }
            // The whole quote tag is cut out and the text on both sides is joined.
            src = src.substring(0, start) + src.substring(end + "[/quote]".length());
        }
        // The block counts only when the text ends exactly with the closing tag, so trailing
        // spaces or newlines keep it in the body; the last opening tag is taken.
        int filesStart = src.endsWith("[/files_json]") ? src.lastIndexOf("[files_json]") : -1;
        if (filesStart >= 0) {
            // 12 and 13 are the lengths of "[files_json]" and "[/files_json]", so only the JSON
            // between them is parsed.
            JSONObject json = JsonUtils.parseObject(src.substring(filesStart + 12, src.length() - 13).trim());
            // JSON that does not parse, or has no "files" array, gives no files.
            JSONArray array = json != null ? JsonUtils.optArray(json, "files", null) : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject f = array.optJSONObject(i);
                MessageItem.FileAttachment file = new MessageItem.FileAttachment();
                file.name = f != null ? JsonUtils.getString(f, "file_name", "") : "";
                file.url = f != null ? JsonUtils.getString(f, "file_url", "") : "";
                file.infoUrl = f != null ? JsonUtils.getString(f, "file_info_url", "") : "";
                file.ext = f != null ? JsonUtils.getString(f, "file_ext", "") : "";
                file.deleteUrl = f != null ? JsonUtils.getString(f, "file_delete", "") : "";
                file.size = f != null ? JsonUtils.getInt(f, "file_size", 0) : 0;
                // Entries without a name, or without both URLs, are dropped; if none stay, files
                // remains null and bind hides the file list.
                if (file.name.length() > 0 && (file.url.length() > 0 || file.infoUrl.length() > 0)) {
                    if (files == null) {
                        files = new ArrayList<>();
                    }
                    files.add(file);
                }
            }
            src = src.substring(0, filesStart);
        }
        // Text before the quote and after it, less the files block, trimmed.
        textBody = src.trim();
    }

    /**
     * A null name hides the view; image and listener are set only when it is shown.
     */
    private static void showIcon(ImageView image, String name, View.OnClickListener listener) {
        if (image == null) {
            return;
        }
        image.setVisibility(name != null ? View.VISIBLE : View.GONE);
        if (name != null) {
            image.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;" + name));
            image.setOnClickListener(listener);
        }
    }

    /**
     * Applies the quote style (small size, quote color) before setting the text.
     */
    private void setSmallText(TextView view, String value) {
        if (view != null) {
            ViewUtils.applyTypeface(view);
            ViewUtils.setTextSize(view, ScreenMetrics.getSmallTextSize());
            view.setTextColor(ChatColors.QUOTE_TEXT);
            view.setText(value);
        }
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** The URL of the link under a tap, null when the tap is beside the links. */
    private static String linkAt(LinkMovementHelper.Click click) {
        // Null before the text is laid out.
        Layout layout = click.textView.getLayout();
        if (layout == null) {
            return null;
        }
        // Takes off the padding and adds the scroll, turning the touch point into layout
        // coordinates before the character offset is found.
        int x = (int) click.localX - click.textView.getTotalPaddingLeft() + click.textView.getScrollX();
        int y = (int) click.localY - click.textView.getTotalPaddingTop() + click.textView.getScrollY();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] spans = click.spannable.getSpans(offset, offset, URLSpan.class);
        // When several spans cover the offset, the first one returned is used.
        return spans.length > 0 ? spans[0].getURL() : null;
    }
}
