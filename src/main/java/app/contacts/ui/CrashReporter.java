package app.contacts.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import log.DebugLog;

/**
 * The default uncaught-exception handler: records the crash (stack trace, thread, the element last
 * opened) in the log and in files/crash.log, then hands the crash on to the handler that was
 * installed before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashReporter(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A reporter of an earlier application object (a test host makes one per test) is not
        // chained: the crash goes to the handler that was there before any reporter.
        this.previous = before instanceof CrashReporter ? ((CrashReporter) before).previous : before;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            String record = String.format("%s crash in thread %s, element %s\n%s",
                    new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date()),
                    thread.getName(), DebugLog.getLastElement(), Log.getStackTraceString(error));
            AppLog.error("CRASH", record, null);
            if (context != null) {
                try (Writer w = new OutputStreamWriter(
                        new FileOutputStream(new File(context.getFilesDir(), "crash.log"), true), StandardCharsets.UTF_8)) {
                    w.write(record);
                    w.write('\n');
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // The crash is still handed on below.
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
