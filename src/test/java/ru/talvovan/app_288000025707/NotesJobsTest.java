/*
 * Robolectric tests of NotesActivity (desktop tabs and sector pages), OneNoteActivity (view, edit,
 * flag, reminder, offline queue, error paths) and NoteArchiveActivity. @Before empties the local
 * database. Most tests then sync notes from `server`, add rows directly through CommandQueue and
 * open the screens. Results are checked in server data, in the commands table while offline, in
 * ParamStore maps, and in the alarms of the shadow AlarmManager.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.adapters.Mark;
import app.adapters.NoteRecord;
import app.adapters.SpinnerItem;
import contacts.ContactRepository;
import database.CommandQueue;
import log.ActionCodes;
import log.DebugLog;
import params.ParamStore;
import storage.DataSync;

/** The notes list: desktops (tabs), sectors, and what a tap on a row opens. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest extends AppTestBase {

    /** The database handle is static and outlives a test; each test starts from an empty one. */
    @Before
    public void clearLocalData() {
        // Clearing the rows alone would leave repository caches from the previous test, so
        // invalidate follows.
        CommandQueue.clearAll();
        ContactRepository.invalidate();
    }

    private static void syncNotes() {
        logIn();
        DataSync.requestSync();
        // Note 7 having text is taken as the sign that the sync has finished.
        waitFor("notes from the server", () -> NoteRecord.getNoteText(7).length() > 0);
    }

    /**
     * Inserts a type-13 note whose content is "текст " plus the title; kind decides the tab it
     * shows in and what a tap does, and invalidate makes the screens see the row.
     */
    private static void addNote(int id, int kind, String value, String title) {
        CommandQueue.insert("INSERT INTO notes (note_id, type, kind, value, title, content) VALUES (?, 13, ?, ?, ?, ?)",
                id, kind, value, title, "текст " + title);
        ContactRepository.invalidate();
    }

    /** The notes screen is opened from the main menu's option "Заметки". */
    private static NotesActivity open() {
        // Going through the main menu item checks that it starts NotesActivity; Robolectric does
        // not launch started activities, so the recorded intent is built into the real screen.
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(menu).clickMenuItem(R.id.action_main_menu_notes);
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /**
     * Joins the row titles, each followed by '|', for example "Альфа|Бета|Идеи|"; an empty list
     * gives "".
     */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.noteListItemTitle)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void notesScreenBrowsesDesktopsAndSectors() {
        syncNotes();
        addNote(20, NoteRecord.KIND_LINK, "https://example.org/plan", "Ссылка на план");
        addNote(21, NoteRecord.KIND_TEXT, null, "Альфа");
        addNote(22, NoteRecord.KIND_TEXT, null, "Бета");
        // Giving element 2:2 a note makes Мария appear under the contact notes tab.
        CommandQueue.update("UPDATE elements SET note = ? WHERE type = 2 AND id = 2", "Любит чай");
        NotesActivity activity = open();
        ListView list = activity.findViewById(R.id.notesDesktopListView);
        LinearLayout sectors = activity.findViewById(R.id.noteDesktopsTabsLayout);

        // Two sectors: "А – И" holds Альфа, Бета, Идеи and the second holds Список дел and Ссылка
        // на план; both the sector tab click and ViewPager2 setCurrentItem switch the list.
        assertEquals(2, sectors.getChildCount());
        assertEquals("Альфа|Бета|Идеи|", rows(list));
        assertEquals("А – И", ((TextView) sectors.getChildAt(0)).getText().toString());
        sectors.getChildAt(1).performClick();
        assertEquals("Список дел|Ссылка на план|", rows(list));
        ((ViewPager2) activity.findViewById(R.id.sectorsViewPager)).setCurrentItem(0, false);
        assertEquals("Альфа|Бета|Идеи|", rows(list));

        TabHost tabs = activity.findViewById(R.id.notesTabHost);
        // The desktop tabs filter by kind: link_notes lists link and file notes, contact_notes
        // lists elements with a note.
        tabs.setCurrentTabByTag("link_notes");
        assertEquals("Ссылка на план|", rows(list));
        tabs.setCurrentTabByTag("contact_notes");
        assertEquals("Мария Смирнова|", rows(list));
    }

    @Test
    public void rowTapOpensNoteLinkOrElement() {
        syncNotes();
        addNote(20, NoteRecord.KIND_LINK, "https://example.org/plan", "Ссылка на план");
        addNote(23, NoteRecord.KIND_FILE, "", "Пустой файл");
        CommandQueue.update("UPDATE elements SET note = ? WHERE type = 2 AND id = 2", "Любит чай");
        NotesActivity activity = open();
        ListView list = activity.findViewById(R.id.notesDesktopListView);
        TabHost tabs = activity.findViewById(R.id.notesTabHost);

        tabs.setCurrentTabByTag("text_notes");
        assertEquals("Идеи|Список дел|", rows(list));
        // A click on row 0 opens OneNoteActivity for note 8 (Идеи); a long click on row 1 opens
        // note 7 (Список дел).
        list.performItemClick(null, 0, 0);
        Intent note = shadowOf(activity).getNextStartedActivity();
        assertEquals(OneNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(8, note.getIntExtra("note_id", -1));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(7, shadowOf(activity).getNextStartedActivity().getIntExtra("note_id", -1));

        tabs.setCurrentTabByTag("link_notes");
        assertEquals("Пустой файл|Ссылка на план|", rows(list));
        // A file note with an empty value is refused with a toast; a link note opens ACTION_VIEW
        // on its URL.
        list.performItemClick(null, 0, 0);
        assertEquals("Формат \"файл\" не поддерживается", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/plan", link.getDataString());

        tabs.setCurrentTabByTag("contact_notes");
        list.performItemClick(null, 0, 0);
        Intent element = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), element.getComponent().getClassName());
        // A contact note opens the element's page with key "2:2".
        assertEquals("2:2", element.getStringExtra("bundle_param_element"));
    }

    private static ActivityController<OneNoteActivity> openNote(int id) {
        Intent intent = new Intent(ApplicationCustom.getAppContext(), OneNoteActivity.class).putExtra("note_id", id);
        ActivityController<OneNoteActivity> controller = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Sends one MotionEvent at (1, 1); the note spinners react to touch, so tests touch them
     * before choosing.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        idle();
    }

    /** Trigger times of the alarms that answer a reminder of the note. */
    static String noteAlarms(ShadowAlarmManager alarms, int noteId) {
        java.util.ArrayList<Long> times = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("note_id", -1) == noteId) {
                times.add(alarm.getTriggerAtMs());
            }
        }
        return times.toString();
    }

    @Test
    public void noteScreenShowsLinksAndSavesEditToServer() {
        syncNotes();
        CommandQueue.update("UPDATE notes SET content = ? WHERE note_id = 8", "Отчёт: https://example.org/report");
        ActivityController<OneNoteActivity> controller = openNote(8);
        EditText text = controller.get().findViewById(R.id.oneNoteViewText);
        assertEquals("Отчёт: https://example.org/report", text.getText().toString());
        // The URL in the content becomes a URLSpan, and the movement method makes it tappable.
        assertEquals("https://example.org/report", text.getText().getSpans(0, text.length(), URLSpan.class)[0].getURL());

        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

        // A click enters editing, shown by the cursor; back delivered before the IME leaves
        // editing and hides it.
        text.performClick();
        idle();
        assertTrue(text.isCursorVisible());
        text.setText("Отчёт готов");
        text.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(text.isCursorVisible());
        // Pausing saves the edit; upload and server reply arrive later, so both are polled.
        controller.pause();
        waitFor("the edit on the server", () -> "Отчёт готов".equals(server.getData().findNote(8).get("content")));
        waitFor("the server's answer", () -> "заметка сохранена на сервере".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noteFlagAndReminderAreStoredAndAlarmed() {
        syncNotes();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityController<OneNoteActivity> controller = openNote(8);
        OneNoteActivity activity = controller.get();
        Spinner flag = activity.findViewById(R.id.activityOneNoteFlagSpinner);
        // A touch down precedes the selection so the spinner takes it as the user's; flag 3 is
        // stored as "3" under key "8" in the ParamStore map for code(3, 65).
        touch(flag, MotionEvent.ACTION_DOWN);
        flag.getOnItemSelectedListener().onItemSelected(flag, null, 3, 3);
        assertEquals("3", ParamStore.open(ActionCodes.code(3, 65)).getString("8", ""));

        Spinner alarm = activity.findViewById(R.id.activityOneNoteAlarmSpinner);
        touch(alarm, MotionEvent.ACTION_UP);
        Spinner presets = ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner);
        // Preset 4 sets a reminder about an hour ahead: the stored value, converted by
        // DebugLog.toLocalTime, lies within 60 seconds of now + 3600, spinner item 0 shows it, and
        // one alarm fires at that time in ms.
        presets.getOnItemSelectedListener().onItemSelected(presets, null, 4, 4);
        ParamStore.ParamMap reminders = ParamStore.open(ActionCodes.code(3, 67));
        long at = DebugLog.toLocalTime(Long.parseLong(reminders.getString("8", "")));
        assertEquals(System.currentTimeMillis() / 1000 + 3600, at, 60.0);
        assertEquals(Mark.formatAlarm((int) at, true), ((SpinnerItem) alarm.getAdapter().getItem(0)).title);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals("[" + at * 1000 + "]", noteAlarms(alarms, 8));

        touch(alarm, MotionEvent.ACTION_UP);
        // Delete stores "" for the note and cancels its alarm.
        ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogBtnDelete).performClick();
        assertEquals("", reminders.getString("8", "-"));
        assertEquals("[]", noteAlarms(alarms, 8));

        // A reminder 60 seconds in the past is written in stored form; pause and resume reread it,
        // so the cancel strip shows, and its button hides the strip and clears the value.
        reminders.beginEdit();
        reminders.putString("8", String.valueOf(DebugLog.toStoredTime(System.currentTimeMillis() / 1000 - 60)));
        reminders.commit();
        controller.pause().resume();
        View cancelLayout = activity.findViewById(R.id.oneNoteActivityCancelAlarmLay);
        assertEquals(View.VISIBLE, cancelLayout.getVisibility());
        activity.findViewById(R.id.oneNoteActivityCancelAlarmBtn).performClick();
        assertEquals(View.GONE, cancelLayout.getVisibility());
        assertEquals("", reminders.getString("8", "-"));
    }

    /** Offline, an edit is kept as typed (not in its stored, escaped form) and is queued once. */
    @Test
    public void offlineEditShowsAsTypedAndIsQueuedOnce() {
        syncNotes();
        // With the server stopped the save cannot reach it and is queued as a command.
        server.stop();
        ActivityController<OneNoteActivity> controller = openNote(7);
        ((EditText) controller.get().findViewById(R.id.oneNoteViewText)).setText("Чай & \"кофе\" <b>");
        controller.pause().stop();
        // Pause and stop both run, yet exactly one command is queued.
        assertEquals(1, count("SELECT COUNT(*) FROM commands"));
        EditText again = openNote(7).get().findViewById(R.id.oneNoteViewText);
        assertEquals("Чай & \"кофе\" <b>", again.getText().toString());
    }

    @Test
    public void historyMenuOpensArchiveOfVersions() {
        syncNotes();
        // The history row holds escaped entities, which the archive shows unescaped.
        CommandQueue.insert("INSERT INTO note_history (time, note_id, remote_id, version, type, title, content)"
                + " VALUES (?, 8, 8, 1, 13, 'Идеи', 'Старый &amp; &quot;новый&quot; формат')", 450000000);
        OneNoteActivity note = openNote(8).get();
        shadowOf(note).clickMenuItem(R.id.action_one_note_archive);
        Intent history = shadowOf(note).getNextStartedActivity();
        assertEquals(8, history.getIntExtra("note_id", -1));

        NoteArchiveActivity archive = Robolectric.buildActivity(NoteArchiveActivity.class, history).setup().get();
        idle();
        ListView list = archive.findViewById(R.id.noteArchiveListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Имя: Идеи", ((TextView) row.findViewById(R.id.noteArchiveItemCaption)).getText().toString());
        assertEquals("Текст: Старый & \"новый\" формат", ((TextView) row.findViewById(R.id.noteArchiveItemText)).getText().toString());
        View content = row.findViewById(R.id.noteArchiveItemContentLayout);
        // A row's content stays collapsed until its drop button is pressed.
        assertEquals(View.GONE, content.getVisibility());
        row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void noteScreenErrorPaths() {
        syncNotes();
        // Note 30 carries remote id 999, which the server does not know; note 7 is marked deleted.
        CommandQueue.insert("INSERT INTO notes (note_id, remote_id, type, title, content) VALUES (30, 999, 13, 'Чужая', 'старый')");
        CommandQueue.update("UPDATE notes SET deleted = 1 WHERE note_id = 7");

        ActivityController<OneNoteActivity> unchanged = openNote(8);
        // Opening and pausing without a change queues nothing.
        unchanged.pause();
        assertEquals(0, count("SELECT COUNT(*) FROM commands"));

        ActivityController<OneNoteActivity> unknown = openNote(30);
        ((EditText) unknown.get().findViewById(R.id.oneNoteViewText)).setText("новый");
        unknown.pause();
        // Saving note 30 gets the server's refusal as a toast.
        waitFor("the server's refusal", () -> "ошибка. Заметка не найдена".equals(ShadowToast.getTextOfLatestToast()));

        // The deleted note's screen finishes at once; a screen opened with no note_id shows a
        // message instead of text.
        assertTrue(openNote(7).get().isFinishing());
        EditText none = Robolectric.buildActivity(OneNoteActivity.class).setup().get().findViewById(R.id.oneNoteViewText);
        assertEquals("Не задан id заметки", none.getText().toString());
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no row.
     */
    private static int count(String sql) {
        android.database.Cursor c = CommandQueue.query(sql);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
