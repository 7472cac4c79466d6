package access;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.security.MessageDigest;

import storage.DataSync;
import ru.talvovan.app_288000025707.ApplicationCustom;
import ru.talvovan.app_288000025707.R;

/**
 * What the signed-in account may do on its server: the server's area (sub-domain), whether it is an
 * organisation, a closed or an open community, the users catalog and its lock (also set when the
 * account's access period has expired). The server sends these as settings with the sync; the last
 * known values are kept in the "access_rights" preferences for the next start.
 */
public final class AccessRights {

    private static final String PREFS = "access_rights";
    private static final String MODE_COMMUNITY = "community";
    private static final String MODE_OPEN_COMMUNITY = "open_community";

    private static String area = "";
    private static String mode = "";
    private static boolean catalogEnabled;
    private static boolean catalogLocked;
    private static long accessExpires;
    private static boolean expired;

    /** Loads the values kept from the last run. */
    public static synchronized void init(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        area = p.getString("area", "");
        mode = p.getString("access_mode", "");
        catalogEnabled = p.getBoolean("catalog", false);
        catalogLocked = p.getBoolean("catalog_locked", false);
        accessExpires = p.getLong("access_expires", 0L);
    }

    /** Takes the values the server sent with the last sync (settings table) and keeps them. */
    public static synchronized void refresh(Context context) {
        area = DataSync.getSetting("area", area).trim();
        mode = DataSync.getSetting("access_mode", mode).trim();
        catalogEnabled = DataSync.getSetting("catalog", catalogEnabled ? "1" : "0").trim().equals("1");
        catalogLocked = DataSync.getSetting("catalog_locked", catalogLocked ? "1" : "0").trim().equals("1");
        try {
            accessExpires = Long.parseLong(DataSync.getSetting("access_expires", String.valueOf(accessExpires)).trim());
        } catch (NumberFormatException e) {
            accessExpires = 0L;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("area", area).putString("access_mode", mode)
                .putBoolean("catalog", catalogEnabled).putBoolean("catalog_locked", catalogLocked)
                .putLong("access_expires", accessExpires).apply();
    }

    /**
     * Checks the account's access period at a point of the app (tag, e.g. "app_start"); after it
     * ended the catalog is locked. Returns whether access is still valid.
     */
    public static synchronized boolean check(Context context, String tag) {
        expired = accessExpires > 0 && System.currentTimeMillis() / 1000L > accessExpires;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("last_check", tag + "@" + (System.currentTimeMillis() / 1000L)).apply();
        return !expired;
    }

    /** The server area (sub-domain) the account belongs to; the server host's first label before the first sync. */
    public static synchronized String getArea() {
        if (area.length() > 0) {
            return area;
        }
        String host = getServerName();
        int dot = host.indexOf('.');
        int colon = host.indexOf(':');
        int end = dot > 0 ? dot : (colon > 0 ? colon : host.length());
        return host.substring(0, end);
    }

    public static synchronized boolean isCommunityMode() {
        return mode.equals(MODE_COMMUNITY);
    }

    public static synchronized boolean isOpenCommunityMode() {
        return mode.equals(MODE_OPEN_COMMUNITY);
    }

    /** An organisation's server (neither kind of community). */
    public static synchronized boolean isCorporate() {
        return !isCommunityMode() && !isOpenCommunityMode();
    }

    public static synchronized boolean isCatalogEnabled() {
        return catalogEnabled;
    }

    /** The catalog is shown but can't be opened (locked by the server or access expired). */
    public static synchronized boolean isCatalogLocked() {
        return catalogLocked || expired;
    }

    /** host[:port] of the server the app talks to. */
    public static String getServerName() {
        Context context = ApplicationCustom.getAppContext();
        Uri uri = Uri.parse(context.getString(R.string.server_base_url));
        String host = uri.getHost() == null ? "" : uri.getHost();
        return uri.getPort() > 0 ? host + ":" + uri.getPort() : host;
    }

    /** "/area" when the account's area is known, "" before. */
    public static synchronized String getServerSuffix() {
        return area.length() > 0 ? "/" + area : "";
    }

    /** The token the update check sends: lowercase hex md5 of the app secret and platform. */
    public static String getAppInfoToken() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(("APP_SECRET_PLACEHOLDER" + "android").getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
