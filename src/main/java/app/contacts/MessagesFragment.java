package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.MessageItem;
import app.adapters.MessageListAdapter;
import app.contacts.ui.BundleUtils;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import elements.UserElement;
import features.ReadMarker;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import text.StringUtils;

/**
 * Chat with one user on the user's page: the messages stored locally, oldest first. It opens at
 * the message the page was asked for, else at the end; an interaction with the open chat marks its
 * messages read.
 */
public class MessagesFragment extends BaseFragment {

    /** The user whose chat this is. */
    int elementId = -1;
    private int startSerId = -1;
    private int startNumId = -1;
    private String searchString = "";
    private ListView listView;
    private TextView emptyText;
    private MessageListAdapter adapter;
    /** The rows shown, in list order. */
    final ArrayList<MessageItem> messages = new ArrayList<>();
    private int markedUnread = 0;
    private final DebugLog.IdPair.IdPairSet selection = new DebugLog.IdPair.IdPairSet();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_fragment_layout, container, false);
        Bundle args = orDefaultArgs(savedInstanceState);
        if (args != null) {
            DebugLog.IdPair key = AttachmentBase.parseElementKey(BundleUtils.getString(args, "bundle_param_element", ""));
            elementId = key.first == 2 ? key.second : -1;
        }
        readStart(args);
        emptyText = (TextView) view.findViewById(R.id.messagesFragmentEmptyText);
        listView = (ListView) view.findViewById(R.id.messagesFragmentListView);
        adapter = new MessageListAdapter((BaseActivity) getActivity(), listView, messages, selection, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View menuImg) {
                        // a long press on the row reaches its menu image: the row menu opens
                        return menuImg.performClick();
                    }
                },
                new ItemMenuClickListener(this, getMainActivity()), null, 0, quoteClick, null, null, null);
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
        BundleUtils.putString(outState, "bundle_param_element", AttachmentBase.formatElementKey(2, elementId));
    }

    /**
     * A tap on a row's quote (its header, text or time carry the quoted message's key) shows the
     * quoted message when it is in this chat.
     */
    private final View.OnClickListener quoteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listView == null || !(view.getTag() instanceof DebugLog.MessageTag))
                return;
            DebugLog.MessageTag quoted = (DebugLog.MessageTag) view.getTag();
            int position = findMessagePosition(quoted.type, quoted.id);
            if (position >= 0)
                listView.setSelection(position);
        }
    };

    /** The message to open at: a message key or a search text. */
    private void readStart(Bundle args) {
        if (args == null)
            return;
        DebugLog.IdPair start = AttachmentBase.parseElementKey(BundleUtils.getString(args, "msg_to_scroll_to_on_start", ""));
        startSerId = start.first;
        startNumId = start.second;
        searchString = BundleUtils.getString(args, "messages_start_search_string", "");
    }

    /** Options the page was opened with again (a new intent): the chat moves to the asked message. */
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
        if (getUnreadCount() == 0)
            markedUnread = 0;
        messages.clear();
        messages.addAll(MessageItem.loadChat(elementId));
        adapter.availableWidth = getScreenSize().x;
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Position of the message (chat ser, message num) in the list, -1 when it is not there. */
    public int findMessagePosition(int serId, int numId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).chatId == serId && messages.get(i).msgId == numId)
                return i;
        }
        return -1;
    }

    /** Moves a row of the list to another position and shows the list again. */
    public void moveMessage(int fromPosition, int toPosition) {
        if (fromPosition < 0 || fromPosition >= messages.size() || toPosition < 0 || toPosition >= messages.size())
            return;
        messages.add(toPosition, messages.remove(fromPosition));
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** The asked-for message, else the first one containing the search text, else the last one. */
    private void scrollToStart() {
        int position = findMessagePosition(startSerId, startNumId);
        if (position < 0 && searchString.length() > 0) {
            for (int i = 0; i < messages.size() && position < 0; i++) {
                if (StringUtils.orDefault(messages.get(i).text, "").toLowerCase().contains(searchString.toLowerCase()))
                    position = i;
            }
        }
        listView.setSelection(position >= 0 ? position : messages.size() - 1);
    }

    private int getUnreadCount() {
        AttachmentBase user = ContactRepository.findElement(elementId, 2);
        if (!(user instanceof UserElement))
            return 0;
        synchronized (UserElement.unreadCounts) {
            return StringUtils.orDefault(UserElement.unreadCounts.get(user), 0);
        }
    }

    /** Shows the first of the unread messages (the last ones of the chat). */
    public void scrollToFirstUnread() {
        loadMessages();
        if (listView != null)
            listView.setSelection(Math.max(messages.size() - Math.max(getUnreadCount(), 1), 0));
    }

    /** Clears the row selection and the search highlights over the list. */
    public void closeOverlays() {
        selection.clear();
        if (adapter != null) {
            adapter.clearSelection();
            adapter.clearSpanHighlights();
            adapter.notifyDataSetChanged();
        }
        hideKeyboard();
    }

    public void onBackKeyPressed() {
        closeOverlays();
    }

    /** Text of a message of this chat, null when the key is not one of them. */
    public String getTitle(DebugLog.IdPair key) {
        if (key == null)
            return null;
        int index = findMessagePosition(key.first, key.second);
        return index >= 0 ? messages.get(index).text : null;
    }

    /**
     * The user looks at the open chat: its unread messages are marked read (once per unread count,
     * until the sync brings the new count).
     */
    public void onUserInteraction(String source) {
        int unread = getUnreadCount();
        if (unread == 0)
            markedUnread = 0;
        if (isResumed() && unread > 0 && unread != markedUnread) {
            markedUnread = unread;
            ReadMarker.markAllRead(ContactRepository.findElement(elementId, 2));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        // Message 3: the user's element (and with it the chat) changed; 64: the marks or favourites the rows show.
        if (msg.what == 3 && msg.arg1 == 2 && msg.arg2 == elementId || msg.what == 64)
            loadMessages();
        return false;
    }

    @Override
    public String getPageTag() {
        return String.format("%d:%d=messages", 2, elementId);
    }

    @Override
    public String describeSelf() {
        return String.format("MessagesFragment>user=%d", elementId);
    }
}
