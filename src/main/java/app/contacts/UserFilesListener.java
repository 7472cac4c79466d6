/*
 * Opens the files shared with another user through BaseActivity.openFiles with argument 2.
 * UserMenuListener adds it only for users other than the current one, when public files are
 * enabled.
 */
package app.contacts;

import android.view.View;

import contacts.AttachmentBase;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;

class UserFilesListener implements View.OnClickListener {

    final UserMenuListener menu;
    final AttachmentBase user;

    UserFilesListener(UserMenuListener menu, AttachmentBase user) {
        this.menu = menu;
        this.user = user;
    }

    @Override public void onClick(View view) {
        if(user == null) {
            return;
        }

        ContactsMainMenuActivity mainMenu=(ContactsMainMenuActivity)menu.fragment.getActivity();

        BaseActivity.openFiles(mainMenu, user, 2, null, null);
    }
}
