/*
 * Drives the mark editor under Robolectric, mostly by opening it the way the marks list does.
 * syncAndOpenList lets a test change the server's marks for user 1, then logs in, syncs until two
 * marks exist locally and opens AttentionOnActivity. openRow taps a row and builds
 * MarkEditActivity from the intent the list started for a result. Tests act through views,
 * spinners, dialogs and popups with small helpers, then check the outcome in the local marks table
 * with column, on the server with serverMark and in the result set on the editor. The fields are
 * shared, so openRow needs syncAndOpenList first and view needs an opened editor.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.Consumer;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;
import storage.DataSync;

/** The mark editor (MarkEditActivity with MarkEditView), opened from a row of the marks screen. */
@RunWith(RobolectricTestRunner.class)
public class MarkEditJobsTest extends AppTestBase {

    /**
     * A reminder time in seconds, compared in the tests against currentTimeMillis() / 1000; it is
     * earlier than the current time, so a reminder set to it counts as due.
     */
    private static final long PAST = 1700000000L;

    /**
     * Kept so tests can pause and resume the list to make it reload its rows.
     */
    private ActivityController<AttentionOnActivity> list;
    /**
     * Replaced on each open; an older editor is left as it was and not destroyed.
     */
    private ActivityController<MarkEditActivity> editor;
    private MarkEditActivity activity;

    /** Syncs the sample marks (after changing the server's copies) and opens the marks screen. */
    private void syncAndOpenList(Consumer<java.util.List<Map<String, Object>>> change) {
        // The change runs before logIn, so the first sync already brings the altered copies; an
        // empty lambda keeps the sample marks as they are.
        change.accept(server.getData().marksOf(1));
        logIn();
        DataSync.requestSync();
        waitFor("marks from the server", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM marks") == 2);
        list = Robolectric.buildActivity(AttentionOnActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AttentionOnActivity.class)).setup();
        // Waits until the list adapter shows both rows as well as the table holding them.
        waitFor("rows", () -> rows().getAdapter().getCount() == 2);
    }

    private ListView rows() {
        return list.get().findViewById(R.id.otherUserMarksListView);
    }

    /** Taps the row (0: the channel's mark, 1: Мария's mark) and starts the editor it asks for. */
    private void openRow(int position) {
        // getView builds a fresh row for the position, and clicking its content layout still makes
        // the list activity start the editor.
        rows().getAdapter().getView(position, null, rows()).findViewById(R.id.oneMarkContentLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
        // The editor must be started for a result with this request code, which the test checks as
        // it stands.
        assertEquals(3113, started.requestCode);
        open(started.intent);
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume on the new editor.
        editor = Robolectric.buildActivity(MarkEditActivity.class, intent).setup();
        activity = editor.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private static String column(String column, String text) {
        // The column name goes into the SQL as is, while the text is bound; the trailing % matches
        // by prefix, so a mark is still found after its text has been extended or prefixed with
        // attachments.
        android.database.Cursor c = CommandQueue.query("SELECT " + column + " FROM marks WHERE MRK_TEXT LIKE ?", text + "%");
        try {
            // Returns the first matching row's value as a string, or null when no mark matches.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private Map<String, Object> serverMark(String text) {
        // Exact match on MRK_TEXT among user 1's marks; a null result is what the waits treat as
        // not there yet.
        for (Map<String, Object> m : server.getData().marksOf(1)) {
            if (text.equals(m.get("MRK_TEXT"))) {
                return m;
            }
        }
        return null;
    }

    private static void answer(int button) {
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogButtonsLayout);
        // Clicks every button in the dialog's button row whose id equals the argument; the tests
        // pass 2, -1 and -3, and their effects are checked where they are used.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i).getId() == button) {
                buttons.getChildAt(i).performClick();
            }
        }
        idle();
    }

