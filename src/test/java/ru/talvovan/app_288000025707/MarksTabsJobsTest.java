/*
 * Robolectric tests of the marks tab in three hosts: ContactsMainMenuActivity's all-marks tab,
 * OtherUserActivity for a user page (type 2) and OneElementActivity for the channel page 4:100.
 * Each test syncs the two server marks with syncMarks, opens a host and keeps it in activity. The
 * list helpers take the ListView id because hosts use different list ids. Tests cover listing and
 * opening marks, keeping a filter across recreation, due-reminder strips, the quick send panel,
 * search and marks folders.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import storage.DataSync;

/** The marks tabs: the main menu's marks tab (AllMarksFragment) and an element page's marks tab. */
@RunWith(RobolectricTestRunner.class)
public class MarksTabsJobsTest extends AppTestBase {

    /**
     * A reminder time already elapsed, used to make the alarm strips appear.
     */
    private static final long PAST = 1700000000L;

    /**
     * Set by openPage or directly by the tests; after recreate the tests read the new instance
     * back into it.
     */
    private Activity activity;

    /**
     * Leaves the marks' statuses as the server data has them and sets only the first mark's
     * reminder before login and sync; the wait expects exactly two local marks.
     */
    private void syncMarks(long firstReminder) {
        server.getData().marksOf(1).get(0).put("MRK_REMIND", firstReminder);
        logIn();
        DataSync.requestSync();
        waitFor("marks from the server", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM marks") == 2);
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private void waitForRows(int id, int count) {
        // The list belongs to a tab or fragment that may not be inflated yet, and its adapter may
        // be attached later, hence the null checks inside the poll.
        waitFor(count + " rows", () -> list(id) != null && list(id).getAdapter() != null && list(id).getAdapter().getCount() == count);
    }

    private View row(int id, int position) {
        return list(id).getAdapter().getView(position, null, list(id));
    }

    private String rowText(int id, int position) {
        return ((TextView) row(id, position).findViewById(R.id.oneMarkTextView)).getText().toString();
    }

    /**
     * Type 2 opens OtherUserActivity with extra user_activity, any other type OneElementActivity
     * with one_element_start_fragment. Either way the extra carries the text of the section's
     * string resource, which picks the starting tab. The element key comes from
     * AttachmentBase.formatElementKey, for example "2:2" for type 2, id 2.
     */
    private Activity openPage(int type, int id, int section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type == 2 ? OtherUserActivity.class : OneElementActivity.class)
                .putExtra("bundle_param_element", AttachmentBase.formatElementKey(type, id))
                .putExtra(type == 2 ? "user_activity" : "one_element_start_fragment", RuntimeEnvironment.getApplication().getString(section));
        activity = type == 2 ? Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get()
                : Robolectric.buildActivity(OneElementActivity.class, intent).setup().get();
        return activity;
    }

    @Test
    public void mainMenuMarksTabListsMarksAndOpensOne() {
        syncMarks(1894698000L);
        activity = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The tab button is found by its view tag rather than by id.
        activity.getWindow().getDecorView().findViewWithTag("main:all_marks").performClick();
        int listId = R.id.allMarksFragmentTotalMarksListView;
        waitForRows(listId, 2);
        assertEquals("Итоги квартала — обсудить", rowText(listId, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout).getVisibility());
        // Row 1 is Мария's mark; clicking its content starts the editor for result code 3113.
        row(listId, 1).findViewById(R.id.oneMarkContentLayout).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3113, edit.requestCode);
        assertEquals("Проверить отчёт Марии", edit.intent.getStringExtra("mark_text"));
    }

    @Test
    public void mainMenuMarksTabKeepsItsFilterWhenRecreated() {
        syncMarks(1894698000L);
        org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> menu = Robolectric.buildActivity(
                ContactsMainMenuActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = menu.get();
        activity.getWindow().getDecorView().findViewWithTag("main:all_marks").performClick();
        int listId = R.id.allMarksFragmentTotalMarksListView;
        waitForRows(listId, 2);
        Spinner color = activity.findViewById(R.id.allMarksFragmentColorFilter);
        int yellow = app.marks.MarksHelper.getRemindIndex(3);
        // Only the listener is fired here, with the yellow position; the assert after recreate
        // then checks that the spinner shows that position, so the filter was saved and restored.
        color.getOnItemSelectedListener().onItemSelected(color, null, yellow, yellow);
        waitForRows(listId, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).getVisibility());
        // the yellow flag's row is tinted yellow
        assertEquals(0xFFFFF6DA, ((android.graphics.drawable.ColorDrawable) row(listId, 0).findViewById(R.id.oneMarkContentLayout).getBackground()).getColor());

        // recreate destroys the activity and rebuilds it with its fragments from saved state;
        // menu.get() then returns the new instance.
        menu.recreate();
        activity = menu.get();
        waitForRows(listId, 1);
        assertEquals("Итоги квартала — обсудить", rowText(listId, 0));
        assertEquals(yellow, ((Spinner) activity.findViewById(R.id.allMarksFragmentColorFilter)).getSelectedItemPosition());
    }

