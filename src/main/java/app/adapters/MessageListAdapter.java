/*
 * Binds chat messages to the rows of a ListView. Each row is drawn as a bubble whose side,
 * background and width follow the message's direction, tail and selection state. getView turns the
 * message's markup text into a Spannable and caches it on the MessageItem. On that pass it also
 * pulls out a leading quote block and a trailing files_json block, which become a quote header and
 * attachment rows. Mark icons, the collapse button, the time and status postfix and link taps are
 * wired up per bind. Much per-message state lives on the MessageItem itself, including cached
 * text, line counts and content width, so rebinding a recycled row reuses those results.
 */
package app.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import elements.UserElement;
import app.contacts.ui.AppLog;
import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.JsonUtils;
import app.contacts.ui.LinkMovementHelper;
import app.contacts.ui.LinkOpener;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.SettingsNavigator;
import app.contacts.ui.UrlHelper;
import app.contacts.ui.ViewUtils;
import app.contacts.ui.ApiUrls;
import app.marks.MarksHelper;
import app.marks.PinnedMessagesHelper;
import app.panels.ScreenMetrics;
import text.StringUtils;
import app.text.KeyUtils;

import log.DebugLog;
import log.DebugLog.IdPair;
import log.DebugLog.MessageTag;
import log.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000025707.utils.FlowLayout;
import ru.talvovan.app_288000025707.utils.TextViewWithPostfix;
import session.ElementSync;

/**
 * Each getView call fully resets every child that a recycled row might still hold from a previous
 * message. Visibility, tags and listeners are reassigned on every bind, so a branch that sets one
 * of them must also have a counterpart that clears it.
 */
public class MessageListAdapter extends BaseLayoutAdapter
{
    private final BaseActivity context;
    public View.OnClickListener notifyListener;
    private List<MessageItem> messages;
    private ListView listView;
    /**
     * Checked by isSelected; a message whose chat and message ids are in this set gets the search
     * variant of its bubble background.
     */
    private IdPair.IdPairSet selectionChecker;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener menuClickListener;
    private UpdateCallback updateCallback;
    private View.OnClickListener senderClickListener;
    private View.OnClickListener attachmentClickListener;
    private View.OnClickListener reminderClickListener;
    private View.OnClickListener quoteClickListener;
    private int lastFavoriteState = -1;
    private float lastReminderState = -1f;
    /**
     * A value of -1 means the icon size is not yet computed. The first bind that needs a status
     * icon fills both fields from ResourceUtils.scaledSize, and later binds reuse them.
     */
    private int statusIconWidth = -1;
    private int statusIconHeight = -1;
    /**
     * The row width in pixels that getView starts from on every bind. Callers assign it directly,
     * and getView subtracts textWidthOffset, the nine-patch padding and 7dp from it.
     */
    public int availableWidth = 0;
    /**
     * Maps a message's chat and message ids to the image-tag string built by storeImageUrls;
     * getImageTags reads it back.
     */
    private HashMap<IdPair, String> imageTagsByMessage = new HashMap<>();
    public int leftMargin = 0;
    public int rightMargin = 0;
    public int bottomMargin = 0;
    public int textWidthOffset = 0;
    public float textSize = 0;
    public int chatType = 0;
    /**
     * Each entry pairs a Spannable with the background span added to it. clearSpanHighlights
     * removes every pair at once.
     */
    private HashMap<Spannable, BackgroundColorSpan> spanHighlights = new HashMap<>();
    /**
     * Static, so the more button is measured only once and every adapter instance shares the
     * result; -1 means not yet measured.
     */
    public static int moreBtnHeight = -1;
    /**
     * Remembers which Spannable currently carries a link selection made by a long press, so the
     * next click or bind can reset it.
     */
    private SelectionHolder selection;
    /**
     * A plain counter driven by incrementPending, decrementPending and resetPending; hasPending
     * reports whether it is above zero.
     */
    private int pendingCount = 0;
    /**
     * Collects every entry that buildSpannable put into altLinks across all binds. Nothing in this
     * adapter removes them.
     */
    public HashSet<String> pendingLinks = new HashSet<>();

    /**
     * Stores the listeners and the shared message list, then converts the fixed margins to pixels
     * once. The list is read on every getCount and getItem call, so the caller's later edits show
     * up after notifyDataSetChanged.
     */
    public MessageListAdapter(BaseActivity context, ListView listView, List<MessageItem> messages, IdPair.IdPairSet selectionChecker, View.OnLongClickListener longClickListener, View.OnClickListener menuClickListener, UpdateCallback updateCallback, int chatType, View.OnClickListener senderClickListener, View.OnClickListener quoteClickListener, View.OnClickListener attachmentClickListener, View.OnClickListener reminderClickListener)
    {
        super(context, R.layout.one_message_layout);
        this.context = context;
        this.messages = messages;
        this.selectionChecker = selectionChecker;
        this.longClickListener = longClickListener;
        this.menuClickListener = menuClickListener;
        this.updateCallback = updateCallback;
        this.chatType = chatType;
        this.listView = listView;
        this.senderClickListener = senderClickListener;
        this.attachmentClickListener = attachmentClickListener;
        this.reminderClickListener = reminderClickListener;
        this.quoteClickListener = quoteClickListener;
        // Example at 3 px per dp: leftMargin and rightMargin are 150, bottomMargin is 15, and
        // textWidthOffset is 150 + 45 = 195.
        this.leftMargin = ViewUtils.dpToPx(50f, context);
        this.rightMargin = leftMargin;
        this.bottomMargin = ViewUtils.dpToPx(5f, context);
        this.textWidthOffset = leftMargin + ViewUtils.dpToPx(15f, context);
        this.textSize = ViewUtils.spToPx(ScreenMetrics.getBaseTextSize(), context);
        this.selection = new SelectionHolder();
    }

    /**
     * Picks one of four bubble backgrounds from direction and tail, then chooses the search
     * variant when selected. For example, an outgoing message with no tail that is selected gives
     * search_outcoming2. It returns 0 for null, but getView returns before calling it with a null
     * item.
     */
    private int getBubbleDrawableId(MessageItem msgItem, boolean selected)
    {
        if (msgItem != null)
        {
            if (!msgItem.outgoing)
            {
                if (msgItem.hasBubbleTail)
                {
                    return selected ? R.drawable.search_incoming1 : R.mipmap.incoming;
                }
                else
                {
                    return selected ? R.drawable.search_incoming2 : R.mipmap.incoming2;
                }
            }
            else
            {
                if (msgItem.hasBubbleTail)
                {
                    return selected ? R.drawable.search_outcoming1 : R.mipmap.outcoming;
                }
                else
                {
                    return selected ? R.drawable.search_outcoming2 : R.mipmap.outcoming2;
                }
            }
        }
        return 0;
    }

