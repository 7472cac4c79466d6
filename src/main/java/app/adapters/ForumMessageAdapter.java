/*
 * Binds a list of forum messages to a list view, one inflated row per message, and keeps each
 * row's child views in a ViewHolder stored as the row's tag. getView prepares the parts the
 * adapter owns: avatar or reposter images, date header, bubble background with its margin, and the
 * width left for content. It then passes the holder, that width, the listeners and two lazily
 * built callbacks to ForumMessage.bind, which fills the message body. Static padding caches keyed
 * by drawable id are shared by every instance. imageUrlsByKey is written by the image callback and
 * read through getImageMarkup, and notifyDataSetChanged fires a one-shot listener after each
 * refresh.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import contacts.AttachmentBase;
import text.StringUtils;
import app.contacts.BaseFragment;
import app.contacts.ui.AppLog;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.LinkOpener;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.panels.ScreenMetrics;
import log.DebugLog;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000025707.utils.FlowLayout;
import ru.talvovan.app_288000025707.utils.TextViewWithPostfix;

/**
 * Rows always come from R.layout.one_forum_msg_layout, which is given both to the base class and
 * to the inflater in getView.
 */
public class ForumMessageAdapter extends BaseLayoutAdapter {
    /**
     * Holds the row's views, each looked up once when the row is inflated. Any field may be null
     * if the layout lacks that id, so getView checks most of them before use. The fields are
     * package-private, so ForumMessage, which sits in this package and receives the holder in
     * bind, can reach them directly.
     */
    public static final class ViewHolder {
        ImageView avatarImage;
        /**
         * @brief Раскладка репоста
         */
        RelativeLayout reposterLayout;

        /**
         * @brief Картинка репоста
         */
        ImageView reposterImage;

        /**
         * @brief Значок (оверлей) репоста
         */
        ImageView repostIconImage;

        /**
         * Date header row, shown only for messages whose showDate flag is set.
         */
        LinearLayout dateLayout;
        LinearLayout mainLayout;
        /**
         * Gets the bubble background and the negative left margin derived from the bubble's
         * padding.
         */
        public LinearLayout actualLayout;
        LinearLayout lastLineLayout;
        /**
         * Shown only when the message has a quote and no avatar; its height then counts toward the
         * row's minimum height.
         */
        ImageView quoteImage;
        TextView dateText;
        /**
         * After bind, a String tag on this view is split into pendingUrls and then cleared.
         */
        LinearLayout contentTotalView;
        LinearLayout contentTopLine;
        TextView senderName;
        ImageView talvovanLinkImage;
        ImageView pinnedImage;
        ImageView favoriteImage;
        ImageView menuImage;
        ImageView dummyMenuImage;
        ImageButton menuButton;
        LinearLayout quoteView;
        ImageView quoteLineImage;
        LinearLayout quoteContent;
        LinearLayout quoteContentTopLine;
        TextView quoteSenderName;
        TextView quoteTimeText;
        TextView quoteTextValue;
        FlowLayout quoteAttachments;
        FixedLineNumberLayout quoteFiles;
        LinearLayout standardContentLayout;
        TextViewWithPostfix standardText;
        LinearLayout closedMaterialLayout;
        TextView closedMaterialText;
        TextView closedMaterialLink;
        ImageView standardDummyImage;
        LinearLayout standardMoreLayout;
        ImageView standardMoreImage;
        FlowLayout standardAttachments;
        FixedLineNumberLayout standardFiles;
        LinearLayout specialContentLayout;
        ImageView specialDateIcon;
        LinearLayout specialTypeDateLayout;
        TextView specialTypeText;
        TextView specialDateText;
        ImageView specialTitleImage;
        TextView specialTitleText;
        TextViewWithPostfix specialText;
        LinearLayout specialClosedLayout;
        TextView specialClosedText;
        TextView specialClosedLink;
        ImageView specialDummyImage;
        RelativeLayout specialMoreLayout;
        ImageView specialMoreImage;
        LinearLayout specialCommentLayout;
        TextView specialCommentText;
        LinearLayout answerView;
        ImageView answerLineImage;
        LinearLayout answerContent;
        TextView answerTextValue;
    }

    /**
     * Used for drawable lookup in the bubble step and as the context for opening links.
     */
    private BaseActivity activity;
    private LayoutInflater inflater;
    private View.OnClickListener onUserClick;
    /**
     * All three are handed to bind; onMenuClick is also attached directly to the quote icon.
     */
    private View.OnClickListener onQuoteClick, onMenuClick, onReposterClick;
    private View.OnClickListener onDateClick;
    /**
     * Attached to the avatar, the sender name and the reposter views, whose tags carry the
     * attachment or author the handler needs.
     */
    private View.OnClickListener onImageClick;
    private View.OnClickListener onLinkClick;
    private View.OnLongClickListener onImageLongClick;
    private int lastPosition = -1;
    public ListView listView = null;
    /**
     * Ширина списка
     */
    public int viewWidth = 0;
    /**
     * -1 means not yet measured. The quote icon is measured once, on the first row that shows it,
     * and that height is reused for every later row.
     */
    private int measuredIconHeight = -1;
    /**
     * Computed once at class load as 25 dp minus the message's left and right insets, and
     * subtracted from viewWidth before any other width deduction.
     */
    private static int bubbleInset = ViewUtils.dpToPx(25.0f, null)
            - ForumMessage.LEFT_INSET -
            ForumMessage.RIGHT_INSET;

