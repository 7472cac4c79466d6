package ru.talvovan.app_288000025707;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.contacts.ui.AppLog;
import app.contacts.ui.ContactChangeNotifier;

/**
 * Answers a notification (a reminder's alarm): tells the open screens by a change message, then
 * opens the screen the notification is about unless that page is already in front, and closes.
 * Also the register of the page the user has in front, reported by the pages as they start and
 * resume; notify says whether that page still wants notifications about its own content while it
 * is in front.
 */
public class NotificationResponseActivity extends Activity {

    /** Class name of the screen to open; its extras go along. */
    public static final String EXTRA_TARGET = "notification_target";
    /** Page key of that screen (its getScreenKey / page tag). */
    public static final String EXTRA_PAGE = "notification_page";
    /** Change message to send first (0 = none), with EXTRA_ARG1 and EXTRA_ARG2. */
    public static final String EXTRA_MESSAGE = "notification_message";
    public static final String EXTRA_ARG1 = "notification_arg1";
    public static final String EXTRA_ARG2 = "notification_arg2";

    private static String activePage = null;
    private static boolean activePageNotified = true;

    public static synchronized void setActivePage(String page, boolean notify) {
        if (page != null && page.equals(activePage) && notify == activePageNotified) {
            return;
        }
        activePage = page;
        activePageNotified = notify;
        AppLog.debug("NOTIFY", String.format("active page %s notify=%s", page, String.valueOf(notify)));
    }

    /** Whether the page is the one in front (and so needs no new screen). */
    public static synchronized boolean isPageActive(String page) {
        return page != null && page.equals(activePage);
    }

    /**
     * The intent that answers a notification about a screen: target is the screen's class name,
     * extras its own extras, page its key, what/arg1/arg2 the change message (what 0 = none).
     * The data uri keeps the intents of different notifications apart.
     */
    public static Intent createIntent(Context context, String target, Bundle extras, String page, int what, int arg1, int arg2) {
        Intent intent = new Intent(context, NotificationResponseActivity.class);
        intent.setData(Uri.parse("talvovan-notification://" + target + "/" + page));
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_TARGET, target);
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_MESSAGE, what);
        intent.putExtra(EXTRA_ARG1, arg1);
        intent.putExtra(EXTRA_ARG2, arg2);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (in != null) {
            int what = in.getIntExtra(EXTRA_MESSAGE, 0);
            if (what != 0) {
                ContactChangeNotifier.notifyChange(what, in.getIntExtra(EXTRA_ARG1, 0), in.getIntExtra(EXTRA_ARG2, 0), null);
            }
            String target = in.getStringExtra(EXTRA_TARGET);
            String page = in.getStringExtra(EXTRA_PAGE);
            AppLog.info("NOTIFY", "response " + target + " page=" + page);
            if (target != null && !isPageActive(page)) {
                Intent open = new Intent();
                open.setClassName(this, target);
                Bundle extras = in.getExtras();
                if (extras != null) {
                    open.putExtras(extras);
                }
                startActivity(open);
            }
        }
        finish();
    }
}
