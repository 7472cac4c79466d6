/*
 * Shows user info for the numeric userId taken from the row tag, not the element's own id. The
 * user object is only checked for null, so an id with no repository element does nothing.
 */
package app.contacts;

import android.view.View;

import contacts.AttachmentBase;

import ru.talvovan.app_288000025707.ContactsMainMenuActivity;

class ShowUserInfoListener implements View.OnClickListener {

    final UserMenuListener menu;
    final AttachmentBase user;
    final int userId;

    ShowUserInfoListener(UserMenuListener menu, AttachmentBase user, int userId) {
        this.menu = menu;
        this.user = user;
        this.userId = userId;
    }

    @Override
    public void onClick(View view) {
        if (user == null) {
            return;
        }

        ((ContactsMainMenuActivity) menu.fragment.getActivity()).showUserInfo(userId, true);
    }
}