    /**
     * Сумма отступов для стандартного пузыря
     */
    public static HashMap<Integer, Integer> paddingSumCache
            = new HashMap<>();

    /**
     * Половина левого отступа для стандартного пузыря
     */
    public static HashMap<Integer, Integer> halfInsetCache
            = new HashMap<>();

    /**
     * Вертикальный отступ
     */
    public static int verticalPadding = ViewUtils.dpToPx(5.0f, null) * 2;

    /**
     * Maps a forum/topic pair to image markup built by imageUrlsCallback. An entry is removed when
     * the callback delivers no URLs for that pair.
     */
    private HashMap<DebugLog.IdPair, String> imageUrlsByKey
            = new HashMap<>();
    /**
     * A pair counts as having attachments only when its bucket here is present and non-empty; see
     * hasAttachments.
     */
    private HashMap<DebugLog.IdPair, DebugLog.IdPair.IdPairSet> attachmentMap;
    /**
     * A message whose forumId/topicId pair is in this set is drawn with an unread bubble. It must
     * be non-null, because isUnread reads it without a check.
     */
    private DebugLog.IdPair.IdPairSet unreadKeys;
    /**
     * Stored as given rather than copied, so changes the caller makes to this list show up in
     * getCount and getItem.
     */
    private ArrayList<ForumMessage> items;
    private ChangeListener changeListener;
    private View.OnClickListener onTextClick;
    private View.OnLongClickListener onTextLongClick;
    private MovementMethod movementMethod;
    /**
     * Built on the first getView that reaches the bubble step, then reused for every row; it opens
     * URLs through LinkOpener.
     */
    private LinkCallback linkCallback = null;
    /**
     * Built lazily like linkCallback; it turns URL lists from bind into markup strings in
     * imageUrlsByKey.
     */
    private ImageUrlsCallback imageUrlsCallback = null;
    private BaseFragment fragment;

    /**
     * Does nothing when no change listener was supplied; onItemUpdated passes the message's
     * importance here.
     */
    private void notifyListener(boolean unread) {
        if (changeListener != null) {
            changeListener.onChanged(unread);
        }
    }

    /**
     * Receives the image URLs found for one forum/topic pair, with the pair's two ids as the first
     * arguments.
     */
    public interface ImageUrlsCallback {
        void onImageUrls(int forumId, int topicId,
                         ArrayList<String> urls);
    }

    /**
     * Receives the importance flag of the message whose unread state just changed.
     */
    public interface ChangeListener {
        void onChanged(boolean
                               important);
    }

    /**
     * Returns false for a null or empty map, a missing key or an empty bucket. The lookup builds a
     * new key, so it finds entries only if IdPair compares by forumId and topicId.
     */
    private boolean hasAttachments(int forumId, int topicId) {
        if (attachmentMap == null) {
            return false;
        }
        if (attachmentMap.size() == 0) {
            return false;
        }
        // A fresh key is built on every call, so nothing about the caller's IdPair instances needs
        // to be kept.
        DebugLog.IdPair.IdPairSet bucket
                = attachmentMap.get(new DebugLog.IdPair(forumId, topicId));
        if (bucket == null) {
            return false;
        }
        return bucket.size() != 0;
    }

    /**
     * Adds each CR/LF-separated token of source to target, untrimmed. A null target, a null source
     * or a whitespace-only source leaves the set unchanged, and duplicates collapse because target
     * is a set.
     */
    public static void addTokens(HashSet<String> target,
                                 String source) {
        if (target == null) {
            return;
        }
        if (source == null) {
            return;
        }
        if (source.trim().length() <= 0) {
            return;
        }
        StringUtils.Tokenizer tokenizer
                = new StringUtils.Tokenizer(source);
        String item = "";
        while (true) {
            // The loop stops at the first token that trims to empty, so tokens after a blank one
            // are never added; the loop relies on nextToken eventually returning such a token.
            item = tokenizer.nextToken("\r\n");
            if (item.trim().length() <= 0) {
                break;
            }
            target.add(item);
        }
    }

    /**
     * Writes each item followed by CRLF, and returns "" for a null or empty set. HashSet order is
     * unspecified, so {"a","b"} may give "a\r\nb\r\n" or "b\r\na\r\n".
     */
    public static String joinLines(HashSet<String> source) {
        StringBuilder result = new StringBuilder();
        if (source != null) {
            if (source.size() > 0) {
                for (String item : source) {
                    result.append(String.format(
                            "%s\r\n", item
                    ));
                }
            }
        }
        return result.toString();
    }

