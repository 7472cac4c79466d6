/*
 * Opens the message screen for the user's element id through the hosting ContactsMainMenuActivity;
 * a null user is ignored.
 */
package app.contacts;

import android.view.View;

import contacts.AttachmentBase;

import ru.talvovan.app_288000025707.ContactsMainMenuActivity;

class OpenMessagesListener implements View.OnClickListener {

    final UserMenuListener menu;
    final AttachmentBase user;

    OpenMessagesListener(UserMenuListener menu, AttachmentBase user) {
        this.menu = menu;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) {
            return;
        }

        ((ContactsMainMenuActivity) menu.fragment.getActivity()).openMessages(user.getElementId(), true);
    }
}
