/*
 * Drives screens and helpers against the local database and the HTTP server that AppTestBase
 * starts, then checks both sides: rows read back through CommandQueue.query and the server's data
 * object. Each test logs in and waits with waitFor until the first sync has written the rows it
 * needs. It then acts through an activity or a static helper and waits again for the background
 * result. Queued work shows as rows in the commands table, so a count of zero there means every
 * queued change was answered.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.adapters.ForumMessage;
import app.contacts.ui.LoginState;
import app.contacts.ui.ReminderScheduler;
import contacts.ContactRepository;
import data.Schema;
import features.ReadMarker;
import ru.talvovan.app_288000025707.ActivityEditAdminStartpage;
import ru.talvovan.app_288000025707.AppTestBase;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.OneNoteActivity;
import ru.talvovan.app_288000025707.OtherUserActivity;
import ru.talvovan.app_288000025707.R;
import storage.DataSync;

/** The local database and its sync with the server stand-in, driven through the screens that change it. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerJobsTest extends AppTestBase {

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows. The cursor is closed on every path, including when reading throws.
     */
    private static String text(String sql, Object... args) {
        Cursor c = CommandQueue.query(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Polls until the query returns a row, so a test waits on the sync having written its data
     * rather than on a fixed delay. waitFor fails after about ten seconds.
     */
    private static void waitForRow(String what, String sql, Object... args) {
        waitFor(what, () -> text(sql, args) != null);
    }

    @Test
    public void appStartCreatesDatabase() {
        // ApplicationCustom.onCreate opened the database and went on to the reminders at its end.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(Schema.DB_NAME).exists());
        // Each name in Schema.TABLES must come back from sqlite_master. A missing table makes text
        // return null, and the assertion then fails with the table's name as its message.
        for (String table : Schema.TABLES) {
            assertEquals(table, text("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", table));
        }
        assertNotNull(ReminderScheduler.getContext());
    }

    /**
     * Puts the note's id in the note_id extra and runs the activity through setup (create, start,
     * resume), so the editor already shows its content when returned.
     */
    private ActivityController<OneNoteActivity> openNote(int noteId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class).putExtra("note_id", noteId);
        return Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
    }

    @Test
    public void noteSavedReachesServerAndComesBack() {
        logIn();
        // Waits for the sync to write note 7 into the local table before the editor is opened on
        // it.
        waitForRow("notes from the server", "SELECT content FROM notes WHERE note_id = 7");
        ActivityController<OneNoteActivity> screen = openNote(7);
        EditText editor = screen.get().findViewById(R.id.oneNoteViewText);
        assertEquals("Купить молоко\nПозвонить Анне", editor.getText().toString());

        editor.setText("Купить хлеб");
        // No button is pressed: pausing the screen is what starts the save, and the test then
        // waits for the toast that reports the result.
        screen.pause();
        waitFor("the save result", () -> "заметка сохранена на сервере".equals(ShadowToast.getTextOfLatestToast()));
        // Together, the request log, the server's copy, the local row, a sync_state of 0 and an
        // empty commands table show that the change made the full round trip.
        assertTrue(server.getRequests().toString().contains("/api/sync"));
        assertEquals("Купить хлеб", server.getData().findNote(7).get("content"));
        assertEquals("Купить хлеб", text("SELECT content FROM notes WHERE note_id = 7"));
        assertEquals("0", text("SELECT sync_state FROM notes WHERE note_id = 7"));
        assertEquals("0", text("SELECT COUNT(*) FROM commands"));
    }

    @Test
    public void wrongPasswordReportsErrorAndKeepsCommand() {
        logIn();
        waitForRow("notes from the server", "SELECT content FROM notes WHERE note_id = 8");
        // Overwrites the stored credentials with a bad password after the first sync has run, so
        // only the save from this screen is refused.
        BaseActivity.storeCredentials(true, "ivan@example.org", "wrong", 0, "", "");
        ActivityController<OneNoteActivity> screen = openNote(8);
        ((EditText) screen.get().findViewById(R.id.oneNoteViewText)).setText("Другой формат");
        screen.pause();
        waitFor("the error result", () -> "ошибка. Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps its seeded content for note 8. Locally, one note_change command stays
        // queued and sync_state stays 1, so the refused change is not dropped.
        assertEquals("Новый формат отчёта", server.getData().findNote(8).get("content"));
        assertEquals("1", text("SELECT COUNT(*) FROM commands WHERE name = 'note_change'"));
        assertEquals("1", text("SELECT sync_state FROM notes WHERE note_id = 8"));
    }

    @Test
    public void markCreatedInUserMarksTabGetsServerId() {
        logIn();
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor("contacts from the server", () -> ContactRepository.findElement(2, 2) != null);
        // showUserMarks(2, false) starts another activity. Robolectric only records the intent, so
        // the test takes it from the shadow and builds OtherUserActivity from it by hand.
        menu.showUserMarks(2, false);
        Intent started = Shadows.shadowOf(menu).getNextStartedActivity();
        OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, started).setup().get();
        // Runs the page's posted work before its views are clicked.
        idle();
        page.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("Позвонить Марии");
        page.findViewById(R.id.otherUserMarksBtnSend).performClick();

        String sql = "SELECT MRK_ID FROM marks WHERE MRK_TEXT = 'Позвонить Марии' AND MRK_ATT_TYPE = 2 AND MRK_ATT_ID = 2";
        // An MRK_ID of 0 counts as not yet assigned by the server, so the wait needs both a row
        // and a non-zero id.
        waitFor("the server's id for the mark", () -> text(sql) != null && !"0".equals(text(sql)));
        int serverId = Integer.parseInt(text(sql));
        boolean onServer = false;
        // Looks through the server's marks for user 1 for one with the same id and text. The |=
        // keeps the flag true once any mark has matched.
        for (java.util.Map<String, Object> mark : server.getData().marksOf(1)) {
            onServer |= ((Number) mark.get("MRK_ID")).intValue() == serverId && "Позвонить Марии".equals(mark.get("MRK_TEXT"));
        }
        assertTrue(onServer);
        // Exactly one local row with this text shows that the server's answer updated the row
        // instead of adding a second one.
        assertEquals("1", text("SELECT COUNT(*) FROM marks WHERE MRK_TEXT = 'Позвонить Марии'"));
    }

    @Test
    public void markAllReadClearsTheFeedsUnreadMessages() {
        logIn();
        // Waits until message ser 10, num 1 is stored as unread, so markAllRead has something to
        // clear.
        waitForRow("the channel's feed", "SELECT unread FROM forum_messages WHERE ser = 10 AND num = 1 AND unread = 1");
        waitFor("the channel", () -> ContactRepository.findElement(100, 4) != null);
        // markAllRead takes the channel element from the repository. getUnreadCount(2) is then
        // polled because the counter changes in the background.
        ReadMarker.markAllRead(ContactRepository.findElement(100, 4));
        waitFor("the cleared counter", () -> ContactRepository.findElement(100, 4).getUnreadCount(2) == 0);
        // Every message of the feed loaded for (4, 100) must report read. On failure the message
        // names its forum and topic.
        for (ForumMessage m : ForumMessage.loadFeed(4, 100)) {
            assertFalse(m.forumId + ":" + m.topicId, m.isUnread());
        }
    }

    @Test
    public void readingTheUnreadFeedMessageClearsTheChannelsCounter() {
        logIn();
        waitForRow("the channel's feed", "SELECT unread FROM forum_messages WHERE ser = 10 AND num = 1 AND unread = 1");
        waitFor("the channel", () -> ContactRepository.findElement(100, 4) != null);
        // Before reading, the channel counts exactly one unread message, the one awaited above.
        assertEquals(1, ContactRepository.findElement(100, 4).getUnreadCount(2));
        for (ForumMessage m : ForumMessage.loadFeed(4, 100)) {
            // Calls updateUnread(true) on each feed message. The wait below ends when the commands
            // table is empty again, meaning the server answered the read.
            m.updateUnread(true);
        }
        waitFor("the read answered", () -> "0".equals(text("SELECT COUNT(*) FROM commands")));
        assertEquals("0", text("SELECT unread FROM forum_messages WHERE ser = 10 AND num = 1"));
        // Both the stored flag and the channel's counter reach 0 after the read.
        assertEquals(0, ContactRepository.findElement(100, 4).getUnreadCount(2));
    }

    /** The administrator's start-page editor after the first sync. */
    private static ActivityEditAdminStartpage startPageEditor() {
        logIn();
        // Waits until the sync has written the homepage_mode setting before the editor is built.
        waitFor("first sync", () -> DataSync.getSetting("homepage_mode", null) != null);
        return Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup().get();
    }

    /** Fills in a web start page and saves it on leaving the editor. */
    private static void saveWebStartPage(ActivityEditAdminStartpage page) {
        ((RadioButton) page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
        ((EditText) page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit)).setText("https://example.org/start");
        // Leaving the editor shows a confirm dialog, and its positive button saves. The wait for
        // homepage_type to equal url shows that the save reached the settings.
        page.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the saved page", () -> "url".equals(DataSync.getSetting("homepage_type", "")));
    }

    @Test
    public void startPageSavedNotInUseKeepsTheStandardHomeTab() {
        ActivityEditAdminStartpage page = startPageEditor();
        // "Использовать домашнюю страницу" stays off; a web page is filled in but not put in use.
        saveWebStartPage(page);
        // The page was saved without being turned on, so homepage_enabled stays 0 and links mode,
        // the standard home tab, still holds.
        assertEquals("0", DataSync.getSetting("homepage_enabled", ""));
        assertTrue(LoginState.isLinksMode());
    }

    @Test
    public void startPageNotForAndroidKeepsTheStandardHomeTab() {
        ActivityEditAdminStartpage page = startPageEditor();
        ((CheckBox) page.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
        ((CheckBox) page.findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox)).setChecked(false);
        saveWebStartPage(page);
        // With the page turned on but not made available for Android, homepage_android is saved as
        // 0 and links mode still holds.
        assertEquals("0", DataSync.getSetting("homepage_android", ""));
        assertTrue(LoginState.isLinksMode());
    }
}
