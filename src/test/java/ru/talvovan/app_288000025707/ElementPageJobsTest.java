/*
 * Robolectric tests for the page of one user (OtherUserActivity) and the page of one channel
 * (OneElementActivity), plus the VMG drawable demo and the charts page. Most tests go through the
 * main menu: a menu call records an intent, and open() builds that intent into an activity whose
 * controller is kept in page, so later steps can pause it, resume it or send it a new intent.
 * Tests switch sections by tab, options item, header tap or back, and read the shown fragment's
 * texts. After each action that reaches the server, they wait for the local commands table to
 * empty before checking the result.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import app.contacts.ChatBaseFragment;
import app.contacts.ElementInfoFragment;
import app.contacts.MessagesFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserMessagesFragment;
import app.contacts.OtherUserPublicFilesFragment;
import app.counters.ComplexSchemeSettings;
import contacts.ContactRepository;
import fragments.OtherUserInfoFragment;

/** A user's page (OtherUserActivity) and an element's page (OneElementActivity), VMG demo and charts. */
@RunWith(RobolectricTestRunner.class)
public class ElementPageJobsTest extends AppTestBase {

    /**
     * The main menu is created on first use by userPage and then reused, so every page opened by
     * one test starts from the same menu.
     */
    private ContactsMainMenuActivity menu;
    /**
     * Controller of the most recently opened user page, kept for the pause, resume and newIntent
     * calls made later in a test.
     */
    private ActivityController<OtherUserActivity> page;