    /**
     * Returns a dp value used as the top padding of the mark column: 11 beside a bubble with a
     * tail, 2 without one, and 0 for null.
     */
    private int getBubblePadding(MessageItem msgItem)
    {
        if (msgItem != null)
        {
            if (msgItem.hasBubbleTail)
            {
                return 11;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Returning false makes ListView ask isEnabled for each position instead of treating every row
     * as clickable.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    public void incrementPending()
    {
        pendingCount++;
    }

    /**
     * Removes each recorded BackgroundColorSpan from the Spannable it was added to, then empties
     * the map so no span is removed twice. It runs on any touch of a bubble and at the end of
     * every bind.
     */
    public void clearSpanHighlights()
    {
        if (spanHighlights != null)
        {
            for (Map.Entry<Spannable, BackgroundColorSpan> e : spanHighlights.entrySet())
            {
                if ((e.getKey() != null) && (e.getValue() != null))
                {
                    e.getKey().removeSpan(e.getValue());
                }
            }
            spanHighlights.clear();
        }
    }

    /**
     * Collapses the remembered link selection to offset 0 and forgets it. getView calls this on
     * each bind, so a recycled row never keeps a selection highlight from a long press.
     */
    public void clearSelection()
    {
        if (selection != null)
        {
            if (selection.spannable != null)
            {
                Selection.setSelection(selection.spannable, 0, 0);
                selection.spannable = null;
            }
        }
    }

    /**
     * Inflates one attachment row with a type icon, a file name and an optional size, and makes
     * the whole row open the file. It returns null only when attachment is null. Every child
     * forwards long presses to the given listener, so a long press anywhere on the row behaves the
     * same.
     */
    public static View createAttachmentView(BaseActivity context, final MessageItem.FileAttachment attachment, View.OnLongClickListener longClickListener, boolean wasFile)
    {
        if (attachment == null)
        {
            return null;
        }

        View aView = BaseActivity.getInflater(context).inflate(R.layout.file_attachment_in_list_layout, null);

        ImageView fileExtensionImg = (ImageView) aView.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView fileNameText = (TextView) aView.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView fileSizeText = (TextView) aView.findViewById(R.id.fileAttachmentInListFileSizeText);
        // The icon drawable name is built from a fixed prefix plus the name FileKindIcons.iconName
        // returns for the file name.
        fileExtensionImg.setImageDrawable(ResourceUtils.getNamedDrawable(String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", FileKindIcons.iconName(attachment.name))));
        int fileSizeWidth = 0;
        // The size label is measured only when a size is known. Its width then becomes right
        // padding on the name, so a long name stops before the size text instead of running under
        // it.
        if (attachment.size > 0)
        {
            ViewUtils.applyTypeface(fileSizeText);
            ViewUtils.setTextSize(fileSizeText, ScreenMetrics.getBaseTextSize());
            fileSizeText.setText(String.format("(%s)", StringUtils.formatFileSize(attachment.size)));
            fileSizeText.setTextColor(Color.parseColor("#000000"));
            fileSizeText.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fileSizeWidth = fileSizeText.getMeasuredWidth();
        }
        else
        {
            fileSizeText.setText("");
        }
        fileNameText.setPadding(0, 0, fileSizeWidth, 0);
        ViewUtils.applyTypeface(fileNameText);
        ViewUtils.setTextSize(fileNameText, ScreenMetrics.getTitleTextSize());
        fileNameText.setTextColor(Color.parseColor("#000000"));
        fileNameText.setText(attachment.name);
        // The info page URL wins over the direct file URL. A direct URL is made absolute through
        // ApiUrls and opened with a generic ACTION_VIEW intent, while an info URL goes through
        // LinkOpener. When both are empty the click does nothing.
        View.OnClickListener fileOpenListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if ((attachment.infoUrl != null) && (attachment.infoUrl.length() > 0))
                {
                    String url = UrlHelper.normalize(attachment.infoUrl);
                    LinkOpener.openLink(url, context, null, -1, -1, false);
                }
                else if ((attachment.url != null) && (attachment.url.length() > 0))
                {
                    String url = UrlHelper.normalize(ApiUrls.absolute(attachment.url));

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    BaseActivity.startActivityLogged(context, i, "msglist:file_click");
                }
            }
        };
        fileNameText.setOnClickListener(fileOpenListener);
        aView.setOnClickListener(fileOpenListener);
        // The icon gets only the long-press listener, so a short tap on it reaches the row's own
        // click listener.
        fileExtensionImg.setOnLongClickListener(longClickListener);
        fileNameText.setOnLongClickListener(longClickListener);
        aView.setOnLongClickListener(longClickListener);
        fileSizeText.setOnLongClickListener(longClickListener);
        return aView;
    }

    /**
     * notifyListener is a one-shot callback. It is cleared before it runs, so it fires after
     * exactly one refresh, and a listener that registers a new one from inside onClick is not
     * wiped. It receives a null view.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        if (notifyListener != null)
        {
            View.OnClickListener lst = notifyListener;
            notifyListener = null;
            lst.onClick(null);
        }
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public Object getItem(int position)
    {
        return messages.get(position);
    }

    /**
     * Builds the id from the chat and message ids through DebugLog.makeStableId. Together with
     * hasStableIds, this lets the ListView match rows across refreshes even when list positions
     * shift.
     */
    @Override
    public long getItemId(int position)
    {
        Object o = getItem(position);
        if ((o == null) || !(o instanceof MessageItem))
        {
            return 0;
        }
        MessageItem msgItem = (MessageItem) o;
        return DebugLog.makeStableId(msgItem.chatId, msgItem.msgId);
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Returns false for a null item and skips the lookup when the selection set is empty;
     * otherwise it checks the item's chat and message ids.
     */
    public boolean isSelected(MessageItem msgItem)
    {
        if (msgItem == null)
        {
            return false;
        }
        if (selectionChecker.size() == 0)
        {
            return false;
        }
        return selectionChecker.contains(msgItem.chatId, msgItem.msgId);
    }

    public void resetPending()
    {
        pendingCount = 0;
    }

    /**
     * No lower bound is applied, so hasPending is true only while increments outnumber decrements
     * since the last resetPending.
     */
    public void decrementPending()
    {
        pendingCount -= 1;
    }

    public boolean hasPending()
    {
        return pendingCount > 0;
    }

    /**
     * Returns the tag string stored by storeImageUrls for this key, or null when the key is null
     * or no images were recorded for that message.
     */
    public String getImageTags(IdPair key)
    {
        if (key == null)
        {
            return null;
        }
        return imageTagsByMessage.get(key);
    }

    public void setNotifyListener(View.OnClickListener view)
    {
        notifyListener = view;
    }

    /**
     * Binds one message row in a fixed order: margins and gravity, the context menu, the bubble
     * and width budget, mark icons, and the parsed text with its quote and files. It then sets up
     * the collapse button, the time postfix or time row, link handling, the date header, the
     * original author and the attachment rows. Later steps read widths and flags that earlier
     * steps wrote to msgItem, such as lineCount, fileAttachments and contentWidth, so reordering
     * the steps changes the layout.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final MessageItem msgItem = (MessageItem) getItem(position);
        if (msgItem == null)
        {
            return convertView;
        }
        // Only the last row gets the bottom inset, so the list ends with a gap and the rows above
        // it sit flush.
        final boolean last = position == getCount() - 1;
        View view;
        int maxAvailableWidth = availableWidth;

        // A fresh holder is filled from findViewById only for a newly inflated view. A recycled
        // view swaps it for the holder saved in its tag, so the lookups run once per row view.
        MessageViewHolder holder = new MessageViewHolder();

        if (convertView == null)
        {
            view = BaseActivity.getInflater(context).inflate(R.layout.one_message_layout, null);

            holder.messageText = (TextViewWithPostfix) view.findViewById(R.id.msgText);
            holder.dateText = (TextView) view.findViewById(R.id.msgDate);
            holder.mainLayout = (LinearLayout) view.findViewById(R.id.messageMainLayout);
            holder.textLayout = (LinearLayout) view.findViewById(R.id.messageTextLayout);
            holder.dateLayout = (LinearLayout) view.findViewById(R.id.messageDateLayout);
            holder.totalLayout = (RelativeLayout) view.findViewById(R.id.messageTotalLayout);
            holder.contentMainLayout = (LinearLayout) view.findViewById(R.id.messageContentMainLayout);
            holder.attachmentsContainer = (RelativeLayout) view.findViewById(R.id.messageFileAttachmentsRelativeLayout);
            holder.attachmentsPanel = (FixedLineNumberLayout) view.findViewById(R.id.messageFileAttachmentsPanel);
            holder.infoBgLayout = (LinearLayout) view.findViewById(R.id.messageInfoBgLayout);
            holder.moreImgLayout = (LinearLayout) view.findViewById(R.id.messageMoreImgLayout);
            holder.moreImg = (ImageView) view.findViewById(R.id.messageMoreImg);
            holder.dummyMenuImg = (ImageView) view.findViewById(R.id.msgDummyMenuImg);
            holder.contextMenuImgLayout = (LinearLayout) view.findViewById(R.id.msgContextMenuImgLayout);
            holder.contextMenuImg = (ImageView) view.findViewById(R.id.msgContextMenuImg);
            holder.timeStatusLayout = (LinearLayout) view.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
            holder.timeText = (TextView) view.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            holder.statusImg = (ImageView) view.findViewById(R.id.messageFileAttachmentsMsgStatusImg);
            holder.originalAuthorLayout = (LinearLayout) view.findViewById(R.id.messageOriginalAuthorLayout);
            holder.originalAuthorImg = (ImageView) view.findViewById(R.id.messageOriginalAuthorImg);
            holder.originalAuthorName = (TextView) view.findViewById(R.id.messageOriginalAuthorName);
            holder.originalSendDate = (TextView) view.findViewById(R.id.messageOriginalSendDate);
            holder.quoteView = (LinearLayout) view.findViewById(R.id.messageContentQuoteView);
            holder.quoteTopLine = (LinearLayout) view.findViewById(R.id.messageContentQuoteContentTopLine);
            holder.quoteSenderName = (TextView) view.findViewById(R.id.messageContentQuoteSenderName);
            holder.quoteTimeText = (TextView) view.findViewById(R.id.messageContentQuoteTimeValue);
            holder.quoteTextView = (TextView) view.findViewById(R.id.messageContentQuoteTextValue);
            holder.favoriteLeftLayout = (LinearLayout) view.findViewById(R.id.msgFavoriteImgLeftLayout);
            holder.favoriteLeftImg = (ImageView) view.findViewById(R.id.msgFavoriteImgLeft);
            holder.flagLeftLayout = (LinearLayout) view.findViewById(R.id.msgMarkFlagImgLeftLayout);
            holder.flagLeftImg = (ImageView) view.findViewById(R.id.msgMarkFlagImgLeft);
            holder.reminderLeftLayout = (LinearLayout) view.findViewById(R.id.msgMarkReminderImgLeftLayout);
            holder.reminderLeftImg = (ImageView) view.findViewById(R.id.msgMarkReminderImgLeft);
            holder.favoriteRightLayout = (LinearLayout) view.findViewById(R.id.msgFavoriteImgRightLayout);
            holder.favoriteRightImg = (ImageView) view.findViewById(R.id.msgFavoriteImgRight);
            holder.flagRightLayout = (LinearLayout) view.findViewById(R.id.msgMarkFlagImgRightLayout);
            holder.flagRightImg = (ImageView) view.findViewById(R.id.msgMarkFlagImgRight);
            holder.reminderRightLayout = (LinearLayout) view.findViewById(R.id.msgMarkReminderImgRightLayout);
            holder.reminderRightImg = (ImageView) view.findViewById(R.id.msgMarkReminderImgRight);
            holder.quoteTextColor = -1;
            holder.quoteSenderColor = -1;
            holder.marksLeftLayout = (FlowLayout) view.findViewById(R.id.messageMsgDummyLeftLayout);
            holder.msgTotalLayout = (RelativeLayout) view.findViewById(R.id.messageMsgTotalLayout);
            holder.marksRightLayout = (FlowLayout) view.findViewById(R.id.messageMsgDummyRightLayout);
            holder.marksLeftTotalLayout = (LinearLayout) view.findViewById(R.id.messageMsgDummyLeftTotalLayout);
            holder.marksRightTotalLayout = (LinearLayout) view.findViewById(R.id.messageMsgDummyRightTotalLayout);

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (MessageViewHolder) convertView.getTag();
        }

        // Outgoing bubbles are pushed right by a left inset, and incoming bubbles are pushed left
        // by a right inset; the opposite side gets 0. These locals shadow the fields of the same
        // names for the rest of the method.
        int bottomMargin = last ? this.bottomMargin : 0;
        int rightMargin;
        int leftMargin;
        if (msgItem.outgoing)
        {
            leftMargin = this.leftMargin;
            rightMargin = 0;
            holder.mainLayout.setGravity(Gravity.RIGHT);
            holder.infoBgLayout.setGravity(Gravity.RIGHT);
        }
        else
        {
            rightMargin = this.rightMargin;
            leftMargin = 0;
            holder.mainLayout.setGravity(Gravity.LEFT);
            holder.infoBgLayout.setGravity(Gravity.LEFT);
        }


        // The mark column sits opposite the bubble's anchored edge: on the left of outgoing
        // messages and on the right of incoming ones. Its top padding lines it up with the
        // bubble's tail offset, for example 11 dp when there is a tail.
        holder.marksLeftTotalLayout.setVisibility(msgItem.outgoing ? View.VISIBLE : View.GONE);
        holder.marksLeftTotalLayout.setPadding(0, ViewUtils.dpToPx(getBubblePadding(msgItem), context), 0, 0);

        holder.marksRightTotalLayout.setVisibility(msgItem.outgoing ? View.GONE : View.VISIBLE);
        holder.marksRightTotalLayout.setPadding(0, ViewUtils.dpToPx(getBubblePadding(msgItem), context), 0, 0);

        holder.marksLeftLayout.setOneLineMode(true);
        holder.marksRightLayout.setOneLineMode(true);

        holder.totalLayout.setPadding(leftMargin, 0, rightMargin, bottomMargin);
        // The text width budget starts as the row width minus the fixed offset. For example, with
        // availableWidth 1080 and a textWidthOffset of 195, it is 885 px.
        int totalWidth = maxAvailableWidth - this.textWidthOffset;

        holder.messageText.setTextColor(Color.parseColor("#000000"));
        ViewUtils.applyTypeface(holder.messageText);
        ViewUtils.setTextSize(holder.messageText, ScreenMetrics.getTitleTextSize());
        ViewUtils.setTextSizeAndStyle(holder.messageText, textSize, true);


        // Both the menu image and its layout carry a fresh MessageTag with chat id, message id and
        // time, so the menu listener can tell which message was tapped whichever of the two
        // received the click.
        if ((holder.contextMenuImg != null) && (holder.contextMenuImgLayout != null))
        {
            holder.contextMenuImg.setTag(new MessageTag(msgItem.chatId, msgItem.msgId, msgItem.time));
            holder.contextMenuImg.setBackground(null);
            holder.contextMenuImg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_message_menu"));

            holder.contextMenuImgLayout.setTag(new MessageTag(msgItem.chatId, msgItem.msgId, msgItem.time));
            if (menuClickListener != null)
            {
                holder.contextMenuImg.setOnClickListener(menuClickListener);
                holder.contextMenuImgLayout.setOnClickListener(menuClickListener);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.contextMenuImgLayout.getLayoutParams();
                if (params == null)
                {
                    AppLog.warn("MENUPARAMS", "params null!");
                }
                else
                {
                    int rightParam;
                    float topParam = 1f;

                    // The menu's position depends on the bubble shape. For an incoming message at
                    // 3 px per dp, the right margin is 150 - 18 = 132 px, or 135 px without a
                    // tail. The top margin is 11 dp with a tail and 1 dp otherwise. Outgoing
                    // bubbles use 3.5 dp on the right and a top of 8.75 dp with a tail.
                    if (msgItem.outgoing)
                    {
                        rightParam = ViewUtils.dpToPx(3.5f, context);
                        if (msgItem.hasBubbleTail)
                        {
                            topParam = 8.75f;
                        }
                    }
                    else
                    {
                        rightParam = rightMargin - ViewUtils.dpToPx(6, context);
                        if (msgItem.hasBubbleTail)
                        {
                            topParam = 11;
                        }
                        else
                        {
                            rightParam += ViewUtils.dpToPx(1, context);
                        }
                    }
                    params.setMargins(0, ViewUtils.dpToPx(topParam, context), rightParam, 0);
                    holder.contextMenuImgLayout.setLayoutParams(params);
                }
            }
        }
        // The hidden menu image carries the MessageItem itself rather than a MessageTag.
        if (holder.dummyMenuImg != null)
        {
            holder.dummyMenuImg.setTag(msgItem);
        }
        final ImageView fMenuImg = holder.contextMenuImg;
        // Forwards a long press to the shared listener with the context menu image as the view, so
        // that listener always sees the menu image and its MessageTag, whatever was pressed. The
        // link handler below reuses it with a null view for long presses that miss a link.
        View.OnLongClickListener longMenuClickListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                if ((fMenuImg != null) && (longClickListener != null))
                {
                    return longClickListener.onLongClick(fMenuImg);
                }
                return false;
            }
        };
        holder.textLayout.setOnLongClickListener(longMenuClickListener);
        // Returning false leaves the touch unconsumed, so long presses and link taps still work;
        // the listener only clears search highlights as a side effect.
        holder.textLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                clearSpanHighlights();
                return false;
            }
        });
        // The drawable is cast to NinePatchDrawable, so each id that getBubbleDrawableId can
        // return must resolve to a nine-patch.
        int resId = getBubbleDrawableId(msgItem, isSelected(msgItem));

        NinePatchDrawable d9p = (NinePatchDrawable) ResourceUtils.getDrawable(context, resId);
        DrawableUtils.setBackground(holder.textLayout, d9p);
        Rect patchPadding = new Rect();
        int msgListPX = ViewUtils.dpToPx(7, context);
        int boxWidth;
        // The nine-patch's own left and right padding comes out of the width, and 7 dp more comes
        // out for the text box. Example: 885 with padding 30 and 20 gives 835; boxWidth is 835 -
        // 21 = 814 and textWidth is 814 - 21 = 793.
        if (d9p.getPadding(patchPadding))
        {
            totalWidth = totalWidth - Math.abs(patchPadding.left) - Math.abs(patchPadding.right);
            boxWidth = totalWidth - msgListPX;
        }
        else
        {
            boxWidth = totalWidth;
        }
        // maxWidth is the widest the text may run. It is used for line counting, for the postfix
        // check and as the limit for attachment and quote widths.
        int maxWidth = totalWidth - msgListPX;
        int msgTextPX = ViewUtils.dpToPx(5, context);
        int textWidth = boxWidth - msgListPX;
        msgItem.setAvailableWidth(maxWidth);
        boolean markInfoExists = false;
        boolean isFavorite = false;
        int favoriteState = 0;
        int favoriteColor = 0;
        int reminderState = -1;

        // Any exception here leaves the defaults in place: not pinned, not favorite, state 0 and
        // no reminder. The row then renders without mark icons instead of failing the bind.
        try
        {
            // Mark details are fetched only for messages the pinned-message helper reports; the
            // rest skip the lookup.
            markInfoExists = PinnedMessagesHelper.isPinned(123, msgItem.chatId, msgItem.msgId);
            MarksHelper.MarkInfo markInfo = markInfoExists ? MarksHelper.getMarkInfo(new MarksHelper.MarkKey(new DebugLog.IdPair(msgItem.chatId, msgItem.msgId), "msgs_with_user")) : null;
            // The flag and reminder are shown only when the mark is both favorite and flagged and
            // has a key. A favorite mark without those still shows the favorite icon below,
            // because markInfoExists alone selects it.
            if ((markInfo != null) && markInfo.favorite)
            {
                if (markInfo.flagged && (markInfo.key != null))
                {
                    isFavorite = true;
                    Integer s = AttachmentBase.favoriteStates.get(markInfo.key);
                    favoriteState = s != null ? s : favoriteState;

                    isFavorite = true;
                    Integer oldReminderTime = AttachmentBase.reminderTimes.get(markInfo.key);
                    // 1 - reminder time has passed, 0 - still pending, -1 - no reminder
                    reminderState = oldReminderTime != null ? (oldReminderTime > 0 ? (oldReminderTime <= System.currentTimeMillis() / 1000l ? 1 : 0) : -1) : -1;
                    // Example: a stored time of 100 seconds with the clock at 200 gives 1. A
                    // stored time of 0 gives -1, and taking the maximum with a helper result of 0
                    // turns that into 0. The larger of the two sources always wins.
                    reminderState = Math.max(reminderState, MarksHelper.getReminderState(markInfo.key.first, markInfo.key.second));
                    favoriteColor = favoriteState;
                }
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            AppLog.warn("MLA", "markFavoriteInfo");
        }

        ImageView leftFlagImg = null;
        ImageView leftReminderImg = null;
        ImageView leftFavoriteImg = null;
        View leftFavoriteParts = null;
        View leftReminderParts = null;
        View leftFlagParts = null;
        FlowLayout leftLayout = null;

        // Chooses the views on the side where the mark column is visible: the left set for
        // outgoing messages and the right set for incoming ones. The flag and reminder are chosen
        // only for full favorites, and the favorite image whenever a mark exists.
        if (markInfoExists)
        {
            if (msgItem.outgoing)
            {
                leftLayout = holder.marksLeftLayout;
                if (isFavorite)
                {
                    leftFlagImg = holder.flagLeftImg;
                    leftFlagParts = holder.flagLeftLayout;
                }
                if (isFavorite)
                {
                    leftReminderImg = holder.reminderLeftImg;
                    leftReminderParts = holder.reminderLeftLayout;
                }
                leftFavoriteImg = holder.favoriteLeftImg;
                leftFavoriteParts = holder.favoriteLeftLayout;
            }
            else
            {
                leftLayout = holder.marksRightLayout;
                if (isFavorite)
                {
                    leftFlagImg = holder.flagRightImg;
                    leftFlagParts = holder.flagRightLayout;
                }
                if (isFavorite)
                {
                    leftReminderImg = holder.reminderRightImg;
                    leftReminderParts = holder.reminderRightLayout;
                }
                leftFavoriteImg = holder.favoriteRightImg;
                leftFavoriteParts = holder.favoriteRightLayout;
            }
            if (leftLayout != null)
            {
                leftLayout.setMaxLinesCount(3);
            }
        }
        // Every mark view that was not chosen above is hidden. This matters because a recycled row
        // may still show marks from its previous message. equals(null) is false, so when nothing
        // was chosen, every candidate is hidden.
        if (!holder.marksLeftLayout.equals(leftLayout))
        {
            holder.marksLeftLayout.setVisibility(View.GONE);
        }
        if (!holder.marksRightLayout.equals(leftLayout))
        {
            holder.marksRightLayout.setVisibility(View.GONE);
        }
        // Besides hiding it, the unused reminder image is registered with false and its pivot and
        // rotation are reset to 0, so a recycled row does not keep the turned pose from an earlier
        // bind.
        if (!holder.reminderLeftImg.equals(leftReminderImg))
        {
            AnimatorRegistry.registerTarget(111, holder.reminderLeftImg, false, "user_msgs_fav_reminder", context);
            holder.reminderLeftImg.setPivotX(0);
            holder.reminderLeftImg.setPivotY(0);
            holder.reminderLeftImg.setRotation(0);
            holder.reminderLeftLayout.setVisibility(View.GONE);
        }
        if (!holder.reminderRightImg.equals(leftReminderImg))
        {
            AnimatorRegistry.registerTarget(111, holder.reminderRightImg, false, "user_msgs_fav_reminder", context);
            holder.reminderRightImg.setPivotX(0);
            holder.reminderRightImg.setPivotY(0);
            holder.reminderRightImg.setRotation(0);
            holder.reminderRightLayout.setVisibility(View.GONE);
        }
        if (!holder.flagLeftImg.equals(leftFlagImg))
        {
            holder.flagLeftLayout.setVisibility(View.GONE);
        }
        if (!holder.flagRightImg.equals(leftFlagImg))
        {
            holder.flagRightLayout.setVisibility(View.GONE);
        }

        // Only the chosen column is made visible again and given the mark background nine-patch.
        if (leftLayout != null)
        {
            leftLayout.setVisibility(View.VISIBLE);
            DrawableUtils.setBackground(leftLayout, (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.bg_mark_params));
        }

        ViewUtils.dpToPx(5, context);
        if ((leftFlagParts != null) && (leftFlagImg != null))
        {
            // favoriteColor holds the favoriteState looked up above. Values 1 to 5 select the
            // blue, black, yellow, red and green flag images; any other value, including the
            // default 0, selects gray.
            String flagImgPath = (favoriteColor == 1) ?
                    "vmg_atton_blue" : ((favoriteColor == 2) ?
                    "vmg_atton_black" : ((favoriteColor == 3) ?
                    "vmg_atton_yellow" : ((favoriteColor == 4) ?
                    "vmg_atton_red" : ((favoriteColor == 5) ?
                    "vmg_atton_green" : "vmg_atton_gray"))));
            Drawable leftFlagDrawable = ResourceUtils.getNamedDrawable(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", flagImgPath));
            // The shared cached drawable is cloned and mutated, so changes made to this row's copy
            // do not spread to every other view that uses the same image.
            leftFlagImg.setImageDrawable(leftFlagDrawable.getConstantState().newDrawable().mutate());
            DrawableUtils.setBackground(leftFlagImg, null);
            leftFlagImg.setVisibility(View.VISIBLE);
            leftFlagImg.setTag(msgItem);
            leftFlagImg.setOnClickListener(this.attachmentClickListener);
            leftFlagParts.setVisibility(View.VISIBLE);
            leftFlagParts.setTag(msgItem);
            leftFlagParts.setOnClickListener(this.attachmentClickListener);
        }

        // A reminder state of 0 or 1 shows the active alarm image and -1 shows the inactive one.
        // Only 1, meaning the time has passed, is registered with true; otherwise the rotation is
        // reset as for hidden images.
        if ((leftReminderParts != null) && (leftReminderImg != null))
        {
            leftReminderParts.setTag(msgItem);
            leftReminderImg.setTag(msgItem);
            boolean needToAnimate = (reminderState > 0);
            String reminderImgPath = (reminderState >= 0) ? "vmg_alarm" : "vmg_alarm_inactive";
            Drawable leftReminderDrawable = ResourceUtils.getNamedDrawable(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", reminderImgPath));
            leftReminderImg.setImageDrawable(leftReminderDrawable.getConstantState().newDrawable().mutate());
            DrawableUtils.setBackground(leftReminderImg, null);
            if (needToAnimate)
            {
                AnimatorRegistry.registerTarget(111, leftReminderImg, true, "user_msgs_fav_reminder", context);
            }
            else
            {
                AnimatorRegistry.registerTarget(111, leftReminderImg, false, "user_msgs_fav_reminder", context);
                leftReminderImg.setPivotX(0);
                leftReminderImg.setPivotY(0);
                leftReminderImg.setRotation(0);
            }
            leftReminderImg.setVisibility(View.VISIBLE);
            leftReminderImg.setOnClickListener(this.reminderClickListener);
            leftReminderParts.setVisibility(View.VISIBLE);
            leftReminderParts.setOnClickListener(this.reminderClickListener);
        }

        // The favorite image keeps whatever drawable the layout gives it; only its background, tag
        // and click listener are set per bind.
        if ((leftFavoriteParts != null) && (leftFavoriteImg != null))
        {
            leftFavoriteImg.setVisibility(View.VISIBLE);
            leftFavoriteParts.setVisibility(View.VISIBLE);
            DrawableUtils.setBackground(leftFavoriteImg, null);

            leftFavoriteImg.setTag(msgItem);
            leftFavoriteImg.setOnClickListener(this.quoteClickListener);
            leftFavoriteParts.setTag(msgItem);
            leftFavoriteParts.setOnClickListener(this.quoteClickListener);
        }

        holder.attachmentsPanel.setLineGap(ViewUtils.dpToPx(2, context));
        if ((holder.attachmentsContainer != null) && (holder.attachmentsPanel != null))
        {
            final MessageItem fMsgItem = msgItem;
            final FixedLineNumberLayout attachPanel = holder.attachmentsPanel;
            final RelativeLayout attachLayout = holder.attachmentsContainer;

            // The panel may finish measuring after this bind returns, so the width is applied
            // again from the item's maxWidth and contentWidth fields. These are read when the
            // measure happens, so values written later in this bind are the ones used.
            holder.attachmentsPanel.setMeasuredListener(new FixedLineNumberLayout.MeasureListener()
            {
                @Override
                public void onMeasured(View view)
                {
                    if ((view != null) && (view == attachPanel))
                    {
                        applyAttachmentWidth(attachLayout, attachPanel, fMsgItem.maxWidth, fMsgItem.contentWidth);
                    }
                }
            });
        }

        // The markup is parsed only when the item has no cached Spannable. On a cache hit, the
        // quote fields, attachments, image list and textHidden set by an earlier pass are reused
        // unchanged.
        SpannableStringBuilder spannable = msgItem.cachedText;
        SpannableStringBuilder quoteText = msgItem.quoteText;
        AttachmentBase quoteSender = msgItem.quoteSender;
        IdPair quoteId = msgItem.quoteKey;
        int quoteTime = msgItem.quoteDate;
        if (spannable == null)
        {
            String text = msgItem.text;
            HashSet<String> altLinks = new HashSet<>();
            ArrayList<String> images = new ArrayList<>();
            ArrayList<MessageItem.FileAttachment> attachments = null;
            // The blocked notice is prepended as markup, so it becomes the first line of the
            // parsed text and counts in the line count.
            if (msgItem.isBlockedByServer())
            {
                String blockedString = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n";
                text = blockedString + text;
            }
            // Only the first quote block is handled, and only when no parsed quote is cached. It
            // needs the opening tag, a later closing tag, and a header bracket that comes before
            // that closing tag.
            if (quoteText == null)
            {
                final String quoteStartTag = "[quote ";
                int quoteStartPos = text.indexOf(quoteStartTag);
                if (quoteStartPos >= 0)
                {
                    final String quoteEndTag = "[/quote]";
                    int quoteEndPos = text.indexOf(quoteEndTag, quoteStartPos);
                    if (quoteEndPos > 0)
                    {
                        int quoteEndPos2 = text.indexOf("]", quoteStartPos);
                        if (quoteEndPos2 < quoteEndPos)
                        {
                            String quoteTextIn = text.substring(quoteEndPos2 + 1, quoteEndPos);
                            String quoteParamsIn = text.substring(quoteStartPos + quoteStartTag.length(), quoteEndPos2);
                            // Example: for the text A[quote date=5]B[/quote]C, the start is 1, the
                            // header bracket is 14 and the end tag is 16. The quote text is B, the
                            // parameters are date=5, and the remaining text is AC.
                            text = text.substring(0, quoteStartPos) + text.substring(quoteEndPos + quoteEndTag.length());
                            quoteParamsIn = StringUtils.unescape(quoteParamsIn);
                            // Parameters are unescaped and split on semicolons. msgid, sender and
                            // date are recognised by prefix, and empty or unknown tokens are
                            // skipped.
                            StringUtils.Tokenizer tkn = new StringUtils.Tokenizer(quoteParamsIn);
                            while (!tkn.isFinished())
                            {
                                String token = tkn.nextToken(";");
                                if (token.length() > 0)
                                {
                                    if (token.startsWith("msgid="))
                                    {
                                        IdPair temp = AttachmentBase.parseElementKey(token.replace("msgid=", ""));
                                        // A quoted message id is accepted when both parts are 0 or
                                        // more, while a sender needs a first part above 0. The
                                        // sender is looked up with the two parts passed in swapped
                                        // order.
                                        if ((temp.first >= 0) && (temp.second >= 0))
                                        {
                                            quoteId = temp;
                                        }
                                    }
                                    else if (token.startsWith("sender="))
                                    {
                                        IdPair temp = AttachmentBase.parseElementKey(token.replace("sender=", ""));
                                        if ((temp.first > 0) && (temp.second >= 0))
                                        {
                                            quoteSender = ContactRepository.findElement(temp.second, temp.first);
                                        }
                                    }
                                    else if (token.startsWith("date="))
                                    {
                                        quoteTime = StringUtils.parseInt(token.replace("date=", ""),-1);
                                    }
                                }
                            }
                            // A files block at the end of the quote is replaced by an italic
                            // label. One label is used for exactly one file and another for more.
                            // When text came before the block, a line break separates it from the
                            // label. With an empty or unparsable files list, only the text before
                            // the block is kept.
                            final String filesJsonEndTag = "[/files_json]";
                            if (quoteTextIn.endsWith(filesJsonEndTag))
                            {
                                final String filesJsonStartTag = "[files_json]";
                                int filesJsonStartPos = quoteTextIn.lastIndexOf(filesJsonStartTag);
                                if (filesJsonStartPos >= 0)
                                {
                                    String filesJson = quoteTextIn.substring(filesJsonStartTag.length() + filesJsonStartPos, quoteTextIn.length() - filesJsonEndTag.length());
                                    filesJson = filesJson.trim();
                                    String quoteTextTemp = quoteTextIn.substring(0, filesJsonStartPos);
                                    if (filesJsonStartPos > 0)
                                    {
                                        quoteTextTemp += "\r\n";
                                    }
                                    JSONObject jFiles = JsonUtils.parseObject(filesJson);
                                    String fileStr = "";
                                    if (jFiles != null)
                                    {
                                        JSONArray jArr = JsonUtils.optArray(jFiles, "files", null);
                                        if ((jArr != null) && (jArr.length() > 0))
                                        {
                                            fileStr += jArr.length() == 1 ? "[i]Файл[/i]" : "[i]Файлы[/i]";
                                        }
                                    }
                                    quoteTextIn = quoteTextTemp + fileStr;
                                }
                            }

                            // The quote is built with the quote view's own text size and paint, so
                            // its measured spans match what the quote view draws.
                            CharSequence quoteSequence = StringUtils.buildSpannable(quoteTextIn, holder.quoteTextView.getTextSize(), altLinks, textWidth / 2, textWidth / 2, null, null, -1, holder.quoteTextView.getPaint(), true);
                            if (quoteSequence instanceof SpannableStringBuilder)
                            {
                                quoteText = (SpannableStringBuilder) quoteSequence;
                            }
                            else
                            {
                                quoteText = new SpannableStringBuilder(quoteSequence);
                            }
                            // When buildSpannable reported any altLinks, the quote is shown this
                            // once but not cached, so the next bind parses it again. Otherwise its
                            // text, date, sender and key are stored on the item.
                            if (altLinks.size() > 0)
                            {
                                msgItem.quoteText = null;
                                msgItem.quoteDate = -1;
                                msgItem.quoteSender = null;
                                msgItem.quoteKey = null;
                            }
                            else
                            {
                                msgItem.quoteText = quoteText;
                                msgItem.quoteDate = quoteTime;
                                msgItem.quoteSender = quoteSender;
                                msgItem.quoteKey = quoteId;
                            }
                        }
                    }
                }
            }

            // A trailing files block in the main text becomes the attachment list. lastIndexOf
            // finds the final opening tag, so a files block inside the text before it is left
            // alone.
            final String filesJsonEndTag = "[/files_json]";
            if (text.endsWith(filesJsonEndTag))
            {
                final String filesJsonStartTag = "[files_json]";
                int filesJsonStartPos = text.lastIndexOf(filesJsonStartTag);
                if (filesJsonStartPos >= 0)
                {
                    String filesJson = text.substring(filesJsonStartTag.length() + filesJsonStartPos, text.length() - filesJsonEndTag.length());
                    filesJson = filesJson.trim();
                    JSONObject jFiles = JsonUtils.parseObject(filesJson);
                    if (jFiles != null)
                    {
                        JSONArray jArr = JsonUtils.optArray(jFiles, "files", null);
                        if (jArr != null)
                        {
                            // Entries are read in order. An exception on one entry stops the loop
                            // and keeps the attachments gathered before it.
                            for (int i = 0; i < jArr.length(); i++)
                            {
                                try
                                {
                                    JSONObject jFile = jArr.getJSONObject(i);
                                    String file_ext = "";
                                    int file_size = 0;
                                    String file_url = "";
                                    String file_info_url = "";
                                    String file_name = "";
                                    String file_delete = "";
                                    if (jFile != null)
                                    {
                                        file_ext = JsonUtils.getString(jFile, "file_ext", "");
                                        file_size = JsonUtils.getInt(jFile, "file_size", 0);
                                        file_url = JsonUtils.getString(jFile, "file_url", "");
                                        file_info_url = JsonUtils.getString(jFile, "file_info_url", "");
                                        file_name = JsonUtils.getString(jFile, "file_name", "");
                                        file_delete = JsonUtils.getString(jFile, "file_delete", "");
                                        // An entry counts only if it has a name and at least one
                                        // of the two URLs. Missing size and extension default to 0
                                        // and an empty string.
                                        if (((file_url.length() > 0) || (file_info_url.length() > 0)) && (file_name.length() > 0))
                                        {
                                            MessageItem.FileAttachment atch = new MessageItem.FileAttachment();
                                            atch.name = file_name;
                                            atch.url = file_url;
                                            atch.infoUrl = file_info_url;
                                            atch.size = file_size;
                                            atch.ext = file_ext;
                                            atch.deleteUrl = file_delete;
                                            if (attachments == null)
                                            {
                                                attachments = new ArrayList<>();
                                            }
                                            attachments.add(atch);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    break;
                                }
                            }
                        }
                    }

                    // When the files block is the whole text, the message text is marked hidden
                    // and only attachments show. Otherwise the text before the block is kept and
                    // the hidden flag is cleared.
                    if (filesJsonStartPos == 0)
                    {
                        msgItem.textHidden = true;
                        text = "";
                    }
                    else
                    if (filesJsonStartPos > 0)
                    {
                        msgItem.textHidden = false;
                        text = String.format("%s", text.substring(0, filesJsonStartPos));
                    }
                }
            }

            int color = -1;
            String msgHeader = KeyUtils.build(null, msgItem.chatId, msgItem.msgId);
            // The message key from KeyUtils.build and the list that collects image URLs are passed
            // in, so buildSpannable reports images found in the markup back through images.
            CharSequence textSequence = StringUtils.buildSpannable(text, holder.messageText.getTextSize(), altLinks, textWidth / 2, textWidth / 2, images, msgHeader, color, holder.messageText.getPaint(), true);
            if (textSequence instanceof SpannableStringBuilder)
            {
                spannable = (SpannableStringBuilder) textSequence;
            }
            else
            {
                spannable = new SpannableStringBuilder(textSequence);
            }

            // The image and attachment lists on the item are replaced only when this pass found
            // entries, so an empty result leaves the earlier lists as they were.
            msgItem.hasImages = images.size() > 0;
            if (images.size() > 0)
            {
                msgItem.imageUrls = new ArrayList<>();
                msgItem.imageUrls.addAll(images);
            }
            if ((attachments != null) && (attachments.size() > 0))
            {
                msgItem.fileAttachments = new ArrayList<>();
                msgItem.fileAttachments.addAll(attachments);
            }
            storeImageUrls(msgItem, images);
            msgItem.imageCount = altLinks.size();
            // As with the quote, any altLinks entry leaves the cache empty so the text is rebuilt
            // on the next bind. imageCount records how many were found.
            if (altLinks.size() > 0)
            {
                msgItem.cachedText = null;
            }
            else
            {
                msgItem.cachedText = spannable;
            }
            this.pendingLinks.addAll(altLinks);
        }

        boolean hasQuote = (quoteText != null) && (quoteText.length() > 0);
        // A quote block without a valid message id gives no tag to click through.
        MessageTag quoteTag = quoteId != null ? new MessageTag(quoteId.first, quoteId.second, quoteTime) : null;

        // quoteTag is null when no message id was parsed or cached, so the click targets below
        // then carry a null tag.
        if (holder.quoteView != null)
        {
            if (hasQuote)
            {
                // Quote text and sender use 90% of the title size, and the quote time uses 90% of
                // the base size.
                float fontSize = ScreenMetrics.getTitleTextSize();
                fontSize *= 0.9f;
                float fontSize2 = ScreenMetrics.getBaseTextSize();
                fontSize2 *= 0.9f;
                int color = ChatColors.QUOTE_TEXT;
                if (holder.quoteTextView != null)
                {
                    ViewUtils.applyTypeface(holder.quoteTextView);
                    ViewUtils.setTextSize(holder.quoteTextView, fontSize);
                    holder.quoteTextView.setLinkTextColor(Color.parseColor("#002880"));
                    holder.quoteTextView.setTextColor(color);
                    holder.quoteTextView.setText(quoteText);
                }
                // Without a sender, or with no sender listener, the sender name and top line lose
                // their tags and listeners, so a recycled row cannot open the previous message's
                // quote.
                if ((holder.quoteSenderName != null) && (quoteSender != null))
                {
                    ViewUtils.applyTypeface(holder.quoteSenderName);
                    holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(), Typeface.BOLD);
                    ViewUtils.setTextSize(holder.quoteSenderName, fontSize);
                    ElementSync.requestUpdate(quoteSender);
                    holder.quoteSenderName.setText(quoteSender.getDisplayName());
                    holder.quoteSenderName.setTextColor(color);
                    if (senderClickListener != null)
                    {
                        if (holder.quoteTopLine != null)
                        {
                            holder.quoteTopLine.setTag(quoteTag);
                            holder.quoteTopLine.setOnClickListener(senderClickListener);
                        }
                        holder.quoteSenderName.setTag(quoteTag);
                        holder.quoteSenderName.setOnClickListener(senderClickListener);
                    }
                    else
                    {
                        if (holder.quoteTopLine != null)
                        {
                            holder.quoteTopLine.setTag(null);
                            holder.quoteTopLine.setOnClickListener(null);
                        }
                        holder.quoteSenderName.setTag(null);
                        holder.quoteSenderName.setOnClickListener(null);
                    }
                }
                else if (holder.quoteSenderName != null)
                {
                    holder.quoteSenderName.setText("");
                    holder.quoteSenderName.setTag(null);
                    holder.quoteSenderName.setOnClickListener(null);
                    if (holder.quoteTopLine != null)
                    {
                        holder.quoteTopLine.setTag(null);
                        holder.quoteTopLine.setOnClickListener(null);
                    }
                }
                // The time is shown only for a positive quote date, formatted with the item's date
                // format. It is clickable only when a sender is known.
                if ((holder.quoteTimeText != null) && (quoteTime > 0))
                {
                    ViewUtils.applyTypeface(holder.quoteTimeText);
                    ViewUtils.setTextSize(holder.quoteTimeText, fontSize2);
                    holder.quoteTimeText.setTextColor(color);
                    holder.quoteTimeText.setText(StringUtils.formatDate(msgItem.dateFormat, quoteTime));
                    holder.quoteTimeText.setTag(quoteSender != null ? quoteTag : null);
                    holder.quoteTimeText.setOnClickListener(quoteSender != null ? this.senderClickListener : null);
                }
                else if (holder.quoteTimeText != null)
                {
                    holder.quoteTimeText.setText("");
                    holder.quoteTimeText.setTag(null);
                    holder.quoteTimeText.setOnClickListener(null);
                }
            }
            // These run even when there is no quote, so the quote view and its text lose the tag,
            // listener and visibility from a previous bind.
            holder.quoteView.setTag(hasQuote ? quoteTag : null);
            if (holder.quoteTextView != null)
            {
                holder.quoteTextView.setTag(hasQuote ? quoteTag : null);
            }
            holder.quoteView.setOnClickListener(hasQuote ? this.senderClickListener : null);
            if (holder.quoteTextView != null)
            {
                holder.quoteTextView.setOnClickListener(hasQuote ? this.senderClickListener : null);
            }
            holder.quoteView.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
        }

        holder.messageText.setText(spannable);
        ViewUtils.refreshLayout(holder.messageText);

        // The postfix is two spaces, the short date text and one trailing space when a status icon
        // follows. Either the text view draws it inline after the message or the separate time row
        // shows it.
        String postfixStr = "  " + msgItem.getDateText(false);


        boolean hasStatusIcon = needsStatusIcon(msgItem);
        if (hasStatusIcon)
        {
            postfixStr += " ";
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(postfixStr);
        int timePostfixSizePx = (int) ViewUtils.spToPx(ScreenMetrics.getBaseTextSize(), context);

        // EXCLUSIVE_INCLUSIVE lets characters appended at the end of the builder take the same
        // absolute size.
        ssb.setSpan(new AbsoluteSizeSpan(timePostfixSizePx), 0, postfixStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        Drawable statusDrawable = null;
        Drawable sendingDrawable = null;
        boolean isSending = false;
        if (hasStatusIcon)
        {
            if (statusIconWidth < 0)
            {
                statusIconWidth = (int) ResourceUtils.scaledSize(0.2f, true);
            }
            if (statusIconHeight < 0)
            {
                statusIconHeight = (int) ResourceUtils.scaledSize(0.2f, false);
            }
            statusDrawable = ResourceUtils.getNamedDrawable(msgItem.getStatusIconRes());
            if (statusDrawable != null)
            {
                // The drawable is copied before setBounds so that sizing it does not change the
                // shared cached instance.
                statusDrawable = statusDrawable.getConstantState().newDrawable().mutate();
                statusDrawable.setBounds(0, 0, statusIconWidth, statusIconHeight);
            }
            if (!msgItem.isDraft())
            {
                // Java precedence groups this as: sending, or a negative delivery status on a
                // message not blocked by the server. Drafts never get the sending icon.
                isSending = msgItem.isSending() || (msgItem.deliveryStatus < 0) && !msgItem.isBlockedByServer();

                if (isSending)
                {
                    sendingDrawable = ResourceUtils.getNamedDrawable("@drawable;vmg_status_message_sending");
                    if (sendingDrawable != null)
                    {
                        sendingDrawable = sendingDrawable.getConstantState().newDrawable().mutate();
                        sendingDrawable.setBounds(0, 0, statusIconWidth, statusIconHeight);
                    }
                    isSending = true;
                }
            }
        }

        boolean addPadding = false;
        boolean expanded = msgItem.isExpanded;
        boolean longTextState = false;
        int lnCount = msgItem.lineCount;
        // Hidden text counts as having files, so a message that is only attachments always uses
        // the separate time row instead of the inline postfix.
        boolean imagePresent = msgItem.imageUrls != null ? msgItem.imageUrls.size() > 0 : false;
        boolean fileAttached = !msgItem.textHidden ? ((msgItem.fileAttachments != null) && (msgItem.fileAttachments.size() > 0)) : true;
        // Lines are counted only when the message is not expanded and no count is cached (a
        // negative value means uncomputed). A one-line message also caches its last line's width,
        // or -1 when images or files follow it.
        if (!expanded)
        {
            if (lnCount < 0)
            {
                lnCount = ViewUtils.countLines(spannable, holder.messageText.getPaint(), maxWidth);
                msgItem.lineCount = lnCount;
                if (lnCount == 1)
                {
                    if (imagePresent || fileAttached)
                    {
                        msgItem.lastLineWidth = -1;
                    }
                    else
                    {
                        msgItem.lastLineWidth = ViewUtils.measureLastLineWidth(spannable, holder.messageText.getPaint());
                    }
                }
            }
            // long messages are collapsed to 10 lines with a "more" button
            if ((lnCount >= 15))
            {
                // The threshold is 15 lines while the collapsed view keeps 10. A 12-line message
                // therefore shows in full with no button, and a 15-line one is cut to 10.
                longTextState = true;
                msgItem.isLongText = true;
            }
        }
        if (lnCount == 1)
        {
            if (msgItem.lastLineWidth > 0)
            {
                addPadding = (msgItem.lastLineWidth + msgTextPX) <= maxWidth;
                if (addPadding)
                {
                    msgListPX = msgListPX + msgTextPX;
                }
            }
        }

        if (holder.contentMainLayout != null)
        {
            holder.contentMainLayout.setPadding(0, 0, msgListPX, 0);
        }

        // A message marked collapsed is always shown in full, even when it counts as long.
        if (msgItem.isCollapsed)
        {
            longTextState = false;
        }
        if (longTextState)
        {
            holder.messageText.setMinLines(1);
            holder.messageText.setMaxLines(10);
        }
        else
        {
            holder.messageText.setMinLines(0);
            holder.messageText.setMaxLines(Integer.MAX_VALUE);
        }

        int buttonHeight = 0;
        if (holder.moreImgLayout != null)
        {
            // The button follows isLongText, which stays true once set. An expanded long message
            // therefore keeps the button for collapsing it again.
            holder.moreImgLayout.setVisibility(msgItem.isLongText ? View.VISIBLE : View.GONE);
            if ((holder.moreImg != null) && msgItem.isLongText)
            {
                int PAD_V = ViewUtils.dpToPx(2, context);
                if (moreBtnHeight < 0)
                {
                    holder.moreImg.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    moreBtnHeight = holder.moreImg.getMeasuredHeight();
                }
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The negative top margin of one button height pulls the button up over the bottom
                // of the text. buttonHeight tells the text view how much room the button takes.
                textParams.setMargins(0, -moreBtnHeight, 0, 0);
                holder.moreImgLayout.setLayoutParams(textParams);
                holder.moreImgLayout.setPadding(holder.moreImgLayout.getPaddingLeft(), PAD_V, holder.moreImgLayout.getPaddingRight(), holder.moreImgLayout.getPaddingBottom());
                buttonHeight = moreBtnHeight + PAD_V;
                // Rotation 0 points the arrow for expanding a collapsed text and 180 for
                // collapsing an expanded one. The click handler below uses the same mapping.
                holder.moreImg.setRotation(longTextState ? 0 : 180);
            }
            final ImageView moreImg = holder.moreImg;
            final MessageItem fittemMsg = msgItem;
            final TextViewWithPostfix fitemText = holder.messageText;
            // Toggles the item's expanded state and applies the new line limits directly, so the
            // change shows without a rebind. It also clears isCollapsed and posts a change
            // notification carrying the item and this adapter's chat type.
            holder.moreImgLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (view != null)
                    {
                        if (!fittemMsg.isLongText)
                        {
                            return;
                        }
                        boolean previousState = fittemMsg.isExpanded;
                        if (fitemText != null)
                        {
                            if (previousState)
                            {
                                fitemText.setMinLines(1);
                                fitemText.setMaxLines(10);
                            }
                            else
                            {
                                fitemText.setMinLines(0);
                                fitemText.setMaxLines(Integer.MAX_VALUE);
                            }
                        }

                        boolean newState = !previousState;
                        fittemMsg.isExpanded = newState;
                        fittemMsg.isCollapsed = false;

                        if (moreImg != null)
                        {
                            moreImg.setRotation(newState ? 180 : 0);
                        }
                        ContactChangeNotifier.notifyChange(142, 2, chatType, fittemMsg);
                    }
                }
            });
        }

        // without file attachments the time and status are drawn as a postfix of the text
        boolean noFileAttachments = !fileAttached;

        holder.messageText.setSelected(false);

        // With hidden text the text view is gone, but its postfix is still configured below.
        holder.messageText.setVisibility(msgItem.textHidden ? View.GONE : View.VISIBLE);
        holder.messageText.resetPostfix();
        holder.messageText.setMaxAvailableWidth(maxWidth);
        holder.messageText.setCorrespondingMsgItem(msgItem);

        holder.messageText.setMoreBtnSize(buttonHeight);

        // Without file attachments, the time and status are drawn inline as the text's postfix.
        // With attachments, the inline postfix is hidden and the time row further down shows them.
        if (noFileAttachments)
        {
            holder.messageText.setPostfixTextSize(timePostfixSizePx);
            holder.messageText.setPostfixTextColor("#ACB5DD");
            holder.messageText.setPostfixText(ssb);
            holder.messageText.setStatusDrawables(statusDrawable, statusIconWidth, statusIconHeight, sendingDrawable, isSending);
        }
        else
        {
            holder.messageText.hidePostfix();
        }
        holder.messageText.applyPostfix();
        if (holder.messageText.getLayout() != null)
        {
            AppLog.warn("FIRSTLINE", "lay not null");
        }
        holder.messageText.setLinksClickable(true);
        // Clears any leftover link selection before the movement method is replaced, so the old
        // selection cannot outlive this bind.
        clearSelection();

        // Handles taps and long presses inside the message text. It maps the touch point to a
        // character offset, finds the URL spans at that offset and either opens the link or
        // selects it and shows link options. A long press on plain text falls through to the row's
        // long-press menu.
        holder.messageText.setMovementMethod(LinkMovementHelper.create(context, new LinkMovementHelper.ClickListener()
        {
            @Override
            public void onLinkClick(LinkMovementHelper.Click click, boolean longClick)
            {
                if (click == null)
                {
                    return;
                }

                float x = click.screenX;
                float y = click.screenY;

                Rect dummy = new Rect();
                click.textView.getGlobalVisibleRect(dummy);
                int absX = (int) x;
                int absY = (int) y;
                float x2 = click.localX;
                int y2 = (int) click.localY;
                // Local touch coordinates are turned into text coordinates by subtracting the
                // total padding and adding the scroll. The layout then gives the line for the
                // vertical position and the character offset for the horizontal one.
                int textX = (int) x2 - click.textView.getTotalPaddingLeft();
                int textY = y2 - click.textView.getTotalPaddingTop();
                float textX_float = x2 - click.textView.getTotalPaddingLeft() * 1.0f;
                textX += click.textView.getScrollX();
                textY += click.textView.getScrollY();
                textX_float += click.textView.getScrollX() * 1.0f;
                final Layout layout = click.textView.getLayout();
                int line = layout.getLineForVertical(textY);
                final int off = layout.getOffsetForHorizontal(line, textX_float);

                // getSpans with equal bounds returns every URL span covering the offset, including
                // one that ends exactly at it. Two adjacent links can therefore both match.
                URLSpan[] clickableUrls = click.spannable.getSpans(off, off, URLSpan.class);
                if (clickableUrls.length != 0)
                {
                    URLSpan span = null;

                    boolean hasSeveral = clickableUrls.length > 1;

                    // The first span whose range contains the offset and whose pixel extent
                    // contains the touch wins. Example: link A spans x 0–200 and link B spans
                    // 200–400; a tap at x 250 fails A's test and picks B. With one candidate the
                    // pixel test is skipped.
                    for (int i = 0; i < clickableUrls.length; i++)
                    {
                        int start = click.spannable.getSpanStart(clickableUrls[i]);
                        if (start > off)
                        {
                            continue;
                        }
                        int end = click.spannable.getSpanEnd(clickableUrls[i]);
                        if (end < off)
                        {
                            continue;
                        }
                        boolean result;
                        if (hasSeveral)
                        {
                            double spanStart = layout.getPrimaryHorizontal(start);
                            double spanEnd = layout.getPrimaryHorizontal(end);
                            // a span continuing on the next line ends before its start
                            boolean endOfLine = spanEnd <= 0;

                            // When the end position is at or before the start, the span wraps to
                            // another line and only the left bound is checked.
                            endOfLine = endOfLine || (spanEnd < spanStart);
                            result = endOfLine ? (textX >= spanStart) : ((textX >= spanStart) && (textX < spanEnd));
                        }
                        else
                        {
                            result = true;
                        }
                        if (result)
                        {
                            span = clickableUrls[i];
                            break;
                        }
                    }
                    String link = (span != null) ? span.getURL() : null;
                    // Links other than those with the fixed prefix literal or local settings urls
                    // are passed through ApiUrls.absolute first.
                    if ((link != null) && !link.startsWith("TalvovanAppUrlPrefix") && !SettingsNavigator.isLocalUrl(link))
                    {
                        link = ApiUrls.absolute(link);
                    }
                    if ((selection != null) && (selection.spannable != null))
                    {
                        Selection.setSelection(selection.spannable, 0, 0);
                        selection.spannable = null;
                    }
                    if (!longClick)
                    {
                        LinkOpener.openLink(link, context, click.textView, absX, absY, false);
                    }
                    else
                    {
                        // A long press selects the range of the last span in the array and
                        // remembers that spannable in selection. The next tap, clearSelection or a
                        // rebind can then reset the highlight.
                        int start = click.spannable.getSpanStart(clickableUrls[clickableUrls.length - 1]);
                        int end = click.spannable.getSpanEnd(clickableUrls[clickableUrls.length - 1]);
                        Selection.setSelection(click.spannable, start, end);
                        selection.spannable = click.spannable;

                        LinkOpener.showLinkOptions(link, context, click.textView, absX, absY);
                    }
                    return;
                }

                // A tap that misses every link still clears an earlier link selection. Only a long
                // press goes on to open the message menu through longMenuClickListener.
                if ((selection != null) && (selection.spannable != null))
                {
                    Selection.setSelection(selection.spannable, 0, 0);
                    selection.spannable = null;
                }
                if (longClick)
                {
                    if (longMenuClickListener != null)
                    {
                        longMenuClickListener.onLongClick(null);
                    }
                }
            }
        }));
        holder.messageText.setFocusable(true);

        holder.messageText.setLinkTextColor(Color.parseColor("#002880"));

        // The date header text is set only when the item has one; the layout's visibility is set
        // either way, so recycled rows hide an old header.
        if (msgItem.hasDateHeader)
        {
            ViewUtils.applyTypeface(holder.dateText);
            float textSize = ScreenMetrics.getTitleTextSize();
            ViewUtils.setTextSize(holder.dateText, textSize);
            holder.dateText.setText(msgItem.getDateText(true));
            ViewUtils.applyLineSpacing(holder.dateText);
            holder.dateText.setVisibility(View.VISIBLE);
        }
        holder.dateLayout.setVisibility(msgItem.hasDateHeader ? View.VISIBLE : View.GONE);

        // Flagged, favorite or highlighted messages get a tinted row background, except drafts.
        // Every other row is set back to transparent.
        if (((!msgItem.isDraft()) && (msgItem.isFlagged() || msgItem.isFavorite() || msgItem.isHighlighted())))
        {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        }
        else
        {
            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        if (holder.infoBgLayout != null)
        {
            holder.infoBgLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        int sWidth = 0;
        // The original author row is shown only when all four views exist and the message has an
        // original author. Its measured width, clamped by applyQuoteWidth, becomes the starting
        // content width.
        if ((holder.originalAuthorLayout != null) && (holder.originalAuthorImg != null) && (holder.originalAuthorName != null) && (holder.originalSendDate != null))
        {
            boolean hasDiffOriginalAuthor = msgItem.hasOriginalAuthor();
            holder.originalAuthorLayout.setVisibility(hasDiffOriginalAuthor ? View.VISIBLE : View.GONE);
            if (hasDiffOriginalAuthor)
            {
                ElementSync.requestUpdate(msgItem.originalAuthor);
                Drawable avatarDrawable = AttachmentBase.getIconDrawable((UserElement) msgItem.originalAuthor);
                holder.originalAuthorImg.setImageDrawable(avatarDrawable);
                final MessageItem fMsgItem2 = msgItem;
                holder.originalAuthorImg.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        BaseActivity.showElementInfo(context, fMsgItem2.originalAuthor);
                    }
                });
                ViewUtils.applyTypeface(holder.originalAuthorName);
                ViewUtils.setTextSize(holder.originalAuthorName, ScreenMetrics.getPrimaryTextSize());
                holder.originalAuthorName.setText(msgItem.originalAuthor.getDisplayName());

                ViewUtils.applyTypeface(holder.originalSendDate);
                float textSize = ScreenMetrics.getBaseTextSize();
                ViewUtils.setTextSize(holder.originalSendDate, textSize);
                holder.originalSendDate.setText(StringUtils.formatTime(msgItem.originalSendDate, false, false));

                holder.originalAuthorLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                sWidth = holder.originalAuthorLayout.getMeasuredWidth();
                sWidth = applyQuoteWidth(holder.originalAuthorLayout, msgItem.maxWidth, sWidth);
            }
        }

        // Attachment rows from the previous bind are removed first, so a recycled row never shows
        // another message's files.
        clearAttachments(holder.attachmentsContainer, holder.attachmentsPanel);
        int attachmentWidth = 0;
        int maxAttachWidth = -1;
        if ((msgItem.fileAttachments != null) && (msgItem.fileAttachments.size() > 0))
        {
            int attachPanelWidth = 0;
            final ImageView fMenuImg2 = holder.contextMenuImg;
            for (int i = 0; i < msgItem.fileAttachments.size(); i++)
            {
                MessageItem.FileAttachment fileAtch = msgItem.fileAttachments.get(i);
                if (fileAtch != null)
                {
                    // A long press on any attachment clicks the context menu image, opening the
                    // same menu as the bubble. The last argument is false only for the first
                    // attachment added.
                    View attachmentView = createAttachmentView(context, fileAtch, new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View view)
                        {
                            if (fMenuImg2 != null)
                            {
                                fMenuImg2.performClick();
                                return true;
                            }
                            return false;
                        }
                    }, attachPanelWidth > 0);
                    if (attachmentView != null)
                    {
                        attachmentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        attachmentWidth = attachmentView.getMeasuredWidth();
                        // maxAttachWidth tracks the widest row, while attachmentWidth ends up
                        // holding the width of the last row added. The time placement below uses
                        // both.
                        maxAttachWidth = Math.max(maxAttachWidth, attachmentWidth);
                        holder.attachmentsPanel.addView(attachmentView);
                        attachPanelWidth += 1;
                    }
                }
            }
            sWidth = Math.max(maxAttachWidth, sWidth);
            if (attachPanelWidth > 0)
            {
                holder.attachmentsPanel.setVisibility(View.VISIBLE);
                applyAttachmentWidth(holder.attachmentsContainer, holder.attachmentsPanel, maxWidth, sWidth);
            }
        }
        // The content width is the larger of the author row and the widest attachment, or 0 when
        // there are neither.
        msgItem.contentWidth = sWidth;

        // The separate time row appears only for messages with files or hidden text, mirroring the
        // inline postfix choice above.
        holder.timeStatusLayout.setVisibility(noFileAttachments ? View.GONE : View.VISIBLE);
        if (!noFileAttachments)
        {
            holder.timeText.setTypeface(holder.messageText.getTypeface());
            holder.timeText.setText(ssb);
            holder.timeText.setTextColor(Color.parseColor("#ACB5DD"));

            // A sending message shows the sending icon, registered with true. Otherwise the status
            // icon is shown with its rotation and pivot reset. With neither drawable, the icon is
            // hidden.
            if ((statusDrawable != null) || ((sendingDrawable != null) && isSending))
            {
                ViewUtils.setViewSize(holder.statusImg, statusIconWidth, statusIconHeight);
                if (isSending)
                {
                    holder.statusImg.setImageDrawable(sendingDrawable);
                    AnimatorRegistry.registerTarget(555, holder.statusImg, true, "msg.getstatus", context);
                }
                else
                {
                    AnimatorRegistry.registerTarget(555, holder.statusImg, false, "msg.getstatus", context);
                    holder.statusImg.setPivotX(0);
                    holder.statusImg.setPivotY(0);
                    holder.statusImg.setRotation(0);
                    holder.statusImg.setImageDrawable(statusDrawable);
                }
                holder.statusImg.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.statusImg.setVisibility(View.GONE);
            }
            int timeWidth = 0;
            int timeHeight = 0;

            // Measuring with UNSPECIFIED specs gives the row's natural width and height, which the
            // placement rules below compare against the attachment widths.
            holder.timeStatusLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            timeWidth = holder.timeStatusLayout.getMeasuredWidth();
            timeHeight = holder.timeStatusLayout.getMeasuredHeight();
            int topMargin2 = 0;

            // a negative top margin puts the time beside the last attachment
            if (maxAttachWidth >= maxWidth)
            {
                // Attachments as wide as the text area: the time overlaps the last row unless that
                // row plus the time exceeds maxWidth. Example: maxWidth 814, last row 600, time
                // 150 gives a top margin of −timeHeight; with a last row of 700 the margin stays 0
                // and the time drops below.
                topMargin2 = -timeHeight;
                if ((attachmentWidth + timeWidth) > maxWidth)
                {
                    topMargin2 = 0;
                }
                timeWidth = 0;
            }
            else if (msgItem.getLayoutMode() == 1)
            {
                // Layout mode 1 places the time beside the last attachment when both fit under
                // maxWidth, and widens the content width to cover both. Example: 500 + 150 = 650 <
                // 814 makes contentWidth at least 650.
                int fullAttachLen = attachmentWidth + timeWidth;
                if ((fullAttachLen < maxWidth))
                {
                    topMargin2 = -timeHeight;

                    if (fullAttachLen > msgItem.contentWidth)
                    {
                        msgItem.contentWidth = fullAttachLen;
                    }
                }
                else
                {
                    topMargin2 = 0;
                    timeWidth = 0;
                }
            }
            else
            {
                // Otherwise the time overlaps when the room left beside the last row, measured
                // against the widest row, fits it. Example: widest 600, last 400, time 150: 200 ≥
                // 150 overlaps; with a last row of 500, only 100 is left, so it goes below.
                if (Math.min(maxWidth, maxAttachWidth) - attachmentWidth < timeWidth)
                {
                    topMargin2 = 0;
                }
                else
                {
                    topMargin2 = -timeHeight;
                }
                timeWidth = 0;
            }
            // Only the layout-mode-1 overlap case leaves timeWidth positive, and there the
            // container is resized to the widened content width.
            if (timeWidth > 0)
            {
                applyAttachmentWidth(holder.attachmentsContainer, holder.attachmentsPanel, maxWidth, msgItem.contentWidth);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.timeStatusLayout.getLayoutParams();
            if (params != null)
            {
                params.setMargins(0, topMargin2, 0, 0);
                holder.timeStatusLayout.setLayoutParams(params);
            }
        }

        // The margins, padding and layout params changed above take effect only after a new layout
        // pass, which this requests.
        holder.totalLayout.requestLayout();

        clearSpanHighlights();

        return view;
    }

    /**
     * Gives the layout an exact width when the measured width is between 0 and maxWidth, and
     * wrap-content otherwise. It returns the width used for later comparisons. Example: maxWidth
     * 814 with 300 returns 300; with 900 it returns 814 and the layout wraps.
     */
    private int applyQuoteWidth(LinearLayout quoteLayout, int maxWidth, int layoutWidth)
    {
        int newWidth = maxWidth;
        if (quoteLayout != null)
        {
            int height = quoteLayout.getVisibility() != View.GONE ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
            int paramsWidth;
            if ((layoutWidth > 0) && (layoutWidth < maxWidth))
            {
                newWidth = layoutWidth;
                paramsWidth = layoutWidth;
            }
            else
            {
                paramsWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            quoteLayout.setLayoutParams(new LinearLayout.LayoutParams(paramsWidth, height > 0 ? height : LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return newWidth;
    }

    /**
     * Sets the attachment container to the given width when it is positive and below maxWidth, and
     * to wrap-content otherwise. Called with −1 from clearAttachments, it always falls back to
     * wrap-content.
     */
    private void applyAttachmentWidth(RelativeLayout container, FixedLineNumberLayout panel, int maxWidth, int layoutWidth)
    {
        if ((panel != null) && (container != null))
        {
            int height = (panel.getVisibility() != View.GONE) ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
            int newWidth;
            if ((layoutWidth > 0) && (layoutWidth < maxWidth))
            {
                newWidth = layoutWidth;
            }
            else
            {
                newWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            container.setLayoutParams(new LinearLayout.LayoutParams(newWidth, height > 0 ? height : LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A null item never gets an icon. Sending and draft messages get one before the direction and
     * sender checks are reached.
     */
    public static boolean needsStatusIcon(MessageItem msgItem)
    {
        if (msgItem == null)
        {
            return false;
        }
        if (msgItem.isSending())
        {
            return true;
        }
        if (msgItem.isDraft())
        {
            return true;
        }
        // A status icon shows for sending and draft messages, and for outgoing messages sent by
        // the session user.
        return msgItem.outgoing && (msgItem.senderId == Session.getCurrentUserId());
    }

    /**
     * Builds a string of numbered img_url tags in list order followed by an img_count tag, then
     * stores it under the message's ids. For two images that is img_url_0, img_url_1 and a count
     * of 2. When no images are found, any earlier entry is removed. It runs only when the text is
     * parsed, not on cache hits.
     */
    private void storeImageUrls(MessageItem msgItem, ArrayList<String> images)
    {
        if (msgItem == null)
        {
            return;
        }
        IdPair key = new IdPair(msgItem.chatId, msgItem.msgId);
        if ((images != null) && (images.size() != 0))
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < images.size(); i++)
            {
                String tag = String.format("img_url_%d", i);

                sb.append(String.format("<%s>", tag));
                sb.append(images.get(i));
                sb.append(String.format("</%s>", tag));
            }
            sb.append(String.format("<%s>%d</%s>", "img_count", images.size(), "img_count"));
            imageTagsByMessage.put(key, sb.toString());
        }
        else
        {
            imageTagsByMessage.remove(key);
        }
    }

    /**
     * Empties and hides the attachment panel, then resets its container to wrap-content so the
     * previous message's width does not carry over.
     */
    private void clearAttachments(RelativeLayout container, FixedLineNumberLayout panel)
    {
        if (panel != null)
        {
            panel.removeAllViews();
            panel.setVisibility(View.GONE);
            applyAttachmentWidth(container, panel, -1, -1);
        }
    }

    private void fireUpdate()
    {
        if (updateCallback != null)
        {
            updateCallback.onUpdate();
        }
    }

    /**
     * Returns true and fires the update callback only when the item reports it needs a refresh.
     * Null items and items that need no refresh return false.
     */
    public boolean onItemUpdated(MessageItem item)
    {
        if (item == null)
        {
            return false;
        }
        if (item.needsRefresh())
        {
            fireUpdate();
            return true;
        }
        return false;
    }

    public interface UpdateCallback
    {
        void onUpdate();
    }

    /**
     * Holds every child view looked up once per inflated row and stored in the row's tag. getView
     * reuses it when the view is recycled instead of calling findViewById again.
     */
    public static final class MessageViewHolder
    {
        TextView dateText;
        TextViewWithPostfix messageText;
        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentMainLayout;
        RelativeLayout attachmentsContainer;
        FixedLineNumberLayout attachmentsPanel;
        LinearLayout dateLayout;
        LinearLayout textLayout;
        LinearLayout moreImgLayout;
        LinearLayout infoBgLayout;
        ImageView moreImg;
        ImageView dummyMenuImg;
        LinearLayout contextMenuImgLayout;
        ImageView contextMenuImg;
        LinearLayout timeStatusLayout;
        TextView timeText;
        ImageView statusImg;
        LinearLayout originalAuthorLayout;
        ImageView originalAuthorImg;
        TextView originalAuthorName;
        TextView originalSendDate;
        LinearLayout quoteView;
        LinearLayout quoteTopLine;
        TextView quoteSenderName;
        TextView quoteTimeText;
        TextView quoteTextView;
        LinearLayout favoriteLeftLayout;
        ImageView favoriteLeftImg;
        LinearLayout flagLeftLayout;
        ImageView flagLeftImg;
        LinearLayout reminderLeftLayout;
        ImageView reminderLeftImg;
        LinearLayout favoriteRightLayout;
        ImageView favoriteRightImg;
        LinearLayout flagRightLayout;
        ImageView flagRightImg;
        LinearLayout reminderRightLayout;
        ImageView reminderRightImg;
        int quoteTextColor;
        int quoteSenderColor;
        FlowLayout marksLeftLayout;
        RelativeLayout msgTotalLayout;
        FlowLayout marksRightLayout;
        LinearLayout marksLeftTotalLayout;
        LinearLayout marksRightTotalLayout;
    }

    /**
     * Shared by the adapter and its link handler. The spannable field is non-null only while a
     * long-pressed link is shown selected.
     */
    public static final class SelectionHolder
    {
        Spannable spannable;
    }
}
