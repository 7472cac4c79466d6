/*
 * Robolectric tests of AttentionOnActivity, the marks list screen, working on two marks synced
 * from `server` data into the local marks table. Each test first calls syncMarks, then opens the
 * screen from an intent with open. The helpers then read rows straight from the ListView's adapter
 * and drive the spinners, search bar, empty-list hint, row click and row popup menu. The
 * controller and activity fields are shared by every helper and are set only by open, so open must
 * run before any view is looked up.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.contacts.ui.IniPreferences;
import app.contacts.ui.ReminderScheduler;
import app.marks.MarksHelper;
import contacts.ContactRepository;
import database.CommandTypes;
import storage.DataSync;

/** The marks screen (AttentionOnActivity with MarksListScreen) on the marks synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarksListJobsTest extends AppTestBase {

    /** Mark 1 ("Проверить отчёт Марии", blue, on Мария) gets this reminder; mark 2 (yellow, on the channel) has none. */
    private static final long FUTURE = 1894698000L;
    /**
     * A reminder time already elapsed. With it the first mark's reminder counts as due, so opening
     * for reminders preselects reminder filter position 2 and shows only that mark.
     */
    private static final long PAST = 1700000000L;

    /**
     * Both fields are assigned by open and read by every view helper; before open they are null
     * and any lookup throws NullPointerException.
     */
    private ActivityController<AttentionOnActivity> controller;
    private AttentionOnActivity activity;

    /**
     * Writes the status into every mark under marksOf(1) but the reminder into the first mark
     * only, all before logIn so the sync carries the changed values. The wait expects exactly two
     * local marks, so the server data must hold two. The empty-list tests pass status -1: both
     * marks still sync, yet the screen lists none.
     */
    private void syncMarks(long firstReminder, int status) {
        for (java.util.Map<String, Object> mark : server.getData().marksOf(1)) {
            mark.put("MRK_STATUS", status);
        }
        server.getData().marksOf(1).get(0).put("MRK_REMIND", firstReminder);
        logIn();
        DataSync.requestSync();
        waitFor("marks from the server", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM marks") == 2);
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume, so views exist on return; a second call replaces
        // both fields with a new activity and leaves the old one unused.
        controller = Robolectric.buildActivity(AttentionOnActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * With the extra true the screen preselects the due-reminder filter; with false both filters
     * start at position 0.
     */
    private Intent marksIntent(boolean tryOpenReminder) {
        return new Intent(RuntimeEnvironment.getApplication(), AttentionOnActivity.class)
                .putExtra("marks_try_open_reminder", tryOpenReminder);
    }

    /**
     * The generic return lets callers assign straight to a Spinner, TextView and so on; a wrong
     * target type fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private ListView list() {
        return view(R.id.otherUserMarksListView);
    }

    /**
     * The list loads asynchronously after open or a filter change, so the count is polled until it
     * matches exactly; a count of 0 waits for an empty list, not merely a shorter one.
     */
    private void waitForRows(int count) {
        waitFor(count + " rows", () -> list().getAdapter().getCount() == count);
    }

    /**
     * Builds a fresh row from the adapter with no convertView rather than reading list children,
     * so it works before layout; tests click views inside it to reach the handlers the adapter set
     * on them.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.oneMarkTextView)).getText().toString();
    }

    /**
     * The listener is called directly after setSelection so the filter handler runs now, rather
     * than through the spinner's own selection callback; idle then drains the main looper so the
     * reload is queued.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    @Test
    public void reminderAlarmOpensTheListOfAllMarks() {
        syncMarks(FUTURE, 0);
        Context context = RuntimeEnvironment.getApplication();
        // Registers the reminder alarm for the FUTURE reminder, so the activity can be opened with
        // exactly the intent the alarm would fire.
        ReminderScheduler.schedule(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm returns the alarm with the earliest trigger; its PendingIntent's
        // saved intent is the one the app packed for it.
        open(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        waitForRows(2);
        // The channel's mark sorts first and Мария's second; row 1 also shows the element it is
        // attached to.
        assertEquals("Итоги квартала — обсудить", rowText(0));
        assertEquals("Проверить отчёт Марии", rowText(1));
        assertEquals("Мария Смирнова", ((TextView) row(1).findViewById(R.id.oneMarkElementTextView)).getText().toString());
        // Position 0 means no reminder filter: FUTURE is not due, so the alarm intent lands on the
        // full list.
        assertEquals(0, ((Spinner) view(R.id.otherUserMarksReminderFilter)).getSelectedItemPosition());
    }

    @Test
    public void dueReminderIsPreselectedWhenOpenedForReminders() {
        syncMarks(PAST, 0);
        // PAST makes the first mark due; opening with the reminder extra selects status position
        // 2, which keeps only that mark.
        open(marksIntent(true));
        waitForRows(1);
        assertEquals(2, ((Spinner) view(R.id.otherUserMarksReminderFilter)).getSelectedItemPosition());
        assertEquals("Проверить отчёт Марии", rowText(0));
    }

    @Test
    public void filtersByTypeAndStatusAndTheHintResetsThem() {
        syncMarks(FUTURE, 0);
        open(marksIntent(false));
        waitForRows(2);
        Spinner type = view(R.id.otherUserMarksColorFilter);
        Spinner status = view(R.id.otherUserMarksReminderFilter);
        // getRemindIndex maps a mark type to its spinner position; type 3 (yellow) keeps only the
        // channel's mark.
        select(type, MarksHelper.getRemindIndex(3));
        waitForRows(1);
        assertEquals("Итоги квартала — обсудить", rowText(0));
        // Type 1 (blue) together with status 1 keeps the reminder mark; the wait checks both count
        // and text because the list reloads after each spinner change.
        select(type, MarksHelper.getRemindIndex(1));
        select(status, 1);
        waitFor("the reminder mark alone", () -> list().getAdapter().getCount() == 1
                && rowText(0).equals("Проверить отчёт Марии"));
        // Status 2 shows only due reminders, and FUTURE is not due, so the list empties and the
        // caption gains the reset prompt after \r\n.
        select(status, 2);
        waitForRows(0);
        TextView empty = view(R.id.otherUserMarksNoMarksCaptionText);
        assertEquals("Нет пометок\r\n(сбросить фильтры)", empty.getText().toString());
        // Tapping the caption resets both spinners to 0 and reloads both rows.
        empty.performClick();
        waitForRows(2);
        assertEquals(0, type.getSelectedItemPosition());
        assertEquals(0, status.getSelectedItemPosition());
    }

    @Test
    public void searchFindsTheTextAndHandsOffToGlobalSearch() {
        syncMarks(FUTURE, 0);
        open(marksIntent(false));
        waitForRows(2);
        // The search button layout reveals the search bar; typing filters the list live, and one
        // hit reads "1 из 1" in the navigation text.
        view(R.id.otherUserMarksSearchBtnLay).performClick();
        assertEquals(View.VISIBLE, view(R.id.otherUserMarksSearchLayout).getVisibility());
        ((EditText) view(R.id.otherUserMarksSearchText)).setText("отчёт");
        waitFor("search result", () -> list().getAdapter().getCount() == 1
                && ((TextView) view(R.id.otherUserMarksSearchNavigationText)).getText().toString().equals("1 из 1"));
        assertEquals("Проверить отчёт Марии", rowText(0));

        // The search button hands the term to GlobalSearchActivity with global_search_type 3.
        view(R.id.otherUserMarksSearchBtn).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(3, search.getIntExtra("global_search_type", 0));
        assertEquals("отчёт", search.getStringExtra("global_search_string"));

        // Closing the search drops its filter, so both rows return.
        view(R.id.otherUserMarksSearchClose).performClick();
        waitForRows(2);
    }

    @Test
    public void noMarksHintHiddenForGood() {
        // With status -1 on every mark the local table holds two marks but none is listed, so the
        // empty-state view appears with the plain caption, without the reset prompt because no
        // filter is set.
        syncMarks(FUTURE, -1);
        open(marksIntent(false));
        waitFor("empty list", () -> view(R.id.otherUserMarksNoMarksScrollView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.otherUserMarksNoMarksReminderLayout).getVisibility());
        assertEquals("Нет пометок", ((TextView) view(R.id.otherUserMarksNoMarksCaptionText)).getText().toString());
        // Hiding stores "hide" under marks_list_settings / show_no_marks_reminder_message; the
        // read passes "show" as its default, so an unwritten key would fail the assert.
        view(R.id.otherUserMarksNoMarksReminderButtonHide).performClick();
        assertEquals(View.GONE, view(R.id.otherUserMarksNoMarksReminderLayout).getVisibility());
        assertEquals("hide", IniPreferences.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true));

        // A new activity reads the stored preference, so the hint stays hidden after the screen is
        // opened again.
        open(marksIntent(false));
        waitFor("empty list", () -> view(R.id.otherUserMarksNoMarksScrollView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.otherUserMarksNoMarksReminderLayout).getVisibility());
    }

    /** The hint's white "Я понял" button stands on a button background, not on the light screen. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void noMarksHintButtonIsReadable() {
        syncMarks(FUTURE, -1);
        open(marksIntent(false));
        waitFor("empty list", () -> view(R.id.otherUserMarksNoMarksScrollView).getVisibility() == View.VISIBLE);
        TextView hide = view(R.id.otherUserMarksNoMarksReminderButtonHide);
        // draw renders the whole activity into a bitmap under native graphics.
        android.graphics.Bitmap screen = draw(activity);
        int[] at = new int[2];
        hide.getLocationInWindow(at);
        // The pixel 2 px inside the button's left edge, at half its height, is taken as the
        // background behind its text.
        int behind = screen.getPixel(at[0] + 2, at[1] + hide.getHeight() / 2);
        // A luminance gap above 0.4 is required; white text on a light screen would give a gap
        // near 0 and fail.
        assertTrue(Math.abs(android.graphics.Color.luminance(behind) - android.graphics.Color.luminance(hide.getCurrentTextColor())) > 0.4f);
    }

    @Test
    public void rowOpensTheEditorAndItsResultShowsTheEditedMark() {
        syncMarks(FUTURE, 0);
        open(marksIntent(false));
        waitForRows(2);
        Spinner type = view(R.id.otherUserMarksColorFilter);
        // Filtering to blue leaves one row, Мария's mark, which is then opened in the editor with
        // request code 3113 and extras mark_increment_id and mark_text.
        select(type, MarksHelper.getRemindIndex(1));
        waitForRows(1);
        row(0).findViewById(R.id.oneMarkContentLayout).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MarkEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(3113, edit.requestCode);
        // The id read from the editor intent is reused both for the database edit and as the
        // result extra, so the screen looks up the same record.
        int markId = edit.intent.getIntExtra("mark_increment_id", -1);
        assertEquals("Проверить отчёт Марии", edit.intent.getStringExtra("mark_text"));

        // The editor turned the blue flag yellow: the filter would hide the mark, so it is dropped
        // and the list scrolls to the mark.
        MarksHelper.updateMark(null, markId, null, 3, null);
        // onActivityResult gets RESULT_OK with the mark's id; because the edited mark no longer
        // passes the blue filter, the screen resets the filter to 0 and lists both rows.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("mark_edit_increment_id_param", markId));
        waitForRows(2);
        assertEquals(0, type.getSelectedItemPosition());
        assertEquals("Проверить отчёт Марии", rowText(1));
        // The list only reports its selection after it has been given a size; position 1 is the
        // edited mark it scrolled to.
        layOut();
        assertEquals(1, list().getSelectedItemPosition());
    }

    /**
     * Measures and lays out the decor view at exactly 480 by 800 pixels so the ListView creates
     * child views; tests that call getChildAt or check the selection need it first.
     */
    private void layOut() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    @Test
    public void rowMenuEditsGoesToTheFolderAndDeletesAfterConfirmation() {
        syncMarks(FUTURE, 0);
        open(marksIntent(false));
        waitForRows(2);
        layOut();
        // getChildAt works only after layOut; child 1 is Мария's mark, and the same menu button is
        // clicked three times, each click opening a new popup.
        View menu = list().getChildAt(1).findViewById(R.id.oneMarkMenuBtn);

        menu.performClick();
        // Popup row 0 opens the editor, row 1 opens OtherUserActivity at folder "0", row 2 asks
        // for delete confirmation.
        choosePopupRow(0);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3113, edit.requestCode);
        assertEquals("Проверить отчёт Марии", edit.intent.getStringExtra("mark_text"));

        menu.performClick();
        choosePopupRow(1);
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("0", folder.getStringExtra("marks_folder_id"));

        menu.performClick();
        choosePopupRow(2);
        // The confirmation dialog's buttons sit in globalDialogButtonsLayout; clicking the child
        // whose view id is 2 confirms the delete.
        ViewGroup buttons = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogButtonsLayout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i).getId() == 2) {
                buttons.getChildAt(i).performClick();
            }
        }
        waitForRows(1);
        assertEquals("Итоги квартала — обсудить", rowText(0));
        // The delete removes the local record as well as the row, leaving one mark in the table.
        assertEquals(1, CommandTypes.MarksQueries.countMarks());
    }

    /**
     * Takes the latest PopupWindow, whose content is either the ListView itself or a ViewGroup
     * with the ListView as first child, fires an item click with a freshly built row, and idles so
     * the chosen action runs.
     */
    private static void choosePopupRow(int n) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ListView items = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        items.performItemClick(items.getAdapter().getView(n, null, items), n, n);
        idle();
    }
}
