/*
 * Robolectric tests for the in-app web screen, started with a title, a start URL and a log tag,
 * then driven through the shadow WebView. They cover page load and title callbacks, the error
 * panel with retry, pull to refresh, header and options for an element, the main menu's home tab
 * in web page and picture modes, and the JavaScript bridge that hands the account token to pages.
 * base gives the test server's origin, open builds the start intent, and mainFrame supplies a
 * request for the error callback.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import app.panels.AppUrlController;
import database.CommandQueue;
import database.CommandTypes;
import log.Session;
import storage.DataSync;

/** The in-app web screen (WebAppUrlActivity with AppUrlController), started with the extras its callers put. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenJobsTest extends AppTestBase {

    private String base() {
        // There is no trailing slash, so callers append paths that begin with "/".
        return "http://127.0.0.1:" + server.getPort();
    }

    /** As the home page links start it (LinksController.openLink), plus the given extras. */
    private static WebAppUrlActivity open(String url, String... extras) {
        // Extra extras come as name and value pairs. An odd count would throw
        // ArrayIndexOutOfBoundsException on extras[i + 1].
        Intent intent = new Intent(ApplicationCustom.getAppContext(), WebAppUrlActivity.class)
                .putExtra("web_app_title_param", "Портал")
                .putExtra("web_app_start_url_param", url)
                .putExtra("web_app_tag_for_log_param", "STARTPAGE_LINK");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(WebAppUrlActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(WebAppUrlActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webAppUrlWebView));
    }

    private static boolean shown(WebAppUrlActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A minimal request that says it is for the main frame, not a redirect, a GET with no gesture
     * and no headers; only the URL varies.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void opensStartUrlAndShowsPageTitle() {
        String url = base() + "/channels/new?user=1";
        WebAppUrlActivity a = open(url);
        ShadowWebView web = web(a);
        // The start URL is loaded unchanged; no token is added when the test is not logged in.
        assertEquals(url, web.getLastLoadedUrl());
        // The successful load callbacks run before the chrome client reports a title, which then
        // becomes the activity title.
        web.performSuccessfulPageLoadClientCallbacks();
        web.getWebChromeClient().onReceivedTitle(a.findViewById(R.id.webAppUrlWebView), "Создать новый канал");
        assertEquals("Создать новый канал", a.getTitle().toString());
        // After a successful load the error layout is hidden and the swipe refresh layout is
        // shown.
        assertTrue(!shown(a, R.id.webAppUrlWebErrorLayout) && shown(a, R.id.webAppUrlSwipeRefreshLayout));
    }

    @Test
    public void errorPanelRetryAndPullToReload() throws Exception {
        String url = base() + "/portal/start";
        WebAppUrlActivity a = open(url);
        WebView view = a.findViewById(R.id.webAppUrlWebView);
        ShadowWebView web = web(a);
        // the engine reports the server unreachable
        web.getWebViewClient().onReceivedError(view, mainFrame(url), new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        assertTrue(shown(a, R.id.webAppUrlWebErrorLayout));
        assertEquals("Страница недоступна", ((TextView) a.findViewById(R.id.webAppUrlWebErrorCaptionText)).getText().toString());
        assertEquals("-6 net::ERR_CONNECTION_REFUSED\n" + url,
                ((TextView) a.findViewById(R.id.webAppUrlWebErrorText)).getText().toString());

        // about:blank is loaded first, so the start URL can only come back as the last loaded URL
        // through the retry button.
        view.loadUrl("about:blank");
        a.findViewById(R.id.webAppUrlWebBtnRetry).performClick();
        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(!shown(a, R.id.webAppUrlWebErrorLayout));
        web.performSuccessfulPageLoadClientCallbacks();

        // pull-to-refresh reloads the page shown
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.webAppUrlSwipeRefreshLayout))).onRefresh();
        // Retry went through loadUrl, so the one reload counted here comes from the refresh alone.
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void elementHeaderAndOptions() {
        logIn();
        DataSync.requestSync();
        // The wait reads the elements table directly until the row for element 2:2 exists; the
        // cursor is closed in finally even when moveToFirst is false.
        waitFor("Мария from the server", () -> {
            android.database.Cursor c = CommandQueue.query("SELECT name FROM elements WHERE type = 2 AND id = 2");
            try { return c.moveToFirst(); } finally { c.close(); }
        });
        // The element ids and name extras make the screen show a user header and element options.
        WebAppUrlActivity a = open(base() + "/portal/user/2",
                "web_app_element_ids_param", "2:2", "web_app_element_name_param", "Мария Смирнова");
        assertEquals("Мария Смирнова", ((TextView) a.findViewById(R.id.AppBarUserName)).getText().toString());

        // RoboMenu collects the items that onCreateOptionsMenu adds, so they can be looked up by
        // the ids the screen assigns.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals("Сообщения", menu.findItem(10026).getTitle().toString());
        assertEquals("Канал", menu.findItem(10027).getTitle().toString());
        assertEquals("Пометки", menu.findItem(10028).getTitle().toString());
        assertEquals("Информация", menu.findItem(10029).getTitle().toString());

        // Each option opens the user page with user_activity set to the matching action title.
        a.onOptionsItemSelected(menu.findItem(10026));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(a.getString(R.string.action_messages_with_user), next.getStringExtra("user_activity"));
        a.onOptionsItemSelected(menu.findItem(10029));
        assertEquals(a.getString(R.string.action_other_user_info), shadowOf(a).getNextStartedActivity().getStringExtra("user_activity"));
    }

    /** The home tab of an account whose start page is a web page (homepage_mode "app_url") loads that page. */
    @Test
    public void homeTabLoadsTheStartPageAddress() throws Exception {
        // Before login, the account's settings are switched from links to app_url with a page on
        // the test server, so the sync brings that mode.
        serve("\"homepage_mode\": \"links\"", "\"homepage_mode\": \"app_url\", \"homepage_app_url\": \"" + base() + "/portal/home\"");
        logIn();
        DataSync.requestSync();
        waitFor("the account's settings", () -> DataSync.getSetting("homepage_mode", "").equals("app_url"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("start_tab_activity", ContactsMainMenuActivity.getStartTabValue("brandhomepage"));
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
        idle();
        WebView home = menu.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertTrue(home.isShown());
        // The home tab loads the stored address with auth_token set to the token the server issued
        // for user 1.
        assertEquals(base() + "/portal/home?auth_token=" + server.tokenOf(1), shadowOf(home).getLastLoadedUrl());
    }

    /** The home page's picture (setting homepage_background_url, an http address) is loaded and shown behind the links in their colour. */
    @Test
    public void homeTabShowsItsPictureBehindTheLinks() throws Exception {
        logIn();
        // the start page as an administrator saves it (ActivityEditAdminStartpage): the links over a picture
        String picture = base() + "/webdav/users/1/photos/office.png";
        // The command is queued with the same fields the editor sends: standard type, a picture on
        // the test server, a text colour and the links as a JSON string.
        CommandQueue.enqueue(CommandTypes.Command.create("homepage_save",
                new JSONObject().put("type", "standard").put("background_url", picture).put("text_color", "#E53935")
                        .put("links", "[{\"title\":\"Сайт\",\"url\":\"https://example.org\"}]")), null);
        DataSync.requestSync();
        waitFor("the saved start page", () -> picture.equals(DataSync.getSetting("homepage_background_url", "")));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("start_tab_activity", ContactsMainMenuActivity.getStartTabValue("brandhomepage"));
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
        View links = menu.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        // The background becomes a BitmapDrawable only after the picture is fetched and decoded,
        // so the test waits for that.
        waitFor("the picture", () -> links.getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(server.getRequests().contains("GET /webdav/users/1/photos/office.png"));
        // "#E53935" is parsed to ARGB with full alpha, so the link text colour reads 0xFFE53935.
        assertEquals(0xFFE53935, ((TextView) findIn(links, "Сайт")).getCurrentTextColor());
    }

    @Test
    public void authHandOffAddsTokenForOwnOriginOnly() throws Exception {
        logIn(); // the sync brings the token the server issued for the account
        // The token arrives with the sync, so the test waits for it before opening the page.
        waitFor("the account's token", () -> Session.getAuthToken() != null);
        String token = server.tokenOf(1);
        WebAppUrlActivity a = open(base() + "/portal/start");
        ShadowWebView web = web(a);
        // The bridge is the object that the screen registered on the WebView as its JavaScript
        // interface.
        AppUrlController.PageBridge page = (AppUrlController.PageBridge) web.getJavascriptInterface("TalvovanApp");

        // The origin is URL-encoded inside the JSON message. For an origin outside the test server
        // the page does not go there: the last load is the start page with the token appended.
        page.postMessage("{\"action\":\"auth\",\"origin\":\"" + URLEncoder.encode("http://other.example/next", "UTF-8") + "\"}");
        idle();
        assertEquals(base() + "/portal/start?auth_token=" + token, web.getLastLoadedUrl());

        // For a path on the test server's own origin, the bridge loads that address with the token
        // added.
        page.postMessage("{\"action\":\"auth\",\"origin\":\"" + URLEncoder.encode(base() + "/portal/next", "UTF-8") + "\"}");
        idle();
        assertEquals(base() + "/portal/next?auth_token=" + token, web.getLastLoadedUrl()); // 195

        // a login the server refuses gets no token: the redirect goes as it is (193)
        BaseActivity.storeCredentials(true, "ivan@example.org", "wrong", 0, "", "");
        page.postMessage("{\"action\":\"AUTH\",\"origin\":\"" + URLEncoder.encode(base() + "/portal/again", "UTF-8") + "\"}");
        idle();
        assertEquals(base() + "/portal/again", web.getLastLoadedUrl());
        assertNull(Session.getAuthToken());
    }
}
