/*
 * Robolectric tests for the WebDAV public files screen, a user page's shared files tab and the
 * downloaded files screen, all run against the test server's WebDAV folders. names renders each
 * adapter row and joins the shown names, so a whole listing can be compared as one space-separated
 * string. choose clicks the row whose PublicFilesPresenter.Item name matches. Folder listings and
 * downloads complete asynchronously, so tests log in first and use waitFor before asserting.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.panels.PublicFilesPresenter;
import storage.DataSync;

/** WebDAV public files (the screen and a user's files tab) on the stand-in's folders, and the downloaded files screen. */
@RunWith(RobolectricTestRunner.class)
public class WebDavFilesJobsTest extends AppTestBase {

    /**
     * Each row is rendered with a null convertView and its name view is read. The names are joined
     * with single spaces and trimmed, so an empty adapter gives "".
     */
    private static String names(ListView list) {
        StringBuilder out = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            out.append(((TextView) adapter.getView(i, null, list).findViewById(R.id.webdavFileItemName)).getText()).append(' ');
        return out.toString().trim();
    }

    /**
     * The match is on the item's name field, not on the rendered text. performItemClick gets a
     * null view and uses the position as the id. A missing name fails with an AssertionError that
     * names it.
     */
    private static void choose(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PublicFilesPresenter.Item) list.getAdapter().getItem(i)).name.equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static WebDavPublicFilesActivity openFilesScreen(String startUrl) {
        // Settings index 0 and a folder path relative to the WebDAV root are both required: the
        // last test shows that without the index the screen finishes at once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebDavPublicFilesActivity.class)
                .putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0).putExtra("WEBDAV_PUBLIC_FILES_START_URL", startUrl);
        return Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
    }

    @Test
    public void filesScreenBrowsesFolderAndDownloadsFile() throws Exception {
        logIn();
        WebDavPublicFilesActivity activity = openFilesScreen("users/1/");
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        // The adapter is empty until the listing arrives, so the test waits for the first entry.
        waitFor("the folder", () -> list.getAdapter().getCount() > 0);
        assertEquals("photos report.txt", names(list));

        choose(list, "photos");
        // Opening a folder sends a PROPFIND for the subfolder path, which the server's request log
        // confirms.
        waitFor("the subfolder", () -> names(list).equals("office.png"));
        assertTrue(server.getRequests().toString().contains("PROPFIND /webdav/users/1/photos/"));
        // Back inside a subfolder returns to the parent listing instead of closing the screen.
        activity.onBackPressed();
        waitFor("the folder again", () -> names(list).equals("photos report.txt"));
        assertFalse(activity.isFinishing());

        choose(list, "report.txt");
        // The toast is the only sign that the download has finished, so the test waits on it.
        waitFor("the download", () -> "Файл загружен: report.txt".equals(ShadowToast.getTextOfLatestToast()));
        File file = new File(PublicFilesPresenter.getDownloadDir(activity), "report.txt");
        // The saved bytes must equal the server's copy of the file.
        assertArrayEquals(server.getWebDav().getFile("users/1/report.txt"), Files.readAllBytes(file.toPath()));
        // After the download the screen starts ACTION_VIEW typed text/plain for the file.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());

        activity.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is handed straight to the popup's listener, the same call a tap on it
        // would make.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_webdav_show_all_downloads));
        assertEquals(WebDavDownloadedFilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userPageFilesTabShowsSharedFolder() {
        logIn();
        // The sync must bring contact 2:2 before the user page can open its files tab.
        DataSync.requestSync();
        waitFor("the contacts", () -> contacts.ContactRepository.findElement(2, 2) != null);
        // user_activity carries the localized action title, which selects the shared files tab on
        // the user page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherUserActivity.class)
                .putExtra("bundle_param_element", "2:2")
                .putExtra("user_activity", RuntimeEnvironment.getApplication().getString(R.string.action_public_files_with_user));
        OtherUserActivity activity = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        waitFor("the shared folder", () -> list.getAdapter().getCount() > 0);
        assertEquals("shared_plan.txt", names(list));
        // The caption quotes the contact's name taken from the synced contact.
        assertEquals("Общие файлы с \"Мария Смирнова\"",
                ((TextView) activity.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText)).getText().toString());
    }

    @Test
    public void missingFolderAndMissingServerSetting() {
        logIn();
        // users/9/ is not on the server, so the no-files layout appears with an invitation to
        // upload instead of a list.
        WebDavPublicFilesActivity activity = openFilesScreen("users/9/");
        waitFor("the answer", () -> activity.findViewById(R.id.webdavPublicFilesNoFilesLayout).getVisibility() == View.VISIBLE);
        assertEquals("Папки пока нет: загрузите первый файл",
                ((TextView) activity.findViewById(R.id.webdavPublicFilesNoFilesCaptionText)).getText().toString());

        // Without WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX the screen finishes during setup.
        Intent noSetting = new Intent(RuntimeEnvironment.getApplication(), WebDavPublicFilesActivity.class)
                .putExtra("WEBDAV_PUBLIC_FILES_START_URL", "users/1/");
        assertTrue(Robolectric.buildActivity(WebDavPublicFilesActivity.class, noSetting).setup().get().isFinishing());
    }

    @Test
    public void downloadedFilesAreListedAndDeleted() throws Exception {
        logIn();
        File dir = PublicFilesPresenter.getDownloadDir(RuntimeEnvironment.getApplication());
        // mkdirs returns true only if the folder was created now, so this also checks that no
        // earlier download left it behind.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "report.txt").toPath(), server.getWebDav().getFile("users/1/report.txt"));
        Files.write(new File(dir, "readme.txt").toPath(), server.getWebDav().getFile("home/readme.txt"));
        Activity activity = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebDavDownloadedFilesActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.webdavDownloadedFilesListView);
        assertEquals(2, list.getAdapter().getCount());

        // The first row is rendered to get its name, because the test does not depend on the order
        // of the two files.
        View first = list.getAdapter().getView(0, null, list);
        String name = ((TextView) first.findViewById(R.id.webdavDownloadedFileName)).getText().toString();
        first.findViewById(R.id.webdavDownloadedFileDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message quotes the file name between guillemets.
        assertEquals("Удалить файл «" + name + "»?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(dir, name).exists());
        // The list shrinks to one row right after the file is deleted.
        assertEquals(1, list.getAdapter().getCount());

        activity.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting all leaves the folder empty, shows the empty layout and reports it with a
        // toast.
        assertEquals(0, dir.listFiles().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webdavDownloadedFilesNoItemsLayout).getVisibility());
        assertEquals("Загруженные файлы удалены", ShadowToast.getTextOfLatestToast());
    }
}
