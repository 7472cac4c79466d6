/*
 * Shows a single-field rename dialog for a group and, when the entered name is usable, hands it to
 * ContactActions.renameGroup; the dialog itself keeps no state beyond the captured old name and
 * the edit field.
 */
package app.contacts.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import contacts.AttachmentBase;
import contacts.ContactActions;

/**
 * Dialogs about contact groups.
 */
public class GroupDialogs {

    /**
     * Asks for a new name of the group, prefilled with the current one. A changed, non-blank name
     * is sent as a rename action; its completion goes to handler (may be null).
     */
    public static void showRenameDialog(final Activity activity, final AttachmentBase group, final Handler handler) {
        // A finishing activity can no longer host a dialog, so nothing is shown then.
        if (activity == null || group == null || activity.isFinishing()) {
            return;
        }
        // A group without a display name starts from an empty field, and "" is also what the
        // entered name is compared against.
        final String oldName = group.getDisplayName() != null ? group.getDisplayName() : "";
        final EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edit.setText(oldName);
        // Puts the cursor after the prefilled text so typing continues the name.
        edit.setSelection(oldName.length());

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
        FrameLayout frame = new FrameLayout(activity);
        // 20 dp on the sides and half that above keeps the field off the dialog edges; the bottom
        // gets no padding.
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(edit);

        new AlertDialog.Builder(activity)
                .setTitle("Переименовать группу")
                .setView(frame)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are dropped, so "  Team " is checked and sent as
                        // "Team".
                        String name = edit.getText().toString().trim();
                        if (name.length() == 0) {
                            Toast.makeText(activity, "Название группы не может быть пустым", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only a name differing from the prefilled text triggers a rename.
                        if (!name.equals(oldName)) {
                            ContactActions.renameGroup(group, name, handler, null);
                        }
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
