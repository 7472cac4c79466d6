/*
 * Covers the channel and service catalogs opened from the main menu's options, and the material
 * form. It checks list rows, search, adding, and what the local server holds afterwards. Every
 * test starts with signedIn. Catalog screens are built from the intent that the menu option
 * starts. browseSearchAdd is the walk shared by both catalogs, taking view ids and the expected
 * names. catalogOnServer asks the server's data for the same catalog to see what it still offers.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import database.CommandQueue;
import log.Session;
import storage.DataSync;

/**
 * The channels and services catalogs (opened from the main menu's options) and the material form
 * (nothing in the app starts AddTalvovanMaterialActivity yet: it is started with the extras it reads).
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest extends AppTestBase {

    /**
     * Both conditions are needed: the session's user id shows that the login took effect, and the
     * row for element (4, 100) shows that the sync's data is stored.
     */
    private static void signedIn() {
        logIn();
        DataSync.requestSync();
        waitFor("the first sync", () -> {
            android.database.Cursor c = CommandQueue.query("SELECT name FROM elements WHERE type = 4 AND id = 100");
            try { return Session.getCurrentUserId() == 1 && c.moveToFirst(); } finally { c.close(); }
        });
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent intent(Class<?> type) {
        return new Intent(ApplicationCustom.getAppContext(), type);
    }

    /** What the main menu's option starts. */
    private static Intent fromMainMenu(int optionId) {
        // Builds a fresh main menu from a launcher intent and clicks the option through the
        // shadow. It returns the started intent, which Robolectric only records, so the caller
        // builds the screen.
        ContactsMainMenuActivity menu = start(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(menu).clickMenuItem(optionId);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** The names the list shows, row by row. */
    private static List<String> names(ListView list) {
        // Asks the adapter for each row's view directly, so rows off screen are included and the
        // order is the adapter's.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.applicationItemName)).getText().toString());
        }
        return names;
    }

    /**
     * Walks the rows the same way as names and returns the first row whose name matches. When no
     * row matches, the test fails.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.applicationItemName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Calls the server's catalog handler for the given type, with the login and password in a
     * request map, and collects each item's name. The result is what the server offers now.
     */
    private List<String> catalogOnServer(int type) {
        Map<String, Object> request = new HashMap<>();
        request.put("login", "ivan@example.org");
        request.put("password", "secret1");
        List<String> names = new ArrayList<>();
        for (Object item : (List<?>) server.getData().elementsCatalog(type, request).get("items")) {
            names.add((String) ((Map<?, ?>) item).get("name"));
        }
        return names;
    }

    /** Browse, search, then a row click adds its element; the row goes once the server confirmed it. */
    private void browseSearchAdd(Activity a, int availableId, int searchId, int searchFieldId, int searchButtonId,
                                 List<String> all, String query, String found, String added, String addedToast) {
        ListView available = a.findViewById(availableId);
        // Waits for the catalog to load, then expects exactly the given names in the given order.
        waitFor("the catalog", () -> available.getAdapter().getCount() > 0);
        assertEquals(all, names(available));

        ((EditText) a.findViewById(searchFieldId)).setText(query);
        a.findViewById(searchButtonId).performClick();
        ListView search = a.findViewById(searchId);
        waitFor("the search", () -> search.getAdapter().getCount() > 0);
        // A search must show exactly one row, found, in the search list and swap visibility: the
        // search list is shown and the full list is gone.
        assertEquals(List.of(found), names(search));
        assertTrue(search.getVisibility() == View.VISIBLE && available.getVisibility() == View.GONE);

        ((EditText) a.findViewById(searchFieldId)).setText("");
        // The field is emptied first. The row to add is then clicked in the full list, and once
        // the server's toast appears that row must be gone from it.
        row(available, added).findViewById(R.id.applicationItemClickLayout).performClick();
        waitFor("the server's answer", () -> addedToast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(names(available).contains(added));
    }

    @Test
    public void channelsCatalogAddsChannel() {
        signedIn();
        ManageForumsActivity a = start(ManageForumsActivity.class, fromMainMenu(R.id.action_main_menu_add_channel));
        // With these arguments, "англ" finds only "Курсы английского". Adding "Городские новости"
        // removes it from the list, and the server's catalog of type 4 no longer offers it.
        browseSearchAdd(a, R.id.manageForumsAvailableForumsListView, R.id.manageForumsCurrentSearchListView,
                R.id.manageForumsSearchText, R.id.manageForumsBtnSearch,
                List.of("Городские новости", "Клуб любителей бега", "Курсы английского"), "англ", "Курсы английского",
                "Городские новости", "Канал «Городские новости» добавлен");
        assertFalse(catalogOnServer(4).contains("Городские новости"));
    }

    @Test
    public void createNewChannelOpensItsPageWithBackArrow() {
        signedIn();
        ManageForumsActivity a = start(ManageForumsActivity.class, fromMainMenu(R.id.action_main_menu_add_channel));
        assertEquals("Создать новый канал", ((TextView) a.findViewById(R.id.manageForumsAddBtnCaptionText)).getText().toString());
        // The click starts WebAddTalvovanOrgCommunityActivity, checked by class name on the
        // recorded intent.
        a.findViewById(R.id.manageForumsAddBtnLayout).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebAddTalvovanOrgCommunityActivity.class.getName(), next.getComponent().getClassName());

        WebAddTalvovanOrgCommunityActivity page = start(WebAddTalvovanOrgCommunityActivity.class, next);
        // The page uses the back-arrow drawable as its icon and loads /channels/new for user 1
        // from the local server's host and port.
        assertEquals("@drawable;vmg_ic_arrow_back", page.getBackIconName());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/channels/new?user=1",
                shadowOf((WebView) page.findViewById(R.id.webAppUrlWebView)).getLastLoadedUrl());
    }

    @Test
    public void servicesCatalogAddsService() {
        signedIn();
        AddApplicationActivity a = start(AddApplicationActivity.class, fromMainMenu(R.id.action_main_menu_add_service));
        browseSearchAdd(a, R.id.addApplicationAvailableAppsListView, R.id.addApplicationCurrentSearchListView,
                R.id.addApplicationSearchText, R.id.addApplicationBtnSearch,
                List.of("Заявки в поддержку", "Календарь событий", "Опросы"), "сервис-центр", "Заявки в поддержку",
                "Календарь событий", "Сервис «Календарь событий» добавлен");
        // After "Календарь событий" is added, the server's catalog of type 6 still lists the other
        // two, in this order.
        assertEquals(List.of("Заявки в поддержку", "Опросы"), catalogOnServer(6));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void materialIsPublishedToTheChannel() {
        signedIn();
        // The extras name element (4, 100), the channel that signedIn waited for.
        Intent intent = intent(AddTalvovanMaterialActivity.class)
                .putExtra("ELEMENT_TO_POST_CAT_ID", 4).putExtra("ELEMENT_TO_POST_EL_ID", 100);
        AddTalvovanMaterialActivity a = start(AddTalvovanMaterialActivity.class, intent);
        View publish = a.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);

        publish.performClick();
        assertEquals("Введите заголовок", ShadowToast.getTextOfLatestToast());
        type(a, R.id.activityAddTalvovanMaterialTitleEditText, "Итоги квартала");
        publish.performClick();
        assertEquals("Введите текст материала", ShadowToast.getTextOfLatestToast());
        type(a, R.id.activityAddTalvovanMaterialMessageEditText, "Продажи выросли на 12%.");
        type(a, R.id.activityAddTalvovanMaterialSourceLinkEditText, "portal.example.org/report");
        publish.performClick();
        assertEquals("Ссылка на источник должна начинаться с http:// или https://", ShadowToast.getTextOfLatestToast());
        assertTrue(server.getData().materialsOf(4, 100).isEmpty());

        type(a, R.id.activityAddTalvovanMaterialSourceLinkEditText, "https://portal.example.org/report");
        type(a, R.id.activityAddTalvovanMaterialSourceNameEditText, "Отчёт");
        ((RadioButton) a.findViewById(R.id.activityAddTalvovanMaterialTypeArticle)).setChecked(true);
        // With every field valid and the article type chosen, the screen publishes and finishes
        // with RESULT_OK. The server stores the material with kind "article" and the link as
        // given.
        publish.performClick();
        waitFor("the publication", a::isFinishing);
        assertEquals("Материал опубликован", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Map<String, Object> material = server.getData().materialsOf(4, 100).get(0);
        assertEquals("Итоги квартала", material.get("title"));
        assertEquals("article", material.get("kind"));
        assertEquals("https://portal.example.org/report", material.get("source_url"));
    }

    @Test
    public void materialWithoutChannelCloses() {
        signedIn();
        // With element id 999 instead of 100, the screen shows the missing-channel toast and is
        // finishing once setup returns.
        Intent intent = intent(AddTalvovanMaterialActivity.class)
                .putExtra("ELEMENT_TO_POST_CAT_ID", 4).putExtra("ELEMENT_TO_POST_EL_ID", 999);
        AddTalvovanMaterialActivity a = start(AddTalvovanMaterialActivity.class, intent);
        assertEquals("Необходимо задать канал", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
