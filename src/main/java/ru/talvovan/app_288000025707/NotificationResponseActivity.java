package ru.talvovan.app_288000025707;

import app.contacts.ui.AppLog;

/**
 * Register of the page the user has in front, reported by the pages as they start and resume, so
 * that the answer to a notification can go to the page already shown. notify says whether that
 * page still wants notifications about its own content while it is in front.
 */
public final class NotificationResponseActivity {

    private static String activePage = null;
    private static boolean activePageNotified = true;

    private NotificationResponseActivity() {
    }

    public static synchronized void setActivePage(String page, boolean notify) {
        if (page != null && page.equals(activePage) && notify == activePageNotified) {
            return;
        }
        activePage = page;
        activePageNotified = notify;
        AppLog.debug("NOTIFY", String.format("active page %s notify=%s", page, String.valueOf(notify)));
    }
}
