/*
 * Builds the list of versions of one forum message and keeps it current. The constructor only
 * stores the element and message keys. attachTo then creates the adapter, fills the list from the
 * local database and asks the sync to run. reload clears the shared versions list, adds the live
 * message row if it is not deleted, then adds up to limit history rows, and notifies the adapter.
 * The adapter reads that same list by reference, so rows change without a new adapter.
 * handleMessage repeats reload on message 196.
 */
package app.panels;

import android.database.Cursor;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.BaseLayoutAdapter;
import app.contacts.ui.ViewUtils;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import storage.DataSync;
import text.StringUtils;

/**
 * The edit history of one forum message of an element's feed: the current text first, then each
 * earlier version (forum_message_history, newest first) with its time and who changed it. The list
 * is read again when the sync brings forum changes (message 196).
 */
public class ChangesPresenter {

    /** One version of the message. */
    static class Version {
        /**
         * Heading line: version name, local time and, when the author is found, that author's
         * display name.
         */
        String caption;
        String title;
        /**
         * Rich text built from the stored message text.
         */
        CharSequence text;
    }

    private final BaseActivity activity;
    private final int elementId;
    private final int elementType;
    private final int msgSer;
    private final int msgNum;
    /** Most earlier versions shown, -1 all of them. */
    private final int limit;
    /**
     * Shared with the adapter by reference; reload rebuilds it in place, so it must not be swapped
     * for a new list.
     */
    private final ArrayList<Version> versions = new ArrayList<>();
    private VersionAdapter adapter;

    public ChangesPresenter(BaseActivity activity, int elementId, int elementType, int msgSer, int msgNum, int limit) {
        this.activity = activity;
        this.elementId = elementId;
        this.elementType = elementType;
        this.msgSer = msgSer;
        this.msgNum = msgNum;
        this.limit = limit;
    }

    /**
     * Falls back to the bare heading when the feed element is not found locally.
     */
    public String getTitle() {
        AttachmentBase feed = ContactRepository.findElement(elementId, elementType);
        return feed != null ? "История изменений: " + feed.getDisplayName() : "История изменений";
    }

    /**
     * The adapter is created before reload so that reload's notify reaches it; the sync is
     * requested after the local read, so stored versions show at once and the list refreshes when
     * message 196 arrives.
     */
    public void attachTo(ListView list) {
        adapter = new VersionAdapter(activity, versions);
        list.setAdapter(adapter);
        reload();
        DataSync.requestSync();
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == 196) {
            reload();
        }
        return false;
    }

    private void reload() {
        versions.clear();
        Cursor c = CommandQueue.query("SELECT time, title, text, sender_id FROM forum_messages WHERE ser = ? AND num = ?"
                + " AND deleted = 0", msgSer, msgNum);
        try {
            // Only the first live row is taken; a deleted or missing message leaves just its
            // history, so the list can start with a 'Версия' row or be empty.
            if (c.moveToFirst()) {
                versions.add(version("Текущая версия", c.getLong(0), c.getString(1), c.getString(2), c.getInt(3)));
            }
        } finally {
            c.close();
        }
        // SQLite treats a negative LIMIT as no limit, so -1 returns every stored version; with
        // limit 3 and versions 1 to 5 stored, rows 5, 4, 3 follow the current one.
        c = CommandQueue.query("SELECT version, time, title, text, editor_id FROM forum_message_history WHERE ser = ? AND num = ?"
                + " ORDER BY version DESC LIMIT ?", msgSer, msgNum, limit);
        try {
            while (c.moveToNext()) {
                versions.add(version("Версия " + c.getInt(0), c.getLong(1), c.getString(2), c.getString(3), c.getInt(4)));
            }
        } finally {
            c.close();
        }
        // adapter stays null until attachTo; the check lets reload run without one.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private static Version version(String name, long dbTime, String title, String text, int userId) {
        Version v = new Version();
        // The author is looked up as element type 2; when not found the caption ends after the
        // time, e.g. 'Версия 4, <time>' instead of 'Версия 4, <time>, <name>'.
        AttachmentBase author = ContactRepository.findElement(userId, 2);
        v.caption = String.format("%s, %s%s", name, StringUtils.formatDateTime(DebugLog.toLocalTime(dbTime)),
                author != null ? ", " + author.getDisplayName() : "");
        // A null title becomes empty so getView can test its length and hide the title view.
        v.title = title == null ? "" : title;
        v.text = StringUtils.buildSpannable(text, 0, null, 0, 0, null, null, -1, null, true);
        return v;
    }

    /** Rows of forum_msg_change_item_layout. */
    static class VersionAdapter extends BaseLayoutAdapter {
        private final ArrayList<Version> items;

        VersionAdapter(BaseActivity activity, ArrayList<Version> items) {
            super(activity, R.layout.forum_msg_change_item_layout);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one; fonts and text sizes are applied
            // again on every bind.
            View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
            Version v = items.get(position);
            TextView caption = (TextView) row.findViewById(R.id.forumMsgChangeItemCaption);
            TextView title = (TextView) row.findViewById(R.id.forumMsgChangeItemTitle);
            TextView text = (TextView) row.findViewById(R.id.forumMsgChangeItemText);
            ViewUtils.applyTypeface(row);
            ViewUtils.applyCaptionTypeface(title);
            ViewUtils.setTextSize(caption, ScreenMetrics.getSmallTextSize());
            ViewUtils.setTextSize(text, ScreenMetrics.getBaseTextSize());
            caption.setText(v.caption);
            title.setText(v.title);
            // An empty title is hidden with GONE so it takes no space in the row.
            title.setVisibility(v.title.length() > 0 ? View.VISIBLE : View.GONE);
            text.setText(v.text);
            return row;
        }
    }
}
