package app.contacts.ui;

import android.content.Context;
import android.widget.CalendarView;
import android.widget.LinearLayout;

/**
 * A month calendar for picking a day, placed into a host layout. A date set before attach is
 * applied when the calendar is created.
 */
public class CalendarPicker {

    /** A day was tapped; month is 0-based. */
    public interface OnDateChangedListener {
        void onDateChanged(int year, int month, int dayOfMonth);
    }

    private CalendarView calendarView;
    private long selectedMillis = System.currentTimeMillis();

    /** Creates the calendar inside host (replacing what the host held) and reports taps to listener. */
    public void attach(Context context, LinearLayout host, final OnDateChangedListener listener) {
        if (context == null || host == null) {
            return;
        }
        calendarView = new CalendarView(context);
        calendarView.setDate(selectedMillis, false, true);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(selectedMillis);
                calendar.set(year, month, dayOfMonth);
                selectedMillis = calendar.getTimeInMillis();
                if (listener != null) {
                    listener.onDateChanged(year, month, dayOfMonth);
                }
            }
        });
        host.removeAllViews();
        host.addView(calendarView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** The shown date (the time of day is the one last set). */
    public long getSelectedMillis() {
        return selectedMillis;
    }

    public void setSelectedMillis(long millis) {
        selectedMillis = millis;
        if (calendarView != null) {
            calendarView.setDate(millis, false, true);
        }
    }
}