    private static void touch(View v) {
        // A lone ACTION_UP at (0, 0) with time 0; tests send it to a spinner before choosing, and
        // on the reminder spinner it opens the reminder dialog.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static void choose(Spinner spinner, int position) {
        // Calls the spinner's listener directly instead of setSelection, so the handler runs at
        // once with a null view and the position as id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    /** Clicks row n of the last shown popup (context menu or popup menu). */
    private static void choosePopupRow(int n) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // A context menu shows a ListView and is clicked by position; otherwise the first child of
        // the content holds the rows.
        if (content instanceof ListView) {
            ((ListView) content).performItemClick(null, n, n);
        } else {
            ViewGroup rows = (ViewGroup) ((ViewGroup) content).getChildAt(0);
            int index = 0;
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Thanks to &&, index only counts rows with click listeners, so n = 1 clicks the
                // second clickable row and skips plain ones.
                if (rows.getChildAt(i).hasOnClickListeners() && index++ == n) {
                    rows.getChildAt(i).performClick();
                }
            }
        }
        idle();
    }

    @Test
    public void editsTextFlagAndReminderAndSavesThemToTheServer() {
        // Exact alarms are allowed first, so setting a reminder below is not blocked.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        syncAndOpenList(marks -> { });
        openRow(1);
        EditText text = view(R.id.activityMarkEditMarkText);
        assertEquals("Проверить отчёт Марии", text.getText().toString());
        assertEquals("Пометка >", ((TextView) view(R.id.AppBarUserName)).getText().toString());

        Spinner flag = view(R.id.activityMarkEditFlagSpinner);
        touch(flag);
        // getRemindIndex(3) gives the spinner position of flag 3; MRK_TYPE in the local row
        // changes at once, before any save.
        choose(flag, app.marks.MarksHelper.getRemindIndex(3));
        assertEquals("3", column("MRK_TYPE", "Проверить"));

        touch(view(R.id.activityMarkEditAlarmSpinner));
        // Position 1 in the reminder dialog's spinner sets a reminder later than now, in seconds.
        choose((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner), 1);
        long now = System.currentTimeMillis() / 1000L;
        assertTrue(Long.parseLong(column("MRK_REMIND", "Проверить")) > now);

        text.setText("Проверить отчёт Марии до обеда");
        // Changed text makes back ask first; answer(2) saves, finishes and returns RESULT_OK.
        activity.onBackPressed();
        assertEquals("Сохранить изменения в тексте пометки?", dialogMessage());
        answer(2);
        assertEquals("Проверить отчёт Марии до обеда", column("MRK_TEXT", "Проверить"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the local MRK_INC_ID of the edited mark.
        assertEquals(Integer.parseInt(column("MRK_INC_ID", "Проверить")),
                shadowOf(activity).getResultIntent().getIntExtra("mark_edit_increment_id_param", -1));
        waitFor("the edit on the server", () -> serverMark("Проверить отчёт Марии до обеда") != null);
        assertEquals(3, ((Number) serverMark("Проверить отчёт Марии до обеда").get("MRK_TYPE")).intValue());
    }

    @Test
    public void aNewMarkIsCreatedOnlyWithContent() {
        logIn();
        // The intent carries only an element key, type 2 and id 3, so the editor starts a new mark
        // for that element.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkEditActivity.class)
                .putExtra("bundle_param_element", AttachmentBase.formatElementKey(2, 3));
        open(intent);
        // Back with no content finishes without asking and stores nothing.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, ContactRepository.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_ATT_TYPE = 2 AND MRK_ATT_ID = 3"));

        open(intent);
        ((EditText) view(R.id.activityMarkEditMarkText)).setText("Позвонить Олегу");
        activity.onBackPressed();
        // With text, back asks to save and answer(2) stores a mark tied to id 3.
        answer(2);
        assertTrue(activity.isFinishing());
        assertEquals("3", column("MRK_ATT_ID", "Позвонить Олегу"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        waitFor("the new mark on the server", () -> serverMark("Позвонить Олегу") != null);
        assertEquals(2, ((Number) serverMark("Позвонить Олегу").get("MRK_ATT_TYPE")).intValue());

        open(intent); // a flag alone is content too
        Spinner flag = view(R.id.activityMarkEditFlagSpinner);
        touch(flag);
        choose(flag, app.marks.MarksHelper.getRemindIndex(3));
        view(R.id.activityMarkEditBtnSave).performClick();
        // Only the flag-only mark matches, because the text-only mark above has no flag 3, so the
        // count is 1.
        assertEquals(1, ContactRepository.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_ATT_ID = 3 AND MRK_TYPE = 3"));
    }

    @Test
    public void dueReminderIsProlongedOrCancelled() {
        syncAndOpenList(marks -> {
            // Both server marks get a due reminder, so the editor shows its due-reminder block.
            marks.get(0).put("MRK_REMIND", PAST);
            marks.get(1).put("MRK_REMIND", PAST);
        });
        openRow(1);
        assertEquals(View.VISIBLE, view(R.id.activityMarkEditMarkAlarmCancelLayout).getVisibility());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        view(R.id.activityMarkEditMarkAlarmProlongBtn).performClick();
        // The first prolong option moves the reminder past now and hides the block.
        choosePopupRow(0);
        assertTrue(Long.parseLong(column("MRK_REMIND", "Проверить")) > System.currentTimeMillis() / 1000L);
        assertEquals(View.GONE, view(R.id.activityMarkEditMarkAlarmCancelLayout).getVisibility());

        openRow(0);
        view(R.id.activityMarkEditMarkAlarmCancelBtn).performClick();
        // Cancelling sets MRK_REMIND to 0 and hides the block too.
        assertEquals("0", column("MRK_REMIND", "Итоги"));
        assertEquals(View.GONE, view(R.id.activityMarkEditMarkAlarmCancelLayout).getVisibility());
    }

    @Test
    public void deleteAsksFirstAndRemovesTheMarkEverywhere() {
        syncAndOpenList(marks -> { });
        openRow(1);
        // This menu item asks whether to delete the mark; answer(-1) leaves MRK_STATUS at 0,
        // answer(2) sets it to -1 and finishes the editor.
        shadowOf(activity).clickMenuItem(10025);
        assertEquals("Удалить пометку?", dialogMessage());
        answer(-1);
        assertEquals("0", column("MRK_STATUS", "Проверить"));
        shadowOf(activity).clickMenuItem(10025);
        answer(2);
        assertEquals("-1", column("MRK_STATUS", "Проверить"));
        assertTrue(activity.isFinishing());
        // Pausing and resuming makes the list reload, leaving one row once the deleted mark drops
        // out.
        list.pause().resume();
        waitFor("one row left", () -> rows().getAdapter().getCount() == 1);
        waitFor("the deletion on the server", () -> ((Number) serverMark("Проверить отчёт Марии").get("MRK_STATUS")).intValue() == -1);
    }

    @Test
    public void imagesAreAttachedPreviewedRemovedAndSaved() throws Exception {
        syncAndOpenList(marks -> { });
        openRow(1);
        // Read permission is granted first, so choosing the second popup row starts the image
        // picker for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(10024);
        choosePopupRow(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(114, pick.requestCode);

        java.io.File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Uri first = Uri.fromFile(new java.io.File(dir, "first.png"));
        Uri second = Uri.fromFile(new java.io.File(dir, "second.png"));
        for (Uri uri : new Uri[] {first, second}) {
            // Two 40×30 PNG files are written to the cache directory so the editor has real images
            // to decode.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(uri.getPath())) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Intent picked = new Intent();
        // Two items in the ClipData come back as one multi-image pick.
        picked.setClipData(new android.content.ClipData("img", new String[] {"image/png"}, new android.content.ClipData.Item(first)));
        picked.getClipData().addItem(new android.content.ClipData.Item(second));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Each picked image gets its own preview child.
        ViewGroup previews = view(R.id.activityMarkEditAttachmentsLayout);
        assertEquals(2, previews.getChildCount());

        ((ViewGroup) previews.getChildAt(1)).getChildAt(0).performClick();
        // Tapping a preview image shows a dialog, which is dismissed before the next step.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ((ViewGroup) previews.getChildAt(0)).getChildAt(1).performClick();
        // The second child of a preview asks before removing, and answer(2) leaves one preview.
        answer(2);
        assertEquals(1, previews.getChildCount());

        activity.onBackPressed();
        answer(2);
        String saved = column("MRK_TEXT", "[attachments]");
        // The saved text puts one [img]…[/img] block inside [attachments]…[/attachments] ahead of
        // the unchanged mark text; the name inside holds no '['.
        assertTrue(saved, saved.matches("\\[attachments\\]\\[img\\][^\\[]+\\[/img\\]\\[/attachments\\]Проверить отчёт Марии"));

        list.pause().resume();
        idle();
        openRow(1);
        previews = view(R.id.activityMarkEditAttachmentsLayout);
        assertEquals(1, previews.getChildCount());
        // After reopening, the kept image decodes back at its written size of 40×30.
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                ((ViewGroup) previews.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void searchFromTheListIsFoundInTheTextAndHandedToGlobalSearch() {
        syncAndOpenList(marks -> { });
        // The search control opens the text field, and typing filters the list to one row.
        list.get().findViewById(R.id.otherUserMarksSearchBtnLay).performClick();
        ((EditText) list.get().findViewById(R.id.otherUserMarksSearchText)).setText("отчёт");
        waitFor("search result", () -> rows().getAdapter().getCount() == 1);
        openRow(0);
        // The list passes its search text to the editor as the mark_search_text extra.
        assertEquals("отчёт", activity.getIntent().getStringExtra("mark_search_text"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the search starts 100 ms after the text
        // One match in the mark's text shows as "1 из 1" with the search bar visible.
        waitFor("the match", () -> ((TextView) view(R.id.markEditSearchNavigationText)).getText().toString().equals("1 из 1"));
        assertEquals(View.VISIBLE, view(R.id.markEditSearchLayout).getVisibility());

        view(R.id.markEditSearchBtn).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search button hands the same string to GlobalSearchActivity.
        assertEquals("отчёт", search.getStringExtra("global_search_string"));
    }

    @Test
    public void favouriteLinkAndSourceMessageAndTheMarksFolderAndElement() {
        syncAndOpenList(marks -> {
            // The first mark in the server's list is the one shown in row 1, which gets link ids
            // and a folder id here.
            marks.get(0).put("MRK_LINK_SER_ID", 1);
            marks.get(0).put("MRK_LINK_NUM_ID", 1);
            marks.get(0).put("MRK_FOLDER_ID", 1);
        });
        openRow(1);
        view(R.id.activityMarkEditFavoriteImg).performClick();
        // Tapping the favourite icon asks to restore the favourite link; answer(2) sets
        // MRK_FAVORITE to 1 locally and then on the server.
        assertEquals("Восстановить привязку к избранному?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString());
        answer(2);
        assertEquals("1", column("MRK_FAVORITE", "Проверить"));
        waitFor("the favourite on the server", () -> ((Number) serverMark("Проверить отчёт Марии").get("MRK_FAVORITE")).intValue() == 1);

        TextView source = view(R.id.activityMarkEditMarkGoToMesssageBtn);
        assertEquals("Перейти к источнику", source.getText().toString());
        source.performClick();
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), message.getComponent().getClassName());
        // The source button opens the chat scrolled to "1:1", the link's two ids.
        assertEquals("1:1", message.getStringExtra("msg_to_scroll_to_on_start"));

        // These two menu items open the mark's folder, with id "1", and the marks screen for the
        // mark's element (2, 2).
        shadowOf(activity).clickMenuItem(10022);
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals("1", folder.getStringExtra("marks_folder_id"));
        shadowOf(activity).clickMenuItem(10023);
        Intent marks = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.action_marks_with_user), marks.getStringExtra("user_activity"));
        assertEquals(AttachmentBase.formatElementKey(2, 2), marks.getStringExtra("bundle_param_element"));
    }

    @Test
    public void backAsksBeforeSavingChangedTextAndOffersToDeleteAnEmptyMark() {
        syncAndOpenList(marks -> { });
        openRow(1);
        ((EditText) view(R.id.activityMarkEditMarkText)).setText("Новый текст");
        activity.onBackPressed();
        assertEquals("Сохранить изменения в тексте пометки?", dialogMessage());
        // answer(-1) keeps the editor open; answer(-3) then finishes it and leaves the stored text
        // unchanged.
        answer(-1);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(-3);
        assertTrue(activity.isFinishing());
        assertEquals("Проверить отчёт Марии", column("MRK_TEXT", "Проверить"));

        openRow(0);
        Spinner flag = view(R.id.activityMarkEditFlagSpinner);
        touch(flag);
        // Flag position 0 and empty text leave no field set, so back offers to delete the mark,
        // and answer(2) does so.
        choose(flag, 0);
        ((EditText) view(R.id.activityMarkEditMarkText)).setText("");
        activity.onBackPressed();
        assertEquals("Не задано ни одно из полей, удалить заметку?", dialogMessage());
        answer(2);
        assertTrue(activity.isFinishing());
        // a sync round already on its way may bring the server's copy back until the delete goes out
        waitFor("the mark deleted", () -> "-1".equals(column("MRK_STATUS", "Итоги")));
    }

    @Test
    public void changesFromAnotherDeviceReachTheOpenMark() {
        syncAndOpenList(marks -> { });
        openRow(1);
        Map<String, Object> mark = serverMark("Проверить отчёт Марии");
        // The server copy of the open mark changes, with a larger _stamp each time.
        mark.put("MRK_TEXT", "Отчёт проверен");
        mark.put("_stamp", 1000L);
        DataSync.requestSync();
        waitFor("the new version", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogMessage().startsWith("Получена другая версия пометки."));
        // answer(2) takes the new version into the open editor.
        answer(2);
        assertEquals("Отчёт проверен", ((EditText) view(R.id.activityMarkEditMarkText)).getText().toString());

        // A deletion on the server ends in a toast saying the mark was deleted from another
        // device.
        mark.put("MRK_STATUS", -1);
        mark.put("_stamp", 1001L);
        DataSync.requestSync();
        waitFor("the deletion", () -> "Пометка удалена с другого устройства!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    private static String dialogMessage() {
        // Reads the message of the latest dialog, so call it only while that dialog is the one to
        // check.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString();
    }
}