    private OtherUserActivity open(Intent started) {
        // Fails at once if the intent starts some other screen.
        assertEquals(OtherUserActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the page through create, start and resume.
        page = Robolectric.buildActivity(OtherUserActivity.class, started).setup();
        idle();
        return page.get();
    }

    /** Opens a user's page with one of the main menu's calls. */
    private OtherUserActivity userPage(Consumer<ContactsMainMenuActivity> call) {
        if (menu == null)
            menu = mainMenu();
        call.accept(menu);
        // Robolectric only records the start, so the page is built from the intent the menu call
        // produced.
        return open(shadowOf(menu).getNextStartedActivity());
    }

    private static String pageText(Fragment fragment) {
        return texts(fragment.getView());
    }

    private static View tab(Activity activity, int tabLayoutId, int index) {
        // Returns the tab's custom view, which holds the unread-count badge; clicking it switches
        // the section.
        return ((TabLayout) activity.findViewById(tabLayoutId)).getTabAt(index).getCustomView();
    }

    /** Picks an option of the screen's options menu, as the user does. */
    private static void option(BaseActivity activity, int id) {
        // The item is looked up in the options menu Robolectric built, so an id missing from the
        // menu fails the assertion instead of being selected anyway.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertNotNull("option " + id, item);
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Presses the button with the given text in the latest dialog. */
    private static void answer(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The search covers the whole dialog window, so it finds a button by its text in any kind
        // of dialog; on failure the message lists every text in the window.
        View v = findIn(dialog.getWindow().getDecorView(), button);
        assertNotNull(button + " in " + texts(dialog.getWindow().getDecorView()), v);
        v.performClick();
        idle();
    }

    private static void waitSent(String what) {
        // The wait ends when the local commands table holds no rows.
        waitFor(what, () -> ContactRepository.queryInt("SELECT COUNT(*) FROM commands") == 0);
    }

    @Test
    public void mainMenuOpensUserPageAtSection() {
        // User 2 opened at messages: the fragment shows a message text, there are six tabs, and
        // the header shows the user's name.
        OtherUserActivity a = userPage(m -> m.openMessages(2, false));
        assertTrue(a.getCurrentFragment() instanceof MessagesFragment);
        assertTrue(pageText(a.getCurrentFragment()).contains("Доброе утро! Отчёт готов?"));
        // messages, feed, public files, marks, info, reminders
        assertEquals(6, ((TabLayout) a.findViewById(R.id.activityOtherUserPagerTabLayout)).getTabCount());
        assertEquals("Мария Смирнова", ((TextView) a.findViewById(R.id.AppBarUserName)).getText().toString());

        a = userPage(m -> m.showUserInfo(2, false));
        assertTrue(a.getCurrentFragment() instanceof OtherUserInfoFragment);
        // The info section's texts begin with the name and the type.
        assertTrue(pageText(a.getCurrentFragment()).startsWith("Мария Смирнова|Тип: пользователь|"));
        assertTrue(pageText(a.getCurrentFragment()).contains("Статус: В отпуске до 20-го"));

        a = userPage(m -> m.openUserForum(2, 0, false));
        // openUserForum for user 2 shows a ChatBaseFragment.
        assertTrue(a.getCurrentFragment() instanceof ChatBaseFragment);

        a = userPage(m -> m.showUserMarks(2, false));
        assertTrue(a.getCurrentFragment() instanceof OtherUserMarksFragment);
        assertTrue(pageText(a.getCurrentFragment()).contains("Проверить отчёт Марии"));

        // Олег has no feed: no feed tab, and his forum opens nothing else than the first page
        a = userPage(m -> m.openUserForum(3, 0, false));
        assertEquals(5, ((TabLayout) a.findViewById(R.id.activityOtherUserPagerTabLayout)).getTabCount());
        assertTrue(a.getCurrentFragment() instanceof MessagesFragment);
    }

    @Test
    public void userInfoShowsTheStatusOfAUserOnline() throws Exception {
        // The served data gives the online user 3 a status text, which the info section must show
        // after Статус.
        serve("\"ex_status\": \"\", \"online\": true", "\"ex_status\": \"На совещании\", \"online\": true");
        OtherUserActivity a = userPage(m -> m.showUserInfo(3, false));
        assertTrue(pageText(a.getCurrentFragment()).contains("Статус: На совещании"));
    }

    @Test
    public void tabsShowBadgeAndKeepPagesWhenSwitching() {
        // Олег has one unread message: its count is on the messages tab
        OtherUserActivity a = userPage(m -> m.openMessages(3, false));
        View messagesTab = tab(a, R.id.activityOtherUserPagerTabLayout, 0);
        assertEquals(View.VISIBLE, messagesTab.findViewById(R.id.tabWithNumberRelativeLayout).getVisibility());
        assertEquals("1", ((TextView) messagesTab.findViewById(R.id.tabWithNumberCountText)).getText().toString());

        // The fragment objects are kept so that assertSame can prove that switching back reuses
        // each page instead of creating a new one.
        Fragment messages = a.getCurrentFragment();
        tab(a, R.id.activityOtherUserPagerTabLayout, 2).performClick();
        idle();
        Fragment marks = a.getCurrentFragment();
        assertTrue(marks instanceof OtherUserMarksFragment);
        messagesTab.performClick();
        idle();
        assertSame(messages, a.getCurrentFragment());
        tab(a, R.id.activityOtherUserPagerTabLayout, 2).performClick();
        idle();
        assertSame(marks, a.getCurrentFragment());
        // the last tab: the user's reminders and mark
        tab(a, R.id.activityOtherUserPagerTabLayout, 4).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof OtherUserMessagesFragment);
    }

    @Test
    public void pageOfUnknownElementCloses() {
        menu = mainMenu();
        // a user page for a key of another type, an element page for an element not stored
        assertTrue(open(new Intent(menu, OtherUserActivity.class).putExtra("bundle_param_element", "4:100")).isFinishing());
        Intent element = new Intent(menu, OneElementActivity.class).putExtra("bundle_param_element", "4:999");
        // Element 4:999 is not stored, so the element page finishes during setup.
        assertTrue(Robolectric.buildActivity(OneElementActivity.class, element).setup().get().isFinishing());
    }

    @Test
    public void backWalksSectionHistoryThenBackIconGoesToMainMenuTab() {
        OtherUserActivity a = userPage(m -> m.openMessages(2, false));
        // Two options switch sections one after another; back then walks these switches in
        // reverse, first to marks and then to messages.
        option(a, 10018);
        option(a, 10019);
        assertTrue(a.getCurrentFragment() instanceof OtherUserInfoFragment);
        a.onBackPressed();
        idle();
        assertTrue(a.getCurrentFragment() instanceof OtherUserMarksFragment);
        a.onBackPressed();
        idle();
        assertTrue(a.getCurrentFragment() instanceof MessagesFragment);
        // While there is history, back changes the section instead of closing the page.
        assertFalse(a.isFinishing());

        // The up icon starts the main menu on the tab named by getStartTabValue for
        // messages_last_fragment.
        shadowOf(a).clickMenuItem(android.R.id.home);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactsMainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ContactsMainMenuActivity.getStartTabValue("messages_last_fragment"), next.getStringExtra("start_tab_activity"));
        // the history is used up: back closes the page
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // opened with "back here": the back icon only closes the page
        a = userPage(m -> m.openMessages(2, true));
        // With true as the last argument of openMessages, the up icon only finishes the page and
        // starts nothing.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void headerTapShowsInfoAndNewIntentRetargets() {
        OtherUserActivity a = userPage(m -> m.openMessages(2, false));
        // Tapping the name in the header switches to the info section.
        a.findViewById(R.id.AppBarUserName).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof OtherUserInfoFragment);

