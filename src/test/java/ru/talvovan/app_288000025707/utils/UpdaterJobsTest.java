/*
 * Drives the main menu's update flow under Robolectric against the server the base class runs.
 * Each test restarts that server with a changed update entry and launches the menu so it fetches
 * version info. It then checks the badge, the menu option, the prompt, the download and the
 * install intent. The @Before step resets the static UpdateChecker fields, the settings, the
 * dialog state, the animator registry and FileProvider's static cache, so nothing left by an
 * earlier test decides this one. serveUpdate has to run before launchAndCheck, since the check
 * reads whatever the server serves at launch.
 */
package ru.talvovan.app_288000025707.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.contacts.ui.IniPreferences;
import core.StorageUtils;
import ru.talvovan.app_288000025707.AppTestBase;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.R;

/** The version check the main menu starts, the update prompt, the download and the install intent. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterJobsTest extends AppTestBase {

    @Before
    public void noUpdateInfoYet() throws Exception {
        forgetFileProviderRoots();
        IniPreferences.clear(false);
        DialogActivity.resetDialog();
        // launchAndCheck waits for infoLoaded to turn true, so a true left from an earlier test
        // would let it return before this test's check has come back.
        UpdateChecker.infoLoaded = false;
        UpdateChecker.checkBlocked = false;
        UpdateChecker.versionName = null;
        UpdateChecker.updateType = null;
        UpdateChecker.fileUrl = null;
        // the badge blinker of an earlier test's activities no longer runs
        app.contacts.ui.AnimatorRegistry.animators.clear();
        app.contacts.ui.AnimatorRegistry.targets.clear();
    }

    /** Restarts the stand-in with the sample data, its update entry changed. */
    private void serveUpdate(String version, String type, String content) throws Exception {
        // The arguments go as pairs: a piece of the sample's update entry, then its replacement.
        // The first text of each pair has to match the sample data exactly for the entry to
        // change.
        serve("\"version\": \"1.11.78.0\", \"type\": \"normal\"", "\"version\": \"" + version + "\", \"type\": \"" + type + "\"",
                "\"file_content\": \"stand-in update package 1.11.78.0\"", "\"file_content\": \"" + content + "\"");
    }

    /** The main menu as the launcher opens it, after its version check has come back. */
    private ActivityController<ContactsMainMenuActivity> launchAndCheck() {
        logIn();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ContactsMainMenuActivity> controller =
                Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup();
        // The test polls until the check sets infoLoaded, then idles the main looper so that what
        // the check posted there has run before anything is asserted.
        waitFor("version info", () -> UpdateChecker.infoLoaded);
        idle();
        assertTrue(server.getRequests().toString().contains("GET /api/update?platform=android&token=79a763aa5f3525bc0a2d5ae157404092"));
        return controller;
    }

    /** The main menu's new-version badge once its blinking has run a while. */
    private static int newVersionBadge(ContactsMainMenuActivity menu) {
        // With Robolectric's paused main looper, idleFor advances the virtual clock by 800 ms and
        // runs the callbacks due in that span, so the blinker has taken its steps before the
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return menu.findViewById(R.id.mainMenuNewVersionBadgeLayout).getVisibility();
    }

    /**
     * Every child of the buttons row is cast to TextView. A caption that is not there fails the
     * test with an AssertionError that names it.
     */
    private static TextView dialogButton(Dialog dialog, String caption) {
        android.widget.LinearLayout row = dialog.findViewById(R.id.globalDialogButtonsLayout);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(caption)) {
                return (TextView) row.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + caption);
    }

    /** FileProvider keeps the folders of the first app it served, and each test has a new app. */
    private static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field of androidx FileProvider, hence the reflection and
        // get(null). If the field is not found, getDeclaredField throws and the @Before step fails
        // every test.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void importantNewerVersionPromptsDownloadsAndInstalls() throws Exception {
        serveUpdate("1.11.78.0", "important", "stand-in update package 1.11.78.0");
        ActivityController<ContactsMainMenuActivity> controller = launchAndCheck();
        ContactsMainMenuActivity menu = controller.get();
        assertTrue(UpdateChecker.getVersionDiff() > 0);
        assertTrue(menu.isOptionVisible(R.id.action_main_menu_new_version));
        assertEquals(View.VISIBLE, newVersionBadge(menu));

        // The next return to the menu asks about the important update.
        controller.pause().resume();
        if (ShadowDialog.getLatestDialog() == null) {
            // A new half hour began since the check: the app checks again first.
            waitFor("version info again", () -> UpdateChecker.infoLoaded);
            controller.pause().resume();
        }
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Доступна новая версия приложения - установить?",
                ((TextView) prompt.findViewById(R.id.globalDialogMsgText)).getText().toString());
        dialogButton(prompt, "Да").performClick();

        Dialog update = ShadowDialog.getLatestDialog();
        // This title belongs to an important update; the normal update in
        // updateWithoutKnownSizeIsNotOffered gets another one.
        assertEquals("Установите важное обновление!", ((TextView) update.findViewById(R.id.checkTopTitleText)).getText().toString());
        View done = update.findViewById(R.id.checkFinalSV);
        assertEquals(View.GONE, done.getVisibility());
        update.findViewById(R.id.checkDloadText).performClick();
        waitFor("download finished", () -> done.getVisibility() == View.VISIBLE);
        // The package is saved under the download folder as app-<version>.apk, and its bytes are
        // the file_content served, the third argument of serveUpdate.
        File apk = new File(StorageUtils.getDownloadDir(), "app-1.11.78.0.apk");
        assertEquals("stand-in update package 1.11.78.0", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertTrue(server.getRequests().contains("GET /files/app-1.11.78.0.apk"));

        update.findViewById(R.id.checkFinalText).performClick();
        // The install screen is started through the menu activity, so the menu's shadow holds the
        // intent. Its URI comes from the app's FileProvider authority and carries the read grant
        // the installer needs to open the file.
        Intent install = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("ru.talvovan.app_288000025707.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The new-version icon and its dot leave the last tab's caption whole on a screen the tabs fill. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newVersionIconLeavesTheTabCaptionsWhole() throws Exception {
        // The native graphics mode and the 480x800 dp qualifiers give real measured widths, so the
        // caption's position can be compared with the tab row's.
        serveUpdate("1.11.78.0", "important", "stand-in update package 1.11.78.0");
        ContactsMainMenuActivity menu = launchAndCheck().get();
        newVersionBadge(menu);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mainMenuNewVersionImg).getVisibility());
        draw(menu);
        View caption = findIn(menu.getWindow().getDecorView(), "Пометки");
        View tabs = menu.findViewById(R.id.mainMenuTabsScroll);
        int[] at = new int[2];
        int[] scroll = new int[2];
        caption.getLocationInWindow(at);
        tabs.getLocationInWindow(scroll);
        // Both positions are window coordinates, and the caption passes only if its right edge is
        // not past the row's. For example, a caption at 400 that is 100 wide, in a row at 0 that
        // is 480 wide, ends at 500 and fails.
        assertTrue(at[0] + caption.getWidth() <= scroll[0] + tabs.getWidth());
    }

    @Test
    public void equalVersionShowsNoPrompt() throws Exception {
        serveUpdate("1.11.77.2", "important", "same");
        ActivityController<ContactsMainMenuActivity> controller = launchAndCheck();
        assertEquals(0, UpdateChecker.getVersionDiff());
        controller.pause().resume();
        idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(controller.get().isOptionVisible(R.id.action_main_menu_new_version));
        assertEquals(View.GONE, newVersionBadge(controller.get()));
    }

    @Test
    public void updateWithoutKnownSizeIsNotOffered() throws Exception {
        // With a normal update and an empty file_content, the menu option still opens the update
        // dialog. The download is refused with the size error toast, and the finished panel stays
        // hidden.
        serveUpdate("1.11.78.0", "normal", "");
        ContactsMainMenuActivity menu = launchAndCheck().get();
        shadowOf(menu).clickMenuItem(R.id.action_main_menu_new_version);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("Обновите приложение", ((TextView) update.findViewById(R.id.checkTopTitleText)).getText().toString());
        View download = update.findViewById(R.id.checkDloadText);
        download.performClick();
        waitFor("download refused", () -> download.getVisibility() == View.VISIBLE);
        assertEquals("Ошибка определения размера обновления", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, update.findViewById(R.id.checkFinalSV).getVisibility());
    }
}
