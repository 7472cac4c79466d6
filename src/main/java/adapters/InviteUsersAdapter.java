/*
 * Feeds a list with the invitation entries the screen holds, one row from invite_users_item_layout
 * per entry. The adapter reads the caller's users list and statuses map in place, so rows change
 * only after the screen alters either and notifies the adapter. The status is looked up by the
 * entry's text, so two equal entries share one status.
 */
package adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.contacts.ui.ViewUtils;
import app.panels.ScreenMetrics;
import ru.talvovan.app_288000025707.R;

/**
 * Rows of the invitation list (InviteUsersToTalvovanCommunityActivity): each entered e-mail or id
 * with the result of the last sending ("true" invited, "false" not, none yet) and a remove cross.
 * The row and its cross carry the entry as tag and report clicks to the screen's listener.
 */
public class InviteUsersAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<String> users;
    private final HashMap<String, String> statuses;
    private final View.OnClickListener removeListener;

    public InviteUsersAdapter(Activity activity, ArrayList<String> users, HashMap<String, String> statuses,
                              View.OnClickListener removeListener) {
        this.activity = activity;
        this.users = users;
        this.statuses = statuses;
        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; each view in it is set again below, so nothing from its
        // previous entry stays.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.invite_users_item_layout, parent, false);
        String user = users.get(position);
        TextView name = row.findViewById(R.id.inviteUsersItemName);
        TextView status = row.findViewById(R.id.inviteUsersItemStatus);
        View remove = row.findViewById(R.id.inviteUsersItemRemove);

        ViewUtils.applyTypeface(name);
        ViewUtils.setTextSize(name, ScreenMetrics.getFormTextSize());
        name.setTextColor(Color.parseColor("#000000"));
        name.setText(user);

        String result = statuses.get(user);
        ViewUtils.applyTypeface(status);
        ViewUtils.setTextSize(status, ScreenMetrics.getSmallTextSize());
        // No sending result for this entry yet: the status line takes no space, and the else
        // branch makes it visible again on a recycled row.
        if (result == null) {
            status.setVisibility(View.GONE);
        } else {
            // Only the exact text "true" counts as invited; "false" or any other value shows the
            // not-invited line.
            boolean invited = result.equals("true");
            status.setText(invited ? "приглашён" : "не приглашён");
            status.setTextColor(Color.parseColor(invited ? "#00B300" : "#933E00"));
            status.setVisibility(View.VISIBLE);
        }

        row.setTag(user);
        remove.setTag(user);
        // The row and its cross go to the same listener, which gets the entry from the clicked
        // view's tag.
        row.setOnClickListener(removeListener);
        remove.setOnClickListener(removeListener);
        return row;
    }
}
