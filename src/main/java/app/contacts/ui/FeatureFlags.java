package app.contacts.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Optional features and the WebDAV file servers they use, kept in the "feature_flags"
 * preferences: "webdav_urls" (one server base URL per line; by default the app server's
 * "/webdav/" folder, taken from the string resource server_base_url), "public_files" (on by
 * default) and the server folder names of users, the home element and teams.
 */
public final class FeatureFlags {
    private static final String PREFS_NAME = "feature_flags";

    /** One WebDAV server. */
    public static class WebDavConfig {
        private final String baseUrl;

        public WebDavConfig(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        /** Ends with '/'. */
        public String getBaseUrl() {
            return baseUrl;
        }
    }

    private static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static List<String> webDavUrls() {
        String stored = prefs().getString("webdav_urls", null);
        if (stored == null) {
            stored = defaultWebDavUrl();
        }
        List<String> urls = new ArrayList<>();
        for (String line : stored.split("\n")) {
            String url = line.trim();
            if (url.length() > 0) {
                urls.add(url.endsWith("/") ? url : url + "/");
            }
        }
        return urls;
    }

    private static String defaultWebDavUrl() {
        Context context = ApplicationCustom.getAppContext();
        int id = context.getResources().getIdentifier("server_base_url", "string", context.getPackageName());
        if (id == 0) {
            return "";
        }
        String base = context.getString(id);
        return base.endsWith("/") ? base + "webdav/" : base + "/webdav/";
    }

    /** At least one WebDAV server is configured. */
    public static boolean isWebDavAvailable() {
        return !webDavUrls().isEmpty();
    }

    /** Public files of users and groups (tabs, menus): switched on and a server configured. */
    public static boolean isPublicFilesEnabled() {
        return prefs().getBoolean("public_files", true) && isWebDavAvailable();
    }

    /** The first server, or null when none is configured. */
    public static WebDavConfig getWebDavConfig() {
        List<String> urls = webDavUrls();
        return urls.isEmpty() ? null : new WebDavConfig(urls.get(0));
    }

    /**
     * The url on server number index: null/empty gives the server's base URL, a relative path is
     * appended to it, an absolute URL stays. Null when there is no such server.
     */
    public static String resolveUrl(String url, int index) {
        List<String> urls = webDavUrls();
        if (index < 0 || index >= urls.size()) {
            return null;
        }
        String base = urls.get(index);
        if (url == null || url.length() == 0) {
            return base;
        }
        if (url.contains("://")) {
            return url;
        }
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    /** A random id made on first use and kept, identifying this installation to the servers. */
    public static String getDeviceId() {
        SharedPreferences prefs = prefs();
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Server folder holding the users' folders. */
    public static String getMyFilesName() {
        return prefs().getString("webdav_users_folder", "users");
    }

    /** Server folder of the home element (the organisation). */
    public static String getWebDavHomeName() {
        return prefs().getString("webdav_home_folder", "home");
    }

    /** Server folder holding the departments' folders. */
    public static String getTeamFolderName() {
        return prefs().getString("webdav_teams_folder", "teams");
    }
}
