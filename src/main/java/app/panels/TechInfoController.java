/*
 * Builds the help and technical information screen from views the activity supplies. It fills the
 * server line from AccessRights and the app's base address. It wires the log, screenshot and
 * settings rows to private actions, and hands the font test row back to the activity through
 * TechInfoCallback. The controller keeps no state beyond the activity and the callback, so
 * bindViews is the only call it needs.
 */
package app.panels;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import access.AccessRights;
import app.contacts.ui.AppLog;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.ViewUtils;
import helpers.MessageDialogs;
import log.DebugLog;
import ru.talvovan.app_288000025707.R;

/**
 * The help / technical information screen (TechInfoActivity): shows the server, sends the app's
 * log or a screenshot of the screen through a send app, clears the user settings file, and asks the
 * activity for the server-name check that guards the font test screen.
 */
public class TechInfoController {

    /**
     * Implemented by the owning activity. The font test row only forwards the tap here, so the
     * check and whatever follows it stay in the activity.
     */
    public interface TechInfoCallback {
        void onCheckRequested();
    }

    private final Activity activity;
    private final TechInfoCallback callback;

    /**
     * The callback may be null; the font test row then ignores taps.
     */
    public TechInfoController(Activity activity, TechInfoCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Any of the five views may be null and is then skipped while the rest are still set up. The
     * server line is written once here, so it does not follow later changes of the server name.
     */
    public void bindViews(TextView server, TextView sendLog, TextView screenshot, TextView clearIni, TextView fontTest) {
        if (server != null) {
            ViewUtils.applyTypeface(server);
            server.setText(describeServer());
        }
        if (sendLog != null) {
            ViewUtils.applyTypeface(sendLog);
            sendLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendLog();
                }
            });
        }
        if (screenshot != null) {
            ViewUtils.applyTypeface(screenshot);
            screenshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendScreenshot();
                }
            });
        }
        if (clearIni != null) {
            ViewUtils.applyTypeface(clearIni);
            clearIni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmClearIni();
                }
            });
        }
        if (fontTest != null) {
            ViewUtils.applyTypeface(fontTest);
            fontTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onCheckRequested();
                    }
                }
            });
        }
    }

    /** "Сервер: <name><suffix>" and the address the app talks to. */
    private String describeServer() {
        // With name "abc" and an empty suffix the text is "Сервер: abc" plus the base URL on the
        // next line; with both parts empty it reads "(не указан)".
        String name = AccessRights.getServerName() + AccessRights.getServerSuffix();
        return "Сервер: " + (name.length() > 0 ? name : "(не указан)") + "\n" + activity.getString(R.string.server_base_url);
    }

    private void sendLog() {
        // The confirmation helper needs an AppCompatActivity; with any other activity a tap on the
        // log row does nothing.
        if (activity instanceof AppCompatActivity) {
            MessageDialogs.showConfirmation((AppCompatActivity) activity, "tech_info>" + describeServer(), "журнала", true, null, null);
        }
    }

    /** Draws the window into a PNG in the cache and offers it to a send app. */
    private void sendScreenshot() {
        try {
            View root = activity.getWindow().getDecorView().getRootView();
            // An undrawn window reports 0 for its width or height, and Bitmap.createBitmap throws
            // for sizes below 1, so each side is clamped to at least 1.
            int w = Math.max(1, root.getWidth());
            int h = Math.max(1, root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File(activity.getCacheDir(), "screenshots");
            // The folder is created only when missing; if creation fails, the IOException lands in
            // the catch below and the user sees the failure toast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new java.io.IOException("no folder " + dir);
            }
            // The millisecond timestamp gives each capture its own file name, so an earlier shot
            // that is still being sent is not overwritten.
            File file = new File(dir, "screen_" + System.currentTimeMillis() + ".png");
            OutputStream out = new FileOutputStream(file);
            // The stream is closed even when compress throws, and the exception then still reaches
            // the outer catch.
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            Uri uri = DebugLog.toUri(file, activity);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Снимок экрана");
            // The receiving app gets read access only through this grant on the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Отправка снимка экрана"));
        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(activity, "Не удалось отправить снимок экрана", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmClearIni() {
        // A finishing activity can no longer host a dialog, so the request is dropped.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Очистить настройки")
                .setMessage("Все настройки экрана будут сброшены. Продолжить?")
                .setPositiveButton("Очистить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings are cleared only after the user confirms with the positive
                        // button; "Отмена" just closes the dialog.
                        IniPreferences.clear(true);
                        Toast.makeText(activity, "Настройки очищены", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
