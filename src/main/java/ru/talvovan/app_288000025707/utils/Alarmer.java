package ru.talvovan.app_288000025707.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;

import java.util.TreeSet;

import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.ReminderScheduler;

/**
 * While the app runs, rings the notification sound when a mark's reminder comes due (and tells the
 * screens by message 60), then waits for the next one. The reminder times come from
 * ReminderScheduler, which must have been given the context (ReminderScheduler.schedule) before start.
 */
public class Alarmer {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static long armedFor = 0;

    private static final Runnable ring = new Runnable() {
        @Override
        public void run() {
            armedFor = 0;
            Context context = ReminderScheduler.getContext();
            if (context != null) {
                try {
                    Ringtone ringtone = RingtoneManager.getRingtone(context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    if (ringtone != null) {
                        ringtone.play();
                    }
                } catch (Exception ignored) {
                    // no sound on this device
                }
            }
            // The alarm strips (message 60) show the reminder that came due.
            ContactChangeNotifier.notifyChange(60, 0, 0, null);
            start();
        }
    };

    /** Arms the ring for the nearest reminder still ahead (none when there is none). */
    public static synchronized void start() {
        if (ReminderScheduler.getContext() == null) {
            return;
        }
        TreeSet<Long> times = ReminderScheduler.getFutureReminderTimes();
        long next = times.isEmpty() ? 0 : times.first();
        if (next == armedFor) {
            return;
        }
        handler.removeCallbacks(ring);
        armedFor = next;
        if (next > 0) {
            long delay = Math.max(0, next * 1000L - System.currentTimeMillis());
            handler.postDelayed(ring, delay);
        }
    }
}
