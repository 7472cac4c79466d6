/*
 * Keeps the app's log lines. Each level method writes to android.util.Log and, through record,
 * adds a timestamped line to a 500-line memory deque and appends it to app.log in the files dir.
 * Once app.log passes 512 KiB it is moved to app.log.1. getLogText reads both files, older first,
 * or falls back to the memory lines. One lock on the deque serializes memory, rotation and file
 * access across threads. disconnect turns a failed HttpURLConnection into a warn line before
 * closing it.
 */
package app.contacts.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import log.DebugLog;
import text.StringUtils;
import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * The app's log: every line goes to android.util.Log and into the app's own log (the last lines in
 * memory and the file files/app.log), which "send log" reads with getLogText(). Debug lines are
 * kept only while DebugLog.isActive().
 */
public class AppLog {

    /**
     * Lines kept in memory; when the 501st arrives, the oldest is dropped.
     */
    private static final int MEMORY_LINES = 500;
    /**
     * Rotation threshold of 524288 bytes. It is checked before a write, so the file can end one
     * line past it, and the two files together hold about twice this.
     */
    private static final long MAX_FILE_SIZE = 512 * 1024;
    private static final String FILE_NAME = "app.log";

    /**
     * Also the lock for every memory and file access in this class.
     */
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        if (DebugLog.isActive()) {
            record("D", tag, message);
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        record("I", tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        record("W", tag, message);
    }

    /** An error line; the throwable (may be null) adds its stack trace. */
    public static void error(String tag, String message, Throwable tr) {
        Log.e(tag, String.valueOf(message), tr);
        // The stored record gets the stack trace after a newline, so one record can span several
        // lines in app.log.
        record("E", tag, tr == null ? message : message + "\n" + Log.getStackTraceString(tr));
    }

    public static void logException(Throwable tr) {
        error("EXCEPTION", String.valueOf(tr), tr);
    }

    /** Logs what a failed request answered (code and error body), then closes the connection. */
    public static void disconnect(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        String url = String.valueOf(connection.getURL());
        try {
            // getResponseCode can throw IOException when no response arrives; that case logs the
            // exception message instead of a code.
            int code = connection.getResponseCode();
            String body = "";
            InputStream err = connection.getErrorStream();
            if (err != null) {
                try {
                    body = StringUtils.readStream(err);
                } finally {
                    err.close();
                }
            }
            warn("HTTP", String.format("failed %s code=%d %s", url, code, body));
        } catch (IOException e) {
            warn("HTTP", String.format("failed %s: %s", url, e.getMessage()));
        } finally {
            // Runs on both paths, so the connection is released even when reading the error body
            // fails.
            connection.disconnect();
        }
    }

    /** The kept log: the file when there is one, else the lines in memory. */
    public static String getLogText() {
        synchronized (lines) {
            File file = logFile();
            // A missing file (nothing written yet, or no app context) falls back to the memory
            // lines.
            if (file != null && file.exists()) {
                File old = new File(file.getPath() + ".1");
                StringBuilder sb = new StringBuilder();
                try {
                    if (old.exists()) {
                        // app.log.1 holds the older lines, so it is read first and the text stays
                        // in time order.
                        sb.append(readFile(old));
                    }
                    sb.append(readFile(file));
                    return sb.toString();
                } catch (IOException e) {
                    // A failed read drops to the memory lines, but a partly appended StringBuilder
                    // is discarded with it.
                    Log.w("AppLog", "log file unreadable", e);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    private static void record(String level, String tag, String message) {
        String line = String.format("%s %s/%s: %s",
                new SimpleDateFormat("dd.MM HH:mm:ss.SSS", Locale.US).format(new Date()), level, tag, message);
        synchronized (lines) {
            lines.addLast(line);
            while (lines.size() > MEMORY_LINES) {
                lines.removeFirst();
            }
            File file = logFile();
            if (file == null) {
                // Without an app context the line stays in memory only.
                return;
            }
            // Rotation deletes the previous backup and moves the current file to .1; the append
            // below then creates a new app.log.
            if (file.length() > MAX_FILE_SIZE) {
                File old = new File(file.getPath() + ".1");
                old.delete();
                file.renameTo(old);
            }
            // Opened in append mode with UTF-8 and closed after each line, so nothing stays
            // buffered between records.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                w.write(line);
                w.write('\n');
            } catch (IOException e) {
                Log.w("AppLog", "log file not written", e);
            }
        }
    }

    private static File logFile() {
        Context ctx = ApplicationCustom.getAppContext();
        return ctx == null ? null : new File(ctx.getFilesDir(), FILE_NAME);
    }

    private static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return StringUtils.readStream(in);
        }
    }
}
