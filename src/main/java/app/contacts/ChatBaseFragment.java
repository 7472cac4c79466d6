package app.contacts;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapters.ForumMessage;
import app.adapters.ForumMessageAdapter;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ContextMenu;
import app.counters.ComplexSchemeSettings;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import features.ReadMarker;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000025707.OneForumMessageActivity;
import ru.talvovan.app_288000025707.R;
import text.StringUtils;

/**
 * Feed (channel) of an element on its page: the feed messages stored locally, oldest first. It
 * opens at the asked-for message, else at the end, and reports the message shown so the page can
 * reopen there. Without read tracking an interaction marks the feed read.
 */
public class ChatBaseFragment extends BaseFragment {

    private int elementType = -1;
    private int elementId = -1;
    private int messageSerId = -1;
    private int messageNumId = -1;
    private int rootSerId = -1;
    private int rootNumId = -1;
    private String searchString = "";
    private int markedUnread = 0;
    private ListView listView;
    private TextView emptyText;
    private ForumMessageAdapter adapter;
    private final ArrayList<ForumMessage> items = new ArrayList<>();
    /** Keys of the unread messages, drawn with the unread bubble. */
    private final DebugLog.IdPair.IdPairSet unreadKeys = new DebugLog.IdPair.IdPairSet();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_base_fragment_layout, container, false);
        Bundle args = orDefaultArgs(savedInstanceState);
        if (args != null) {
            DebugLog.IdPair key = AttachmentBase.parseElementKey(BundleUtils.getString(args, "bundle_param_element", ""));
            elementType = key.first;
            elementId = key.second;
        }
        readStart(args);
        emptyText = (TextView) view.findViewById(R.id.chatBaseFragmentEmptyText);
        listView = (ListView) view.findViewById(R.id.chatBaseFragmentListView);
        View.OnClickListener showAuthor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the avatar, sender and quoted sender carry their element, the reposter views the first author
                Object tag = v.getTag();
                BaseActivity.showElementInfo(getActivity(), tag instanceof ForumMessage.Author
                        ? ((ForumMessage.Author) tag).getAvatar() : tag instanceof AttachmentBase ? (AttachmentBase) tag : null);
            }
        };
        adapter = new ForumMessageAdapter((BaseActivity) getActivity(), items, null, null, rowMenu, showAuthor, null, showAuthor, null, null,
                unreadKeys, new HashMap<DebugLog.IdPair, DebugLog.IdPair.IdPairSet>(),
                null, null, null, null, this);
        adapter.viewWidth = getScreenSize().x;
        listView.setAdapter(adapter);
        loadMessages();
        scrollToStart();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMessages();
        notifyStringCallback(getPageTag());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BundleUtils.putString(outState, "bundle_param_element", AttachmentBase.formatElementKey(elementType, elementId));
        BundleUtils.putInt(outState, "forum_msg_ser_id", getMessageSerId());
        BundleUtils.putInt(outState, "forum_msg_num_id", getMessageNumId());
        BundleUtils.putInt(outState, "forum_msg_root_ser_id", rootSerId);
        BundleUtils.putInt(outState, "forum_msg_root_num_id", rootNumId);
    }

    /**
     * Row menu of a message (its menu icon and quote icon carry the ForumMessage): answer it, edit an
     * own one (OneForumMessageActivity actions 2 and 1) and, once it was changed, its edit history.
     */
    private final View.OnClickListener rowMenu = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseActivity activity = getMainActivity();
            if (!(view.getTag() instanceof ForumMessage) || activity == null)
                return;
            final ForumMessage m = (ForumMessage) view.getTag();
            ArrayList<ContextMenu.MenuItem2> menu = new ArrayList<>();
            menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_menu_message_blue", "Ответить", openForm(m, 2)));
            if (m.isOwn())
                menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_pencil", "Изменить", openForm(m, 1)));
            if (ContactRepository.queryInt("SELECT COUNT(*) FROM forum_message_history WHERE ser = ? AND num = ?", m.forumId, m.topicId) > 0)
                menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", "История изменений",
                        openScreen(m, new Intent(activity, ForumOneMsgChangesActivity.class))));
            Point size = activity.getScreenSize();
            ContextMenu.show(menu, activity, view, size.x, size.y, activity.getTopInset(), activity.getBottomInset(), false);
        }
    };

    private View.OnClickListener openForm(ForumMessage m, int action) {
        return openScreen(m, new Intent(getActivity(), OneForumMessageActivity.class).putExtra("forum_action_type", action));
    }

    /** Starts the screen for message m of this feed (element and message key as the screens read them). */
    private View.OnClickListener openScreen(final ForumMessage m, final Intent intent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BundleUtils.putString(intent, "bundle_param_element", AttachmentBase.formatElementKey(elementType, elementId));
                BundleUtils.putInt(intent, "forum_msg_ser_id", m.forumId);
                BundleUtils.putInt(intent, "forum_msg_num_id", m.topicId);
                BaseActivity.startActivityLogged(getActivity(), intent, describeSelf());
            }
        };
    }

    /** The message to open at: a message key (and its root) or a search text. */
    private void readStart(Bundle args) {
        if (args == null)
            return;
        messageSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
        messageNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
        rootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
        rootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
        searchString = BundleUtils.getString(args, "forums_start_search_string", "");
    }

    /** Options the page was opened with again (a new intent): the feed moves to the asked message. */
    @Override
    protected void applySavedState(Bundle savedState) {
        if (savedState == null || listView == null)
            return;
        readStart(savedState);
        loadMessages();
        scrollToStart();
    }

    public void loadMessages() {
        if (adapter == null)
            return;
        AttachmentBase element = getElement();
        if (element != null && element.getUnreadCount(2) == 0)
            markedUnread = 0;
        items.clear();
        items.addAll(ForumMessage.loadFeed(elementType, elementId));
        unreadKeys.clear();
        for (ForumMessage m : items) {
            if (m.isUnread())
                unreadKeys.add(new DebugLog.IdPair(m.forumId, m.topicId));
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private int indexOf(int serId, int numId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).forumId == serId && items.get(i).topicId == numId)
                return i;
        }
        return -1;
    }

    /** The asked-for message, else the first one containing the search text, else the last one. */
    private void scrollToStart() {
        int position = indexOf(messageSerId, messageNumId);
        if (position < 0 && searchString.length() > 0) {
            String search = searchString.toLowerCase();
            for (int i = 0; i < items.size() && position < 0; i++) {
                ForumMessage m = items.get(i);
                if ((StringUtils.orDefault(m.title, "") + " " + StringUtils.orDefault(m.text, "")).toLowerCase().contains(search))
                    position = i;
            }
        }
        listView.setSelection(position >= 0 ? position : items.size() - 1);
    }

    public AttachmentBase getElement() {
        return ContactRepository.findElement(elementId, elementType);
    }

    public int getElementType() {
        return elementType;
    }

    public int getElementId() {
        return elementId;
    }

    /** Key of the message at the top of the list (the start message before the list is shown). */
    public int getMessageSerId() {
        int position = listView != null ? listView.getFirstVisiblePosition() : -1;
        return position >= 0 && position < items.size() ? items.get(position).forumId : messageSerId;
    }

    public int getMessageNumId() {
        int position = listView != null ? listView.getFirstVisiblePosition() : -1;
        return position >= 0 && position < items.size() ? items.get(position).topicId : messageNumId;
    }

    public int getRootSerId() {
        return rootSerId;
    }

    public int getRootNumId() {
        return rootNumId;
    }

    public void scrollToLastMessage() {
        if (listView != null && items.size() > 0)
            listView.setSelection(items.size() - 1);
    }

    /** Removes the highlights over the list and hides the keyboard. */
    public void closeOverlays() {
        for (ForumMessage m : items)
            m.highlighted = false;
        if (adapter != null)
            adapter.notifyDataSetChanged();
        hideKeyboard();
    }

    public void onBackKeyPressed() {
        closeOverlays();
    }

    /** Title (or text) of a message of this feed, null when the key is not one of them. */
    public String getTitle(DebugLog.IdPair key) {
        if (key == null)
            return null;
        int index = indexOf(key.first, key.second);
        if (index < 0)
            return null;
        ForumMessage m = items.get(index);
        return m.title != null && m.title.length() > 0 ? m.title : m.text;
    }

    /**
     * The user looks at the open feed: with read tracking each message on the screen is marked read
     * on its own; without it the feed is marked read, once per unread count until the sync brings the
     * new count.
     */
    public void onUserInteraction(String source) {
        AttachmentBase element = getElement();
        if (element == null || !isResumed())
            return;
        if (ComplexSchemeSettings.isEnabledFor(elementType, elementId)) {
            for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                Object item = listView.getItemAtPosition(i);
                if (item instanceof ForumMessage)
                    adapter.onItemUpdated((ForumMessage) item, true);
            }
            return;
        }
        int unread = element.getUnreadCount(2);
        if (unread > 0 && unread != markedUnread) {
            markedUnread = unread;
            ReadMarker.markAllRead(element);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        // Message 3: the element (and with it its feed) changed; 196: the sync brought feed messages.
        if (msg.what == 3 && msg.arg1 == elementType && msg.arg2 == elementId || msg.what == 196)
            loadMessages();
        return false;
    }

    @Override
    public String getPageTag() {
        return String.format("%d:%d=feed", elementType, elementId);
    }

    @Override
    public String describeSelf() {
        return String.format("ChatBaseFragment>element=%d:%d", elementType, elementId);
    }
}
