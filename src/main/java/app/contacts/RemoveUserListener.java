/*
 * Asks for confirmation before a user is removed from a contact group. The dialog's answer goes to
 * RemoveUserDialogListener, which reads the user, group and fragment back from this object.
 */
package app.contacts;

import android.view.View;

import contacts.AttachmentBase;
import log.Session;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;

class RemoveUserListener implements View.OnClickListener {

    final UserMenuListener menu;
    final AttachmentBase user;
    final AttachmentBase group;

    RemoveUserListener(UserMenuListener menu, AttachmentBase user, AttachmentBase group) {
        this.menu = menu;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        if (user == null) {
            return;
        }

        // While Session reports no connection, the tap returns without a dialog or any message.
        if (!Session.isConnected()) {
            return;
        }

        ConfirmDialog dlg = new ConfirmDialog("Контакты", "Удалить пользователя из группы контактов?", 2, -1);

        DialogActivity.showDialog((BaseActivity) menu.fragment.getActivity(), dlg, new RemoveUserDialogListener(this), false);
    }
}
