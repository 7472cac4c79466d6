/*
 * Starts the app's main menu activity under Robolectric and checks start-up work and the screens
 * it hands off to. One test covers the crash handler writing crash.log, the foreground counter
 * kept across activity lifecycle steps, rereading the debug-log preference and scheduling a synced
 * reminder. Others check that without an account registration starts before any sync, that
 * cancelling registration finishes the menu, that tabs switch, and the blacklist screen reached
 * from the settings. Helpers build a launcher intent, log in and wait for synced marks, find list
 * rows and popup entries by their visible text, and count rows with SQL.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.contacts.ui.CrashReporter;
import database.CommandQueue;
import log.DebugLog;
import log.Session;

/** The start of the app, its registration hand-off and the blacklist screen reached from the settings. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest extends AppTestBase {

    /**
     * Kept so a test can move the activity through pause, stop, start and destroy after setup.
     */
    private ActivityController<ContactsMainMenuActivity> controller;

    @Test
    public void appStartHandlesCrashesTracksForegroundAndSchedulesReminders() throws Exception {
        ApplicationCustom app = (ApplicationCustom) RuntimeEnvironment.getApplication();
        // The application installs CrashReporter as the default handler for uncaught exceptions
        // when it starts.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the background");
        });
        crashing.start();
        // join waits until the thread has died, and so until the handler has run, before crash.log
        // is read.
        crashing.join();
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("crash.log").toPath()), StandardCharsets.UTF_8)
                .contains("boom in the background"));

        // each test is a new start of the app: activities earlier tests left running don't count
        java.lang.reflect.Field started = ApplicationCustom.class.getDeclaredField("activeCount");
        started.setAccessible(true);
        // A null target works here only because activeCount is static; with it at zero, the single
        // menu started by launch decides foreground.
        started.setInt(null, 0);
        launch();
        assertTrue(ApplicationCustom.isInForeground());
        // Pausing and stopping the only activity takes the counter back down, so the app reports
        // background.
        controller.pause().stop();
        assertFalse(ApplicationCustom.isInForeground());
        // switched on while the app was in the background: read again when it comes back
        app.getSharedPreferences("debug_log", Context.MODE_PRIVATE).edit().putBoolean("active", true).commit();
        // The preference was written with commit, which is synchronous, so it is on disk before
        // start; start alone, without resume, already turns DebugLog on.
        controller.start();
        assertTrue(DebugLog.isActive());
        // The activity is torn down before onCreate is called on the application again below.
        controller.pause().stop().destroy();

        // the next start puts the synced reminder (2030-01-15 09:00 UTC) on the alarm clock
        app.onCreate();
        // peekNextScheduledAlarm returns the earliest pending alarm without removing it.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger time, in epoch milliseconds, must match the synced reminder's time exactly.
        assertEquals(1894698000000L, alarm.getTriggerAtMs());
        // getSavedIntent reads the intent wrapped in the PendingIntent that the alarm will fire.
        Intent opens = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AttentionOnActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("marks_try_open_reminder", false));
    }

    @Test
    public void withoutAccountTheRegistrationRunsAndItsAccountIsLoaded() {
        // No logIn here, so the menu has no account and must start registration at once.
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class, launcher()).setup();
        ContactsMainMenuActivity menu = controller.get();
        Intent registration = shadowOf(menu).getNextStartedActivity();
        assertEquals(RegisterUserActivity.class.getName(), registration.getComponent().getClassName());
        // No recorded request may touch the sync endpoint before registration finishes.
        assertTrue(server.getRequests().stream().noneMatch(r -> r.contains("/api/sync")));

        // Logging in before RESULT_OK arrives gives the menu an account to load in answer to the
        // result.
        logIn();
        shadowOf(menu).receiveResult(registration, Activity.RESULT_OK, null);
        // Both conditions must hold together: three contact_members rows and current user id 1.
        waitFor("account data and user id", () -> count("SELECT COUNT(*) FROM contact_members") == 3 && Session.getCurrentUserId() == 1);
        assertFalse(menu.isFinishing());

        // Once the account exists, a second launch starts nothing, so registration is not asked
        // for again.
        ContactsMainMenuActivity second = Robolectric.buildActivity(ContactsMainMenuActivity.class, launcher()).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void cancelledRegistrationClosesTheApp() {
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class, launcher()).setup().get();
        Intent registration = shadowOf(menu).getNextStartedActivity();
        // RESULT_CANCELED from registration finishes the menu, which closes the app.
        shadowOf(menu).receiveResult(registration, Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void tabsShowTheirPagesFromTheStartTabOn() {
        logIn();
        // getStartTabValue turns the tab name into the value the start_tab_activity extra expects.
        Intent intent = launcher().putExtra("start_tab_activity", ContactsMainMenuActivity.getStartTabValue("all_marks"));
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        // The two synced marks show the account data has arrived before tabs read it.
        waitFor("account data", () -> count("SELECT COUNT(*) FROM marks") == 2);
        assertEquals("main:all_marks", shownTab(menu));
        // Each pair is a visible tab label and the shownTab value expected after clicking it; the
        // last pair goes back to the start tab.
        for (String[] tab : new String[][]{{"Главная", "main:brandhomepage"}, {"Контакты", "main:contacts"}, {"Пометки", "main:all_marks"}}) {
            View v = findIn(menu.getWindow().getDecorView(), tab[0]);
            // The label may sit in a view with no listener, so the loop climbs to the first
            // ancestor that has one.
            while (!v.hasOnClickListeners())
                v = (View) v.getParent();
            v.performClick();
            idle();
            assertEquals(tab[1], shownTab(menu));
        }
    }

    @Test
    public void blacklistFromTheSettingsUnblocksClearsAndReports() throws Exception {
        // After the serve call the blacklist holds three entries, as the caption and row count
        // below check.
        serve("\"blacklist\": [5]", "\"blacklist\": [5, 4, 3]");
        ContactsMainMenuActivity menu = launch();
        // clickMenuItem only records the settings intent, so the settings activity is built from
        // that intent by hand; the same goes for the blacklist screen.
        shadowOf(menu).clickMenuItem(R.id.action_main_menu_settings);
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("Черный список (3)", text(settings, R.id.appSettingsBlackListText));
        settings.findViewById(R.id.appSettingsBlackListLayout).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class, open).setup().get();
        ListView list = blacklist.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(3, list.getAdapter().getCount());
        // With entries present, the clear-list control is visible.
        assertTrue(blacklist.findViewById(R.id.activityBlacklistMainClearListLayout).isShown());

        // menuOf taps the row's own menu button, and clickPopup then picks the popup entry by its
        // text.
        menuOf(blacklist, "Анна Волкова");
        clickPopup("Пожаловаться");
        assertEquals("Жалоба на пользователя отправлена", ShadowToast.getTextOfLatestToast());
        // The report_user command is gone from the commands table once sent, so zero rows means
        // the complaint went out.
        waitFor("complaint sent", () -> count("SELECT COUNT(*) FROM commands WHERE name = 'report_user'") == 0);

        menuOf(blacklist, "Рассылка");
        clickPopup("Убрать из черного списка");
        // The dialog button with id 2 confirms here, as the shrinking row count then shows.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitFor("unblocked", () -> list.getAdapter().getCount() == 2);
        // rowOf returns null once no row carries the name.
        assertNull(rowOf(blacklist, "Рассылка"));

        blacklist.findViewById(R.id.activityBlacklistMainClearListCaptionText).performClick();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitFor("cleared", () -> list.getAdapter().getCount() == 0);
        // The empty-state layout shows once the list has no entries left.
        assertTrue(blacklist.findViewById(R.id.activityBlacklistNoUsersTotalLayout).isShown());
    }

    // ---------------------------------------------------------------- helpers

    private static Intent launcher() {
        // ACTION_MAIN with CATEGORY_LAUNCHER, the intent a home screen sends to open the app.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Logs in first, keeps the controller for lifecycle steps and waits for both synced marks, so
     * the menu starts with account data.
     */
    private ContactsMainMenuActivity launch() {
        logIn();
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class, launcher()).setup();
        waitFor("account data", () -> count("SELECT COUNT(*) FROM marks") == 2);
        idle();
        return controller.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View rowOf(Activity a, String name) {
        // Advancing the main looper by 50 ms lets posted adapter updates draw rows before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View v = findIn(a.getWindow().getDecorView(), name);
        // Climbs from the view with the text to the child whose parent is an AdapterView, that is
        // the whole row; returns null when no view has the text.
        while (v != null && !(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        return v;
    }

    private static void menuOf(Activity a, String name) {
        // A missing row makes rowOf return null, and this call then throws a NullPointerException.
        rowOf(a, name).findViewById(R.id.blacklistUserMenuImgBtnLayout).performClick();
        idle();
    }

    private static void clickPopup(String entry) {
        // Uses the latest popup window shown anywhere in the application, so it must run right
        // after the popup opens.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = findIn(popup.getContentView(), entry);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static int count(String sql) {
        Cursor c = CommandQueue.query(sql);
        try {
            // -1 when the query gives no row, a value no count can take, so waits on a count never
            // match by accident.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
