/*
 * Browses a WebDAV folder tree for a screen, lists each folder, downloads files into app storage
 * and uploads picked files. The constructor and setUrls fix the start, current and top URLs,
 * bindViews wires the list, up row, menu and upload button, and onStart or onResume starts the
 * first listing. Each listing, download or upload runs on its own daemon thread through exchange,
 * which writes raw HTTP/1.1 on a socket; the worker wraps the outcome in a Result and posts it to
 * a main-looper handler, and handleMessage passes it by op to onListed, onDownloaded or
 * onUploaded. Workers use only values captured before they start and never write the presenter's
 * fields, and updateViews derives all visibility from those fields. Listings are numbered so only
 * the reply to the latest one replaces the list, and pagesHistory is the back stack that each
 * folder change pushes onto.
 */
package app.panels;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Stack;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.contacts.OtherUserPublicFilesFragment;
import app.contacts.ui.ActivityResultHelper;
import app.contacts.ui.AppLog;
import app.contacts.ui.ConnectionUtils;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.FeatureFlags;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import contacts.AttachmentBase;
import log.DebugLog;
import log.Session;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.WebDavDownloadedFilesActivity;
import text.StringUtils;

/**
 * WebDAV folder browser of the public files screens (an element's public files tab and the
 * standalone WebDavPublicFilesActivity). It lists the current folder (PROPFIND, depth 1), goes into
 * a folder and up to the top folder, steps back through the visited folders, downloads a file (GET)
 * into the downloads folder and opens it, and uploads a file the user picks (request 118, PUT; a
 * folder that does not exist yet is first made level by level with MKCOL). The requests run on a
 * worker thread; each result comes back to handleMessage as MSG_RESULT.
 */
public class PublicFilesPresenter implements ActivityResultHelper.ResultListener {

    /** Request code of the file chooser for an upload. */
    public static final int REQUEST_UPLOAD = 118;
    /** A finished request of a presenter (obj = its Result), on the presenter's own handler. */
    public static final int MSG_RESULT = 15310;
    /** Sent through ContactChangeNotifier when a file has been downloaded (obj = the File). */
    public static final int MSG_FILE_DOWNLOADED = 15311;

    /**
     * Operation codes carried in Result.op; handleMessage switches on them to pick the callback.
     */
    private static final int OP_LIST = 1;
    private static final int OP_DOWNLOAD = 2;
    private static final int OP_UPLOAD = 3;

    /**
     * Asks for the four properties parseListing reads: displayname, resourcetype (its collection
     * child marks a folder), getcontentlength and getlastmodified.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><D:resourcetype/>"
            + "<D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>";

    /**
     * Folder the caption is measured from; with an empty start, setUrls falls back to the last
     * entry of paths.
     */
    public String startUrl;
    /**
     * Folder shown, and the target of uploads; null means there is no folder to show, and
     * updateViews then shows the no-access layout.
     */
    public String currentUrl;
    /**
     * goUp never climbs above this folder; canGoUp compares decoded paths against it.
     */
    public String topParentUrl;
    /**
     * Back stack of folder URLs: onItemChosen and goUp push the folder being left, onBackPressed
     * pops.
     */
    public Stack<String> pagesHistory;
    /**
     * Passed to the OtherUserPublicFilesFragment builders in updateItem; modes 2 and 3 make
     * updateItem fall back to lastUserId when no element is given.
     */
    public int userFoldersMode;
    public int elementInfoId;
    public int elementInfoType;
    /** Set when the folders belong to one of the configured WebDAV servers (the standalone browser). */
    public boolean webDavSettingSelected = false;
    /**
     * Index i of the first FeatureFlags.resolveUrl(null, i) that prefixes startUrl, or -1; only
     * the constructor sets it.
     */
    public int webDavSettingIndex = -1;

    /** One entry of a folder listing. */
    public static class Item {
        /**
         * Absolute URL resolved from the listing href; folders always end with '/'.
         */
        public String url;
        /**
         * The server's displayname, or the decoded last path segment when that is missing or
         * empty.
         */
        public String name;
        public boolean folder;
        /**
         * From getcontentlength, with 0 passed to StringUtils.parseLong as the fallback.
         */
        public long size;
        /** Unix seconds, 0 when unknown. */
        public long modified;
    }

    /** What a worker reports back. */
    private static class Result {
        /**
         * handleMessage drops a Result whose owner is another presenter, since all presenters post
         * under the same MSG_RESULT code.
         */
        PublicFilesPresenter owner;
        int op;
        /**
         * Listing number taken from lastRequest; onListed compares it with listRequest.
         */
        int request;
        String url;
        String name;
        /**
         * HTTP status code; stays 0 when the request threw before a status line was read.
         */
        int status;
        String error;
        /**
         * Set only after a 207 or 200 listing parsed without error; onListed treats null as a
         * failure to classify.
         */
        ArrayList<Item> items;
        /**
         * Set only when a download finished with status 200 and the part file was renamed into
         * place.
         */
        File file;
    }

