package app.contacts.ui;

import log.Session;
import storage.DataSync;

/**
 * The signed-in account's homepage when there is no web-app session: the server setting
 * homepage_mode ("links" or "app_url"), homepage_app_url and homepage_background_url. init() signs
 * in with the stored account when the app starts.
 */
public class LoginState {

    /** Starts a sync round with the stored login, so the account's data arrives. */
    public static void init() {
        if (Session.getLogin().length() > 0) {
            DataSync.requestSync();
        }
    }

    public static boolean isEnabled() {
        return Session.isAuthorized();
    }

    public static boolean isLinksMode() {
        return "links".equals(DataSync.getSetting("homepage_mode", ""));
    }

    public static boolean isAppUrlMode() {
        return "app_url".equals(DataSync.getSetting("homepage_mode", ""));
    }

    /** The address of the web page the homepage shows in app_url mode, "" when none is set. */
    public static String getAppUrl() {
        return DataSync.getSetting("homepage_app_url", "");
    }

    /** The homepage background picture URL, or null when there is none. */
    public static String getBackgroundUrl() {
        String url = DataSync.getSetting("homepage_background_url", "");
        return url.length() == 0 ? null : url;
    }
}
