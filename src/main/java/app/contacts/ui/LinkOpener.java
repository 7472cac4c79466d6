package app.contacts.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talvovan.app_288000025707.BaseActivity;

/**
 * Opens a link tapped in a message (a web page, a file of the server, mail or phone) with the app
 * the system offers for it, or shows what can be done with it (open, copy, share) after a long press.
 */
public class LinkOpener {

    /**
     * Opens the link; with longClick true it shows the link menu instead. The anchor (may be null)
     * and the touch point in screen pixels (-1 when unknown) place that menu.
     */
    public static void openLink(String url, BaseActivity activity, View anchor, int x, int y, boolean longClick) {
        String link = url == null ? "" : url.trim();
        if (activity == null || link.length() == 0) {
            return;
        }
        if (longClick) {
            showLinkOptions(link, activity, anchor, x, y);
            return;
        }
        AppLog.debug("LinkOpener", String.format("open %s at %d,%d", link, x, y));
        Uri uri = Uri.parse(toAbsolute(link));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if (scheme.equals("file") || scheme.equals("content")) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        BaseActivity.startActivityLogged(activity, intent, "linkopener:open");
    }

    /** The menu for a link: open it, copy it to the clipboard or send it to another app. */
    public static void showLinkOptions(final String url, final BaseActivity activity, View anchor, int x, int y) {
        if (activity == null || url == null || url.trim().length() == 0) {
            return;
        }
        final String link = toAbsolute(url.trim());
        View menuAnchor = anchor != null ? anchor : activity.getWindow().getDecorView();
        ArrayList<ContextMenu.MenuItem2> menu = new ArrayList<>();
        menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty", "Открыть ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(link, activity, null, -1, -1, false);
            }
        }));
        menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty", "Копировать ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyLink(activity, link);
            }
        }));
        menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty", "Отправить ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, link);
                BaseActivity.startActivityLogged(activity, Intent.createChooser(send, "Отправить ссылку"), "linkopener:share");
            }
        }));
        AppLog.debug("LinkOpener", String.format("options %s at %d,%d", link, x, y));
        Point size = activity.getScreenSize();
        ContextMenu.show(menu, activity, menuAnchor, size.x, size.y, activity.getTopInset(), activity.getBottomInset(), false);
    }

    private static void copyLink(Context context, String link) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
        Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
    }

    /** Links without a scheme are the server's own: made absolute, "www." ones and host:port ones get http. */
    private static String toAbsolute(String link) {
        if (link.startsWith("www.") || UrlHelper.isHostAndPort(link)) {
            return "http://" + link;
        }
        return ApiUrls.absolute(link);
    }
}
