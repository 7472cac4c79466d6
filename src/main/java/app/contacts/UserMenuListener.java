/*
 * Builds and shows the context menu for a contact row. The clicked view's tag is parsed as
 * "userId;groupId", and both elements are looked up in ContactRepository. Items are chosen by
 * whether the user is the current session user, whether the user has a forum, and the files and
 * catalog flags. Each item gets a small listener object that keeps a reference back here to reach
 * the fragment and its activity.
 */
package app.contacts;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import log.Session;
import access.AccessRights;
import app.contacts.ui.ContextMenu;
import app.contacts.ui.ContextMenu.MenuItem2;
import app.contacts.ui.FeatureFlags;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

import text.StringUtils;

class UserMenuListener implements View.OnClickListener {

    /**
     * Every item listener reads this to reach the hosting activity and, for removal, the
     * fragment's main handler.
     */
    final ContactListFragment fragment;

    UserMenuListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view.getTag() == null) {
            return;
        }

        // A tag such as "12;3" gives userId 12 and groupId 3, and a missing part gives -1.
        String tag = view.getTag().toString();

        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);

        final int userId = tokenizer.nextInt(";", -1);
        final int groupId = tokenizer.nextInt(";", -1);

        // Only a negative userId stops here; a negative groupId is still looked up and passed on.
        if (userId < 0) {
            return;
        }

        AttachmentBase user = ContactRepository.findElement(userId, 2);
        AttachmentBase group = ContactRepository.findElement(groupId, -1);

        // forMyself switches the wording of the info, messages, forum and marks items. With the
        // checks below, it also hides move, remove and shared files for the current user.
        boolean forMyself = userId == Session.getCurrentUserId();

        ArrayList<MenuItem2> menuList = new ArrayList<>();

        final AttachmentBase finalUser = user;
        final AttachmentBase finalGroup = group;

        menuList.add(new MenuItem2(
                "@drawable;vmg_empty;vmg_context_menu_info",
                StringUtils.getString(forMyself ? R.string.action_show_my_user_info : R.string.action_show_user_info),
                new ShowUserInfoListener(this, user, userId)
        ));
        menuList.add(new MenuItem2(
                "@drawable;vmg_empty;vmg_new_messages",
                StringUtils.getString(forMyself ? R.string.action_my_messages_name : R.string.action_messages_name),
                new OpenMessagesListener(this, finalUser)
        ));

        // The forum item is added only when the user element exists and reports a forum.
        if (finalUser != null && finalUser.hasForum()) {
            menuList.add(new MenuItem2(
                    "@drawable;vmg_empty;vmg_forums_white",
                    StringUtils.getString(forMyself ? R.string.action_show_my_user_forum : R.string.action_show_user_forum),
                    new OpenForumListener(this, finalUser)
            ));
        }

        menuList.add(new MenuItem2(
                "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                StringUtils.getString(forMyself ? R.string.action_show_my_user_marks : R.string.action_show_user_marks),
                new ShowUserMarksListener(this, user, userId)
        ));

        boolean filesEnabled = FeatureFlags.isPublicFilesEnabled();

        // The two files conditions below exclude each other, so at most one files section appears:
        // shared files and the user's files for others, and own files for oneself.
        boolean itIsNotMyselfAndLocalFilesShouldBeShown = filesEnabled && userId != Session.getCurrentUserId();

        if (itIsNotMyselfAndLocalFilesShouldBeShown) {
            MenuItem2 filesForUser = new MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                    "Общие файлы с пользователем",
                    new UserFilesListener(this, finalUser)
            );

            filesForUser.sameSection = false;
            filesForUser.newSection = true;

            menuList.add(filesForUser);

            menuList.add(new MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_files_of_user",
                    "Файлы пользователя",
                    new FilesOfUserListener(this, finalUser)
            ));
        }

        boolean itIsMySelfAndLocalFilesShouldBeShown = filesEnabled && userId == Session.getCurrentUserId();

        if (itIsMySelfAndLocalFilesShouldBeShown) {
            MenuItem2 item = new MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_files_of_user",
                    "Мои файлы",
                    new MyFilesListener(this, finalUser)
            );

            item.sameSection = false;
            item.newSection = true;

            menuList.add(item);
        }

        // Records whether the move item opened a section, so delete can join it. Both use the same
        // condition, so delete always joins when shown.
        boolean attachedMenu = false;

        if (userId != Session.getCurrentUserId()) {
            MenuItem2 moveToGroup = new MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_move_from",
                    StringUtils.getString(R.string.action_move_user_to_group_name),
                    new MoveUserListener(this, finalUser, finalGroup)
            );

            moveToGroup.sameSection = false;
            moveToGroup.newSection = true;

            menuList.add(moveToGroup);

            attachedMenu = true;
        }

        if (userId != Session.getCurrentUserId()) {
            MenuItem2 deleteUser = new MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_delete",
                    StringUtils.getString(R.string.action_remove_user_from_contacts),
                    new RemoveUserListener(this, finalUser, finalGroup)
            );

            deleteUser.sameSection = attachedMenu;
            deleteUser.newSection = !attachedMenu;

            menuList.add(deleteUser);
        }

        // The catalog item always starts its own section and is added only when the catalog is
        // enabled.
        if (AccessRights.isCatalogEnabled()) {
            MenuItem2 openCatalog = new MenuItem2(
                    "@drawable;vmg_empty;vmg_com_app_icon_inverted",
                    "Справочник и добавление контактов",
                    new OpenCatalogListener(this)
            );

            openCatalog.sameSection = false;
            openCatalog.newSection = true;

            menuList.add(openCatalog);
        }

        BaseActivity activity = fragment.getMainActivity();

        Point realSize = activity.getScreenSize();

        // Anchored at the tapped view and sized to the activity's screen and insets, with the
        // final flag false, as for the group menu's top level.
        ContextMenu.show(menuList, activity, view, realSize.x, realSize.y, activity.getTopInset(), activity.getBottomInset(), false);
    }
}
