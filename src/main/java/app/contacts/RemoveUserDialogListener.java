/*
 * On confirmation result 2, asks ContactActions to remove the owner's user from its group, with
 * the fragment's main handler as the handler argument. The pending event is kept in
 * deletedContactRef, so handleMessage can show a toast on failure.
 */
package app.contacts;

import java.lang.ref.SoftReference;

import contacts.ContactActions;
import core.ContactEvent;

import ru.talvovan.app_288000025707.utils.ConfirmDialog;

class RemoveUserDialogListener implements ConfirmDialog.ConfirmDialogListener {

    final RemoveUserListener m_owner;

    RemoveUserDialogListener(RemoveUserListener owner) {
        m_owner = owner;
    }

    @Override public void onResult(ConfirmDialog dialog, int resultCode) {
        if (resultCode == 2) {

            ContactEvent pendingAction = ContactActions.removeUserFromGroup(m_owner.user, m_owner.group, m_owner.menu.fragment.getMainHandler(), null);

            if (pendingAction != null) {
                ContactListFragment.deletedContactRef = new SoftReference<>(pendingAction);
            }
        }
    }
}
