/*
 * Tests for reminders: the reminder dialog and the spec strings built by ReminderParser, the
 * per-element reminder screen, and what happens when a scheduled alarm fires. Dialog tests call
 * ReminderDialog.showReminderDialog with a callback that records each result as "flag:time:spec"
 * in results, then press buttons on ShadowDialog's latest dialog. Screen and alarm tests first
 * sync contacts from the test server and then inspect ParamStore entries and the shadow
 * AlarmManager's scheduled alarms. Those checks depend on ReminderScheduler.schedule having been
 * called after the stored reminder changed. Times appear both in seconds and in milliseconds, so
 * each helper notes the unit it returns.
 */
package app.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import app.marks.MarksHelper;
import contacts.ContactRepository;
import database.CommandQueue;
import log.ActionCodes;
import log.DebugLog;
import params.ParamStore;
import ru.talvovan.app_288000025707.AppTestBase;
import ru.talvovan.app_288000025707.AttentionOnActivity;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.MarkEditActivity;
import ru.talvovan.app_288000025707.NotificationResponseActivity;
import ru.talvovan.app_288000025707.OneNoteActivity;
import ru.talvovan.app_288000025707.OneReminderActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.Alarmer;
import storage.DataSync;
import text.StringUtils;

/** Reminders: the reminder dialog, its spec rules, an element's reminder screen, and a due alarm. */
@RunWith(RobolectricTestRunner.class)
public class RemindersJobsTest extends AppTestBase {

    /**
     * Collects one entry per callback call, in call order; each test reads or clears it.
     */
    private final ArrayList<String> results = new ArrayList<>();
    /**
     * Each call records flag, time and spec joined by colons, for example "0:1718000100:null" for
     * a one-time reminder with no spec.
     */
    private final ReminderDialog.ReminderCallback record = (flag, time, spec) -> results.add(flag + ":" + time + ":" + spec);

    @Before
    public void clearLocalData() {
        // Runs before every test so each starts from an empty command queue and a reset
        // repository.
        CommandQueue.clearAll();
        ContactRepository.invalidate();
    }

    private static void sync() {
        logIn();
        DataSync.requestSync();
        // Element 2 of category 2 being found is taken as the sign that the contacts sync has
        // landed.
        waitFor("contacts from the server", () -> ContactRepository.findElement(2, 2) != null);
    }

    private static ActivityController<OneReminderActivity> openReminder(int objectId) {
        // objectCatID 2 with objectID 0 gives the dialog tests a host screen; a real id such as 2
        // opens that element's reminder.
        Intent intent = new Intent(appContext(), OneReminderActivity.class)
                .putExtra("objectCatID", 2).putExtra("objectID", objectId);
        ActivityController<OneReminderActivity> controller = Robolectric.buildActivity(OneReminderActivity.class, intent).setup();
        // idle() lets work posted during setup finish before the caller looks at the screen.
        idle();
        return controller;
    }

    private static Context appContext() {
        return ru.talvovan.app_288000025707.ApplicationCustom.getAppContext();
    }

