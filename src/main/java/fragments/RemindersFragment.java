package fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.Mark;
import app.contacts.BaseFragment;
import app.contacts.ui.BundleUtils;
import contacts.AttachmentBase;
import data.Schema;
import database.CommandQueue;
import log.DebugLog;
import ru.talvovan.app_288000025707.R;

/**
 * Reminders set on an element's marks, soonest first, read from the local database ("time —
 * text" rows); reloaded when the marks change.
 */
public class RemindersFragment extends BaseFragment {

    private int elementType = -1;
    private int elementId = -1;
    private TextView emptyText;
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reminders_fragment_layout, container, false);
        Bundle args = orDefaultArgs(savedInstanceState);
        if (args != null) {
            DebugLog.AvatarKey key = AttachmentBase.parseElementKey(BundleUtils.getString(args, "bundle_param_element", ""));
            elementType = key.first;
            elementId = key.second;
        }
        emptyText = (TextView) view.findViewById(R.id.remindersFragmentEmptyText);
        ListView list = (ListView) view.findViewById(R.id.remindersFragmentListView);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadReminders();
        notifyStringCallback(getPageTag());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BundleUtils.putString(outState, "bundle_param_element", AttachmentBase.formatElementKey(elementType, elementId));
    }

    /** Live marks of this element that carry a reminder time. */
    public void loadReminders() {
        if (adapter == null)
            return;
        rows.clear();
        Cursor c = CommandQueue.query("SELECT MRK_REMIND, MRK_TEXT FROM " + Schema.MARKS
                + " WHERE MRK_ATT_TYPE = ? AND MRK_ATT_ID = ? AND MRK_STATUS >= 0 AND MRK_REMIND > 0 ORDER BY MRK_REMIND", elementType, elementId);
        try {
            while (c.moveToNext()) {
                String text = c.isNull(1) ? "" : c.getString(1);
                rows.add(Mark.formatAlarm(c.getInt(0), true) + " — " + text);
            }
        } finally {
            c.close();
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        // Message 64: the marks changed.
        if (msg.what == 64)
            loadReminders();
        return false;
    }

    @Override
    public String getPageTag() {
        return String.format("%d:%d=reminders", elementType, elementId);
    }

    @Override
    public String describeSelf() {
        return String.format("RemindersFragment>element=%d:%d", elementType, elementId);
    }
}
