package app.contacts.ui;

import android.net.Uri;

import java.util.Locale;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Names used to navigate to settings and screens: the navigation menu id of the settings
 * screens, the global search title, per-element settings keys ("dialog:2:15"), and which links
 * stay inside the app.
 */
public final class SettingsNavigator {
    private static final String SETTINGS_MENU_ID = "main:settings";
    private static final String SEARCH_TITLE = "Поиск";

    public static String getMenuId() {
        return SETTINGS_MENU_ID;
    }

    public static String getTitleText() {
        return SEARCH_TITLE;
    }

    /** "section:element", e.g. "feed:5:120"; null without an element. */
    public static String buildKey(Object element, String section) {
        if (element == null) {
            return null;
        }
        return section + ":" + element;
    }

    /**
     * True for links that open inside the app and need no server resolving: relative links and
     * anchors, file:, content: and settings: links, and links in the app's own scheme.
     */
    public static boolean isLocalUrl(String link) {
        if (link == null) {
            return false;
        }
        Uri uri = Uri.parse(link.trim());
        String scheme = uri.getScheme();
        if (scheme == null) {
            return uri.getAuthority() == null;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (scheme.equals("file") || scheme.equals("content") || scheme.equals("settings")) {
            return true;
        }
        return ApplicationCustom.getAppContext() != null
                && scheme.equals(ApplicationCustom.getAppContext().getPackageName().toLowerCase(Locale.ROOT));
    }
}
