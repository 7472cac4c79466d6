package app.contacts.ui;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registry of running background tasks, keyed by a title (or the task object). A key may run
 * several times at once; each end removes the oldest start of that key and logs how long it ran.
 * clear() forgets every running start of a key, e.g. when the screen that owns it is paused.
 */
public final class RunningTasks {
    private static final String TAG = "RunningTasks";
    private static final HashMap<Object, List<Long>> running = new HashMap<>();

    public static void onTaskStart(Object key) {
        if (key == null) {
            return;
        }
        synchronized (running) {
            List<Long> starts = running.get(key);
            if (starts == null) {
                starts = new ArrayList<>();
                running.put(key, starts);
            }
            starts.add(SystemClock.elapsedRealtime());
        }
    }

    public static void onTaskEnd(Object key) {
        if (key == null) {
            return;
        }
        long started;
        synchronized (running) {
            List<Long> starts = running.get(key);
            if (starts == null || starts.isEmpty()) {
                return;
            }
            started = starts.remove(0);
            if (starts.isEmpty()) {
                running.remove(key);
            }
        }
        Log.d(TAG, key + " ran " + (SystemClock.elapsedRealtime() - started) + " ms");
    }

    public static void clear(Object key) {
        if (key == null) {
            return;
        }
        synchronized (running) {
            running.remove(key);
        }
    }
}