    private final BaseActivity activity;
    /**
     * Bound to the main looper, so results from any worker are handled on the UI thread.
     */
    private final Handler handler;
    private String title;
    /**
     * Folder URLs from the top level downward: setUrls uses the last as the default start, and
     * makeFolders creates levels in this order so each parent exists before its child.
     */
    private ArrayList<String> paths;
    /** The last user whose folders were shown (modes 2 and 3 without an element go back to them). */
    private int lastUserId;

    private final ArrayList<Item> items = new ArrayList<>();
    private FilesAdapter adapter;
    /**
     * Number of the listing awaited, 0 when none. Example: folder A is requested as 1, then B as 2
     * before A answers; A's reply carries 1, differs from 2 and is dropped.
     */
    private int listRequest = 0;
    private int lastRequest = 0;
    /**
     * Downloads and uploads running; each starter increments it and its callback decrements it,
     * keeping the preloader up and hasUnsavedState true meanwhile.
     */
    private int transfers = 0;
    /**
     * True once any listing was started, so the second of onStart and onResume does not load
     * again.
     */
    private boolean loaded = false;
    /**
     * The last listing returned 404; upload reads it to create the folder before the PUT, and the
     * empty-list caption switches to the upload hint.
     */
    private boolean folderMissing = false;
    /**
     * True between onStart and onStop; toasts and opening a downloaded file only happen while it
     * is set.
     */
    private boolean visible = false;
    private String errorText = null;
    /**
     * Kept so onPause, and showMenu through it, can dismiss the open menu.
     */
    private PopupMenu popupMenu;

    private LinearLayout listViewLayout;
    private LinearLayout upFolderLayout;
    private LinearLayout noItemsLayout;
    private TextView noItemsCaptionText;
    private TextView captionText;
    private ImageView menuBtn;
    private LinearLayout noFilesLayout;
    private TextView noFilesCaptionText;
    private RelativeLayout uploadFileImgLayout;
    private LinearLayout preloaderLayout;

