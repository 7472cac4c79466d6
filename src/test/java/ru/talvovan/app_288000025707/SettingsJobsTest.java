/*
 * Robolectric tests drive the settings screen, the tech info screen, the about screen and the
 * administrator's start page editor through their views and dialogs. Each test then checks the
 * result in IniPreferences, in DataSync settings that came back from the test server, or in the
 * next started intent. Static state survives between tests, so freshState clears the FileProvider
 * path cache, both IniPreferences stores and the UpdateChecker fields before each one. The helpers
 * answer, find and dialogInputs let a test fill in and confirm the latest dialog. Tests that need
 * an account call logIn and wait for the first sync before they open a screen.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ui.IniPreferences;
import app.panels.SettingsPresenter;
import log.Session;
import ru.talvovan.app_288000025707.utils.UpdateChecker;
import storage.DataSync;

/** Settings, tech info, about and the administrator's start page editor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestBase {

    /**
     * Both IniPreferences stores, selected by the boolean flag, start empty. The UpdateChecker
     * fields are static, so without this reset loaded update info or a blocked check from an
     * earlier test would carry into the about test.
     */
    @Before
    public void freshState() throws Exception {
        // This runs first so that the screenshot share in the tech info test resolves its content
        // URI against this test's application folders.
        forgetFileProviderRoots();
        IniPreferences.clear(true);
        IniPreferences.clear(false);
        UpdateChecker.infoLoaded = false;
        UpdateChecker.checkBlocked = false;
        UpdateChecker.versionName = null;
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so two calls in a row
     * look at different starts. Returning null when nothing was started lets assertEquals report a
     * clear mismatch instead of throwing.
     */
    private static String startedClass(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Presses a button of the latest (appcompat) dialog and runs the posted answer. */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Depth-first pre-order walk: a view is added before its children, so a dialog's inputs come
     * out in layout order, which is why callers index them as get(0) and get(1). It fills the
     * given list and returns it, so a call can start with a new ArrayList.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) {
            into.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, into);
            }
        }
        return into;
    }

    private static List<EditText> dialogInputs() {
        // The search covers the whole decor view of the latest dialog, not only its content area.
        // If no dialog was shown, getLatestDialog gives null and this throws.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    /** FileProvider keeps the folders of the first app it served, and each test has a new app. */
    private static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field of FileProvider, reached by reflection. Clearing the
        // map makes the provider build its path roots again for the current application. If the
        // field is missing, getDeclaredField throws and every test in the class fails in
        // freshState.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void settingsFromMainMenuAreKeptAndOpenPages() {
        // Logging in first gives Session user id 1, which the settings page's account row uses at
        // the end of this test.
        logIn();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
        waitFor("own account", () -> Session.getCurrentUserId() == 1);
        // The menu item only starts an intent; the test reuses that same intent to build the
        // settings screen, so its extras reach it.
        shadowOf(menu).clickMenuItem(R.id.action_main_menu_settings);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(ApplicationSettingsActivity.class.getName(), open.getComponent().getClassName());

        // The controller is kept so the test can call pause. The stored values are read only after
        // that call.
        ActivityController<ApplicationSettingsActivity> controller = Robolectric.buildActivity(ApplicationSettingsActivity.class, open).setup();
        ApplicationSettingsActivity settings = controller.get();
        CheckBox silent = settings.findViewById(R.id.appSettingSilentModeCheckBox);
        assertFalse(silent.isChecked());
        // The silent mode checkbox starts unchecked and is later stored as true, so a click on its
        // caption is what toggles it.
        settings.findViewById(R.id.appSettingsSilentModeCaption).performClick();
        settings.findViewById(R.id.appSettingsSilentModeStart).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The chosen 22:30 comes back as the string "22:30", both in the preferences and in the
        // start time text of a new screen.
        time.updateTime(22, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) settings.findViewById(R.id.appSettingsStartPageSpinner)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.appSettingsShowReportDialogCheckBox)).setChecked(false);
        // Running the looper lets the spinner's posted selection callback fire before the pause.
        idle();
        controller.pause();
        // Spinner position 2 is stored as "main:all_marks". The final true argument reads from the
        // same store that freshState cleared with true.
        assertEquals("main:all_marks", IniPreferences.getString(SettingsPresenter.SECTION, "start_page", "", true));
        assertTrue(IniPreferences.getBoolean(SettingsPresenter.SECTION, "silent_mode", false, true));
        assertFalse(IniPreferences.getBoolean(SettingsPresenter.SECTION, "show_report_dialog", true, true));
        assertEquals("22:30", IniPreferences.getString(SettingsPresenter.SECTION, "silent_start", "", true));

        // A second, separate instance with no intent must show the same values, which proves they
        // were kept in storage and not only in the first screen's views.
        ApplicationSettingsActivity again = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.appSettingsStartPageSpinner)).getSelectedItemPosition());
        assertEquals("22:30", ((TextView) again.findViewById(R.id.appSettingsSilentModeStart)).getText().toString());

        again.findViewById(R.id.appSettingsTechLayout).performClick();
        assertEquals(TechInfoActivity.class.getName(), startedClass(again));
        again.findViewById(R.id.appSettingsAboutText).performClick();
        assertEquals(AboutApplicationActivity.class.getName(), startedClass(again));
        again.findViewById(R.id.appSettingsAccountLayout).performClick();
        // The account row opens the user page of the logged-in account; the element is identified
        // by the bundle_param_element value checked below.
        Intent own = shadowOf(again).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("2:1", own.getStringExtra("bundle_param_element"));
    }

    @Test
    public void techInfoShowsServerSendsLogAndScreenshotClearsIniAndGuardsFontTest() {
        // No login is needed here; the server text comes from the app's configured server address.
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
        String server = ((TextView) tech.findViewById(R.id.activityTechInfoServerText)).getText().toString();
        // The text itself is passed as the assertion message, so a failure shows what was
        // displayed.
        assertTrue(server, server.contains("127.0.0.1:18765"));

        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        // The log is sent only after a confirmation, and the chooser is started later, so the test
        // waits for it. The chooser wraps the real send intent in EXTRA_INTENT.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("log chooser", () -> shadowOf(tech).peekNextStartedActivity() != null);
        Intent log = shadowOf(tech).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).startsWith("tech_info>Сервер: "));

        // The screenshot needs no confirmation and is checked right after the click, so the
        // chooser starts synchronously.
        tech.findViewById(R.id.activityTechInfoSendScreenshot).performClick();
        Intent shot = shadowOf(tech).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", shot.getType());
        Uri png = shot.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI must carry this authority. This is where the FileProvider cache clearing
        // in freshState matters.
        assertEquals("ru.talvovan.app_288000025707.fileprovider", png.getAuthority());

        // A key is written first so that the clear can be observed: afterwards the store's
        // contents are the empty string.
        IniPreferences.putString("fonttests", "fonttests_name", "serif", true);
        tech.findViewById(R.id.activityTechInfoClearIni).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", IniPreferences.getContents(true));

        // The font test opens only for the exact server name.
        tech.findViewById(R.id.activityTechInfoFontTest).performClick();
        // The server name input is the only EditText in the dialog, and a different host is
        // refused with a toast.
        dialogInputs().get(0).setText("other.example.org");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Имя сервера не совпадает", ShadowToast.getTextOfLatestToast());
        // After a refused name, no activity start is queued.
        assertNull(shadowOf(tech).getNextStartedActivity());
        tech.findViewById(R.id.activityTechInfoFontTest).performClick();
        // The exact text from getServerInfo is the one value that opens the font test.
        dialogInputs().get(0).setText(TechInfoActivity.getServerInfo());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FontTestActivity.class.getName(), startedClass(tech));
    }

    @Test
    public void aboutShowsVersionOffersUpdateAndOpensStorePage() {
        AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.aboutAppInfoName)).getText().toString());
        // The version line is built from the app's version name with a fixed prefix.
        assertEquals("Версия 1.11.77.2", ((TextView) about.findViewById(R.id.aboutAppInfoVersion)).getText().toString());

        View upgrade = about.findViewById(R.id.aboutAppInfoUpgradeLayout);
        // The update row becomes visible only after the update request is answered, so the test
        // waits. The logged request shows the platform and token query parameters.
        waitFor("update row", () -> upgrade.getVisibility() == View.VISIBLE);
        assertTrue(server.getRequests().toString().contains("/api/update?platform=android&token="));
        assertEquals("Обновить до версии 1.11.78.0",
                ((TextView) about.findViewById(R.id.aboutAppInfoUpgradeText)).getText().toString());
        upgrade.performClick();
        // Clicking the update row opens a custom dialog whose title view is looked up inside that
        // dialog.
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("Обновите приложение", ((TextView) update.findViewById(R.id.checkTopTitleText)).getText().toString());

        about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).performClick();
        // The store row starts ACTION_VIEW with an address ending in details?id= followed by the
        // application id.
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=ru.talvovan.app_288000025707"));
    }

    @Test
    public void adminStartPageEditedAndSavedThroughSync() {
        logIn();
        // The null default means "not synced yet", so the editor opens only after the account's
        // start page settings have arrived.
        waitFor("first sync", () -> DataSync.getSetting("homepage_mode", null) != null);
        ActivityEditAdminStartpage page = Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup().get();
        ((EditText) page.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Наша страница");
        ((CheckBox) page.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
        ((RadioButton) page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
        // Checking the URL type radio button makes the address layout visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout).getVisibility());
        EditText url = page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        // The ftp scheme is chosen on purpose, so that the first save attempt is refused.
        url.setText("ftp://example.org");

        page.findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout).performClick();
        // The link dialog has two inputs in layout order: first the title, then the address.
        List<EditText> link = dialogInputs();
        link.get(0).setText("Сайт");
        link.get(1).setText("https://example.org");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Each confirmed link adds one row to the links layout.
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.activityEditAdminStartpageEditLinksLayout)).getChildCount());

        // A web page needs an http(s) address: the save is refused and the screen stays.
        page.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Укажите адрес страницы (http:// или https://)", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        url.setText("https://example.org/start");
        page.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        // A valid address lets the save go through and the screen finishes.
        assertTrue(page.isFinishing());
        // The values become visible only after the save command has gone to the server and a sync
        // has brought the settings back, so the test waits on the name.
        waitFor("saved page back from the server", () -> "Наша страница".equals(DataSync.getSetting("homepage_name", "")));
        assertEquals("url", DataSync.getSetting("homepage_type", ""));
        assertEquals("https://example.org/start", DataSync.getSetting("homepage_app_url", ""));
        // Links are stored as JSON text, so the test checks for the serialized title.
        assertTrue(DataSync.getSetting("homepage_links", "").contains("\"title\":\"Сайт\""));
    }

    /** An application start page in use for Android: the main menu opens on its start tab, the home tab shows the service's page. */
    @Test
    public void applicationStartPageOpensItsTabAndShowsTheService() throws Exception {
        logIn();
        // The test waits for the first sync, as in the editor test above, so the editor opens with
        // the synced settings.
        waitFor("first sync", () -> DataSync.getSetting("homepage_mode", null) != null);
        ActivityEditAdminStartpage page = Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup().get();
        ((CheckBox) page.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
        ((RadioButton) page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton)).setChecked(true);
        Spinner services = page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        // The service is picked by its visible label, so its position does not matter. If no label
        // matches, the spinner keeps its previous selection.
        for (int i = 0; i < services.getCount(); i++)
            if ("Опросы".equals(services.getItemAtPosition(i)))
                services.setSelection(i);
        ((Spinner) page.findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner)).setSelection(2);
        page.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Saving the application type makes the server report homepage_mode "app_url".
        waitFor("saved page back from the server", () -> "app_url".equals(DataSync.getSetting("homepage_mode", "")));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A plain launcher start opens the start tab set at position 2 of the editor's spinner,
        // which is reported as "main:all_marks".
        assertEquals("main:all_marks", shownTab(Robolectric.buildActivity(ContactsMainMenuActivity.class, launcher).setup().get()));
        String home = ContactsMainMenuActivity.getStartTabValue("brandhomepage");
        // A copy of the launcher intent with start_tab_activity opens the home tab directly.
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(launcher).putExtra("start_tab_activity", home)).setup().get();
        idle();
        // The home tab's WebView loads a path for the chosen service on the local test server,
        // with a query string after it.
        String url = shadowOf((android.webkit.WebView) menu.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/apps/6/201?"));
        // The address is fetched directly from the test server to confirm that it serves the
        // chosen service's page.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>Опросы</h1>"));
        }

        // the user's own start page wins
        IniPreferences.putString(SettingsPresenter.SECTION, "start_page", "main:contacts", true);
        assertEquals("main:contacts", shownTab(Robolectric.buildActivity(ContactsMainMenuActivity.class, launcher).setup().get()));
    }
}
