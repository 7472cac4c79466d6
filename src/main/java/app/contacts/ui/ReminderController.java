package app.contacts.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Point;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import log.ActionCodes;
import log.DebugLog;
import params.ParamStore;
import ru.talvovan.app_288000025707.BaseActivity;
import text.StringUtils;

/**
 * The reminder about one element (a user): its time and text, kept in the reminder store (action
 * code 3036: element id -> stored time, "xmsg" + id -> text). Shows them in the reminder views,
 * lets the time, the date or a preset ("Через час", "Завтра" ...) be chosen, saves or deletes
 * the reminder, tells the screens (message 66, arg1 36) and puts it on the alarm clock.
 */
public class ReminderController {

    /** The store subtype, arg1 of the message 66 sent when the store changes. */
    private static final int STORE = 36;

    private final BaseActivity activity;
    private final ParamStore.ParamMap store;

    private TextView captionView;
    private TextView timeView;
    private TextView dateView;
    private EditText textEdit;

    private int objectId = -1;
    private int catId = 2;
    /** The chosen time, Unix seconds, 0 = none. */
    private long time = 0;

    public ReminderController(BaseActivity activity) {
        this.activity = activity;
        this.store = ParamStore.open(ActionCodes.code(3, STORE));
    }

    /** The views (any may be null): caption, time and date with their buttons, presets, text. */
    public void bindViews(TextView caption, TextView time, ImageButton setTime, TextView date, ImageButton setDate,
                          TextView defaultText, ImageButton setDefault, EditText text) {
        this.captionView = caption;
        this.timeView = time;
        this.dateView = date;
        this.textEdit = text;

        View.OnClickListener pickTime = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        };
        View.OnClickListener pickDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        };
        View.OnClickListener presets = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresets(v);
            }
        };
        listen(time, pickTime);
        listen(setTime, pickTime);
        listen(date, pickDate);
        listen(setDate, pickDate);
        listen(defaultText, presets);
        listen(setDefault, presets);
        if (defaultText != null) {
            defaultText.setText("Напомнить через...");
        }
        show();
    }

    /** The element the reminder is about; loads its stored reminder. */
    public void setTarget(int objectId, int catId) {
        this.objectId = objectId;
        this.catId = catId;
        long stored = DebugLog.toLocalTime(StringUtils.parseLong(store.getString(String.valueOf(objectId), ""), 0));
        String text = StringUtils.unescape(store.getString("xmsg" + objectId, ""));
        setReminder(stored, text);
    }

    /** Shows a reminder time (Unix seconds, 0 or less = none) and its text. */
    public void setReminder(long time, String notes) {
        this.time = time > 0 ? time : 0;
        if (textEdit != null) {
            textEdit.setText(notes != null ? notes : "");
        }
        show();
    }

    /** Whether the element has a stored reminder. */
    public boolean hasReminder() {
        return StringUtils.parseLong(store.getString(String.valueOf(objectId), ""), 0) > 0;
    }

    public int getRequestId() {
        return STORE;
    }

    /** Stores the chosen time and text; false (with a hint) when no future time is chosen. */
    public boolean saveReminder() {
        if (objectId < 0) {
            return false;
        }
        if (time <= System.currentTimeMillis() / 1000L) {
            Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG).show();
            return false;
        }
        String text = textEdit != null ? textEdit.getText().toString() : "";
        write(String.valueOf(DebugLog.toStoredTime(time)), StringUtils.formatForStorage(text, "html"));
        return true;
    }

    /** Removes the element's reminder. */
    public void deleteReminder() {
        if (objectId < 0) {
            return;
        }
        time = 0;
        write("", "");
        show();
    }

    private void write(String storedTime, String text) {
        store.beginEdit();
        store.putString(String.valueOf(objectId), storedTime);
        store.putString("xmsg" + objectId, text);
        store.commit();
        ReminderScheduler.schedule(activity);
        ContactChangeNotifier.notifyChange(66, STORE, objectId, null);
    }

    private void show() {
        if (captionView != null) {
            AttachmentBase element = objectId >= 0 ? ContactRepository.findElement(objectId, catId) : null;
            String name = element != null ? element.getDisplayName() : "";
            boolean due = time > 0 && time <= System.currentTimeMillis() / 1000L;
            captionView.setText((due ? "Напоминание сработало: " : "Напоминание: ") + name);
        }
        if (timeView != null) {
            timeView.setText(time > 0 ? StringUtils.formatDate("HH:mm", time) : "Время не задано");
        }
        if (dateView != null) {
            dateView.setText(time > 0 ? StringUtils.formatDate("dd.MM.yyyy", time) : "Дата не задана");
        }
    }

    /** The chosen moment, or in five minutes when none is chosen. */
    private Calendar chosen() {
        Calendar calendar = Calendar.getInstance();
        if (time > 0) {
            calendar.setTimeInMillis(time * 1000L);
        } else {
            calendar.add(Calendar.MINUTE, 5);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private void setChosen(Calendar calendar) {
        time = calendar.getTimeInMillis() / 1000L;
        show();
    }

    private void pickTime() {
        final Calendar calendar = chosen();
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                setChosen(calendar);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    private void pickDate() {
        final Calendar calendar = chosen();
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(year, month, day);
                setChosen(calendar);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** The reminder dialog's presets; a negative offset also moves the time to the workday start. */
    private void showPresets(View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        for (int i = 0; i < ReminderDialog.relativeLabels.length; i++) {
            menu.getMenu().add(0, i, i, ReminderDialog.relativeLabels[i]);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id < 0 || id >= ReminderDialog.timeOffsets.length) {
                    return false;
                }
                Point offset = ReminderDialog.timeOffsets[id];
                Calendar calendar = Calendar.getInstance();
                calendar.add(offset.x, Math.abs(offset.y));
                if (offset.y < 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, ReminderDialog.getDefaultStartHour());
                    calendar.set(Calendar.MINUTE, ReminderDialog.getDefaultStartMinute());
                }
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                setChosen(calendar);
                return true;
            }
        });
        menu.show();
    }

    private static void listen(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }
}
