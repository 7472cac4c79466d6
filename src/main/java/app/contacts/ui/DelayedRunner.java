package app.contacts.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks later on the main thread. Scheduling a task again replaces its pending run, so
 * repeated requests do not stack up.
 */
public class DelayedRunner {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void schedule(Runnable task, long delayMs) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, Math.max(0, delayMs));
    }

    public static void cancelScheduled(Runnable task) {
        handler.removeCallbacks(task);
    }
}
