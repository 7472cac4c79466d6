/*
 * Opens the files screen for the given user through BaseActivity.openFiles with argument 3, on the
 * activity of the menu's fragment; a null user does nothing. UserFilesListener and MyFilesListener
 * differ only in that argument, using 2 and 7.
 */
package app.contacts;

import android.view.View;

import contacts.AttachmentBase;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;

class FilesOfUserListener implements View.OnClickListener {

    final UserMenuListener menu;
    final AttachmentBase user;

    FilesOfUserListener(UserMenuListener menu, AttachmentBase user) {
        this.menu = menu;
        this.user = user;
    }

    @Override public void onClick(View view) {
        if(user==null) {
            return;
        }

        ContactsMainMenuActivity mainMenu=(ContactsMainMenuActivity)menu.fragment.getActivity();

        BaseActivity.openFiles(mainMenu, user, 3, null, null);
    }
}
