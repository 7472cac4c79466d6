package app.contacts.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Delivers change messages (what, arg1, arg2, obj) to every registered screen handler, and runs the
 * runnables subscribed to a message code. Codes the screens switch on: 3 element changed, 9 element
 * status, 15 command result (core.ContactEvent), 16 login refused (obj = the server's message),
 * 63 contacts reloaded, 64/65/67 marks changed,
 * 86 image loaded (obj = url), 142 list item changed, 153 blacklist, 189 update badge, 193/195 web auth, 196 feed messages synced.
 */
public final class ContactChangeNotifier {

    private static final ArrayList<Handler> handlers = new ArrayList<>();
    private static final HashMap<Integer, HashSet<Runnable>> subscribers = new HashMap<>();
    private static Handler mainHandler;
    /** The application the registered handlers belong to. */
    private static Object application;

    /** A screen's handler starts receiving every change message. */
    public static void register(Handler handler) {
        if (handler == null) {
            return;
        }
        synchronized (handlers) {
            forgetOtherApplication();
            if (!handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    public static void unregister(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /** Runs r on the main thread each time message what is sent. */
    public static void subscribe(int what, Runnable r) {
        if (r == null) {
            return;
        }
        synchronized (handlers) {
            forgetOtherApplication();
        }
        synchronized (subscribers) {
            HashSet<Runnable> set = subscribers.get(what);
            if (set == null) {
                set = new HashSet<>();
                subscribers.put(what, set);
            }
            set.add(r);
        }
    }

    public static void unsubscribe(int what, Runnable r) {
        synchronized (subscribers) {
            HashSet<Runnable> set = subscribers.get(what);
            if (set != null) {
                set.remove(r);
                if (set.isEmpty()) {
                    subscribers.remove(what);
                }
            }
        }
    }

    /**
     * Screens of an earlier application object (a test host starts one per test in the same
     * process) are not told about the changes of the current one. Called holding handlers.
     */
    private static void forgetOtherApplication() {
        Object current = ru.talvovan.app_288000025707.ApplicationCustom.getAppContext();
        if (current != application) {
            application = current;
            handlers.clear();
            synchronized (subscribers) {
                subscribers.clear();
            }
        }
    }

    /** Sends the message to every registered handler and runs the subscribers of what; any thread. */
    public static void notifyChange(int what, int arg1, int arg2, Object obj) {
        ArrayList<Handler> targets;
        synchronized (handlers) {
            forgetOtherApplication();
            targets = new ArrayList<>(handlers);
        }
        for (Handler h : targets) {
            Message.obtain(h, what, arg1, arg2, obj).sendToTarget();
        }
        final ArrayList<Runnable> runs;
        synchronized (subscribers) {
            HashSet<Runnable> set = subscribers.get(what);
            runs = set == null ? null : new ArrayList<>(set);
        }
        if (runs != null) {
            Handler main;
            synchronized (handlers) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                main = mainHandler;
            }
            for (Runnable r : runs) {
                main.post(r);
            }
        }
    }
}
