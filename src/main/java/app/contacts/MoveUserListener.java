/*
 * Opens the move-or-delete dialog for one contact and turns its answer into a queued contact
 * action. The click first checks that there is a user and a live activity. The dialog callback
 * then chooses among three calls: removal, a move to an existing group, or a move to a new group.
 * The pending event each call returns is kept in a static field of ContactListFragment.
 */
package app.contacts;

import android.view.View;

import java.lang.ref.SoftReference;

import app.contacts.ui.MoveFromContactsDialog;
import contacts.AttachmentBase;
import contacts.ContactActions;
import core.ContactEvent;
import ru.talvovan.app_288000025707.BaseActivity;

/**
 * "Move to group" entry of a contact's menu: the move-or-delete dialog for the user in its group;
 * the chosen move (to a listed or a new group) or removal is queued and remembered for the
 * fragment, whose message 15 reports a failure.
 */
class MoveUserListener implements View.OnClickListener {

    final UserMenuListener menu;
    final AttachmentBase user;
    final AttachmentBase group;

    MoveUserListener(UserMenuListener menu, AttachmentBase user, AttachmentBase group) {
        this.menu = menu;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        // With no user there is no element id to give the dialog, so the click does nothing.
        if (user == null) {
            return;
        }
        BaseActivity activity = menu.fragment.getMainActivity();
        // The dialog needs a live activity to attach to.
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        MoveFromContactsDialog.showMoveFromContactsDialog(activity, user.getElementId(), user, group,
                new MoveFromContactsDialog.MoveFromContactsListener() {
                    @Override
                    public void onGroupChosen(int action, AttachmentBase.ContactGroupItem newGroup, String groupName) {
                        // Action 0 removes the user from the group and action 1 moves it; any
                        // other action value changes nothing.
                        if (action == 0) {
                            ContactEvent pending = ContactActions.removeUserFromGroup(user, group, menu.fragment.getMainHandler(), null);
                            if (pending != null) {
                                // The soft reference can be cleared by the garbage collector under
                                // memory pressure, so code reading it must handle a null get().
                                ContactListFragment.deletedContactRef = new SoftReference<>(pending);
                            }
                        } else if (action == 1) {
                            // A null newGroup selects creating a group named groupName; otherwise
                            // the user moves to the listed group.
                            ContactEvent pending = newGroup != null
                                    ? ContactActions.moveToGroup(user, group, newGroup, menu.fragment.getMainHandler(), null)
                                    : ContactActions.moveToNewGroup(user, group, groupName, menu.fragment.getMainHandler(), null);
                            if (pending != null) {
                                ContactListFragment.movedContactRef = new SoftReference<>(pending);
                            }
                        }
                    }
                });
    }
}