    /**
     * Public and shared with bind; it also collects URLs read from contentTotalView's tag after
     * each bind.
     */
    public HashSet<String> pendingUrls = new HashSet<>();
    /**
     * One-shot handler: notifyDataSetChanged clears it before calling it, so each listener set
     * runs at most once.
     */
    private View.OnClickListener notifyClickListener = null;
    /**
     * Incremented by logBump, zeroed by logReset and tested by hasLogEntries.
     */
    private int logCounter = 0;

    /**
     * Stores every argument by reference and gets the inflater from the activity. unreadKeys must
     * be non-null, while attachmentMap may be null, which hasAttachments treats as having no
     * attachments.
     */
    public ForumMessageAdapter(BaseActivity activity,
                               ArrayList<ForumMessage> items,
                               View.OnClickListener onUserClick,
                               View.OnClickListener onQuoteClick,
                               View.OnClickListener onMenuClick,
                               View.OnClickListener onReposterClick,
                               View.OnClickListener onDateClick,
                               View.OnClickListener onImageClick,
                               View.OnClickListener onLinkClick,
                               View.OnLongClickListener onImageLongClick,
                               DebugLog.IdPair.IdPairSet unreadKeys,
                               HashMap<DebugLog.IdPair, DebugLog.IdPair.IdPairSet> attachmentMap,
                               ChangeListener changeListener,
                               View.OnClickListener onTextClick,
                               View.OnLongClickListener onTextLongClick,
                               MovementMethod movementMethod,
                               BaseFragment fragment
    ) {
        super(activity, R.layout.one_forum_msg_layout);
        this.activity = activity;
        this.onUserClick = onUserClick;
        this.onQuoteClick = onQuoteClick;
        this.onMenuClick = onMenuClick;
        this.onReposterClick = onReposterClick;
        this.onDateClick = onDateClick;
        this.onImageClick = onImageClick;
        this.onLinkClick = onLinkClick;
        this.onImageLongClick = onImageLongClick;
        pendingUrls.clear();
        this.items = items;
        this.unreadKeys = unreadKeys;
        this.attachmentMap = attachmentMap;
        this.changeListener = changeListener;
        this.onTextClick = onTextClick;
        this.onTextLongClick = onTextLongClick;
        this.movementMethod = movementMethod;
        this.fragment = fragment;
        inflater = BaseActivity.getInflater(activity);
    }

    /**
     * Pre-increments the counter, so the first call after a reset logs "bu->1". A null context
     * goes to orDefault with "(null)" as the fallback.
     */
    public void logBump(String context) {
        String msg = String.format(
                "bu->%d > %s", ++logCounter,
                StringUtils.orDefault(context, "(null)")
        );
        AppLog.debug("fadapter", msg);
    }

    /**
     * Resets the counter before logging, so the next logBump reports 1.
     */
    public void logReset(String context) {
        logCounter = 0;
        String msg = String.format(
                "du->0 > %s", StringUtils.orDefault(
                        context, "(null)"
                )
        );
        AppLog.debug("fadapter", msg);
    }

    /**
     * Returns the markup for a pair, or null for a null key or a pair with no stored images. For
     * URLs u0 and u1 the stored value is
     * "<img_url_0>u0</img_url_0><img_url_1>u1</img_url_1><img_count>2</img_count>".
     */
    public String getImageMarkup(DebugLog.IdPair key) {
        if (key == null) {
            return null;
        }
        return imageUrlsByKey.get(key);
    }

    /**
     * Null messages count as read. unreadKeys is used without a null check, so the constructor
     * must receive a non-null set.
     */
    public boolean isUnread(ForumMessage one) {
        if (one == null) {
            return false;
        }
        // An empty set means every message is read, so the lookup is skipped.
        if (unreadKeys.size() == 0) {
            return false;
        }
        return unreadKeys.contains(
                one.forumId, one.topicId
        );
    }

