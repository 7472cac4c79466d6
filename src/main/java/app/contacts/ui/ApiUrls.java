package app.contacts.ui;

import ru.talvovan.app_288000025707.ApplicationCustom;
import ru.talvovan.app_288000025707.R;

/**
 * The server addresses the app calls, all built on the one server address setting
 * (@string/server_base_url). Placeholders such as __REGION_ID__ are filled in by the callers.
 */
public class ApiUrls {

    private static String base() {
        String url = ApplicationCustom.getAppContext().getString(R.string.server_base_url);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The caller appends the URL-encoded e-mail, then &token=…&time=…. */
    public static String getEmailCheckUrl() {
        return base() + "/api/email_check?email=";
    }

    public static String getRegionsUrl() {
        return base() + "/api/geo/regions?country=__COUNTRY_ID__";
    }

    /** Russia's regions are split into provinces; elsewhere a region lists its cities directly. */
    public static String getRegionItemsUrl(boolean isRussia) {
        return isRussia
            ? base() + "/api/geo/region_parts?region=__REGION_ID__"
            : base() + "/api/geo/cities?region=__REGION_ID__";
    }

    public static String getCitiesUrl() {
        return base() + "/api/geo/cities?region=__REGION_ID__&region_part=__REGION_PART_ID__";
    }

    public static String getRegistrationUrl() {
        return base() + "/api/register?time=__TIME__&key=__KEY__&area=__AREA__";
    }

    public static String getUpdateUrl() {
        return base() + "/api/update?platform=__PLATFORM__&token=__APP_INFO_TOKEN__";
    }

    public static String getAddChannelUrl() {
        return base() + "/channels/new?user=__USER_ID__";
    }

    public static String getCommunityRenameUrl() {
        return base() + "/api/community/rename?user=__USER_ID__&community_id=__COMMUNITY_ID__&name=__NAME__";
    }

    public static String getCommunityInviteUrl() {
        return base() + "/api/community/invite?user=__USER_ID__";
    }

    public static String getSyncUrl() {
        return base() + "/api/sync";
    }

    /** The server's users catalog (POST JSON: login, password, query, offset, limit). */
    public static String getUsersCatalogUrl() {
        return base() + "/api/catalog/users";
    }

    /** The server's channels catalog (POST JSON: login, password, query, offset, limit). */
    public static String getChannelsCatalogUrl() {
        return base() + "/api/catalog/channels";
    }

    /** The server's services catalog (POST JSON: login, password, query, offset, limit). */
    public static String getServicesCatalogUrl() {
        return base() + "/api/catalog/services";
    }

    /** A link relative to the server (such as "/files/a.pdf") made absolute; others are returned as they are. */
    public static String absolute(String url) {
        if (url == null || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        if (url.startsWith("//")) {
            return base().substring(0, base().indexOf(':') + 1) + url;
        }
        return url.startsWith("/") ? base() + url : base() + "/" + url;
    }
}
