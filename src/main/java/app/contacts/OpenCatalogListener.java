/*
 * Starts UsersCatalogActivity from the fragment's activity and logs the start with a fixed label,
 * unless AccessRights reports the catalog as locked. UserMenuListener adds it only when the
 * catalog is enabled, like the catalog item in showGroupMenu.
 */
package app.contacts;

import android.content.Intent;
import android.view.View;

import access.AccessRights;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.UsersCatalogActivity;

class OpenCatalogListener implements View.OnClickListener {

    final UserMenuListener menu;

    OpenCatalogListener(UserMenuListener menu) {
        this.menu = menu;
    }

    @Override public void onClick(View view) {
        if(AccessRights.isCatalogLocked()) {
            return;
        }

        Intent intent = new Intent((ContactsMainMenuActivity)menu.fragment.getActivity(), UsersCatalogActivity.class);

        BaseActivity.startActivityLogged((ContactsMainMenuActivity)menu.fragment.getActivity(), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
    }
}
