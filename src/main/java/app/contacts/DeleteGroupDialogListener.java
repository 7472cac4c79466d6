/*
 * Handles the answer to the delete-group confirmation. On result code 2, the value
 * DeleteGroupListener builds the dialog with, it asks ContactActions to delete the owner's group
 * and stores the pending event in ContactListFragment.deletedGroupRef, so a failure can be
 * reported.
 */
package app.contacts;

import java.lang.ref.SoftReference;

import contacts.ContactActions;
import core.ContactEvent;

import ru.talvovan.app_288000025707.utils.ConfirmDialog;

class DeleteGroupDialogListener implements ConfirmDialog.ConfirmDialogListener {

    final DeleteGroupListener m_owner;

    DeleteGroupDialogListener(DeleteGroupListener owner) {
        m_owner = owner;
    }

    @Override public void onResult(ConfirmDialog dialog, int resultCode) {
        if (resultCode == 2) {

            ContactEvent pendingAction = ContactActions.deleteGroup(m_owner.group, m_owner.fragment.getMainHandler(), null);

            if (pendingAction != null) {
                ContactListFragment.deletedGroupRef = new SoftReference<>(pendingAction);
            }
        }
    }
}
