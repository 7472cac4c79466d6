package app.contacts.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Local usage counters (no outside service): app events, and how often and how long elements were
 * on screen. Counters collect in memory and refresh() adds them to the "analytics" preferences.
 */
public class AnalyticsTracker {

    private static final HashMap<String, Long> pending = new HashMap<>();
    private static final HashMap<String, Long> startTimes = new HashMap<>();

    /** An element a screen shows at a list position; interval is the minimum view time in ms (-1: any). */
    public static class ListenerEntry {
        public final Object attachment;
        public final int position;
        public final int interval;

        public ListenerEntry(Object attachment, int position, long startTime, int interval) {
            this.attachment = attachment;
            this.position = position;
            this.interval = interval;
        }
    }

    /** Counts an app event such as "app->bg". */
    public static void track(String event) {
        add("event:" + event, 1);
        AppLog.info("ANALYTICS", event);
    }

    public static void startTracking(Object attachment, int position, int interval) {
        synchronized (pending) {
            startTimes.put(key(attachment, position), SystemClock.elapsedRealtime());
        }
    }

    /** Ends a view: it counts once it lasted at least interval ms, and its time is added up. */
    public static void stopTracking(Object attachment, int position, int interval) {
        Long start;
        synchronized (pending) {
            start = startTimes.remove(key(attachment, position));
        }
        if (start == null) {
            return;
        }
        long shown = SystemClock.elapsedRealtime() - start;
        if (shown < interval) {
            return;
        }
        add("views:" + attachment, 1);
        add("view_ms:" + attachment, shown);
    }

    /** Adds the collected counters to the stored ones. */
    public static void refresh() {
        Context ctx = ApplicationCustom.getAppContext();
        if (ctx == null) {
            return;
        }
        HashMap<String, Long> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            batch = new HashMap<>(pending);
            pending.clear();
        }
        SharedPreferences prefs = ctx.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Long> e : batch.entrySet()) {
            editor.putLong(e.getKey(), prefs.getLong(e.getKey(), 0) + e.getValue());
        }
        editor.apply();
    }

    private static void add(String counter, long value) {
        synchronized (pending) {
            Long old = pending.get(counter);
            pending.put(counter, (old == null ? 0 : old) + value);
        }
    }

    private static String key(Object attachment, int position) {
        return attachment + "#" + position;
    }
}