    /** A reminder coming due while the marks tab is open shows the tab's alarm strip, its count on a badge. */
    @Test
    public void reminderComingDueShowsTheMarksTabAlarmStrip() throws Exception {
        // Five seconds ahead in Unix seconds, so right after sync the reminder is not yet due and
        // the strip stays GONE.
        long due = System.currentTimeMillis() / 1000 + 5;
        syncMarks(due);
        activity = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        activity.getWindow().getDecorView().findViewWithTag("main:all_marks").performClick();
        waitForRows(R.id.allMarksFragmentTotalMarksListView, 2);
        View strip = activity.findViewById(R.id.allMarksAlarmsLayout);
        waitFor("no due reminder yet", () -> strip.getVisibility() == View.GONE);

        // A real sleep until 100 ms past the due time lets System.currentTimeMillis pass it;
        // idleFor then advances the main looper 6 seconds so posted checks run.
        Thread.sleep(Math.max(0, due * 1000 - System.currentTimeMillis() + 100));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip's count badge is drawn with a SolidBadge background.
        assertTrue(activity.findViewById(R.id.allMarksAlarmAnimationLayout).getBackground() instanceof drawables.BadgeDrawables.SolidBadge);
    }

    /** An element's marks tab with a due reminder: a one-line strip with its caption. */
    @Test
    public void elementMarksAlarmStripIsOneLine() {
        syncMarks(PAST);
        // Мария's page (2:2) on its marks tab, where the PAST reminder is due.
        openPage(2, 2, R.string.action_marks_with_user);
        waitFor("the alarm strip", () -> activity.findViewById(R.id.otherUserMarksAlarmsLayout).getVisibility() == View.VISIBLE);
        // draw lays out and renders the activity so widths and heights are real; a caption wider
        // than 100 in a strip under 100 tall shows the text is on one line.
        draw(activity);
        assertTrue(activity.findViewById(R.id.otherUserMarksAlarmCaption).getWidth() > 100);
        assertTrue(activity.findViewById(R.id.otherUserMarksAlarmsLayout).getHeight() < 100);
    }

