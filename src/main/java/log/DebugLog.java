package log;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

import app.contacts.ui.AppLog;
import app.contacts.ui.AppSession;
import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Developer diagnostics and small shared helpers: the debug switches (kept in the "debug_log"
 * preferences), missing-controller and timing lines written to AppLog, the element being shown
 * (for crash records), the app's time base, digests, file Uris, and the int-pair key types.
 */
public class DebugLog {

    private static final String TAG = "DebugLog";
    private static final String PREFS = "debug_log";

    /** Server and database times count seconds from 2010-01-01 UTC; local times are Unix seconds. */
    private static final long TIME_BASE = 1262304000L;

    private static boolean active;
    private static boolean silent;
    private static String lastElement = "";

    /** Loads the debug switches and writes the start line with the build facts. */
    public static void init() {
        update();
        AppLog.info(TAG, String.format("start sdk=%d debuggable=%s active=%s silent=%s",
                Build.VERSION.SDK_INT, isDebugBuild(), active, silent));
    }

    /** Re-reads the debug switches, which a developer may change while the app runs. */
    public static void update() {
        Context ctx = ApplicationCustom.getAppContext();
        if (ctx == null) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        active = prefs.getBoolean("active", false);
        silent = prefs.getBoolean("silent", false);
    }

    /** Debug logging is on: debug lines are kept in the log that "send log" reads. */
    public static boolean isActive() {
        return active;
    }

    /** Silent (read-only) viewing: forum rows are neither tinted nor marked read. */
    public static boolean isSilent() {
        return silent;
    }

    public static boolean isDebugBuild() {
        Context ctx = ApplicationCustom.getAppContext();
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The homepage follows the web-app session the server configured. */
    public static boolean isSessionMode() {
        return AppSession.getCurrentSession() != null;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** A screen called its controller before the controller existed. */
    public static void logMissing(String controller, String method) {
        AppLog.warn(TAG, String.format("%s is null in %s", controller, method));
    }

    /**
     * Timing marks: with start 0 the mark opens a measurement, otherwise it logs the milliseconds
     * since start. Returns the current clock for the next mark.
     */
    public static long logTiming(String mark, long start) {
        long now = SystemClock.elapsedRealtime();
        if (start > 0) {
            AppLog.debug(TAG, String.format("%s %d ms", mark, now - start));
        } else {
            AppLog.debug(TAG, mark);
        }
        return now;
    }

    /** Logs an attachment a row had to replace by a placeholder. */
    public static void checkAttachment(Object attachment) {
        AppLog.warn(TAG, "placeholder for attachment " + attachment);
    }

    /** Remembers the element the user opened last; crash records name it. */
    public static void registerElement(Object element) {
        lastElement = String.valueOf(element);
        AppLog.debug(TAG, "element " + lastElement);
    }

    public static String getLastElement() {
        return lastElement;
    }

    public static byte[] md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return md.digest(text.getBytes("UTF-8"));
    }

    /** Stored (server/database) seconds to Unix seconds; 0 or less stays 0 (not set). */
    public static long toLocalTime(long storedSeconds) {
        return storedSeconds > 0 ? storedSeconds + TIME_BASE : 0;
    }

    /** Unix seconds to stored seconds; 0 or less stays 0 (not set). */
    public static long toStoredTime(long localSeconds) {
        return localSeconds > 0 ? localSeconds - TIME_BASE : 0;
    }

    /** One list id from an id pair: first in the high half, second in the low half. */
    public static long makeStableId(int first, int second) {
        return ((long) first << 32) | (second & 0xFFFFFFFFL);
    }

    /** Bytes free for the app in the directory (0 when it cannot be read). */
    public static long getAvailableSpace(File dir) {
        if (dir == null) {
            return 0;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getUsableSpace();
    }

    /** A content Uri other apps may read, served by the app's FileProvider. */
    public static Uri toUri(File file, Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** A pair of ints ("first:second"): element type and id, or message ser and num. */
    public static class IdPair {
        public final int first;
        public final int second;

        public IdPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IdPair)) {
                return false;
            }
            IdPair k = (IdPair) o;
            return k.first == first && k.second == second;
        }

        @Override
        public int hashCode() {
            return 31 * first + second;
        }

        @Override
        public String toString() {
            return first + ":" + second;
        }

        /** A set of keys (unread or selected messages). */
        public static class IdPairSet extends HashSet<IdPair> {
            public boolean contains(int first, int second) {
                return contains(new IdPair(first, second));
            }
        }
    }

    /** Tag of a message row's clickable parts: the message pair (the time is not kept). */
    public static class MessageTag {
        public final int type;
        public final int id;

        public MessageTag(int type, int id, int time) {
            this.type = type;
            this.id = id;
        }
    }
}
