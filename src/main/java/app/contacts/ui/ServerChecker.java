package app.contacts.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for the server name before a service screen opens. The caller's matcher sorts the typed
 * text into 0 (nothing typed), 1 (another server) or 2 (this server); the handler then gets this
 * class's status: STATUS_CONFIRMED (0) for this server, STATUS_WRONG (1) for another, STATUS_EMPTY
 * (2) when nothing was typed.
 */
public class ServerChecker {

    public static final int STATUS_CONFIRMED = 0;
    public static final int STATUS_WRONG = 1;
    public static final int STATUS_EMPTY = 2;

    public interface ServerMatcher {
        int classifyServer(String userInput);
    }

    public interface ResultHandler {
        void onCheckResult(int status);
    }

    public static void check(final Activity activity, final ServerMatcher matcher, final ResultHandler handler) {
        if (activity == null || activity.isFinishing() || matcher == null) {
            return;
        }
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint("Имя сервера");
        ViewUtils.applyTypeface(input);
        new AlertDialog.Builder(activity)
                .setTitle("Проверка сервера")
                .setMessage("Введите имя сервера")
                .setView(input)
                .setPositiveButton("Проверить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int status = toStatus(matcher.classifyServer(input.getText().toString()));
                        if (status == STATUS_WRONG) {
                            Toast.makeText(activity, "Имя сервера не совпадает", Toast.LENGTH_SHORT).show();
                        } else if (status == STATUS_EMPTY) {
                            Toast.makeText(activity, "Имя сервера не введено", Toast.LENGTH_SHORT).show();
                        }
                        if (handler != null) {
                            handler.onCheckResult(status);
                        }
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** The matcher's class (0 nothing typed, 1 another server, 2 this server) as a status. */
    private static int toStatus(int serverClass) {
        switch (serverClass) {
            case 2:
                return STATUS_CONFIRMED;
            case 1:
                return STATUS_WRONG;
            default:
                return STATUS_EMPTY;
        }
    }
}
