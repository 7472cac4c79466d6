/*
 * Exercises the contacts tab of ContactsMainMenuActivity on a 400×1200 dp screen against the test
 * server's data. launch logs in, starts the activity as from the launcher and waits for at least
 * three groups. Tests act on views found by their text: find looks in the showing popup, then the
 * showing dialog, then the current screen. click climbs to the nearest view with a click listener,
 * and row climbs to the item view of the enclosing AdapterView. The screen field lets the same
 * helpers work in a catalog or user activity a test starts from a recorded intent. settle advances
 * the main looper 50 ms after actions, and count reads one integer from the local database to
 * check what an action stored or queued. Tests that call serve do so before launch, so the first
 * sync already brings the changed response.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.contacts.ui.AnimatorRegistry;
import database.CommandQueue;
import ru.talvovan.app_288000025707.AppTestBase;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.MarkEditActivity;
import ru.talvovan.app_288000025707.OneElementActivity;
import ru.talvovan.app_288000025707.OtherUserActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.TalvovanNotificationsActivity;
import ru.talvovan.app_288000025707.UsersCatalogActivity;

/** The contacts tab of the main menu, started from the launcher on the stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ContactsJobsTest extends AppTestBase {

    /**
     * Kept so a test can pause, stop and destroy the activity and launch again, to check what
     * survives a restart.
     */
    private ActivityController<ContactsMainMenuActivity> controller;
    /**
     * Set together with screen by launch; list() and the menu string lookups use it.
     */
    private ContactsMainMenuActivity activity;
    /** The screen the views are looked for in. */
    private android.app.Activity screen;

    // ---------------------------------------------------------------- list

    @Test
    public void listShowsGroupsAndUsersHidesOfflineAndKeepsExpansion() throws Exception {
        // The first launch shows three groups in adapter order, with members of the first two
        // groups listed.
        launch();
        assertEquals("[Коллеги, Друзья, Прочие контакты]", groupNames().toString());
        assertNotNull(find("Мария Смирнова"));
        assertNotNull(find("Анна Волкова"));

        View friends = row("Друзья");
        // performItemClick on a group header toggles it; the second group starts expanded, so this
        // collapses it and hides its member row.
        list().performItemClick(friends, list().getPositionForView(friends), 0);
        settle();
        assertNull(find("Анна Волкова"));

        // Hiding offline users removes an offline member of the first group while an online one in
        // it stays.
        shadowOf(activity).clickMenuItem(R.id.action_hide_offline);
        settle();
        assertNull(find("Мария Смирнова"));
        assertNotNull(find("Олег Кузнецов"));

        // A full teardown then relaunch: the collapsed second group, the expanded first group and
        // the hide-offline setting all come back.
        controller.pause().stop().destroy();
        launch();
        assertFalse(list().isGroupExpanded(1));
        assertTrue(list().isGroupExpanded(0));
        assertNull(find("Мария Смирнова"));
    }

    @Test
    public void closedGroupStaysClosedWhenTheGroupsChange() throws Exception {
        // The second group is collapsed, then the first is renamed through its menu dialog, which
        // reloads the groups; the second must still be collapsed after the reload.
        launch();
        View friends = row("Друзья");
        list().performItemClick(friends, list().getPositionForView(friends), 0);
        menuOf("Коллеги", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_rename_contact_group_name));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText("Работа");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> groupNames().contains("Работа"));
        assertFalse(list().isGroupExpanded(1));
    }

    // ---------------------------------------------------------------- group menu

    @Test
    public void groupMenuOfALinkedGroupOpensTheLinkedElement() throws Exception {
        // The server's group entry gains linked_type 4 and linked_id 100. Its menu then offers
        // four entries, each opening OneElementActivity on "4:100" with the start fragment given
        // in its pair. A group without a link offers none of them.
        serve("\"name\": \"Коллеги\", \"position\": 0,", "\"name\": \"Коллеги\", \"position\": 0, \"linked_type\": 4, \"linked_id\": 100,");
        launch();
        String[][] entries = {{"Информация о Новости компании", "Сведения"}, {"Канал Новости компании", "Форумы"},
                {"Пометки к Новости компании", "Пометки"}, {"Файлы Новости компании", "Файлы"}};
        // The menu is opened anew for every entry.
        for (String[] entry : entries) {
            menuOf("Коллеги", R.id.contactListGroupLayoutMenuImgBtnLayout);
            click(entry[0]);
            // getNextStartedActivity removes the intent it returns, so each loop step sees only
            // the one its own click started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(entry[0], OneElementActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("4:100", next.getStringExtra("bundle_param_element"));
            assertEquals(entry[1], next.getStringExtra("one_element_start_fragment"));
        }
        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        assertNull(find("Информация о Новости компании"));
    }

    @Test
    public void moveGroupKeepsTheMainGroupFirst() throws Exception {
        // The first group's menu has no move entry. For the second group, "to start" and "higher"
        // are absent because it sits right under the first. After "to the end" it is last; "to
        // start" then puts it second, behind the first group rather than before it.
        launch();
        menuOf("Коллеги", R.id.contactListGroupLayoutMenuImgBtnLayout);
        assertNull(find(activity.getString(R.string.action_move_contacts_group_in_list)));
        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_move_contacts_group_in_list));
        assertNull(find(activity.getString(R.string.action_move_item_to_list_start)));
        assertNull(find(activity.getString(R.string.action_move_item_in_list_higher)));
        click(activity.getString(R.string.action_move_item_to_list_end));
        waitFor("Друзья last", () -> groupNames().toString().equals("[Коллеги, Прочие контакты, Друзья]"));

        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_move_contacts_group_in_list));
        click(activity.getString(R.string.action_move_item_to_list_start));
        waitFor("Друзья second", () -> groupNames().toString().equals("[Коллеги, Друзья, Прочие контакты]"));
    }

    @Test
    public void renameGroupRejectsAnEmptyName() throws Exception {
        // The rename dialog is prefilled with the current name. A name of only spaces shows a
        // toast and queues no group_rename command. A real name changes the list and the elements
        // row with type -1, id 11, the group's element "-1:11".
        launch();
        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_rename_contact_group_name));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = findEdit(dialog.getWindow().getDecorView());
        assertEquals("Друзья", edit.getText().toString());
        edit.setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Название группы не может быть пустым", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM commands WHERE name = 'group_rename'"));

        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_rename_contact_group_name));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText("Семья");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> groupNames().contains("Семья"));
        assertEquals(1, count("SELECT COUNT(*) FROM elements WHERE type = -1 AND id = 11 AND name = 'Семья'"));
    }

    @Test
    public void addUserToGroupOpensTheCatalogWhereTheUserIsAdded() throws Exception {
        // The group menu opens UsersCatalogActivity with the group's element "-1:11" as its
        // default group, which the add dialog's spinner preselects. Choosing "other" with an
        // existing group name shows the error inside the still-open dialog. Going back to the list
        // choice and pressing OK adds user 5 to group 11.
        launch();
        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_add_user_contact_to_group_name));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsersCatalogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("-1:11", next.getStringExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT"));

        UsersCatalogActivity catalog = Robolectric.buildActivity(UsersCatalogActivity.class, next).setup().get();
        // screen is switched so find, click and row search the catalog instead of the contacts
        // activity.
        screen = catalog;
        settle();
        View spam = rowIn(catalog.getWindow().getDecorView(), "Рассылка");
        spam.findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        settle();
        click(catalog.getString(R.string.users_catalog_add_to_contacts));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Spinner spinner = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);
        assertEquals("Друзья", spinner.getSelectedItem());
        dialog.findViewById(R.id.addToContactsDialogRbOther).performClick();
        ((EditText) dialog.findViewById(R.id.addToContactsDialogGroupNameEdit)).setText("Коллеги");
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        assertEquals("Это название уже занято", ((TextView) dialog.findViewById(R.id.addToContactsDialogErrorCaption)).getText().toString());
        assertTrue(dialog.findViewById(R.id.addToContactsDialogErrorLayout).isShown());
        dialog.findViewById(R.id.addToContactsDialogRbFromList).performClick();
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        // Polled until the membership row appears in contact_members.
        waitFor("added", () -> count("SELECT COUNT(*) FROM contact_members WHERE group_id = 11 AND user_id = 5") == 1);
    }

    @Test
    public void catalogFromTheUserMenuSearchesLocallyThenOnTheServer() throws Exception {
        // The server's settings gain "catalog": "1" and the first launch syncs them. The activity
        // is then destroyed and Application.onCreate run again before a second launch. A local
        // search for "смир" keeps only the matching row; "Ещё" then asks the server, after which
        // the button is gone and the request log holds the catalog POST.
        serve("\"settings\": {", "\"settings\": {\"catalog\": \"1\", ");
        launch();
        controller.pause().stop().destroy();
        org.robolectric.RuntimeEnvironment.getApplication().onCreate();
        launch();
        menuOf("Мария Смирнова", R.id.ContactsUserMenuImgBtnLayout);
        click("Справочник и добавление контактов");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsersCatalogActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(UsersCatalogActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.usersCatalogSearchText)).setText("смир");
        settle();
        assertNotNull(find("Мария Смирнова"));
        assertNull(find("Олег Кузнецов"));
        click("Ещё");
        waitFor("server page", () -> find("Ещё") == null);
        assertTrue(server.getRequests().contains("POST /api/catalog/users"));
    }

    @Test
    public void catalogAvatarsShowTheNameInitialAndTheOwnRowNoAddMark() throws Exception {
        // The catalog shows a drawn letter in each placeholder avatar. The logged-in user's own
        // row hides the in-contacts status layout, while a row for a user outside the contacts
        // shows it.
        launch();
        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_add_user_contact_to_group_name));
        screen = Robolectric.buildActivity(UsersCatalogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("А", initial(row("Анна Волкова")));
        assertEquals("М", initial(row("Мария Смирнова")));
        assertEquals(View.GONE, row("Иван Петров").findViewById(R.id.ContactsUserInContactsStatusLayout).getVisibility());
        assertEquals(View.VISIBLE, row("Рассылка").findViewById(R.id.ContactsUserInContactsStatusLayout).getVisibility());
    }

    /** The letter the row's avatar placeholder draws. */
    private static String initial(View row) {
        // The drawable draws onto a Canvas with no bitmap, since the shadow canvas records draw
        // calls. Bounds of 96×96 give it a size, and the first recorded text event is the letter.
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        android.graphics.drawable.Drawable avatar = ((android.widget.ImageView) row.findViewById(R.id.ContactsUserPhoto)).getDrawable();
        avatar.setBounds(0, 0, 96, 96);
        avatar.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    @Test
    public void deleteGroupOnlyAfterConfirmation() throws Exception {
        // Cancel in the confirmation leaves no group_delete command queued. Pressing button 2
        // deletes the group, so two groups remain, and contact_members afterwards holds user 4 in
        // group 12.
        launch();
        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_delete_contacts_group_name));
        assertNotNull(find("Удалить группу вместе с пользователями из контактов?"));
        click("Отмена");
        assertEquals(0, count("SELECT COUNT(*) FROM commands WHERE name = 'group_delete'"));

        menuOf("Друзья", R.id.contactListGroupLayoutMenuImgBtnLayout);
        click(activity.getString(R.string.action_delete_contacts_group_name));
        confirm(2);
        waitFor("deleted", () -> groupNames().toString().equals("[Коллеги, Прочие контакты]"));
        assertEquals(1, count("SELECT COUNT(*) FROM contact_members WHERE group_id = 12 AND user_id = 4"));
    }

    // ---------------------------------------------------------------- user menu

    @Test
    public void userMenuOpensTheUsersPages() throws Exception {
        // A members list in the server data gains user 1. Every entry of the partner's menu opens
        // OtherUserActivity on "2:2" with the tab caption paired in entries. Another user's menu
        // has no forum entry. The own user's menu offers own info but neither move nor remove, and
        // "Мои файлы" opens on "2:1" with folder mode 7.
        serve("\"members\": [4]}", "\"members\": [4, 1]}");
        launch();
        String[][] entries = {{activity.getString(R.string.action_show_user_info), "Информация"},
                {activity.getString(R.string.action_messages_name), "Сообщения"},
                {activity.getString(R.string.action_show_user_forum), "Форум"},
                {activity.getString(R.string.action_show_user_marks), "Пометки"},
                {"Общие файлы с пользователем", "Файлы"}, {"Файлы пользователя", "Файлы"}};
        for (String[] entry : entries) {
            menuOf("Мария Смирнова", R.id.ContactsUserMenuImgBtnLayout);
            click(entry[0]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(entry[0], OtherUserActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("2:2", next.getStringExtra("bundle_param_element"));
            assertEquals(entry[1], next.getStringExtra("user_activity"));
        }

        menuOf("Олег Кузнецов", R.id.ContactsUserMenuImgBtnLayout);
        assertNull(find(activity.getString(R.string.action_show_user_forum)));

        menuOf("Иван Петров", R.id.ContactsUserMenuImgBtnLayout);
        assertNotNull(find(activity.getString(R.string.action_show_my_user_info)));
        assertNull(find(activity.getString(R.string.action_move_user_to_group_name)));
        assertNull(find(activity.getString(R.string.action_remove_user_from_contacts)));
        click("Мои файлы");
        Intent own = shadowOf(activity).getNextStartedActivity();
        assertEquals("2:1", own.getStringExtra("bundle_param_element"));
        assertEquals(7, own.getIntExtra("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0));
    }

    @Test
    public void moveUserToAnotherGroup() throws Exception {
        // Choosing another group by typing an existing name is refused with a toast. Switching to
        // the list shows the current group preselected; choosing the other group and pressing OK
        // moves user 2 from group 10 to group 11.
        launch();
        menuOf("Мария Смирнова", R.id.ContactsUserMenuImgBtnLayout);
        click(activity.getString(R.string.action_move_user_to_group_name));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Удалить или переместить контакт", ((TextView) dialog.findViewById(R.id.moveFromContactsDialogCaptionText)).getText().toString());
        dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        dialog.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
        ((EditText) dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Друзья");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        settle();
        assertEquals("Это название уже занято", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.moveFromContactsDialogRbFromList).performClick();
        Spinner spinner = dialog.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        assertEquals("Коллеги", spinner.getSelectedItem());
        // position throws if the caption is missing, so a wrong name fails here instead of
        // selecting -1.
        spinner.setSelection(position(spinner, "Друзья"));
        settle();
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        waitFor("moved", () -> count("SELECT COUNT(*) FROM contact_members WHERE group_id = 11 AND user_id = 2") == 1);
        assertEquals(0, count("SELECT COUNT(*) FROM contact_members WHERE group_id = 10 AND user_id = 2"));
    }

    @Test
    public void removeUserOnlyAfterConfirmation() throws Exception {
        // Confirming with button 2 removes user 3 from every group in the database before the row
        // leaves the list.
        launch();
        menuOf("Олег Кузнецов", R.id.ContactsUserMenuImgBtnLayout);
        click(activity.getString(R.string.action_remove_user_from_contacts));
        assertNotNull(find("Удалить пользователя из группы контактов?"));
        confirm(2);
        waitFor("removed", () -> count("SELECT COUNT(*) FROM contact_members WHERE user_id = 3") == 0);
        // the list changes when the sync's message about the groups arrives, a little after the database
        waitFor("row gone", () -> find("Олег Кузнецов") == null);
    }

    @Test
    public void longClickShowsThePublicNote() throws Exception {
        // One user gains a note and a note date. A long click on a user without a note returns
        // false, as no listener consumed it; on the noted user it shows the note caption, the text
        // and the date in day.month.year form.
        serve("\"name\": \"Анна Волкова\",", "\"name\": \"Анна Волкова\", \"note\": \"В отпуске до июня\", \"note_date\": \"2024-05-20 10:00\",");
        launch();
        assertFalse(find("Олег Кузнецов").performLongClick());
        assertTrue(find("Анна Волкова").performLongClick());
        settle();
        assertNotNull(find("Публичная заметка"));
        assertNotNull(find("В отпуске до июня"));
        assertNotNull(find("20.05.2024"));
    }

    @Test
    public void favouriteMessageMenuMarksFlagsRemindsAndRemoves() throws Exception {
        // The messages-with-user scope is marked favourite. Tapping the user opens their messages
        // tab with GO_BACK_BY_DEFAULT_ONLY_TAG set. In that chat the favourite message's menu has
        // no move up, and its entries mark, flag, clear the reminder and remove it from
        // favourites.
        serve("\"scope\": \"msgs_with_user\",", "\"scope\": \"msgs_with_user\", \"favorite\": 1,");
        launch();
        click("Мария Смирнова");
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("Сообщения", chat.getStringExtra("user_activity"));
        assertTrue(chat.getBooleanExtra("GO_BACK_BY_DEFAULT_ONLY_TAG", false));
        screen = Robolectric.buildActivity(OtherUserActivity.class, chat).setup().get();
        settle();

        messageMenu();
        assertNull(find("Подвинуть выше"));
        click("К пометке");
        assertEquals(MarkEditActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        messageMenu();
        click("Установить флажок");
        click("Зелёный");
        // count returns the first column of the first row, so here it reads MRK_TYPE itself: green
        // stores 5.
        assertEquals(5, count("SELECT MRK_TYPE FROM marks WHERE MRK_ID = 1"));

        // Exact alarms are allowed in the shadow before the reminder dialog opens; its delete
        // button then leaves MRK_REMIND at 0.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        messageMenu();
        click("Установить напоминание");
        ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogBtnDelete).performClick();
        settle();
        assertEquals(0, count("SELECT MRK_REMIND FROM marks WHERE MRK_ID = 1"));

        messageMenu();
        click("Удалить из избранного");
        assertNotNull(find("Убрать из избранного?"));
        confirm(2);
        // Waits until the commands table is empty, that is every queued command has left the local
        // queue, before the favourite flag is checked.
        waitFor("sent", () -> count("SELECT COUNT(*) FROM commands") == 0);
        assertEquals(0, count("SELECT MRK_FAVORITE FROM marks WHERE MRK_ID = 1"));
    }

    private void messageMenu() {
        // The message row is found by its text on screen, which the test has set to the chat
        // activity.
        row("Доброе утро! Отчёт готов?").findViewById(R.id.msgContextMenuImg).performClick();
        settle();
    }

    // ---------------------------------------------------------------- strips and badges

    @Test
    public void importantNotificationStripOpensTheNotification() throws Exception {
        // Tapping the important notification's text opens TalvovanNotificationsActivity with the
        // type caption and notification id 1.
        launch();
        click("Плановые работы на сервере в субботу");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TalvovanNotificationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Важные", next.getStringExtra("talvovan_notification_type"));
        assertEquals(1, next.getIntExtra("talvovan_notification_id", -1));
    }

    @Test
    public void alarmStripShowsDueRemindersAndOpensTheMarksTab() throws Exception {
        // With the server's reminder later than now there is no alarm strip. The reminder time is
        // then replaced by an earlier one and the local command queue cleared before the relaunch.
        // The strip appears with a count of 1, and tapping it shows the all_marks fragment and
        // detaches the contacts fragment.
        launch();
        assertNull(find(activity.getString(R.string.contacts_alarms_caption)));
        controller.pause().stop().destroy();
        serve("\"remind\": \"2030-01-15 09:00\"", "\"remind\": \"2024-01-15 09:00\"");
        CommandQueue.clearAll();
        launch();
        waitFor("alarm strip", () -> find(activity.getString(R.string.contacts_alarms_caption)) != null);
        assertEquals("1", ((TextView) activity.findViewById(R.id.contactlistAlarmAnimationCountText)).getText().toString());
        click(activity.getString(R.string.contacts_alarms_caption));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("main:all_marks"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("main:contacts").isDetached());
    }

    @Test
    public void unreadBadgesBlinkWhileTheListIsShown() throws Exception {
        // A user with one unread message has a badge registered for animation under key 333 while
        // the activity is resumed. After 800 ms of looper time the badge is still visible with
        // "1"; a user without unread messages keeps it GONE. Pausing removes the registration.
        launch();
        View oleg = row("Олег Кузнецов").findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
        View maria = row("Мария Смирнова").findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
        assertTrue(badgeRegistered(oleg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, oleg.getVisibility());
        assertEquals("1", ((TextView) oleg.findViewById(R.id.ContactsUserUnreadMsgsAnimationText)).getText().toString());
        assertEquals(View.GONE, maria.getVisibility());
        controller.pause();
        assertFalse(badgeRegistered(oleg));
    }

    /**
     * True only if some target under key 333 is a BadgeHolder whose badge field is this exact view
     * instance.
     */
    private static boolean badgeRegistered(View badge) {
        return AnimatorRegistry.targets.get(333).stream().anyMatch(t -> t instanceof holders.BadgeHolder
                && ((holders.BadgeHolder) t).badge == badge);
    }

    // ---------------------------------------------------------------- helpers

    private void launch() {
        // Runs logIn on every launch, including relaunches within one test.
        logIn();
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // screen and activity start as the same object; tests that open another activity reassign
        // only screen.
        screen = activity = controller.get();
        // Waits until the list view exists and its adapter reports at least three groups, so every
        // test starts with the groups loaded.
        waitFor("contacts", () -> list() != null && list().getExpandableListAdapter().getGroupCount() >= 3);
        settle();
    }

    private static void settle() {
        // Advancing 50 ms runs main-thread work posted or scheduled within that window, such as a
        // list refresh after a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private ExpandableListView list() {
        return activity.findViewById(R.id.contactsListView);
    }

    /**
     * settle runs first so a pending reload shows up in the names; each group object is read
     * through AttachmentBase.getDisplayName.
     */
    private List<String> groupNames() {
        settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getExpandableListAdapter().getGroupCount(); i++)
            names.add(((contacts.AttachmentBase) list().getExpandableListAdapter().getGroup(i)).getDisplayName());
        return names;
    }

    /**
     * The latest popup or dialog may already be closed, so each is added only while showing. Popup
     * first, then dialog, then screen: a caption in an open menu wins over the same text in the
     * list beneath.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing())
            roots.add(popup.getContentView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            roots.add(dialog.getWindow().getDecorView());
        roots.add(screen.getWindow().getDecorView());
        return roots;
    }

    /**
     * Returns null when no root contains the text; tests use that to assert an entry is absent.
     */
    private View find(String text) {
        for (View root : roots()) {
            View v = findIn(root, text);
            if (v != null)
                return v;
        }
        return null;
    }

    /**
     * Depth-first; returns the first EditText, which is enough for the rename dialog with its one
     * field.
     */
    private static EditText findEdit(View root) {
        if (root instanceof EditText)
            return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText v = findEdit(((ViewGroup) root).getChildAt(i));
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Clicks the text's nearest clickable view, as a tap on it would. */
    private void click(String text) {
        View v = find(text);
        assertNotNull("no view: " + text, v);
        // Stops at the root, whose parent is not a View, and clicks that view even if it has no
        // listener.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private View row(String text) {
        return rowIn(screen.getWindow().getDecorView(), text);
    }

    /**
     * Climbs until the parent is an AdapterView, giving the list item itself, on which the row's
     * buttons are then found by id.
     */
    private static View rowIn(View root, String text) {
        View v = findIn(root, text);
        assertNotNull("no row: " + text, v);
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        return v;
    }

    private void menuOf(String rowText, int buttonId) {
        row(rowText).findViewById(buttonId).performClick();
        settle();
    }

    /** Presses a button (by its result id) of the confirmation dialog. */
    private static void confirm(int button) {
        // Pressing clicks the latest dialog's view with that id, whether or not it is still
        // showing.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(button).performClick();
        settle();
    }

    private static int position(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i)))
                return i;
        throw new AssertionError("no item " + item);
    }

    /**
     * Returns -1 when the query yields no row, which tells an absent row apart from a stored 0.
     */
    private static int count(String sql) {
        Cursor c = CommandQueue.query(sql);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
