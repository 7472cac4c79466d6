/*
 * Opens the user's forum by passing both the element id and the linked id. UserMenuListener adds
 * it only when the user has a forum; a null user is ignored.
 */
package app.contacts;

import android.view.View;

import contacts.AttachmentBase;

import ru.talvovan.app_288000025707.ContactsMainMenuActivity;

class OpenForumListener implements View.OnClickListener {

    final UserMenuListener menu;
    final AttachmentBase user;

    OpenForumListener(UserMenuListener menu, AttachmentBase user) {
        this.menu = menu;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) {
            return;
        }

        ((ContactsMainMenuActivity) menu.fragment.getActivity()).openUserForum(user.getElementId(), user.getLinkedId(), true);
    }
}