    /** The alarm whose intent carries the id under the key (marks' reminders have alarms of their own). */
    private static ShadowAlarmManager.ScheduledAlarm alarmWith(String key, int id) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) appContext().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A missing extra reads as -1, so alarms without the key are skipped; the first match
            // is returned and null means none was found.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(key, -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    /** Trigger times (ms) of the alarms that open the marks screen. */
    private static List<Long> markAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) appContext().getSystemService(Context.ALARM_SERVICE));
        // Only alarms whose saved intent carries marks_try_open_reminder set to true are kept,
        // which leaves out element and note reminders.
        return alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getBooleanExtra("marks_try_open_reminder", false))
                .map(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs).collect(Collectors.toList());
    }

    /**
     * Returns epoch seconds, not milliseconds: now plus the given minutes, cut down to the whole
     * minute. At 10:17:42 with 5 it gives the seconds for 10:22:00.
     */
    private static long minuteFromNow(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Returns epoch milliseconds for local midnight the given number of days ahead; 0 is the start
     * of today.
     */
    private static long midnight(int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void reminderDialogOneTimePresetDeleteAndPermission() {
        OneReminderActivity host = openReminder(0).get();

        // With exact alarms not allowed, the dialog is not shown; the settings screen for granting
        // the permission is started instead, aimed at this app's package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ReminderDialog.showReminderDialog(host, 0, null, false, record);
        Intent permission = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, permission.getAction());
        assertEquals("package:ru.talvovan.app_288000025707", permission.getDataString());
        assertNull(ShadowDialog.getLatestDialog());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderDialog.showReminderDialog(host, 0, null, false, record);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.markSetReminderDialogBtnDelete).getVisibility());
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        // With no time given, OK reports flag 0 and a time five minutes from now on a whole
        // minute, with no spec.
        assertEquals("0:" + minuteFromNow(5) + ":null", results.get(0));

        ReminderDialog.showReminderDialog(host, 0, null, false, record);
        Spinner presets = ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner);
        // Selecting preset 7 reports tomorrow at 08:00: midnight(1) in seconds plus 8 × 3600.
        presets.getOnItemSelectedListener().onItemSelected(presets, null, 7, 7);
        long tomorrowAtEight = midnight(1) / 1000 + 8 * 3600;
        // contains is used because selecting a preset may record more than one entry.
        assertTrue(results.toString(), results.contains("0:" + tomorrowAtEight + ":null"));

        results.clear();
        // A dialog opened with an existing time shows its delete button; delete reports flag 1
        // with time 0.
        ReminderDialog.showReminderDialog(host, (int) tomorrowAtEight, null, false, record);
        ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogBtnDelete).performClick();
        ReminderDialog.showReminderDialog(host, (int) tomorrowAtEight, null, false, record);
        ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogBtnCancel).performClick();
        assertEquals("1:0:null", results.get(0));
        // Every entry after the delete is a cancel result with flag 2, however many the cancel
        // produced.
        assertTrue(results.toString(), results.subList(1, results.size()).stream().allMatch("2:0:null"::equals));
    }

    @Test
    public void periodicDialogRoundTripAndInputErrors() {
        OneReminderActivity host = openReminder(0).get();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        HashMap<String, String> keys = new HashMap<>();
        keys.put("week_index", "2");
        keys.put("days", "f;m;");
        keys.put("date_begin", String.valueOf(midnight(1)));
        keys.put("hours_start", "9");
        keys.put("minutes_start", "30");
        // A weekly spec (type 1): every 2 weeks on Friday and Monday, from tomorrow, at 09:30.
        String spec = ReminderParser.buildSpec(1, keys);

        ReminderDialog.showReminderDialog(host, 0, spec, true, record);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.markSetReminderDialogPeriodicLayout).getVisibility());
        // Loading the spec selects the weekly entry of the period spinner and fills the interval
        // and time fields from its keys.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).getSelectedItemPosition());
        assertEquals("2", ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit)).getText().toString());
        assertEquals("09:30", ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).getText().toString());
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        // For a periodic reminder OK reports time -1 and hands back the spec unchanged.
        assertEquals("0:-1:" + spec, results.get(0));

        // A loaded end date shows ready to edit; unticked, the spec is saved without it.
        results.clear();
        keys.put("date_end", String.valueOf(midnight(60)));
        ReminderDialog.showReminderDialog(host, 0, ReminderParser.buildSpec(1, keys), true, record);
        // Removing date_end only restores the map; spec was built before the key was added, so it
        // is still the version without an end date.
        keys.remove("date_end");
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue).isEnabled());
        // The click unticks the end-date box, so the spec that is saved leaves the end date out
        // and equals the original spec.
        dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB).performClick();
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        idle();
        assertEquals(List.of("0:-1:" + spec), results);

        results.clear();
        ReminderDialog.showReminderDialog(host, 0, spec, true, record);
        dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB)).setChecked(false);
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        assertEquals("Выберите хотя бы один день недели", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        // A time one hour in the past with the periodic flag set and no spec starts the yearly
        // fields from today's date.
        ReminderDialog.showReminderDialog(host, (int) (System.currentTimeMillis() / 1000 - 3600), null, true, record);
        dialog = ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        String[] days = {"воскресенье", "понедельник", "вторник", "среда", "четверг", "пятница", "суббота"};
        // Calendar numbers Sunday as 1, so DAY_OF_WEEK - 1 indexes the day names that begin with
        // Sunday.
        assertEquals(days[today.get(Calendar.DAY_OF_WEEK) - 1],
                ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner)).getSelectedItem());
        // The weekday's occurrence in the month is shown zero-based and capped at 4. On the third
        // Tuesday, DAY_OF_WEEK_IN_MONTH is 3, so position 2 is selected; a fifth occurrence also
        // gives 4.
        assertEquals(Math.min(4, today.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1),
                ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner)).getSelectedItemPosition());
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        // The start time lies in the past, so OK is refused with a toast and no callback.
        assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void reminderParserRules() {
        long begin = midnight(0);
        HashMap<String, String> keys = new HashMap<>();
        keys.put("date_begin", String.valueOf(begin));
        keys.put("hours_start", "9");
        keys.put("minutes_start", "0");
        keys.put("day", "workday");
        String daily = ReminderParser.buildSpec(0, keys);
        // A daily spec (type 0) keeps its day key when parsed back.
        assertEquals(keys.get("day"), ReminderParser.parse(daily).get("day"));
        assertTrue(ReminderParser.isValid(daily));
        keys.put("days", "su;m;tu;w;th;f;sa;");
        keys.put("week_index", "1");
        // All seven weekdays given one by one come back as the single value all;.
        assertEquals("all;", ReminderParser.parse(ReminderParser.buildSpec(1, keys)).get("days"));
        keys.put("days", "");
        // A weekly spec with no days cannot be built and gives null.
        assertNull(ReminderParser.buildSpec(1, keys));
        keys.put("month_index", "1");
        keys.put("month_day", "30");
        // Month index 1 with day 30 asks for a February 30; both type 3 and type 4 refuse to build
        // it.
        assertNull(ReminderParser.buildSpec(3, keys));
        assertNull(ReminderParser.buildSpec(4, keys));
        assertFalse(ReminderParser.hasPeriodicReminder(null));
        // A weekly spec with days but without the start date and time keys is not valid.
        assertFalse(ReminderParser.isValid("type=1&days=m;"));

        // The weekday codes map to these fixed values, and an unknown code gives -1.
        assertEquals(3, ReminderParser.parseWeekday("m"));
        assertEquals(9, ReminderParser.parseWeekday("su"));
        assertEquals(-1, ReminderParser.parseWeekday("x"));

        Calendar saturday = Calendar.getInstance();
        // 1 June 2030 falls on a Saturday, which gives the workday and weekday rules a known
        // starting point.
        saturday.set(2030, Calendar.JUNE, 1, 0, 0, 0);
        saturday.set(Calendar.MILLISECOND, 0);
        String workdays = "type=0&day=workday&date_begin=" + saturday.getTimeInMillis() + "&hours_start=9&minutes_start=0";
        // Workdays skip Saturday and Sunday, so the first reminder is Monday 3 June at 09:00: two
        // days plus nine hours after the start.
        assertEquals(saturday.getTimeInMillis() + (2 * 24 + 9) * 3600000L, ReminderParser.getFirstReminderMillis(workdays, 0));
        String lastFriday = "type=2&month_index=1&weekday_index=4&weekday=f&date_begin=" + saturday.getTimeInMillis()
                + "&hours_start=18&minutes_start=30";
        // The expected value is 28 June 2030 at 18:30, the last Friday of June: 27 days, 18 hours
        // and 30 minutes after the start.
        assertEquals(saturday.getTimeInMillis() + (27 * 24 + 18) * 3600000L + 30 * 60000L,
                ReminderParser.getFirstReminderMillis(lastFriday, 0));
        String leapDay = "type=3&month_index=1&month_day=29&date_begin=" + saturday.getTimeInMillis() + "&hours_start=0&minutes_start=0";
        Calendar feb29 = Calendar.getInstance();
        feb29.setTimeInMillis(ReminderParser.getFirstReminderMillis(leapDay, 0));
        // Calendar months are zero-based, so 2032-1-29 is 29 February 2032, the first such day
        // after the start, since 2030 and 2031 have none.
        assertEquals("2032-1-29", feb29.get(Calendar.YEAR) + "-" + feb29.get(Calendar.MONTH) + "-" + feb29.get(Calendar.DAY_OF_MONTH));
        // With the end one day after the start, no 29 February falls in range and the result is
        // -1.
        assertEquals(-1, ReminderParser.getFirstReminderMillis(leapDay + "&date_end=" + (saturday.getTimeInMillis() + 86400000L), 0));
    }

    @Test
    public void elementReminderScreenSavesAndDeletes() {
        sync();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        OneReminderActivity screen = openReminder(2).get();
        assertEquals("Напоминание: Мария Смирнова", ((TextView) screen.findViewById(R.id.oneReminderCaption)).getText().toString());
        // A reminder that does not exist yet has no delete button.
        assertEquals(View.GONE, screen.findViewById(R.id.oneReminderBtnDelete).getVisibility());
        screen.findViewById(R.id.oneReminderBtnSave).performClick();
        // Saving before a time is chosen is refused as not in the future, and the screen stays
        // open.
        assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
        PopupMenu presets = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 3 sets the time to an hour from now on a whole minute, which the time label
        // then shows.
        shadowOf(presets).getOnMenuItemClickListener().onMenuItemClick(presets.getMenu().getItem(3));
        long at = minuteFromNow(60);
        assertEquals(StringUtils.formatDate("HH:mm", at), ((TextView) screen.findViewById(R.id.oneReminderTimeText)).getText().toString());
        ((EditText) screen.findViewById(R.id.oneReminderText)).setText("Позвонить <Марии>");
        screen.findViewById(R.id.oneReminderBtnSave).performClick();
        assertTrue(screen.isFinishing());
        // The time is stored under the object id and the text under xmsg followed by that id, with
        // angle brackets saved as HTML entities.
        ParamStore.ParamMap store = ParamStore.open(ActionCodes.code(3, 36));
        assertEquals(String.valueOf(DebugLog.toStoredTime(at)), store.getString("2", ""));
        assertEquals("Позвонить &lt;Марии&gt;", store.getString("xmsg2", ""));
        // The alarm fires at the stored time: seconds × 1000 gives the trigger in milliseconds.
        assertEquals(at * 1000, alarmWith("objectID", 2).getTriggerAtMs());

        OneReminderActivity again = openReminder(2).get();
        // Reopening decodes the entities back to the typed text.
        assertEquals("Позвонить <Марии>", ((EditText) again.findViewById(R.id.oneReminderText)).getText().toString());
        again.findViewById(R.id.oneReminderBtnDelete).performClick();
        assertTrue(again.isFinishing());
        // The default "-" would show if the key were gone, so the empty string means delete leaves
        // the key in place with an empty value.
        assertEquals("", store.getString("2", "-"));
        assertNull(alarmWith("objectID", 2));
    }

    @Test
    public void dueNoteReminderShowsTheNoteInFrontOrOpensIt() throws Exception {
        sync();
        waitFor("notes", () -> ContactRepository.findElement(8, -10) != null);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Intent noteIntent = new Intent(appContext(), OneNoteActivity.class).putExtra("note_id", 8);
        // The note's screen is opened first so that it is the screen in front when the alarm
        // fires.
        ActivityController<OneNoteActivity> front = Robolectric.buildActivity(OneNoteActivity.class, noteIntent).setup();
        View cancelAlarm = front.get().findViewById(R.id.oneNoteActivityCancelAlarmLay);
        ParamStore.ParamMap reminders = ParamStore.open(ActionCodes.code(3, 67));
        // Two seconds ahead keeps the reminder in the future when it is scheduled.
        long at = System.currentTimeMillis() / 1000 + 2;
        reminders.beginEdit();
        reminders.putString("8", String.valueOf(DebugLog.toStoredTime(at)));
        reminders.commit();
        // Scheduling reads the stored reminders, so it must run after the commit.
        ReminderScheduler.schedule(appContext());
        // Before the reminder is due, the note screen's strip for cancelling the alarm stays
        // hidden.
        assertEquals(View.GONE, cancelAlarm.getVisibility());

        // Sleeping past the trigger makes the reminder due by the wall clock when the alarm is
        // fired.
        Thread.sleep(2100);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmWith("note_id", 8);
        assertEquals(at * 1000, alarm.getTriggerAtMs());
        shadowOf((AlarmManager) appContext().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        // Firing the alarm starts NotificationResponseActivity from the application context.
        Intent fired = shadowOf((android.app.Application) appContext()).getNextStartedActivity();
        assertEquals(NotificationResponseActivity.class.getName(), fired.getComponent().getClassName());

        front.pause(); // the system pauses the screen in front before the alarm's screen starts
        NotificationResponseActivity response = Robolectric.buildActivity(NotificationResponseActivity.class, fired).setup().get();
        front.resume();
        idle();
        // With the note already in front, the response screen closes without starting anything and
        // the note screen shows its cancel strip.
        assertTrue(response.isFinishing());
        assertNull(shadowOf(response).getNextStartedActivity());
        assertEquals(View.VISIBLE, cancelAlarm.getVisibility());

        // Once the note screen is stopped, the same intent makes the response screen open the note
        // with the note's id.
        front.pause().stop();
        response = Robolectric.buildActivity(NotificationResponseActivity.class, fired).setup().get();
        Intent opened = shadowOf(response).getNextStartedActivity();
        assertEquals(OneNoteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(8, opened.getIntExtra("note_id", -1));
    }

    @Test
    public void markRemindersStandOnTheAlarmClockAsTheyChange() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        sync();
        DebugLog.IdPair mark = new DebugLog.IdPair(1, 1);
        // The mark's stored time in seconds must be the only mark alarm, in milliseconds, once the
        // synced reminder is scheduled.
        waitFor("the synced reminder on the alarm clock", () -> markAlarms().equals(List.of(MarksHelper.getMarkTime(mark) * 1000L)));

        ActivityController<AttentionOnActivity> list = Robolectric.buildActivity(AttentionOnActivity.class,
                new Intent(appContext(), AttentionOnActivity.class)).setup();
        ListView rows = list.get().findViewById(R.id.otherUserMarksListView);
        // The list is filled asynchronously, so the test waits for both rows before clicking the
        // second one.
        waitFor("rows", () -> rows.getAdapter().getCount() == 2);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.oneMarkContentLayout).performClick();
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        View alarm = editor.findViewById(R.id.activityMarkEditAlarmSpinner);
        // A single ACTION_UP on the alarm spinner is enough to open the reminder dialog instead of
        // the spinner's own dropdown.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        alarm.dispatchTouchEvent(tap);
        Spinner presets = ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner);
        // Preset 1 moves the mark's reminder into the future, and the alarm clock follows at once.
        presets.getOnItemSelectedListener().onItemSelected(presets, null, 1, 1);
        assertTrue(MarksHelper.getMarkTime(mark) > System.currentTimeMillis() / 1000);
        assertEquals(List.of(MarksHelper.getMarkTime(mark) * 1000L), markAlarms());

        alarm.dispatchTouchEvent(tap);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The period caption switches the dialog to periodic mode; then the start date is set to
        // tomorrow in the date picker.
        dialog.findViewById(R.id.markSetReminderDialogPeriodCaptionText).performClick();
        dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue).performClick();
        DatePickerDialog startDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        startDate.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        startDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        // A daily reminder from tomorrow at the dialog's default start time. If the default were
        // 09:00, this would be midnight(1) + 540 × 60000 ms.
        long daily = midnight(1) + (ReminderDialog.getDefaultStartHour() * 60 + ReminderDialog.getDefaultStartMinute()) * 60000L;
        // A sync round under way may bring the server's older row back until it sends the change.
        waitFor("the daily reminder", () -> markAlarms().equals(List.of(daily)));

        alarm.dispatchTouchEvent(tap);
        // Deleting the reminder removes the mark's alarm, possibly only after a sync round, hence
        // the wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogBtnDelete).performClick();
        waitFor("no reminder", () -> markAlarms().isEmpty());
    }

    @Test
    public void dueMarkReminderRingsAndShowsTheAlarmStrip() throws Exception {
        logIn();
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor("marks from the server", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM marks") > 0);
        long at = System.currentTimeMillis() / 1000 + 1;
        // The lowest-id mark gets a reminder one second ahead with MRK_ALERT cleared, and the
        // alarm is rescheduled from that row.
        CommandQueue.update("UPDATE marks SET MRK_REMIND = ?, MRK_ALERT = 0 WHERE MRK_INC_ID = (SELECT MIN(MRK_INC_ID) FROM marks)", at);
        ReminderScheduler.schedule(appContext());
        Alarmer.start();
        View strip = menu.findViewById(R.id.contactlistAlarmsLayout);
        // The strip stays hidden until the reminder is due.
        assertEquals(View.GONE, strip.getVisibility());

        // The sleep takes the wall clock past the reminder time, then two seconds of main-looper
        // time let Alarmer's posted work run.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, strip.getVisibility());
        // One due mark reminder shows a count of 1 on the strip.
        assertEquals("1", ((TextView) menu.findViewById(R.id.contactlistAlarmAnimationCountText)).getText().toString());
    }
}
