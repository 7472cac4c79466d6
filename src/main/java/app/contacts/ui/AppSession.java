package app.contacts.ui;

import storage.DataSync;

/**
 * The web-app session the server configures for the homepage (server settings session_auth_type,
 * session_app_url, session_base_url, session_background_url): auth type 0 shows the links panel,
 * 1 the embedded web app.
 */
public class AppSession {

    private static boolean homepageActive;

    /** The configured session, or null when the server sent none. */
    public static SessionInfo getCurrentSession() {
        String type = DataSync.getSetting("session_auth_type", "");
        if (type.length() == 0) {
            return null;
        }
        int authType;
        try {
            authType = Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new SessionInfo(authType,
                DataSync.getSetting("session_app_url", ""),
                DataSync.getSetting("session_base_url", ""),
                DataSync.getSetting("session_background_url", ""));
    }

    /** Whether the homepage of the session is on screen. */
    public static void setHomepageActive(boolean active) {
        if (homepageActive != active) {
            AppLog.info("SESSION", "homepage active=" + active);
        }
        homepageActive = active;
    }

    public static class SessionInfo {
        private final int authType;
        private final String appUrl;
        private final String baseUrl;
        private final String backgroundUrl;

        SessionInfo(int authType, String appUrl, String baseUrl, String backgroundUrl) {
            this.authType = authType;
            this.appUrl = appUrl;
            this.baseUrl = baseUrl;
            this.backgroundUrl = backgroundUrl;
        }

        public int getAuthType() {
            return authType;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        /** The background picture URL, or null when there is none. */
        public String getBackgroundUrl() {
            return backgroundUrl.length() == 0 ? null : backgroundUrl;
        }
    }
}