    /**
     * Returning false makes the list view ask about each position separately instead of treating
     * every row as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * An out-of-range position is logged and yields null instead of throwing; getView depends on
     * this.
     */
    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        AppLog.warn("OFMA", String.format(
                "getItem !!! pos=%d size=%d", position, items.size()
        ));
        return null;
    }

    /**
     * Sets up row views, then sets avatar, date and bubble, then calls bind, then sets highlight
     * and quote icon, and finally the minimum height. Width and height values gathered in the
     * early steps feed bind and the final minimum-height call, so reordering the steps changes the
     * layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        ForumMessage current = (ForumMessage) getItem(position);
        // With no item, convertView comes back unchanged and may be null. The warning repeats only
        // for out-of-range positions, so an in-range null entry in items passes silently.
        if (current == null) {
            if (position < 0 || position >= items.size()) {
                AppLog.warn("OFMA", String.format(
                        "getItem=null !!! pos=%d size=%d", position, items.size()
                ));
            }
            return convertView;
        }
        // The row is inflated with the parent for layout params but not attached, because the list
        // view attaches it. All lookups happen here once, and the holder goes into the row's tag.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.one_forum_msg_layout, parent, false
            );
            ImageView avatar = (ImageView) convertView.findViewById(R.id.oneForumMsgUserImage);
            RelativeLayout reposterLayout = (RelativeLayout) convertView.findViewById(R.id.oneForumMsgReposterLayout);
            ImageView reposterImage = (ImageView) convertView.findViewById(R.id.oneForumMsgReposterImage);
            ImageView repostIconImage = (ImageView) convertView.findViewById(R.id.oneForumMsgRepostIconImage);
            LinearLayout dateLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgDateLayout);
            LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgMainLayout);
            LinearLayout actualLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgActualLayout);
            LinearLayout lastLineLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgLastLineLayout);
            ImageView quoteImage = (ImageView) convertView.findViewById(R.id.oneForumMsgQuoteImg);
            TextView dateText = (TextView) convertView.findViewById(R.id.oneForumMsgDate);
            LinearLayout contentTotalView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentTotalView);
            LinearLayout contentTopLine = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentTopLine);
            TextView senderName = (TextView) convertView.findViewById(R.id.oneForumMsgContentSenderName);
            ImageView talvovanLinkImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            ImageView pinnedImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgPinned);
            ImageView favoriteImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgFavorite);
            ImageView menuImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentMenuImg);
            ImageView dummyMenuImage = (ImageView) convertView.findViewById(R.id.oneForumMsgDummyMenu);
            ImageButton menuButton = (ImageButton) convertView.findViewById(R.id.oneForumMsgContentMenuBtn);
            LinearLayout quoteView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteView);
            ImageView quoteLineImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            LinearLayout quoteContent = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteContent);
            LinearLayout quoteContentTopLine = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            TextView quoteSenderName = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            TextView quoteTimeText = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            TextView quoteTextValue = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            FlowLayout quoteAttachments = (FlowLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            FixedLineNumberLayout quoteFiles = (FixedLineNumberLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteFiles);
            LinearLayout standardContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentLayout);
            TextViewWithPostfix standardText = (TextViewWithPostfix) convertView.findViewById(R.id.oneForumMsgStandardContentTextView);
            LinearLayout closedMaterialLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            TextView closedMaterialText = (TextView) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            TextView closedMaterialLink = (TextView) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
            ImageView standardDummyImage = (ImageView) convertView.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
            LinearLayout standardMoreLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            ImageView standardMoreImage = (ImageView) convertView.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
            FlowLayout standardAttachments = (FlowLayout) convertView.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            FixedLineNumberLayout standardFiles = (FixedLineNumberLayout) convertView.findViewById(R.id.oneForumMsgStandardContentFilesLayout);
            LinearLayout specialContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentLayout);
            LinearLayout specialTypeDateLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            ImageView specialDateIcon = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            TextView specialTypeText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            TextView specialDateText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentDateText);
            ImageView specialTitleImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            TextView specialTitleText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentTitleText);
            TextViewWithPostfix specialText = (TextViewWithPostfix) convertView.findViewById(R.id.oneForumMsgSpecialContentTextView);
            LinearLayout specialClosedLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            TextView specialClosedText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            TextView specialClosedLink = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
            ImageView specialDummyImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
            RelativeLayout specialMoreLayout = (RelativeLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            ImageView specialMoreImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
            LinearLayout specialCommentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            TextView specialCommentText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentCommentText);
            LinearLayout answerView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentAnswerView);
            ImageView answerLineImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            LinearLayout answerContent = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentAnswerContent);
            TextView answerTextValue = (TextView) convertView.findViewById(R.id.oneForumMsgContentAnswerTextValue);
            holder = new ViewHolder();
            holder.avatarImage = avatar;
            holder.reposterLayout = reposterLayout;
            holder.reposterImage = reposterImage;
            holder.repostIconImage = repostIconImage;
            holder.dateLayout = dateLayout;
            holder.mainLayout = mainLayout;
            holder.actualLayout = actualLayout;
            holder.lastLineLayout = lastLineLayout;
            holder.quoteImage = quoteImage;
            holder.dateText = dateText;
            holder.contentTotalView = contentTotalView;
            holder.contentTopLine = contentTopLine;
            holder.senderName = senderName;
            holder.talvovanLinkImage = talvovanLinkImage;
            holder.pinnedImage = pinnedImage;
            holder.favoriteImage = favoriteImage;
            holder.menuImage = menuImage;
            holder.dummyMenuImage = dummyMenuImage;
            holder.menuButton = menuButton;
            holder.quoteView = quoteView;
            holder.quoteLineImage = quoteLineImage;
            holder.quoteContent = quoteContent;
            holder.quoteContentTopLine = quoteContentTopLine;
            holder.quoteSenderName = quoteSenderName;
            holder.quoteTimeText = quoteTimeText;
            holder.quoteTextValue = quoteTextValue;
            holder.quoteAttachments = quoteAttachments;
            holder.quoteFiles = quoteFiles;
            holder.standardContentLayout = standardContentLayout;
            holder.standardText = standardText;
            holder.closedMaterialLayout = closedMaterialLayout;
            holder.closedMaterialText = closedMaterialText;
            holder.closedMaterialLink = closedMaterialLink;
            holder.standardDummyImage = standardDummyImage;
            holder.standardMoreLayout = standardMoreLayout;
            holder.standardMoreImage = standardMoreImage;
            holder.standardAttachments = standardAttachments;
            holder.standardFiles = standardFiles;
            holder.specialContentLayout = specialContentLayout;
            holder.specialTypeDateLayout = specialTypeDateLayout;
            holder.specialDateIcon = specialDateIcon;
            holder.specialTypeText = specialTypeText;
            holder.specialDateText = specialDateText;
            holder.specialTitleImage = specialTitleImage;
            holder.specialTitleText = specialTitleText;
            holder.specialText = specialText;
            holder.specialClosedLayout = specialClosedLayout;
            holder.specialClosedText = specialClosedText;
            holder.specialClosedLink = specialClosedLink;
            holder.specialDummyImage = specialDummyImage;
            holder.specialMoreLayout = specialMoreLayout;
            holder.specialMoreImage = specialMoreImage;
            holder.specialCommentLayout = specialCommentLayout;
            holder.specialCommentText = specialCommentText;
            holder.answerView = answerView;
            holder.answerLineImage = answerLineImage;
            holder.answerContent = answerContent;
            holder.answerTextValue = answerTextValue;
            convertView.setTag(holder);
        } else {
            // A recycled row still holds the previous message's state, so each view property below
            // is set on both branches (visible and gone, tag and listener).
            holder = (ViewHolder) convertView.getTag();
        }
        // Sums the heights of the avatar, the reposter image and the quote icon; the sum plus
        // verticalPadding becomes the row's minimum height.
        int contentHeight = 0;
        // Сколько места ещё осталось
        int availWidth = viewWidth - bubbleInset;
        // Both flags are stored on the message before bind runs, so bind can read them from the
        // message.
        boolean senderHasAttachments = hasAttachments(current.senderForumId, current.senderTopicId);
        boolean ownHasAttachments = hasAttachments(current.forumId, current.topicId);
        current.senderHasAttachments = senderHasAttachments;
        current.ownHasAttachments = ownHasAttachments;
        ImageView avatarImage = holder.avatarImage;
        Drawable avatar = null;
        AttachmentBase attachment = null;
        // With avatars off, availWidth and contentHeight keep their starting values, so content
        // gets the full width left after bubbleInset.
        if (!ForumMessage.isAvatarEnabled()) {
            if (avatarImage != null) {
                avatarImage.setVisibility(View.GONE);
            }
            if (holder.reposterLayout != null
                    && holder.reposterImage != null
                    && holder.repostIconImage != null
            ) {
                holder.reposterLayout.setVisibility(View.GONE);
                holder.reposterImage.setVisibility(View.GONE);
                holder.repostIconImage.setVisibility(View.GONE);
            }
        } else {
            // Messages with an avatar use the sender attachment; all others use the stub
            // attachment. In either branch a real drawable is resolved only when the message id is
            // non-negative and the attachment exists, and otherwise a placeholder is used.
            if (current.hasAvatar()) {
                attachment = current.getSenderAttachment();
                if (current.id >= 0 && attachment != null) {
                    String topText = current.getAvatarName();
                    AttachmentBase.AvatarResult avatarResult
                            = AttachmentBase.resolveAvatar(
                            current.avatarUrl, true, true, null,
                            current.avatarUrl, topText,
                            new DebugLog.IdPair(attachment.getElementType(),
                                    attachment.getElementId())
                    );
                    if (avatarResult != null) {
                        avatar = avatarResult.drawable;
                    }
                } else {
                    DebugLog.checkAttachment(attachment);
                    avatar = AttachmentBase.placeholderFor(attachment);
                }
                if (avatarImage != null) {
                    Drawable avatarTemp = avatar;
                    Drawable errorDrawable = ResourceUtils.getNamedDrawable(
                            "empty_source"
                    );
                    // The tag carries the attachment, possibly null, to onImageClick; a null
                    // attachment also swaps in the "empty_source" drawable.
                    avatarImage.setTag(attachment);
                    avatarTemp = (attachment == null) ? errorDrawable : avatarTemp;
                    // The avatar's size is taken off the width and added to the height whether a
                    // real image, a placeholder or the error drawable is shown.
                    availWidth -= ResourceUtils.getAvatarSize().width;
                    contentHeight += ResourceUtils.getAvatarSize().height;
                    avatarImage.setImageDrawable(avatarTemp);
                    if (onImageClick != null) {
                        avatarImage.setOnClickListener(onImageClick);
                    }
                }
                // Listeners are attached only when supplied. Because of that, a recycled row keeps
                // whatever listeners it already had when one is null here.
                if (current.isRepost()) {
                    if (holder.reposterLayout != null
                            && holder.reposterImage != null
                            && holder.repostIconImage != null
                    ) {
                        if (onImageLongClick != null) {
                            holder.reposterLayout.setOnLongClickListener(
                                    onImageLongClick
                            );
                            holder.reposterImage.setOnLongClickListener(
                                    onImageLongClick
                            );
                            holder.repostIconImage.setOnLongClickListener(
                                    onImageLongClick
                            );
                        }
                        if (onImageClick != null) {
                            holder.reposterLayout.setOnClickListener(
                                    onImageClick
                            );
                            holder.reposterImage.setOnClickListener(
                                    onImageClick
                            );
                            holder.repostIconImage.setOnClickListener(
                                    onImageClick
                            );
                        }
                        AttachmentBase original = current.author.getAvatar();
                        Drawable
                                originalAvatar = null;
                        if (current.id >= 0 && original != null) {
                            String topText = "";
                            // Gender 1 picks the "male" label, 2 picks "female", and any other
                            // value passes an empty key to getGenderLabel.
                            switch (current.author.gender) {
                                case 1: {
                                    topText = current.getGenderLabel("male");
                                    break;
                                }
                                case 2: {
                                    topText = current.getGenderLabel("female");
                                    break;
                                }
                                default: {
                                    topText = current.getGenderLabel("");
                                    break;
                                }
                            }
                            AttachmentBase.AvatarResult result = AttachmentBase.resolveAvatar(
                                    current.author.url, true, true, null,
                                    current.author.url, topText,
                                    new DebugLog.IdPair(original.getElementType(), original.getElementId())
                            );
                            if (result != null) {
                                originalAvatar = result.drawable;
                            }
                        } else {
                            DebugLog.checkAttachment(original);
                            originalAvatar = AttachmentBase.placeholderFor(original);
                        }
                        Drawable errorDrawable = ResourceUtils.getNamedDrawable(
                                "empty_source"
                        );
                        // A missing author avatar shows the "empty_source" drawable. The three
                        // reposter views are tagged with the author for the click handlers.
                        Drawable reposterAvatar = (original == null) ? errorDrawable : originalAvatar;
                        holder.reposterLayout.setTag(current.author);
                        holder.reposterImage.setTag(current.author);
                        holder.repostIconImage.setTag(current.author);
                        int width = ResourceUtils.getAvatarSize().width;
                        int height = ResourceUtils.getAvatarSize().height;
                        // Ширина репоста
                        int rw = (int) (width * 0.75f);
                        // Высота репоста
                        int rh = (int) (height * 0.75f);
                        ViewUtils.setViewSize(holder.reposterImage, rw, rh);
                        holder.reposterImage.setImageDrawable(
                                reposterAvatar
                        );
                        // Ширина оверлея
                        int ow = rw / 2;
                        // Высота оверлея
                        int oh = rh / 2;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                        params.height = oh;
                        params.width = ow;
                        // The overlay is half the reposter size, pushed down to the reposter's
                        // bottom edge and shifted right. For a 100x100 avatar: rw=rh=75, ow=oh=37,
                        // extraPadding=18, leftPadding=(100-75-18)/2=3, topPadding=75-37=38.
                        int extraPadding = ow / 2;
                        int leftPadding = (width - rw - extraPadding) / 2;
                        int topPadding = rh - oh;
                        params.setMargins(leftPadding, topPadding,
                                0, 0);
                        holder.repostIconImage.setLayoutParams(params);
                        // Only the reposter height is added here, on top of the avatar height
                        // added earlier.
                        contentHeight += rh;
                    }
                }
            } else {
                // The stub branch mirrors the sender branch, except that it never shows a
                // reposter.
                attachment = current.getStubAttachment();
                if (current.id >= 0 && attachment != null) {
                    String topText = current.getAvatarName();
                    AttachmentBase.AvatarResult avatarResult =
                            AttachmentBase.resolveAvatar(
                                    current.avatarUrl, true, true, null,
                                    current.avatarUrl, topText,
                                    new DebugLog.IdPair(attachment.getElementType(),
                                            attachment.getElementId()));
                    if (avatarResult != null) {
                        avatar = avatarResult.drawable;
                    }
                } else {
                    DebugLog.checkAttachment(attachment);
                    avatar = AttachmentBase.placeholderFor(attachment);
                }
                if (avatarImage != null) {
                    Drawable avatarTemp = avatar;
                    Drawable errorDrawable = ResourceUtils.getNamedDrawable(
                            "empty_source"
                    );
                    // As in the sender branch, a null attachment clears the tag on the view.
                    if (attachment != null) {
                        avatarImage.setTag(attachment);
                    } else {
                        avatarImage.setTag(null);
                        avatarTemp = errorDrawable;
                    }
                    availWidth -= ResourceUtils.getAvatarSize().width;
                    contentHeight += ResourceUtils.getAvatarSize().height;
                    avatarImage.setImageDrawable(avatarTemp);
                    if (onImageClick != null) {
                        avatarImage.setOnClickListener(onImageClick);
                    }
                }
            }
            // The sender name shares the chosen avatar attachment and onImageClick. The listener
            // is set even when null, which clears a listener left by a recycled row.
            View senderName = holder.senderName;
            if (senderName != null) {
                senderName.setTag(attachment);
                senderName.setOnClickListener(onImageClick);
            }
            if (holder.reposterLayout != null) {
                // Set on every bind so a recycled repost row does not keep showing its reposter.
                int vis = current.isRepost()
                        ? View.VISIBLE : View.GONE;
                holder.reposterLayout.setVisibility(vis);
            }
        }
        LinearLayout dateLayout = holder.dateLayout;
        TextView dateText = holder.dateText;
        if (dateLayout != null && dateText != null) {
            // Text, colour and size are set only when the date is shown, and the layout's
            // visibility is then set on both branches.
            if (current.showDate) {
                ViewUtils.applyTypeface(dateText);
                ViewUtils.setTextSize(dateText,
                        ScreenMetrics.getBaseTextSize());
                dateText.setTextColor(Color.parseColor("#FFFFFF"));
                String msgDate
                        = current.dateText;
                // The raw dateText from the message is reformatted before display, with true as
                // the second argument to formatDate.
                msgDate = StringUtils.formatDate(msgDate, true);
                dateText.setText(msgDate);
                ViewUtils.applyTypeface(dateText);
                dateText.setVisibility(View.VISIBLE);
            }
            dateLayout.setVisibility(
                    current.showDate ? View.VISIBLE : View.GONE
            );
        }

        if (holder.actualLayout != null) {
            LinearLayout actual = holder.actualLayout;
            int resId = 0;
            // The old bubble is cleared first, so a failed lookup does not leave the previous
            // row's background.
            DrawableUtils.setBackground(actual, null);
            boolean unread = isUnread(current);
            // Unread picks the search variant and read picks the mipmap one; importance then
            // switches either to its forum_important counterpart, which gives four possible
            // drawables.
            if (unread) {
                resId = R.drawable.search_incoming1;
            } else {
                resId = R.mipmap.incoming;
            }
            if (current.isImportant()) {
                if (unread) {
                    resId = R.drawable.search_incoming_forum_important;
                } else {
                    resId = R.mipmap.incoming_forum_important;
                }
            }
            // Every chosen resource must be a nine-patch: the cast would throw otherwise, and
            // getPadding is needed for the width math.
            NinePatchDrawable chatBubble
                    = (NinePatchDrawable) ResourceUtils.getDrawable(
                    activity, resId);
            DrawableUtils.setBackground(actual, chatBubble);
            // Отступы пузыря кэшируются по идентификатору ресурса
            Integer paddingSumCached = paddingSumCache.get(resId);
            // Values are stored only when getPadding reports padding. If it does not, both caches
            // stay empty for this id and the lookup is retried on the next bind.
            if (paddingSumCached == null) {
                Rect bubblePadding = new Rect();
                if (chatBubble.getPadding(bubblePadding)) {
                    paddingSumCached = Math.abs(bubblePadding.left)
                            + Math.abs(bubblePadding.right);
                    paddingSumCache.put(resId, paddingSumCached);
                    halfInsetCache.put(resId, Math.abs(bubblePadding.left) / 2);
                }
            }
            boolean hasPaddingSum = paddingSumCached != null;
            Integer halfInset = halfInsetCache.get(resId);
            boolean hasHalfInset = halfInset != null;
            // A negative left margin of half the bubble's left padding shifts the bubble left. The
            // existing params must be LinearLayout.LayoutParams, because they are cast before
            // being reused.
            if (hasHalfInset) {
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) actual.getLayoutParams();
                params.setMargins(
                        -halfInset, params.topMargin,
                        params.rightMargin, params.bottomMargin
                );
                actual.setLayoutParams(params);
            }
            // The padding sum is taken off and the half inset, moved back by the margin, is added
            // back. Example: availWidth 600 with left padding 40 and right padding 20 gives
            // 600-60+20 = 560.
            int availWidthTempTemp
                    = availWidth - (hasPaddingSum ? paddingSumCached : 0);
            int availWidthTemp = availWidthTempTemp + (
                    hasHalfInset ? halfInset : 0
            );
            String message = String.format(
                    "aw=%d", availWidthTemp
            );
            AppLog.debug("TEST_MARGIN", message);
            if (linkCallback == null) {
                linkCallback = new LinkCallback() {
                    @Override
                    public void onLinkClick(String url) {
                        LinkOpener.openLink(url, activity, null,
                                -1, -1, false);
                    }
                };
            }
            if (imageUrlsCallback == null) {
                imageUrlsCallback = new ImageUrlsCallback() {
                    @Override
                    public void onImageUrls(int ff, int ft, ArrayList<String> imagesResult) {
                        // Negative ids are ignored, so no entry is written or removed for them.
                        if (ff >= 0 && ft >= 0) {
                            DebugLog.IdPair key = new DebugLog.IdPair(ff, ft);
                            // Null or empty results remove the pair's entry, so getImageMarkup
                            // returns null afterwards.
                            if (imagesResult == null || imagesResult.size() == 0) {
                                imageUrlsByKey.remove(key);
                            } else {
                                // Разметка: ссылки на картинки и их количество
                                StringBuilder markupBuffer
                                        = new StringBuilder();
                                // Each URL goes in a tag named by its index, and a closing
                                // img_count element records how many URLs there are.
                                for (int kk = 0; kk < imagesResult.size(); kk++) {
                                    String nn = String.format(
                                            "img_url_%d", kk
                                    );
                                    markupBuffer.append(String.format(
                                            "<%s>%s</%s>", nn, imagesResult.get(kk), nn
                                    ));
                                }
                                markupBuffer.append(String.format(
                                        "<%s>%d</%s>", "img_count", imagesResult.size(), "img_count"
                                ));
                                imageUrlsByKey.put(key, markupBuffer.toString());
                            }
                        }
                    }
                };
            }

            // bind fills the message body inside the width computed above and may add to
            // pendingUrls. The two callbacks passed here are the ones created just above.
            current.bind(holder, availWidthTemp,
                    onQuoteClick, onMenuClick, onReposterClick, onLinkClick,
                    pendingUrls, onTextClick, onTextLongClick, movementMethod,
                    linkCallback, imageUrlsCallback, fragment);
            LinearLayout totalView = holder.contentTotalView;
            if (totalView != null) {
                Object tag = totalView.getTag();
                if (tag != null) {
                    if (tag instanceof String) {
                        // The tag is cleared after reading, so a recycled row does not add the
                        // same string again unless bind sets it anew.
                        addTokens(pendingUrls, (String) tag);
                        totalView.setTag(null);
                    }
                }
            }
        }
        LinearLayout mainLayout = holder.mainLayout;
        if (mainLayout != null) {
            // Own or highlighted messages get a light green row unless DebugLog is silent; every
            // other row is reset to transparent.
            if (!DebugLog.isSilent() && (
                    current.isOwn() ||
                            current.isHighlighted())) {
                mainLayout.setBackgroundColor(
                        Color.parseColor("#E9FCEB")
                );
            } else {
                mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        ImageView quoteImage = holder.quoteImage;
        if (quoteImage != null) {
            // The message is the tag, so onMenuClick can tell which row's quote icon was tapped.
            quoteImage.setTag(current);
            quoteImage.setOnClickListener(onMenuClick);
            boolean hasQuote = current.hasQuote() && !current.hasAvatar();
            quoteImage.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
            if (hasQuote) {
                // Measured with wrap-content values on the first quote icon shown, and reused for
                // every later row.
                if (measuredIconHeight < 0) {
                    quoteImage.measure(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    measuredIconHeight = quoteImage.getMeasuredHeight();
                }
                contentHeight += measuredIconHeight;
            }
        }

        if (mainLayout != null) {
            // Example: a 48 px avatar and no quote give a minimum height of 48 plus
            // verticalPadding, which is twice 5 dp.
            mainLayout.setMinimumHeight(contentHeight + verticalPadding);
        }
        return convertView;
    }

    /**
     * True once logBump has run since the last logReset.
     */
    public boolean hasLogEntries() {
        return logCounter > 0;
    }

    /**
     * Устанавливает обработчик, однократно вызываемый после обновления списка
     *
     * @param listener обработчик
     */
    public void setNotifyClickListener(View.OnClickListener listener) {
        // Replaces any listener that has not fired yet.
        notifyClickListener = listener;
    }

    /**
     * Обновление непрочитанных
     *
     * @param current   Обрабатываемое сообщение
     * @param force     Передаётся в updateUnread
     */
    public void onItemUpdated(ForumMessage current, boolean force) {
        // In silent mode unread state is never updated and no change is reported.
        if (DebugLog.isSilent()) {
            return;
        }
        if (current == null) {
            return;
        }
        // The listener fires only when updateUnread reports a change, and it receives the
        // message's importance.
        if (current.updateUnread(force)) {
            notifyListener(current.isImportant());
        }
    }

    /**
     * Обновить список
     */
    @Override
    public void notifyDataSetChanged() {
        // The base refresh runs first. The listener field is cleared before the call, so a
        // listener that sets a new one or refreshes again cannot fire itself twice; it receives a
        // null view.
        super.notifyDataSetChanged();
        if (notifyClickListener != null) {
            View.OnClickListener listener = notifyClickListener;
            notifyClickListener = null;
            listener.onClick(null);
        }
    }

    /**
     * The default implementation, built in getView, opens the URL with LinkOpener for the
     * adapter's activity.
     */
    public interface LinkCallback {
        void onLinkClick(String url);
    }
}
