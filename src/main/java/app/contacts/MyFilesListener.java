/*
 * Calls BaseActivity.openFiles for the user with argument 7. UserMenuListener attaches it only to
 * the current user's own menu, when public files are enabled. A null user does nothing.
 */
package app.contacts;

import android.view.View;

import contacts.AttachmentBase;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;

class MyFilesListener implements View.OnClickListener {

    final UserMenuListener menu;
    final AttachmentBase user;

    MyFilesListener(UserMenuListener menu, AttachmentBase user) {
        this.menu = menu;
        this.user = user;
    }

    @Override public void onClick(View view) {
        if(user==null) {
            return;
        }

        ContactsMainMenuActivity mainMenu=(ContactsMainMenuActivity)menu.fragment.getActivity();

        BaseActivity.openFiles(mainMenu, user, 7, null, null);
    }
}
