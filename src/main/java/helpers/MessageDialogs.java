package helpers;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.contacts.ui.AppLog;

/**
 * Asks whether to send a report and, on consent, hands the report text with the app's log to a
 * mail (send) app.
 */
public class MessageDialogs {

    /**
     * Shows "Отправка {subject}" with the choice to send or cancel. On "Отправить" onStart runs,
     * the report and the app's log go to the chooser of send apps as plain text, then onEnd runs.
     *
     * @param report     the report text
     * @param subject    the thing sent, in the genitive ("отчета")
     * @param cancelable whether back or a touch outside closes the question
     */
    public static void showConfirmation(final AppCompatActivity activity, final String report, final String subject,
                                        boolean cancelable, final Runnable onStart, final Runnable onEnd) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final String title = "Отправка " + subject;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Подтвердите отправку " + subject)
                .setCancelable(cancelable)
                .setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(activity, title, report, onStart, onEnd);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** onStart runs at once; the log is read off the UI thread, then the send chooser opens and onEnd runs. */
    private static void send(final AppCompatActivity activity, final String title, final String report,
                             Runnable onStart, final Runnable onEnd) {
        if (onStart != null) {
            onStart.run();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String log = AppLog.getLogText();
                final String text = (report != null ? report : "") + (log != null && log.length() > 0 ? "\n\n" + log : "");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, title);
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            activity.startActivity(Intent.createChooser(intent, title));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "Нет приложения для отправки", Toast.LENGTH_LONG).show();
                        } finally {
                            if (onEnd != null) {
                                onEnd.run();
                            }
                        }
                    }
                });
            }
        }, "send-report").start();
    }
}