        // A new intent to the running page moves it to the section named in user_activity; no new
        // activity is built.
        page.newIntent(new Intent(a, OtherUserActivity.class).putExtra("bundle_param_element", "2:2")
                .putExtra("user_activity", a.getString(R.string.action_marks_with_user)));
        idle();
        assertTrue(a.getCurrentFragment() instanceof OtherUserMarksFragment);
    }

    @Test
    public void remindersSectionStartsReminderAndMarkScreens() {
        menu = mainMenu();
        OtherUserActivity a = open(new Intent(menu, OtherUserActivity.class).putExtra("bundle_param_element", "2:2")
                .putExtra("user_activity", menu.getString(R.string.action_reminders_with_user)));
        Fragment reminders = a.getCurrentFragment();
        assertTrue(reminders instanceof OtherUserMessagesFragment);
        assertTrue(pageText(reminders).contains("Создать пометку"));
        page.pause().resume(); // back on the page from another screen
        idle();

        reminders.getView().findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        Intent reminder = shadowOf(a).getNextStartedActivity();
        assertEquals(OneReminderActivity.class.getName(), reminder.getComponent().getClassName());
        // objectID carries 2, the id in the page's element key 2:2.
        assertEquals(2, reminder.getIntExtra("objectID", -1));
        page.pause(); // the page waits behind the screen and comes back after it
        OneReminderActivity reminderScreen = Robolectric.buildActivity(OneReminderActivity.class, reminder).setup().get();
        assertFalse(reminderScreen.isFinishing());
        reminderScreen.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
        PopupMenu presets = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the fourth preset by calling the popup's click listener directly with item 3.
        shadowOf(presets).getOnMenuItemClickListener().onMenuItemClick(presets.getMenu().getItem(3));
        ((TextView) reminderScreen.findViewById(R.id.oneReminderText)).setText("Поздравить Марию");
        reminderScreen.findViewById(R.id.oneReminderBtnSave).performClick();
        // Resumes the page as if the user came back from the reminder screen.
        page.resume();
        idle();

        reminders.getView().findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        Intent mark = shadowOf(a).getNextStartedActivity();
        assertEquals(OneAttOnActivity.class.getName(), mark.getComponent().getClassName());
        assertEquals(37, mark.getIntExtra("oosubtype", -1));
        page.pause();
        OneAttOnActivity markScreen = Robolectric.buildActivity(OneAttOnActivity.class, mark).setup().get();
        ((TextView) markScreen.findViewById(R.id.oneAttOnActText)).setText("Позвонить в среду");
        markScreen.findViewById(R.id.oneAttOnActRadioBtnImportant).performClick();
        markScreen.findViewById(R.id.oneAttOnActBtnSet).performClick();
        page.resume();
        idle();
        // Saving the mark finishes its screen, and the resumed page shows the new text.
        assertTrue(markScreen.isFinishing());
        assertTrue(pageText(reminders).contains("Позвонить в среду"));
        for (int id : new int[] {R.id.otherUserRemindersAttentionOnImg, R.id.otherUserRemindersAttentionOnText,
                R.id.otherUserRemindersReminderImg, R.id.otherUserRemindersReminderTimeText, R.id.otherUserReminderLayoutRealReminderText}) {
            // Each icon and text of the reminders block must have a width and height above zero
            // after layout; being present in the layout is not enough.
            View v = reminders.getView().findViewById(id);
            assertTrue(v + " is seen", v.getWidth() > 0 && v.getHeight() > 0);
        }
    }

    @Test
    public void remindersTabShowsTheReminderDate() {
        menu = mainMenu();
        OtherUserActivity a = open(new Intent(menu, OtherUserActivity.class).putExtra("bundle_param_element", "2:3")
                .putExtra("user_activity", menu.getString(R.string.action_reminders_with_user)));
        String text = pageText(a.getCurrentFragment());
        // The reminders section of element 2:3 must state the reminder's date; the failure message
        // shows the full text.
        assertTrue(text, text.contains("Установлено напоминание на 14.06.2024"));
    }

    @Test
    public void userSubscriptionAndReadTrackingAreSetAfterSync() {
        OtherUserActivity a = userPage(m -> m.openUserForum(2, 0, false));
        // The option's caption tracks the subscription, and it changes only after the command has
        // been sent and the page has updated.
        assertEquals("Подписаться на канал", a.getOptionCaption(10010));
        option(a, 10010);
        waitSent("subscription");
        waitFor("subscribed", () -> "Отписаться от канала".equals(a.getOptionCaption(10010)));
        option(a, 10011);
        // Turning read tracking on asks first, and Включить confirms it.
        answer("Включить");
        waitSent("read tracking");
        waitFor("read tracking ticked", () -> a.isOptionTicked(10011));
    }

    @Test
    public void userOverflowActionsReachServer() {
        OtherUserActivity a = userPage(m -> m.showUserInfo(2, false));
        assertEquals("Удалить из контактов", a.getOptionCaption(10007));
        // For a contact, this option opens the move dialog; choosing another, new group named
        // Соседи moves the user there, and the info section then shows that group.
        option(a, 10007);
        Dialog move = ShadowDialog.getLatestDialog();
        move.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        move.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
        ((TextView) move.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Соседи");
        move.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        waitSent("move to a new group");
        waitFor("in the new group", () -> pageText(a.getCurrentFragment()).contains("в группе \"Соседи\""));

        option(a, 10007);
        // Used again, the option's dialog offers removal from the group; after OK the user is no
        // longer a contact, so the caption becomes Добавить в контакты.
        answer("Удалить из группы");
        ShadowDialog.getLatestDialog().findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        waitSent("removal from the group");
        waitFor("not a contact", () -> "Добавить в контакты".equals(a.getOptionCaption(10007)));

        option(a, 10020);
        // The complaint's toast is checked before the wait for the command to be sent.
        assertEquals("Жалоба на пользователя отправлена", ShadowToast.getTextOfLatestToast());
        waitSent("complaint");

        option(a, 10021);
        // Blacklisting asks for confirmation; after the server answers, the caption flips and the
        // info section shows the blacklist flag.
        answer("Да");
        waitSent("blacklist");
        waitFor("blacklisted", () -> "Убрать из черного списка".equals(a.getOptionCaption(10021)));
        assertTrue(pageText(a.getCurrentFragment()).contains("Черный список: да"));

        option(a, 10007);
        // For a user who is no longer a contact, the same option still opens a dialog; on failure
        // the message lists that dialog's texts.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()), ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void channelPageBadgeAndOptions() {
        menu = mainMenu();
        // openChannel records an intent for the element page of channel 100 of type 4, and the
        // test builds the page from it by hand.
        BaseActivity.openChannel(menu, ContactRepository.findElement(100, 4));
        Intent started = shadowOf(menu).getNextStartedActivity();
        ActivityController<OneElementActivity> controller = Robolectric.buildActivity(OneElementActivity.class, started).setup();
        OneElementActivity a = controller.get();
        idle();
        // The channel opens on its feed, and the feed tab's badge shows 1.
        Fragment feed = a.elementController.getCurrentFragment();
        assertTrue(feed instanceof ChatBaseFragment);
        assertTrue(pageText(feed).contains("Итоги квартала"));
        View feedTab = tab(a, R.id.activityOneElementPagerTabLayout, 1);
        assertEquals("1", ((TextView) feedTab.findViewById(R.id.tabWithNumberCountText)).getText().toString());

        // Marking all as read clears the badge only after the command has been sent and the page
        // has refreshed.
        option(a, 10025);
        waitSent("mark all read");
        waitFor("badge cleared", () -> feedTab.findViewById(R.id.tabWithNumberRelativeLayout).getVisibility() == View.GONE);

        assertEquals("Отписаться от канала", a.getOptionCaption(10023));
        option(a, 10023);
        waitSent("unsubscription");
        waitFor("unsubscribed", () -> "Подписаться на канал".equals(a.getOptionCaption(10023)));

        option(a, 10024);
        answer("Включить");
        // Whether read tracking is on is checked through ComplexSchemeSettings, not on screen.
        waitFor("read tracking on", () -> ComplexSchemeSettings.isEnabledFor(4, 100));

        option(a, 10030);
        // After the first option, the second opens a dialog that offers a new mark folder.
        option(a, 10026);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Новая папка пометок"));

        // As on a user page, tapping the header name shows the info section.
        a.findViewById(R.id.AppBarUserName).performClick();
        idle();
        assertTrue(a.elementController.getCurrentFragment() instanceof ElementInfoFragment);
        assertTrue(texts(a.elementController.getCurrentFragment().getView()).contains("Тип: канал"));

        controller.newIntent(new Intent(a, OneElementActivity.class).putExtra("bundle_param_element", "4:100")
                .putExtra("one_element_start_fragment", a.getString(R.string.action_element_forums)));
        idle();
        // A new intent asking for the forums section leaves the page on the same feed fragment
        // object.
        assertSame(feed, a.elementController.getCurrentFragment());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp")
    public void channelPageUnderlinesNoTabButTheShownOne() {
        menu = mainMenu();
        BaseActivity.openChannel(menu, ContactRepository.findElement(100, 4));
        OneElementActivity a = Robolectric.buildActivity(OneElementActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        // The first draw lays the page out before the tab is tapped.
        draw(a);
        // tabs: messages (not a page of a channel), feed, files, marks, info; the user taps info
        tab(a, R.id.activityOneElementPagerTabLayout, 4).performClick();
        idle();
        assertTrue(a.elementController.getCurrentFragment() instanceof ElementInfoFragment);
        Bitmap screen = draw(a);
        TabLayout tabs = a.findViewById(R.id.activityOneElementPagerTabLayout);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        int[] at = new int[2];
        tabs.getLocationInWindow(at);
        // bottom is the last pixel row inside the tab layout, where a selection line would be
        // drawn; each x is one pixel into its tab, shifted by the layout's position in the window.
        int bottom = at[1] + tabs.getHeight() - 1;
        // the marks tab's bottom edge carries no selection line: it looks like the messages tab's
        assertEquals(screen.getPixel(at[0] + strip.getChildAt(0).getLeft() + 1, bottom),
                screen.getPixel(at[0] + strip.getChildAt(3).getLeft() + 1, bottom));
    }

    @Test
    public void channelInfoShowsTheSubscription() {
        menu = mainMenu();
        // showElementInfo opens the channel page directly on its info section.
        BaseActivity.showElementInfo(menu, ContactRepository.findElement(100, 4));
        OneElementActivity a = Robolectric.buildActivity(OneElementActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(pageText(a.elementController.getCurrentFragment()).contains("Подписка: оформлена"));
    }

    @Test
    public void markEditResultShowsTheMark() {
        menu = mainMenu();
        menu.showUserMarks(2, false);
        // A search string that matches nothing hides the user's mark before any editor result
        // arrives.
        Intent started = shadowOf(menu).getNextStartedActivity().putExtra("marks_search_string", "нет такой");
        OtherUserActivity a = open(started);
        assertFalse(pageText(a.getCurrentFragment()).contains("Проверить отчёт Марии"));
        // The mark's local increment id is the value an editor result carries back.
        int incId = ContactRepository.queryInt("SELECT MRK_INC_ID FROM marks WHERE MRK_TEXT = ?", "Проверить отчёт Марии");
        // the editor closed without saving: the search stays
        shadowOf(a).callOnActivityResult(3113, Activity.RESULT_CANCELED, new Intent().putExtra("mark_edit_increment_id_param", incId));
        idle();
        assertFalse(pageText(a.getCurrentFragment()).contains("Проверить отчёт Марии"));
        // With RESULT_OK for that id, the mark shows in the section again.
        shadowOf(a).callOnActivityResult(3113, Activity.RESULT_OK, new Intent().putExtra("mark_edit_increment_id_param", incId));
        idle();
        assertTrue(pageText(a.getCurrentFragment()).contains("Проверить отчёт Марии"));
    }

    @Test
    public void publicFilesUploadResultSendsTheFile() throws Exception {
        OtherUserActivity a = userPage(m -> m.openMessages(2, false));
        // This option switches to the public files section, which then lists the server folder.
        option(a, 10016);
        Fragment files = a.getCurrentFragment();
        assertTrue(files instanceof OtherUserPublicFilesFragment);
        waitFor("folder listed", () -> pageText(files).contains("shared_plan.txt"));
        files.getView().findViewById(R.id.webdavPublicFilesUploadFileImgLayout).performClick();
        // Tapping upload starts a picker for a result, with request code 118.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(118, pick.requestCode);
        // nothing picked: nothing sent
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle();
        files.getView().findViewById(R.id.webdavPublicFilesUploadFileImgLayout).performClick();
        pick = shadowOf(a).getNextStartedActivityForResult();

        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "заметки".getBytes(StandardCharsets.UTF_8));
        // A real temporary file is returned through a file URI; the upload shows on the server as
        // a PUT request ending with the file's name.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("upload", () -> server.getRequests().stream().anyMatch(r -> r.startsWith("PUT ") && r.endsWith(file.getName())));
        // Exactly one PUT in all proves that the cancelled pick sent nothing.
        assertEquals(1, server.getRequests().stream().filter(r -> r.startsWith("PUT ")).count());
    }

    @Test
    public void shareLocationWithoutPlayServicesStaysRequested() throws Exception {
        OtherUserActivity a = userPage(m -> m.openMessages(2, false));
        a.requestLocation();
        // There is no condition to wait on here, so twenty rounds of idle and a 50 ms sleep, about
        // one second, give the background check time to finish.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
        // the settings check fails with "API not available" (17): neither a resolution nor the
        // "change your settings" notice, the request stays pending
        assertTrue(a.isLocationRequested());
        // A count of zero rules out every toast, the settings notice included.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void vmgDemoListsDrawablesAndScales() {
        FontTestActivity fonts = Robolectric.buildActivity(FontTestActivity.class).setup().get();
        // The VMG demo is reached from the font test screen's button, and is built from the intent
        // that click records.
        fonts.findViewById(R.id.activityFontTestVMG).performClick();
        Intent started = shadowOf(fonts).getNextStartedActivity();
        VMGDemoActivity a = Robolectric.buildActivity(VMGDemoActivity.class, started).setup().get();
        ListView list = a.findViewById(R.id.vmgDemoListView);
        assertTrue(list.getAdapter().getCount() > 10);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row shows its adapter item as the file name.
            assertEquals(list.getAdapter().getItem(i), ((TextView) row.findViewById(R.id.vmgImageFileName)).getText().toString());
        }
        int width = list.getAdapter().getView(0, null, list).findViewById(R.id.vmgImageView).getLayoutParams().width;
        assertTrue(width > 0);
        a.findViewById(R.id.vmgDemoBtnInc).performClick();
        assertEquals("110%", ((TextView) a.findViewById(R.id.vmgDemoCurrValue)).getText().toString());
        // One increase sets the scale to 110%, and the image width becomes width*110/100
        // truncated; a width of 200 px, for example, becomes 220.
        assertEquals((int) (width * 110 / 100f), list.getAdapter().getView(0, null, list).findViewById(R.id.vmgImageView).getLayoutParams().width);
        // the scale goes down to 10% and no further
        for (int i = 0; i < 12; i++)
            a.findViewById(R.id.vmgDemoBtnDec).performClick();
        // If each step is 10 points, as the single increase from 100% to 110% shows, ten decreases
        // already reach 10%; the two extra decreases show that the scale stops there.
        assertEquals("10%", ((TextView) a.findViewById(R.id.vmgDemoCurrValue)).getText().toString());
    }

    @Test
    public void chartsListShowsGivenPage() {
        Intent intent = new Intent().putExtra("CHARTS_LIST_HTML_TAG", "<html><body>Продажи</body></html>");
        ChartsListActivity a = Robolectric.buildActivity(ChartsListActivity.class, intent).setup().get();
        android.webkit.WebView web = a.findViewById(R.id.activityChartsListWebView);
        // The HTML from CHARTS_LIST_HTML_TAG is loaded unchanged, with server_base_url as the base
        // URL, so relative links in the page resolve against it.
        assertEquals("<html><body>Продажи</body></html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(a.getString(R.string.server_base_url), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }
}
