/*
 * Robolectric tests of the notifications screen: opening it from the main menu's strip, paging
 * through notifications of a type, marking them read, going back through pages, and the note shown
 * when nothing is left. A separate test checks that a due reminder doesn't open a second reminder
 * screen when its own screen is in front. Every test starts from clearLocalData. Read state is
 * checked through unread(), which queries the notifications table directly rather than the screen.
 * open() builds the screen for one type before a test asserts on it.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import app.contacts.ui.ReminderScheduler;
import contacts.ContactRepository;
import database.CommandQueue;
import log.ActionCodes;
import log.DebugLog;
import params.ParamStore;
import storage.DataSync;

/** The notifications screen, reached from the main menu's important-notifications strip. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobsTest extends AppTestBase {

    /**
     * Runs before every test, so each one starts after CommandQueue.clearAll and
     * ContactRepository.invalidate instead of inheriting rows or cached contacts from an earlier
     * test.
     */
    @Before
    public void clearLocalData() {
        CommandQueue.clearAll();
        ContactRepository.invalidate();
    }

    /**
     * Returns -1 when the cursor has no row, a value no assertion here expects. The finally block
     * closes the cursor even if reading it throws.
     */
    private static int unread() {
        android.database.Cursor c = CommandQueue.query("SELECT COUNT(*) FROM notifications WHERE read = 0");
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * The type extra filters the list; an empty string is used for every type. idle() runs before
     * returning, so callers can check unread() straight after opening.
     */
    private static ActivityController<TalvovanNotificationsActivity> open(String type) {
        Intent intent = new Intent(ApplicationCustom.getAppContext(), TalvovanNotificationsActivity.class)
                .putExtra("talvovan_notification_type", type);
        ActivityController<TalvovanNotificationsActivity> controller =
                Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void mainMenuStripOpensImportantNotifications() {
        logIn();
        ActivityController<ContactsMainMenuActivity> launched = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ContactsMainMenuActivity menu = launched.get();
        View strip = menu.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        // The strip appears only after the menu's data arrives, so the test polls instead of
        // asserting right after setup.
        waitFor("the important-notifications strip", () -> strip.getVisibility() == View.VISIBLE);
        assertTrue(texts(strip), texts(strip).contains("Плановые работы на сервере в субботу"));

        strip.performClick();
        // Robolectric doesn't start the activity on click; the shadow records the intent, which
        // must carry the "Важные" type and notification id 1.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals("Важные", intent.getStringExtra("talvovan_notification_type"));
        assertEquals(1, intent.getIntExtra("talvovan_notification_id", -1));

        // Replays the recorded intent into a real screen, so the test covers what a user would get
        // after the tap.
        TalvovanNotificationsActivity screen = Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup().get();
        idle();
        ViewPager2 pager = screen.findViewById(R.id.talvovanNotificationsViewPager);
        assertEquals(1, pager.getAdapter().getItemCount());
        assertTrue(texts(screen.getWindow().getDecorView()), texts(pager).contains("Плановые работы на сервере в субботу"));
        // unread() reads the table itself, so this checks the stored read flags rather than
        // anything drawn on screen.
        assertEquals(1, unread());
        // Moves the main looper's clock on by two seconds so delayed tasks due in that time run.
        // The menu then goes through pause and resume, after which the strip must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        launched.pause().resume();
        waitFor("the strip to hide", () -> strip.getVisibility() == View.GONE);
    }

    /** A due reminder of an element whose reminder screen is in front opens no second one. */
    @Test
    public void dueElementReminderKeepsItsScreenInFront() {
        Context app = ApplicationCustom.getAppContext();
        // This reminder screen for category 2, object 2 stays resumed so that it counts as being
        // in front.
        ActivityController<OneReminderActivity> front = Robolectric.buildActivity(OneReminderActivity.class,
                new Intent(app, OneReminderActivity.class).putExtra("objectCatID", 2).putExtra("objectID", 2)).setup();
        // Stores a due time one minute ahead under key "2" in the reminders map, converted with
        // DebugLog.toStoredTime, then asks ReminderScheduler to plan alarms from it.
        ParamStore.ParamMap reminders = ParamStore.open(ActionCodes.code(3, 36));
        reminders.beginEdit();
        reminders.putString("2", String.valueOf(DebugLog.toStoredTime(System.currentTimeMillis() / 1000 + 60)));
        reminders.commit();
        // Allows exact alarms in the shadow AlarmManager so the scheduler's request is accepted
        // and shows up in getScheduledAlarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderScheduler.schedule(app);
        Intent fired = null;
        // Picks the alarm whose saved intent targets objectID 2. If several match, the last one
        // wins. That intent is what the notification would deliver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("objectID", -1) == 2) {
                fired = shadowOf(alarm.operation).getSavedIntent();
            }
        }

        // The front screen is only paused here, so the response activity must start nothing.
        front.pause();
        NotificationResponseActivity response = Robolectric.buildActivity(NotificationResponseActivity.class, fired).setup().get();
        assertNull(shadowOf(response).getNextStartedActivity());
        // Once the front screen is stopped, the same intent must open the reminder screen for
        // object 2.
        front.stop();
        response = Robolectric.buildActivity(NotificationResponseActivity.class, fired).setup().get();
        assertEquals(2, shadowOf(response).getNextStartedActivity().getIntExtra("objectID", -1));
    }

    @Test
    public void pagesByTypeWithBackHistoryAndEmptyNote() {
        logIn();
        // Pulls notifications from the test server. Polling until two rows are unread makes sure
        // both have been stored before any screen opens.
        DataSync.requestSync();
        waitFor("notifications from the server", () -> unread() == 2);

        // With an empty type the pager lists both notifications. Opening it marks only the page
        // shown as read, so the count goes from 2 to 1.
        ActivityController<TalvovanNotificationsActivity> all = open("");
        ViewPager2 pager = all.get().findViewById(R.id.talvovanNotificationsViewPager);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(1, unread());
        // Jumps to the second page without animation. After idling, that page is read too, leaving
        // 0.
        pager.setCurrentItem(1, false);
        idle();
        assertEquals(0, unread());
        // The first back press returns to the page shown before instead of closing. Only the
        // second press, with no history left, finishes the screen.
        all.get().onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(all.get().isFinishing());
        all.get().onBackPressed();
        assertTrue(all.get().isFinishing());

        ViewPager2 usual = open("Обычные").get().findViewById(R.id.talvovanNotificationsViewPager);
        assertEquals(1, usual.getAdapter().getItemCount());
        assertTrue(texts(usual), texts(usual).contains("Мария Смирнова добавила вас в контакты"));

        // A new intent switches the type while a page is shown: the new list's page is read too.
        CommandQueue.update("UPDATE notifications SET read = 0");
        ActivityController<TalvovanNotificationsActivity> important = open("Важные");
        assertEquals(1, unread());
        important.newIntent(new Intent(ApplicationCustom.getAppContext(), TalvovanNotificationsActivity.class)
                .putExtra("talvovan_notification_type", "Обычные"));
        idle();
        assertEquals(0, unread());

        // With every row marked deleted, the content area holds only the empty-list note.
        CommandQueue.update("UPDATE notifications SET deleted = 1");
        TalvovanNotificationsActivity empty = open("Важные").get();
        assertEquals("Уведомлений нет|", texts(empty.findViewById(R.id.talvovanNotificationsContent)));
    }
}