    @Test
    public void contactsAlarmStripOpensTheMarksTabAtTheDueReminders() {
        syncMarks(PAST);
        activity = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The contacts list view may not be inflated yet, so the poll null-checks it before
        // reading its visibility.
        waitFor("the alarm strip", () -> activity.findViewById(R.id.contactlistAlarmsLayout) != null
                && activity.findViewById(R.id.contactlistAlarmsLayout).getVisibility() == View.VISIBLE);
        // Tapping the strip switches to the marks tab with reminder filter 2 preselected, leaving
        // only Мария's due mark; the drop-filters image then restores both rows.
        activity.findViewById(R.id.contactlistAlarmsLayout).performClick();
        int listId = R.id.allMarksFragmentTotalMarksListView;
        waitForRows(listId, 1);
        assertEquals("Проверить отчёт Марии", rowText(listId, 0));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.allMarksFragmentReminderFilter)).getSelectedItemPosition());
        activity.findViewById(R.id.allMarksFragmentDropFiltersImg).performClick();
        waitForRows(listId, 2);
    }

    @Test
    public void channelPageQuickPanelSendsAMarkWithFlagAndReminder() {
        // Exact alarms are allowed so setting a reminder on the new mark can schedule one.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        syncMarks(1894698000L);
        // The channel 4:100 lists only its own mark.
        openPage(4, 100, R.string.action_element_marks);
        int listId = R.id.otherUserMarksListView;
        waitForRows(listId, 1);
        assertEquals("Итоги квартала — обсудить", rowText(listId, 0));
        // Sending with no text, flag or reminder is refused with a toast and adds no row.
        activity.findViewById(R.id.otherUserMarksBtnSend).performClick();
        assertEquals("Надо задать текст, цвет или дату напоминания", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.otherUserMarksBtnFlag).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView flags = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        // Flag popup item 3 is chosen; the stored MRK_TYPE checked below is 2, so popup position
        // and type code differ.
        flags.performItemClick(flags.getAdapter().getView(3, null, flags), 3, 3);
        activity.findViewById(R.id.otherUserMarksBtnReminder).performClick();
        Spinner remind = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner);
        // Reminder preset 1 is chosen; the panel then shows text starting with "Напоминание: ".
        remind.getOnItemSelectedListener().onItemSelected(remind, null, 1, 1);
        idle();
        assertTrue(((TextView) activity.findViewById(R.id.otherUserMarksSendMarkPanelReminderText)).getText().toString().startsWith("Напоминание: "));

        ((EditText) activity.findViewById(R.id.otherUserMarksMarkText)).setText("С флажком");
        activity.findViewById(R.id.otherUserMarksBtnSend).performClick();
        waitForRows(listId, 2);
        // LIKE without wildcards matches the exact text; the row must have type 2 and a reminder
        // later than now in Unix seconds.
        android.database.Cursor c = database.CommandQueue.query("SELECT MRK_TYPE, MRK_REMIND, MRK_TEXT FROM marks WHERE MRK_TEXT LIKE 'С флажком'");
        try {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            assertTrue(c.getLong(1) > System.currentTimeMillis() / 1000L);
        } finally {
            c.close();
        }
        assertEquals("С флажком", rowText(listId, 0));
        // The upload is asynchronous, so the poll waits until the server data holds the mark with
        // MRK_ATT_ID 100 and type 2.
        waitFor("the new mark on the server", () -> {
            for (Map<String, Object> m : server.getData().marksOf(1)) {
                if ("С флажком".equals(m.get("MRK_TEXT"))) {
                    return ((Number) m.get("MRK_ATT_ID")).intValue() == 100 && ((Number) m.get("MRK_TYPE")).intValue() == 2;
                }
            }
            return false;
        });
    }

    @Test
    public void userPageMarksTabSearchesAndOpensTheElement() {
        syncMarks(1894698000L);
        openPage(2, 2, R.string.action_marks_with_user);
        int listId = R.id.otherUserMarksListView;
        waitForRows(listId, 1);
        assertEquals("Проверить отчёт Марии", rowText(listId, 0));
        activity.findViewById(R.id.otherUserMarksSearchBtnLay).performClick();
        ((EditText) activity.findViewById(R.id.otherUserMarksSearchText)).setText("квартал");
        waitForRows(listId, 0);
        ((EditText) activity.findViewById(R.id.otherUserMarksSearchText)).setText("отчёт");
        waitForRows(listId, 1);
        assertEquals("1 из 1", ((TextView) activity.findViewById(R.id.otherUserMarksSearchNavigationText)).getText().toString());
        activity.findViewById(R.id.otherUserMarksSearchClose).performClick();

        row(listId, 0).findViewById(R.id.oneMarkContentLayout).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3113, edit.requestCode);
        // A RESULT_OK for an unchanged mark keeps it listed.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("mark_edit_increment_id_param", edit.intent.getIntExtra("mark_increment_id", -1)));
        waitForRows(listId, 1);
        assertTrue(rowText(listId, 0).startsWith("Проверить"));
    }

    @Test
    public void channelMarksFolderIsCreatedOpenedFilledAndLeft() {
        syncMarks(1894698000L);
        openPage(4, 100, R.string.action_element_marks);
        int listId = R.id.otherUserMarksListView;
        waitForRows(listId, 1);
        // Menu item 10013 opens a dialog with an EditText for the folder name; the positive button
        // creates folder "Вопросы", which sorts first.
        shadowOf(activity).clickMenuItem(10013);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Вопросы");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(listId, 2);
        assertEquals("Вопросы", rowText(listId, 0));

        // Tapping the folder row enters it: the list empties, the up-folder layout shows, and a
        // mark sent now is filed in the folder.
        row(listId, 0).findViewById(R.id.oneMarkContentLayout).performClick();
        waitForRows(listId, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otherUserMarksListViewUpFolderLayout).getVisibility());
        ((EditText) activity.findViewById(R.id.otherUserMarksMarkText)).setText("Про отпуск");
        activity.findViewById(R.id.otherUserMarksBtnSend).performClick();
        waitForRows(listId, 1);
        assertEquals("Про отпуск", rowText(listId, 0));

        // Back leaves the folder instead of closing the activity: both rows return and the
        // activity is not finishing.
        activity.onBackPressed();
        waitForRows(listId, 2);
        assertEquals("Итоги квартала — обсудить", rowText(listId, 1));
        assertTrue(!activity.isFinishing());
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
