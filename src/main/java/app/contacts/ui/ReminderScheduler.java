package app.contacts.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.TreeSet;

import app.panels.NoteEvents;
import database.CommandQueue;
import database.CommandTypes;
import log.ActionCodes;
import log.DebugLog;
import params.ParamStore;
import ru.talvovan.app_288000025707.NotificationResponseActivity;
import ru.talvovan.app_288000025707.utils.Alarmer;
import text.StringUtils;

/**
 * Puts the reminders of the stored marks on the system alarm clock: when one is due, the marks
 * screen opens with the due reminders shown (extra marks_try_open_reminder).
 */
public class ReminderScheduler {

    private static final String MARKS_SCREEN = "ru.talvovan.app_288000025707.AttentionOnActivity";

    private static Context appContext;
    private static final ArrayList<PendingIntent> scheduled = new ArrayList<>();

    /**
     * Cancels the alarms set before and sets one for every future reminder time of the stored
     * marks (one alarm per distinct time), then re-arms the ring of the running app (Alarmer).
     */
    public static synchronized void schedule(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        for (PendingIntent pendingIntent : scheduled) {
            alarmManager.cancel(pendingIntent);
        }
        scheduled.clear();

        boolean exact = Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms();
        for (long seconds : getFutureReminderTimes()) {
            Intent intent = new Intent();
            intent.setClassName(appContext, MARKS_SCREEN);
            intent.putExtra("marks_try_open_reminder", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, (int) seconds, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long triggerAt = seconds * 1000L;
            if (exact && Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else if (exact) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
            scheduled.add(pendingIntent);
        }
        // Reminders of notes (store 3067: note id -> time) open the note, those of elements
        // (store 3036: user id -> time) the element's reminder screen.
        scheduleStored(alarmManager, exact, ActionCodes.code(3, 67), "ru.talvovan.app_288000025707.OneNoteActivity");
        scheduleStored(alarmManager, exact, ActionCodes.code(3, 36), "ru.talvovan.app_288000025707.OneReminderActivity");
        Alarmer.start();
    }

    /**
     * Sets an alarm for every future time in a reminder store (key = element id, value = stored
     * seconds); when it goes off, NotificationResponseActivity tells the open screens (message 95
     * for a note, 66 with the store code for an element) and opens the target screen.
     */
    private static void scheduleStored(AlarmManager alarmManager, boolean exact, int storeCode, String target) {
        ParamStore.ParamMap store = ParamStore.open(storeCode);
        long now = System.currentTimeMillis() / 1000L;
        boolean note = storeCode == ActionCodes.code(3, 67);
        for (String key : store.keys()) {
            int id = StringUtils.parseInt(key, -1);
            long seconds = DebugLog.toLocalTime(StringUtils.parseLong(store.getString(key, ""), 0));
            if (id < 0 || seconds <= now) {
                continue;
            }
            Bundle extras = new Bundle();
            if (note) {
                extras.putInt("note_id", id);
            } else {
                extras.putInt("objectCatID", 2);
                extras.putInt("objectID", id);
            }
            Intent intent = NotificationResponseActivity.createIntent(appContext, target, extras,
                    note ? String.format("note=%d", id) : "reminder=" + id, note ? NoteEvents.NOTES_CHANGED : 66, note ? 0 : 36, id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, storeCode * 31 + id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (exact && Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, seconds * 1000L, pendingIntent);
            } else if (exact) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, seconds * 1000L, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, seconds * 1000L, pendingIntent);
            }
            scheduled.add(pendingIntent);
        }
    }

    /** The application context given to the last schedule call (null before it). */
    public static Context getContext() {
        return appContext;
    }

    /**
     * The reminder times (epoch seconds, ascending, distinct) of live marks that are still ahead
     * and have not gone off yet, and the next time of each live mark's periodic rule (MRK_ALARM_CODE).
     */
    public static TreeSet<Long> getFutureReminderTimes() {
        TreeSet<Long> times = new TreeSet<>();
        long now = System.currentTimeMillis() / 1000L;
        Cursor cursor = null;
        try {
            cursor = CommandQueue.query(CommandTypes.MarksQueries.selectReminders());
            while (cursor != null && cursor.moveToNext()) {
                long alert = cursor.getLong(0);
                long remind = cursor.getLong(1);
                if (remind > now && alert < remind) {
                    times.add(remind);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            cursor = CommandQueue.query("SELECT MRK_ALARM_CODE FROM marks WHERE MRK_STATUS >= 0 AND LENGTH(MRK_ALARM_CODE) > 0");
            while (cursor != null && cursor.moveToNext()) {
                long next = ReminderParser.getFirstReminderMillis(cursor.getString(0), (now + 1) * 1000L);
                if (next > 0) {
                    times.add(next / 1000L);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return times;
    }
}
