/*
 * Click handler for a group's delete menu item. It chooses the confirmation wording by whether the
 * group still has members and shows a ConfirmDialog through DialogActivity. The answer goes to a
 * DeleteGroupDialogListener, which reads the group and fragment back from this object.
 */
package app.contacts;

import android.view.View;

import contacts.AttachmentBase;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;

class DeleteGroupListener implements View.OnClickListener {

    final ContactListFragment fragment;
    final AttachmentBase group;

    DeleteGroupListener(ContactListFragment fragment, AttachmentBase group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override public void onClick(View view) {
        if(group==null) {
            return;
        }

        String question = "Удалить группу из контактов?";

        // Any non-zero member count switches to the wording that mentions users.
        if(group.getMemberCount() != 0) {
            question = "Удалить группу вместе с пользователями из контактов?";
        }

        ConfirmDialog dlg = new ConfirmDialog("Контакты", question, 2, -1);

        DialogActivity.showDialog((BaseActivity)fragment.getActivity(), dlg, new DeleteGroupDialogListener(this), false);
    }
}
