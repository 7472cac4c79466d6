package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.panels.ScreenMetrics;
import ru.talvovan.app_288000025707.R;

/**
 * Rows of a user's reminder and flag history: a clock or a flag in the flag's colour, the date and
 * what was done; entries that took a reminder or flag off are drawn grey.
 */
public class ReminderHistoryAdapter extends BaseLayoutAdapter {

    private final List<ReminderHistoryItem> items;

    /** The list is kept by reference: the caller refills it and calls notifyDataSetChanged. */
    public ReminderHistoryAdapter(Context context, List<ReminderHistoryItem> items) {
        super(context, R.layout.reminder_history_item_layout);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        ReminderHistoryItem item = items.get(position);
        ImageView image = (ImageView) row.findViewById(R.id.reminderHistoryItemImg);
        TextView date = (TextView) row.findViewById(R.id.reminderHistoryItemDate);
        TextView text = (TextView) row.findViewById(R.id.reminderHistoryItemText);
        image.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;" + iconName(item)));
        ViewUtils.applyTypeface(date);
        ViewUtils.setTextSize(date, ScreenMetrics.getSmallTextSize());
        date.setText(item.date);
        ViewUtils.applyTypeface(text);
        ViewUtils.setTextSize(text, ScreenMetrics.getBaseTextSize());
        text.setText(item.text);
        text.setTextColor(item.cancelled ? Color.GRAY : Color.BLACK);
        return row;
    }

    /** Type 0 is a reminder (clock), any other a flag coloured by attOn (1..5, else grey). */
    static String iconName(ReminderHistoryItem item) {
        if (item.type == 0) {
            return item.cancelled ? "vmg_alarm_inactive" : "vmg_alarm";
        }
        if (item.cancelled) {
            return "vmg_atton_gray";
        }
        switch (item.attOn) {
            case 1: return "vmg_atton_blue";
            case 2: return "vmg_atton_black";
            case 3: return "vmg_atton_yellow";
            case 4: return "vmg_atton_red";
            case 5: return "vmg_atton_green";
            default: return "vmg_atton_gray";
        }
    }
}