    /**
     * Copies the given history without null or empty entries, remembers a user element (type 2) in
     * lastUserId, and with a negative element id looks for the configured server whose base URL
     * starts startUrl.
     */
    public PublicFilesPresenter(BaseActivity activity, String title, String startUrl, String currentUrl, Stack<String> pagesHistory,
                                String topParentUrl, ArrayList<String> paths, int elementId, int elementType, int userFoldersMode) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        this.title = title;
        this.paths = paths;
        this.elementInfoId = elementId;
        this.elementInfoType = elementType;
        this.lastUserId = elementType == 2 ? elementId : -1;
        this.userFoldersMode = userFoldersMode;
        this.pagesHistory = new Stack<>();
        if (pagesHistory != null) {
            for (String url : pagesHistory) {
                if (url != null && url.length() > 0)
                    this.pagesHistory.push(url);
            }
        }
        setUrls(startUrl, currentUrl, topParentUrl);
        if (elementId < 0 && this.startUrl != null) {
            String base;
            // Tries i = 0, 1, ... until resolveUrl returns null; the first base that prefixes
            // startUrl wins.
            for (int i = 0; (base = FeatureFlags.resolveUrl(null, i)) != null; i++) {
                if (this.startUrl.startsWith(base)) {
                    webDavSettingIndex = i;
                    webDavSettingSelected = true;
                    break;
                }
            }
        }
    }

    /** Empty URLs count as missing: start falls back to the deepest path, current and top to start. */
    private void setUrls(String start, String current, String top) {
        // Example: start "" with paths [A, A/b] gives start A/b; a null current and an empty top
        // then both become A/b.
        if (start == null || start.length() == 0)
            start = paths != null && paths.size() > 0 ? paths.get(paths.size() - 1) : null;
        startUrl = start;
        currentUrl = current != null && current.length() > 0 ? current : start;
        topParentUrl = top != null && top.length() > 0 ? top : start;
    }

    /**
     * Any view may be null and is only touched when present. The copy/move bar is always hidden,
     * the up row is built in code, and updateViews runs last so the screen matches the state
     * before any listing ends.
     */
    public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout, LinearLayout copyMoveLayout,
                          ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText,
                          TextView captionText, ImageView menuBtn, LinearLayout noFilesLayout, LinearLayout noFilesCaptionTextLayout,
                          TextView noFilesCaptionText, RelativeLayout uploadFileImgLayout, ImageView uploadFileImg,
                          LinearLayout preloaderLayout, ImageView preloaderImageView) {
        this.listViewLayout = listViewLayout;
        this.upFolderLayout = upFolderLayout;
        this.noItemsLayout = noItemsLayout;
        this.noItemsCaptionText = noItemsCaptionText;
        this.captionText = captionText;
        this.menuBtn = menuBtn;
        this.noFilesLayout = noFilesLayout;
        this.noFilesCaptionText = noFilesCaptionText;
        this.uploadFileImgLayout = uploadFileImgLayout;
        this.preloaderLayout = preloaderLayout;

        if (copyMoveLayout != null)
            copyMoveLayout.setVisibility(View.GONE);
        if (listView != null) {
            adapter = new FilesAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A click can come for a position the list no longer holds after items were
                    // replaced; such a click is ignored.
                    if (position >= 0 && position < items.size())
                        onItemChosen(items.get(position));
                }
            });
        }
        if (upFolderLayout != null) {
            // Cleared first so a repeated bind does not add a second icon and label; the row is a
            // 32dp folder-up icon plus a label with 8dp padding.
            upFolderLayout.removeAllViews();
            int pad = ViewUtils.dpToPx(8, activity);
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_mark_folder_up_new"));
            int size = ViewUtils.dpToPx(32, activity);
            upFolderLayout.addView(icon, new LinearLayout.LayoutParams(size, size));
            TextView up = new TextView(activity);
            up.setText("Наверх");
            up.setPadding(pad, pad, pad, pad);
            upFolderLayout.addView(up);
            upFolderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goUp();
                }
            });
        }
        if (menuBtn != null) {
            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v);
                }
            });
        }
        if (uploadFileImg != null)
            uploadFileImg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_greeen_plus"));
        if (uploadFileImgLayout != null) {
            uploadFileImgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickFile();
                }
            });
        }
        BaseActivity.initPreloader(preloaderImageView);
        updateViews();
    }

    // ---------------------------------------------------------------- lifecycle

    public void onStart() {
        // onStart and onResume both mark the screen visible; the loaded flag makes whichever comes
        // second a no-op.
        visible = true;
        if (!loaded)
            loadFolder();
    }

    public void onResume() {
        visible = true;
        if (!loaded)
            loadFolder();
    }

    public void onPause() {
        // Dismissing here keeps a menu from outliving the paused screen; showMenu also calls this
        // to close the previous menu.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    public void onStop() {
        visible = false;
    }

    public void onConfigurationChanged() {
        // Rows and visibilities are rebuilt from state, since nothing else is kept per
        // configuration.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateViews();
    }

    /** A download or upload is still running. */
    public boolean hasUnsavedState() {
        // The caller can use this to warn before leaving while a transfer is running.
        return transfers > 0;
    }

    /** Back goes to the folder shown before; false when there is none. */
    public boolean onBackPressed() {
        // Empty entries are skipped; the folder popped is not pushed again, so repeated back
        // presses walk down the stack until it is empty and false lets the caller handle back
        // itself.
        while (!pagesHistory.isEmpty()) {
            String url = pagesHistory.pop();
            if (url != null && url.length() > 0) {
                currentUrl = url;
                loadFolder();
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to folder mode for an element (null: the element shown so far): the folder paths and
     * title are built anew, the given URLs (null: the element's folder) replace the current ones and
     * the history starts over.
     */
    public void updateItem(int folderMode, String start, String current, String top, AttachmentBase element) {
        // An explicit element wins; otherwise modes 2 and 3 switch back to the last user shown
        // when the current element is not a user.
        if (element != null) {
            elementInfoId = element.getElementId();
            elementInfoType = element.getElementType();
        } else if ((folderMode == 2 || folderMode == 3) && elementInfoType != 2 && lastUserId > 0) {
            // shared files and the user's files belong to the user the page was showing
            elementInfoId = lastUserId;
            elementInfoType = 2;
        }
        // Remembers the user so a later call without an element can return to them.
        if (elementInfoType == 2)
            lastUserId = elementInfoId;
        // A negative mode keeps the mode in use.
        if (folderMode >= 0)
            userFoldersMode = folderMode;
        // Paths and title are only rebuilt for a positive id and type; otherwise the previous ones
        // stay and setUrls falls back on them.
        if (elementInfoId > 0 && elementInfoType > 0) {
            paths = OtherUserPublicFilesFragment.buildPathParts(elementInfoId, elementInfoType, userFoldersMode);
            title = OtherUserPublicFilesFragment.buildTitle(elementInfoId, elementInfoType, userFoldersMode);
        }
        setUrls(start, current, top);
        pagesHistory.clear();
        // Clearing items keeps the old folder's rows from showing while the new listing runs.
        items.clear();
        loadFolder();
    }

    public boolean handleMessage(Message msg) {
        // Returns false for anything that is not this presenter's own Result; an unknown op is
        // still consumed.
        if (msg == null || msg.what != MSG_RESULT || !(msg.obj instanceof Result) || ((Result) msg.obj).owner != this)
            return false;
        Result r = (Result) msg.obj;
        switch (r.op) {
            case OP_LIST:
                onListed(r);
                break;
            case OP_DOWNLOAD:
                onDownloaded(r);
                break;
            case OP_UPLOAD:
                onUploaded(r);
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 118 with RESULT_OK and a content URI starts an upload; a cancelled chooser
        // does nothing.
        if (requestCode != REQUEST_UPLOAD || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        upload(data.getData());
    }

    // ---------------------------------------------------------------- navigation and views

    private void onItemChosen(Item item) {
        // A folder click pushes the folder being left so back returns to it; a file click
        // downloads it.
        if (item.folder) {
            if (currentUrl != null)
                pagesHistory.push(currentUrl);
            currentUrl = item.url;
            loadFolder();
        } else {
            download(item);
        }
    }

    private void goUp() {
        if (!canGoUp())
            return;
        String path = currentUrl.endsWith("/") ? currentUrl.substring(0, currentUrl.length() - 1) : currentUrl;
        pagesHistory.push(currentUrl);
        currentUrl = path.substring(0, path.lastIndexOf('/') + 1);
        loadFolder();
    }

    /** The current folder lies below the top folder. */
    private boolean canGoUp() {
        // Compares decoded paths with a trailing slash, so ".../a" and ".../a/" are equal.
        // Example: top /d/ with current /d/a/ is true; current /d/ or /e/ is false. Hosts are not
        // compared.
        if (currentUrl == null || topParentUrl == null)
            return false;
        String current = folderPath(currentUrl);
        String top = folderPath(topParentUrl);
        return current.length() > top.length() && current.startsWith(top);
    }

    private static String folderPath(String url) {
        String path = Uri.decode(Uri.parse(url).getPath());
        if (path == null)
            path = "";
        return path.endsWith("/") ? path : path + "/";
    }

    /** The title, with the folder below the start folder when deeper; without a title, the folder path. */
    private String getCaption() {
        // Example: title "Files", start /d/, current /d/a/b/ gives "Files / a/b"; a current not
        // below start gives just the title.
        if (currentUrl == null)
            return StringUtils.orDefault(title, "");
        String current = folderPath(currentUrl);
        if (title == null)
            return current;
        String start = startUrl != null ? folderPath(startUrl) : current;
        if (current.length() > start.length() && current.startsWith(start))
            return title + " / " + current.substring(start.length(), current.length() - 1);
        return title;
    }

    private void updateViews() {
        // Listing is true while a reply is awaited, and before the first load when there is a
        // folder, so the preloader shows instead of an empty list.
        boolean listing = listRequest != 0 || (!loaded && currentUrl != null);
        boolean noAccess = currentUrl == null || errorText != null;
        // Empty means a listing finished without error and found nothing, so the no-files caption
        // never flashes during a load.
        boolean empty = !noAccess && !listing && items.isEmpty();
        show(preloaderLayout, listing || transfers > 0);
        show(noItemsLayout, noAccess && !listing);
        if (noItemsCaptionText != null)
            noItemsCaptionText.setText(currentUrl == null ? "Нет доступа к файлам" : StringUtils.orDefault(errorText, ""));
        show(noFilesLayout, empty);
        if (noFilesCaptionText != null)
            noFilesCaptionText.setText(folderMissing ? "Папки пока нет: загрузите первый файл" : "Файлов нет");
        show(uploadFileImgLayout, currentUrl != null);
        // The list stays shown for an empty folder below the top so the up row in it stays
        // reachable.
        show(listViewLayout, !noAccess && (!items.isEmpty() || canGoUp()));
        show(upFolderLayout, !noAccess && canGoUp());
        show(menuBtn, currentUrl != null);
        if (captionText != null)
            captionText.setText(getCaption());
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private static void show(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showMenu(View anchor) {
        onPause();
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popup.getMenu());
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int id = item.getItemId();
            // Only the upload and show-all-downloads items can be visible; upload needs a folder,
            // every other item of the menu is hidden.
            item.setVisible(id == R.id.action_webdav_upload_file ? currentUrl != null : id == R.id.action_webdav_show_all_downloads);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_webdav_upload_file) {
                    pickFile();
                } else if (item.getItemId() == R.id.action_webdav_show_all_downloads) {
                    BaseActivity.startActivityLogged(activity, new Intent(activity, WebDavDownloadedFilesActivity.class), "webdav:downloads");
                }
                return true;
            }
        });
        popupMenu = popup;
        popup.show();
    }

    private void toast(String text) {
        // Results arriving after the screen stopped or the activity died stay silent.
        if (visible && BaseActivity.isAlive(activity))
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- requests

    private void loadFolder() {
        // Set even for a null folder so onStart and onResume do not retry; error and missing flags
        // reset so the previous folder's state does not linger.
        loaded = true;
        errorText = null;
        folderMissing = false;
        final String url = currentUrl;
        // No folder: the list is emptied and no request is made.
        if (url == null) {
            listRequest = 0;
            items.clear();
            updateViews();
            return;
        }
        // Taking a new number makes any listing still running stale.
        final int request = ++lastRequest;
        listRequest = request;
        updateViews();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Result r = newResult(OP_LIST, url);
                r.request = request;
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] query = PROPFIND_BODY.getBytes(StandardCharsets.UTF_8);
                    // Depth 1 asks for the folder and its direct children only; parseListing drops
                    // the folder itself.
                    r.status = exchange("PROPFIND", url, new ByteArrayInputStream(query), query.length,
                            "application/xml; charset=utf-8", "1", body);
                    // 207 is the WebDAV multistatus reply; any other status leaves items null for
                    // onListed to classify.
                    if (r.status == 207 || r.status == 200)
                        r.items = parseListing(url, body.toByteArray());
                } catch (IOException | XmlPullParserException e) {
                    r.error = e.getMessage();
                }
                post(r);
            }
        });
    }

    private void onListed(Result r) {
        // Stale replies of an earlier listing are ignored, leaving listRequest and the preloader
        // as they are.
        if (r.request != listRequest)
            return;
        listRequest = 0;
        items.clear();
        if (r.items != null) {
            items.addAll(r.items);
        } else if (r.status == 404) {
            folderMissing = true;
        } else if (r.status == 401 || r.status == 403) {
            errorText = "Нет доступа к файлам";
        } else if (r.error != null) {
            errorText = "Нет связи с сервером файлов";
            AppLog.warn("PFP", "listing " + r.url + " failed: " + r.error);
        } else {
            errorText = String.format(Locale.getDefault(), "Не удалось открыть папку (ошибка %d)", r.status);
        }
        updateViews();
    }

    private void download(final Item item) {
        // Counted and shown before the worker starts; onDownloaded always undoes the count,
        // success or failure.
        transfers++;
        updateViews();
        final File dir = getDownloadDir(activity);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Result r = newResult(OP_DOWNLOAD, item.url);
                r.name = item.name;
                File part = null;
                try {
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException("no folder " + dir);
                    File target = uniqueFile(dir, item.name);
                    // Example: "a.pdf" already present gives target "a (1).pdf" and part ".a
                    // (1).pdf.part"; data goes to the hidden part file so no half-written file
                    // carries the final name.
                    part = new File(dir, "." + target.getName() + ".part");
                    try (OutputStream out = new FileOutputStream(part)) {
                        r.status = exchange("GET", item.url, null, 0, null, null, out);
                    }
                    // Only a 200 reply is renamed into place; any other status leaves the part
                    // file for the finally block to delete.
                    if (r.status == 200 && part.renameTo(target))
                        r.file = target;
                } catch (IOException e) {
                    r.error = e.getMessage();
                } finally {
                    // Runs on every outcome; after a successful rename the part file no longer
                    // exists, so nothing is deleted.
                    if (part != null && part.exists())
                        part.delete();
                }
                post(r);
            }
        });
    }

    private void onDownloaded(Result r) {
        transfers--;
        updateViews();
        if (r.file == null) {
            // An exception gives the no-connection text; otherwise the HTTP status is shown, 0
            // when the rename failed after a 200.
            toast(r.error != null ? "Нет связи с сервером файлов" : String.format(Locale.getDefault(), "Не удалось загрузить файл (ошибка %d)", r.status));
            return;
        }
        // Listeners get the downloaded File as obj under MSG_FILE_DOWNLOADED.
        ContactChangeNotifier.notifyChange(MSG_FILE_DOWNLOADED, 0, 0, r.file);
        toast("Файл загружен: " + r.file.getName());
        // The file is only opened while the screen is visible, so a download that finishes in the
        // background just stays in the downloads folder.
        if (visible)
            openFile(activity, r.file);
    }

    /** Asks the system for a file to upload into the current folder (request 118). */
    public void pickFile() {
        // Without a folder there is nowhere to upload to, so no chooser opens.
        if (currentUrl == null)
            return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Выберите файл"), REQUEST_UPLOAD);
        } catch (ActivityNotFoundException e) {
            toast("Нет приложения для выбора файла");
        }
    }

    private void upload(final Uri uri) {
        // Folder, missing flag and paths are captured on the main thread, so the upload goes to
        // the folder shown when the file was picked even if the user moves on.
        final String folder = currentUrl;
        if (folder == null)
            return;
        final boolean missing = folderMissing;
        final ArrayList<String> levels = paths;
        final Context context = activity.getApplicationContext();
        transfers++;
        updateViews();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Result r = newResult(OP_UPLOAD, folder);
                File tmp = null;
                try {
                    r.name = displayName(context, uri);
                    // The content is copied to a cache file first because exchange needs the
                    // length for Content-Length before sending.
                    tmp = File.createTempFile("upload", ".tmp", context.getCacheDir());
                    try (InputStream in = context.getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(tmp)) {
                        if (in == null)
                            throw new IOException("cannot read " + uri);
                        copy(in, out, -1);
                    }
                    // A folder that returned 404 is created level by level before the PUT.
                    if (missing)
                        makeFolders(folder, levels);
                    try (InputStream in = new FileInputStream(tmp)) {
                        // The name is percent-encoded into the URL. Example: "my file.txt" in
                        // ".../d/" goes to ".../d/my%20file.txt".
                        r.status = exchange("PUT", folder + Uri.encode(r.name), in, tmp.length(), mimeTypeOf(r.name), null, null);
                    }
                } catch (IOException e) {
                    r.error = e.getMessage();
                } finally {
                    // The cache copy is deleted on every outcome.
                    if (tmp != null)
                        tmp.delete();
                }
                post(r);
            }
        });
    }

    private void onUploaded(Result r) {
        transfers--;
        updateViews();
        // 200, 201 and 204 count as stored; 201 is the usual reply for a new file.
        if (r.status == 200 || r.status == 201 || r.status == 204) {
            toast("Файл загружен на сервер: " + r.name);
            // Relists only when the user still looks at the folder uploaded into; that also clears
            // folderMissing.
            if (r.url.equals(currentUrl))
                loadFolder();
        } else {
            toast(r.error != null ? "Нет связи с сервером файлов" : String.format(Locale.getDefault(), "Не удалось отправить файл (ошибка %d)", r.status));
        }
    }

    /** Makes the folder and, when it is one of the path levels, every level above it first. */
    private static void makeFolders(String folder, ArrayList<String> levels) throws IOException {
        // Example: levels [A, A/b, A/b/c] and folder A/b sends MKCOL to A then A/b; a folder not
        // in levels gets only itself.
        ArrayList<String> todo = new ArrayList<>();
        int index = levels != null ? levels.indexOf(folder) : -1;
        if (index >= 0)
            todo.addAll(levels.subList(0, index + 1));
        else
            todo.add(folder);
        for (String url : todo) {
            int status = exchange("MKCOL", url, null, 0, null, null, null);
            // 405 is accepted because WebDAV answers MKCOL with it for a collection that already
            // exists; any other failure ends the upload with the status in its error.
            if (status != 201 && status != 200 && status != 405)
                throw new IOException("MKCOL " + url + ": " + status);
        }
    }

    private Result newResult(int op, String url) {
        Result r = new Result();
        // The owner lets handleMessage tell this presenter's results from others'.
        r.owner = this;
        r.op = op;
        r.url = url;
        return r;
    }

    private void post(Result r) {
        // Called on a worker thread; the handler hands the Result to handleMessage on the main
        // thread.
        handler.sendMessage(handler.obtainMessage(MSG_RESULT, r));
    }

    private static void runInBackground(Runnable task) {
        // One new thread per request with no queue, so requests can overlap; daemon so it does not
        // keep the process's JVM from exiting.
        Thread worker = new Thread(task, "webdav");
        worker.setDaemon(true);
        worker.start();
    }

    // ---------------------------------------------------------------- files

    /** The folder downloaded files are kept in. */
    public static File getDownloadDir(Context context) {
        // Inside the app's private files directory; download creates it when missing.
        return new File(context.getFilesDir(), "downloads/webdav");
    }

    /** Opens a downloaded file in an app that shows its type. */
    public static boolean openFile(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URI and type come from DebugLog.toUri and the extension; the read grant lets the
            // chosen app read it.
            intent.setDataAndType(DebugLog.toUri(file, context), mimeTypeOf(file.getName()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return BaseActivity.startActivityLogged(context, intent, "webdav:open " + file.getName());
        } catch (RuntimeException e) {
            AppLog.warn("PFP", "cannot open " + file + ": " + e);
            return false;
        }
    }

    /** Drawable spec of the icon for a file name. */
    public static String iconFor(String name) {
        // Example: "Report.PDF" gives "pdf" and "@drawable;vmg_file_pdf"; a name without extension
        // gives vmg_file_other.
        String ext = extensionOf(name);
        String icon;
        switch (ext) {
            case "png": case "jpg": case "jpeg": case "gif": case "bmp": case "webp":
                icon = "vmg_file_image";
                break;
            case "pdf":
                icon = "vmg_file_pdf";
                break;
            case "doc": case "docx": case "txt": case "rtf": case "odt":
                icon = "vmg_file_doc";
                break;
            case "xls": case "xlsx": case "csv": case "ods":
                icon = "vmg_file_table";
                break;
            case "zip": case "rar": case "7z": case "gz": case "tar":
                icon = "vmg_file_archive";
                break;
            default:
                icon = "vmg_file_other";
        }
        return "@drawable;" + icon;
    }

    private static String extensionOf(String name) {
        // Text after the last dot, lowercased; null or no dot gives "". Example: "archive.tar.gz"
        // gives "gz".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeTypeOf(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(name));
        // Unknown extensions are sent and opened as generic binary data.
        return type != null ? type : "application/octet-stream";
    }

    /** A file in dir named name, or "name (n).ext" when that is taken. */
    private static File uniqueFile(File dir, String name) {
        // Slashes become '_' so a server-supplied name stays a single file name inside dir.
        String safe = name.replace('/', '_').replace('\\', '_');
        // An empty name or one with a leading dot gets a "file" prefix, so it is not hidden.
        // Example: ".bashrc" becomes "file.bashrc".
        if (safe.length() == 0 || safe.startsWith("."))
            safe = "file" + safe;
        File file = new File(dir, safe);
        int dot = safe.lastIndexOf('.');
        String stem = dot > 0 ? safe.substring(0, dot) : safe;
        String ext = dot > 0 ? safe.substring(dot) : "";
        // Example: with "a.pdf" and "a (1).pdf" taken, the loop returns "a (2).pdf"; a name
        // without a dot gets the number at its end.
        for (int n = 1; file.exists(); n++)
            file = new File(dir, stem + " (" + n + ")" + ext);
        return file;
    }

    private static String displayName(Context context, Uri uri) {
        // The provider's display name wins; query errors are logged and fall through.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0) && c.getString(0).length() > 0)
                return c.getString(0);
        } catch (RuntimeException e) {
            AppLog.warn("PFP", "no name for " + uri + ": " + e);
        }
        String last = uri.getLastPathSegment();
        // Without a display name the last URI segment is used, and "file" when even that is empty.
        return last != null && last.length() > 0 ? last : "file";
    }

    // ---------------------------------------------------------------- WebDAV over HTTP

    /**
     * One HTTP/1.1 request on its own connection. HttpURLConnection refuses the WebDAV methods
     * (PROPFIND, MKCOL), so the request is written on a socket. The reply body goes to sink (null:
     * dropped); returns the status code.
     */
    static int exchange(String method, String url, InputStream body, long length, String contentType, String depth,
                        OutputStream sink) throws IOException {
        URL u = new URL(url);
        boolean https = "https".equalsIgnoreCase(u.getProtocol());
        // Without an explicit port, 443 for https and 80 otherwise.
        int port = u.getPort() > 0 ? u.getPort() : (https ? 443 : 80);
        Socket socket = https ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        if (socket instanceof SSLSocket) {
            SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
            // The HTTPS algorithm makes the TLS handshake check the certificate against the host
            // name.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(parameters);
        }
        try {
            socket.connect(new InetSocketAddress(u.getHost(), port), ConnectionUtils.CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(ConnectionUtils.READ_TIMEOUT_MS);
            // URL keeps the path and query as written (already encoded)
            String target = u.getPath() == null || u.getPath().length() == 0 ? "/" : u.getPath();
            if (u.getQuery() != null)
                target += "?" + u.getQuery();
            StringBuilder head = new StringBuilder();
            head.append(method).append(' ').append(target).append(" HTTP/1.1\r\n");
            // The port appears in Host only when the URL names one.
            head.append("Host: ").append(u.getHost()).append(u.getPort() > 0 ? ":" + u.getPort() : "").append("\r\n");
            // Connection: close gives each request its own connection, and a reply without
            // Content-Length then ends when the server closes.
            head.append("Connection: close\r\nAccept-Charset: utf-8\r\n");
            String login = Session.getLogin();
            // Basic credentials from Session go on every request when a login exists; without one
            // no Authorization header is sent.
            if (login != null && login.length() > 0) {
                String pair = login + ":" + StringUtils.orDefault(Session.getPassword(), "");
                head.append("Authorization: Basic ")
                        .append(Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append("\r\n");
            }
            if (depth != null)
                head.append("Depth: ").append(depth).append("\r\n");
            if (contentType != null)
                head.append("Content-Type: ").append(contentType).append("\r\n");
            // Content-Length is always sent, 0 when there is no body, as PUT needs the exact size
            // written after the head.
            head.append("Content-Length: ").append(body != null ? length : 0).append("\r\n\r\n");
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (body != null)
                copy(body, out, length);
            out.flush();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            String statusLine = readLine(in);
            // Example: "HTTP/1.1 207 Multi-Status" splits into parts whose second is "207".
            String[] parts = statusLine == null ? new String[0] : statusLine.split(" ");
            if (parts.length < 2)
                throw new IOException("no HTTP reply from " + u.getHost());
            int status = Integer.parseInt(parts[1].trim());
            long contentLength = -1;
            boolean chunked = false;
            String line;
            // Header names are lowercased so matching ignores case; lines without a name before
            // the colon are skipped, and the blank line ends the head.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon <= 0)
                    continue;
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-length"))
                    contentLength = Long.parseLong(value);
                else if (name.equals("transfer-encoding") && value.toLowerCase(Locale.ROOT).contains("chunked"))
                    chunked = true;
            }
            // 1xx, 204 and 304 replies carry no body, so nothing more is read.
            if (status == 204 || status == 304 || status < 200)
                return status;
            if (chunked) {
                long size;
                // Each chunk is a hex size line, the data, then a CRLF line; a size of 0 ends the
                // body, followed by optional trailer lines up to a blank one.
                while ((size = chunkSize(readLine(in))) > 0) {
                    copy(in, sink, size);
                    readLine(in);
                }
                while ((line = readLine(in)) != null && line.length() > 0) {
                    // trailer
                }
            } else {
                // With no Content-Length, contentLength stays -1 and copy reads until the
                // connection closes.
                copy(in, sink, contentLength);
            }
            return status;
        } finally {
            socket.close();
        }
    }

    /** Copies length bytes (below 0: up to the end); a null target drops them. */
    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        // A length of 0 copies nothing; a positive length must be met or the early end is an
        // error.
        byte[] buf = new byte[8192];
        long left = length;
        while (length < 0 || left > 0) {
            // Reads never ask for more than is left, so bytes after the body are not consumed.
            int n = in.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, left));
            if (n < 0) {
                if (length < 0)
                    break;
                throw new IOException("connection closed early");
            }
            if (out != null)
                out.write(buf, 0, n);
            left -= n;
        }
    }

    private static long chunkSize(String line) throws IOException {
        if (line == null)
            throw new IOException("connection closed early");
        try {
            // Extensions after ';' are ignored and the size is hex. Example: "1a;x=y" gives 26.
            return Long.parseLong(line.split(";")[0].trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad chunk size: " + line);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte up to LF, dropping CR; a last line without LF is still returned.
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r')
                line.write(c);
        }
        // Null only when the stream ended before any byte, which exchange and chunkSize treat as a
        // closed connection.
        if (c < 0 && line.size() == 0)
            return null;
        // ISO-8859-1 maps each byte to one char, so header bytes survive unchanged.
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** The entries of a PROPFIND multistatus below the folder, folders first, then by name. */
    static ArrayList<Item> parseListing(String folderUrl, byte[] xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names such as "response" whatever prefix the
        // server uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(xml), null);
        URL base = new URL(folderUrl);
        String self = folderPath(folderUrl);
        ArrayList<Item> result = new ArrayList<>();
        Item item = null;
        String href = null;
        String displayName = null;
        // Each response element is collected from its href, displayname, size, date and collection
        // marker, then emitted at its end tag; tags outside a response are ignored.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("response")) {
                    item = new Item();
                    href = null;
                    displayName = null;
                } else if (item != null) {
                    switch (name) {
                        case "href":
                            href = parser.nextText().trim();
                            break;
                        case "displayname":
                            displayName = parser.nextText().trim();
                            break;
                        case "getcontentlength":
                            item.size = StringUtils.parseLong(parser.nextText().trim(), 0);
                            break;
                        case "getlastmodified":
                            item.modified = parseHttpDate(parser.nextText().trim());
                            break;
                        case "collection":
                            item.folder = true;
                            break;
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("response") && item != null) {
                // Relative hrefs resolve against the folder URL; entries on another host are
                // dropped.
                if (href != null && new URL(base, href).getHost().equalsIgnoreCase(base.getHost())) {
                    item.url = new URL(base, href).toString();
                    if (item.folder && !item.url.endsWith("/"))
                        item.url += "/";
                    // Depth 1 includes the listed folder itself; its decoded path equals self, so
                    // it is left out.
                    if (!folderPath(item.url).equals(self)) {
                        String path = folderPath(item.url);
                        // Example: href "/d/a/My%20Docs/" gives path "/d/a/My Docs/" and the name
                        // "My Docs".
                        String last = path.substring(0, path.length() - 1);
                        last = last.substring(last.lastIndexOf('/') + 1);
                        item.name = displayName != null && displayName.length() > 0 ? displayName : last;
                        result.add(item);
                    }
                }
                item = null;
            }
        }
        // Folders come before files; within each, names compare without case.
        Collections.sort(result, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                if (a.folder != b.folder)
                    return a.folder ? -1 : 1;
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return result;
    }

    private static long parseHttpDate(String text) {
        // RFC 1123 dates with a US locale, so day and month names parse on any device; a new
        // formatter per call because SimpleDateFormat is not thread-safe and this runs on workers.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        try {
            // Returns Unix seconds; unparsable text gives 0, which the rows treat as unknown.
            return format.parse(text).getTime() / 1000L;
        } catch (ParseException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- list rows

    private class FilesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one; all three texts and the icon are set each
            // time, so no old values carry over.
            View row = convertView != null ? convertView
                    : BaseActivity.getInflater(activity).inflate(R.layout.webdav_file_item_layout, parent, false);
            Item item = items.get(position);
            ImageView icon = (ImageView) row.findViewById(R.id.webdavFileItemIcon);
            TextView name = (TextView) row.findViewById(R.id.webdavFileItemName);
            TextView info = (TextView) row.findViewById(R.id.webdavFileItemInfo);
            icon.setImageDrawable(ResourceUtils.getNamedDrawable(item.folder ? "@drawable;vmg_mark_folder_new" : iconFor(item.name)));
            name.setText(item.name);
            // Folders show a fixed label; files show size plus date only when the date is known.
            if (item.folder)
                info.setText("Папка");
            else if (item.modified > 0)
                info.setText(StringUtils.formatFileSize(item.size) + ", " + StringUtils.formatDateTime(item.modified));
            else
                info.setText(StringUtils.formatFileSize(item.size));
            return row;
        }
    }
}
