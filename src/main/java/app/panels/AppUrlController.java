/*
 * Runs one web page inside a screen. bindViews wires the views and sets up the OwnWebView, and
 * start() then loads startUrl. The page's load callbacks switch between the progress picture, the
 * page and the error panel through the shared failedUrl and lastError state. Links under an own
 * prefix and bridge messages pass through processLink and onPageMessage to the ResponseListener,
 * and a message the listener takes arms authPending so that the next 193/195 message loads its
 * URL. The host screen must forward handleMessage, onActivityResult, onRequestPermissionsResult,
 * back presses and onResume here, and it must call bindViews (and bindActionBarViews for a header)
 * before start(), since load does nothing while webView is null.
 */
package app.panels;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.AppLog;
import app.contacts.ui.ResourceUtils;
import contacts.AttachmentBase;
import elements.UserElement;
import helpers.MessageDialogs;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.utils.OwnWebView;
import text.StringUtils;

/**
 * An in-app web page (the web screen and the home page's web app): loads the start URL in an
 * OwnWebView, shows the error panel with retry / network settings / send log when the page
 * fails, reloads on pull-to-refresh, the reload button or reload(), passes the page's messages
 * (JavaScript bridge "TalvovanApp.postMessage(text)", or links under the own prefixes) to the
 * screen's ResponseListener and loads the redirect of an auth hand-off (messages 193/195), fills
 * the element header of the action bar and handles the element options 10026–10029 (messages,
 * channel, marks, information of the element).
 */
public class AppUrlController implements View.OnClickListener {

    /** Gets a message of the page; true when the screen took it. */
    public interface ResponseListener {
        /**
         * Receives either the whole text posted through the bridge or the URL-decoded rest of an
         * own link; returning true also marks an auth hand-off as pending.
         */
        boolean handleUrl(String url);
    }

    /**
     * A null drawable hides the header picture instead of leaving an empty slot.
     */
    public interface IconProvider {
        Drawable getIcon();
    }

    /**
     * getTitle replaces elementName as the header caption, but getSubtitle is read only when
     * statusLikeActivity is set.
     */
    public interface TitleProvider {
        String getTitle();

        String getSubtitle();
    }

    /**
     * Request codes the activity must route back to onActivityResult and
     * onRequestPermissionsResult; they differ so each result reaches its own pending callback.
     */
    private static final int REQUEST_FILE_CHOOSER = 10401;
    private static final int REQUEST_LOCATION = 10402;

    private String startUrl;
    /**
     * Prefixes separated by semicolons, commas or whitespace, split again on every link in
     * processLink.
     */
    private String ownUrls;
    /**
     * When null, OwnWebView's server base decides own pages, and only startUrl's host counts for
     * bridge messages and external links.
     */
    private String baseUrl = null;
    private final String logTag;
    private final boolean needToken;
    private final boolean showErrorAsDialog;
    private String title;
    private final String elementName;
    private final AttachmentBase element;
    private final ResponseListener responseListener;
    private final IconProvider iconProvider;
    private final TitleProvider titleProvider;
    /**
     * When set, the header status line shows the TitleProvider subtitle instead of the page title.
     */
    private final boolean statusLikeActivity;
    /**
     * When set, links to other sites stay in this web view instead of going to an outside app.
     */
    private final boolean openInApp;
    /**
     * Set for an embedded page so that invalidateActionBar never writes the activity's own title.
     */
    private boolean embedded = false;

    private BaseActivity activity;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private TextView errorCaption;
    private TextView errorText;
    private Button retryButton;
    private Button netSettingsButton;
    private Button sendLogButton;
    private Button reloadButton;
    private ImageView progressImage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout downloadsLayout;
    private TextView downloadsText;
    private ImageView downloadsClose;
    /**
     * Receives every click that onClick does not handle itself.
     */
    private View.OnClickListener host;

    private View defaultTitleView;
    private ImageView imgUser;
    private TextView txtCaption;
    private TextView txtStatus;

    private String pageTitle = null;
    /**
     * Non-null means the last load failed and reload(false) retries this address; "" marks a blank
     * start address.
     */
    private String failedUrl = null;
    private String lastError = null;
    /**
     * Set when the listener takes a message and cleared by the first 193/195 message that carries
     * a URL.
     */
    private boolean authPending = false;
    /**
     * The web view's file chooser callback, which is held until the activity returns a result.
     */
    private ValueCallback<Uri[]> fileCallback = null;
    private String locationOrigin = null;
    /**
     * Kept with locationOrigin while the system permission dialog is open.
     */
    private GeolocationPermissions.Callback locationCallback = null;

    public AppUrlController(String startUrl, String ownUrls, String logTag, boolean needToken,
                            boolean showErrorAsDialog, String title, String elementName,
                            String elementAvatarUrl, AttachmentBase element,
                            ResponseListener responseListener, IconProvider iconProvider,
                            TitleProvider titleProvider, boolean statusLikeActivity, boolean openInApp) {
        // Both strings default to "" so that split, startsWith and Uri.parse in this class never
        // get null.
        this.startUrl = StringUtils.orDefault(startUrl, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.logTag = StringUtils.orDefault(logTag, "WebApp");
        this.needToken = needToken;
        this.showErrorAsDialog = showErrorAsDialog;
        this.title = title;
        this.elementName = elementName;
        this.element = element;
        this.responseListener = responseListener;
        this.iconProvider = iconProvider;
        this.titleProvider = titleProvider;
        this.statusLikeActivity = statusLikeActivity;
        this.openInApp = openInApp;
    }

    /** Embedded in a page of another screen: the controller leaves the screen's title alone. */
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    /** New addresses: the start page, own link prefixes, the site base (own pages) and a title (null keeps it). */
    public void setUrls(String startUrl, String ownUrls, String baseUrl, String title) {
        this.startUrl = StringUtils.orDefault(startUrl, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        // An empty base is stored as null because the other methods use baseUrl only when it is
        // non-null.
        this.baseUrl = StringUtils.isEmpty(baseUrl) ? null : baseUrl;
        if (title != null) {
            this.title = title;
        }
    }

    /**
     * Takes the views (the download bar, the reload button and the host may be null; the error
     * picture keeps the layout's). With
     * noPullToRefresh the pull gesture is off and the reload button is shown instead; clicks the
     * controller does not handle go to the host.
     */
    public void bindViews(BaseActivity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImage,
                          TextView errorCaption, TextView errorText, Button retryButton, Button netSettingsButton,
                          Button sendLogButton, ImageView progressImage, SwipeRefreshLayout swipeRefreshLayout,
                          LinearLayout downloadsLayout, TextView downloadsText, ImageView downloadsClose,
                          boolean noPullToRefresh, View.OnClickListener host, Button reloadButton) {
        this.activity = activity;
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorCaption = errorCaption;
        this.errorText = errorText;
        this.retryButton = retryButton;
        this.netSettingsButton = netSettingsButton;
        this.sendLogButton = sendLogButton;
        this.progressImage = progressImage;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.downloadsLayout = downloadsLayout;
        this.downloadsText = downloadsText;
        this.downloadsClose = downloadsClose;
        this.host = host;
        this.reloadButton = reloadButton;

        // The download bar's text and close picture get this listener too; any view passed as null
        // is skipped.
        for (View v : new View[]{retryButton, netSettingsButton, sendLogButton, reloadButton, downloadsText, downloadsClose}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        if (downloadsLayout != null) {
            downloadsLayout.setVisibility(View.GONE);
        }
        if (reloadButton != null) {
            // With both views present, only one reload path is shown: the button when
            // pull-to-refresh is off, and the gesture otherwise.
            reloadButton.setVisibility(noPullToRefresh ? View.VISIBLE : View.GONE);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(!noPullToRefresh);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reloads the current page, or retries the failed address when an error is
                    // showing.
                    reload(false);
                }
            });
        }
        if (webView != null) {
            setupWebView(webView);
        }
    }

    private void setupWebView(OwnWebView view) {
        view.hostActivity = activity;
        view.setup();
        // With needToken, OwnWebView adds the token to the pages it loads itself.
        view.setNeedToAutoAddToken(needToken);
        view.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerInterface() {
            @Override
            public boolean isOurUrl(String url, String serverBaseUrl) {
                // A base from setUrls replaces the server base in OwnWebView's default own-URL
                // check.
                return OwnWebView.UrlCheckerInterface.super.isOurUrl(url, baseUrl != null ? baseUrl : serverBaseUrl);
            }
        });
        view.setUrlProcessedInterface(new OwnWebView.UrlProcessedInterface() {
            @Override
            public boolean processUrl(String url) {
                // processLink's answer goes back to the web view unchanged.
                return processLink(url);
            }
        });
        view.setPageStateInterface(new OwnWebView.PageStateInterface() {
            @Override
            public void onPageStarted(String url) {
                showProgress(true);
            }

            @Override
            public void onPageFinished(String url) {
                showProgress(false);
                // failedUrl stays set from onPageError until the next load or reload, so a finish
                // that follows an error keeps the error panel up.
                if (failedUrl == null) {
                    showError(false, null);
                }
            }

            @Override
            public void onPageError(String url, int errorCode, String description) {
                failedUrl = url;
                // For example, code -2 with a null description gives "-2 ", and the same text
                // later appears in the panel and in describe().
                lastError = String.format("%d %s", errorCode, StringUtils.orDefault(description, ""));
                AppLog.warn(logTag, String.format("page error url=%s error=%s", url, lastError));
                showProgress(false);
                showError(true, url);
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView v, String text) {
                // Every title the page reports goes straight to the header, where it takes
                // priority over the configured title.
                pageTitle = text;
                invalidateActionBar();
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return chooseFile(callback, params);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                askLocation(origin, callback);
            }
        });
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
                download(url, contentDisposition, mimeType);
            }
        });
        // Pages see this object as window.TalvovanApp and call its postMessage method.
        view.addJavascriptInterface(new PageBridge(), "TalvovanApp");
    }

    /** The page's messages to the app (called off the UI thread by the web view). */
    public class PageBridge {
        @JavascriptInterface
        public void postMessage(final String message) {
            // Bridge calls arrive on a web view thread, so the work moves to the UI thread before
            // it reads the web view or touches any view.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String current = webView != null ? webView.getUrl() : null;
                        // The page's address is checked when the message is delivered; pages whose
                        // host matches neither startUrl nor baseUrl are silently ignored.
                        if (current != null && (sameHost(current, startUrl)
                                || (baseUrl != null && sameHost(current, baseUrl)))) {
                            onPageMessage(message);
                        }
                    }
                });
            }
        }
    }

    /** Hands a page message to the screen; a taken message may be an auth request (193/195 follow). */
    public boolean onPageMessage(String message) {
        // A null listener or message returns false without logging or arming an auth hand-off.
        if (responseListener == null || message == null) {
            return false;
        }
        boolean taken = responseListener.handleUrl(message);
        // Only the length is logged, so the message text does not reach the log.
        AppLog.debug(logTag, String.format("page message length=%d taken=%s", message.length(), taken));
        if (taken) {
            // A second taken message keeps the flag set, and one later 193/195 message then serves
            // both.
            authPending = true;
        }
        return taken;
    }

    /** Links under an own prefix go to the screen; other sites open outside unless openInApp. */
    private boolean processLink(String url) {
        // For example, "x:; y:" splits into "x:" and "y:". An empty ownUrls or a leading separator
        // yields "", which the length check skips. The first matching prefix wins, so a shorter
        // prefix listed first shadows a longer one.
        for (String prefix : ownUrls.split("[;,\\s]+")) {
            if (prefix.length() > 0 && url.startsWith(prefix)) {
                // The part after the prefix is decoded and becomes the message; the link counts as
                // handled only if the listener takes it.
                return onPageMessage(StringUtils.urlDecode(url.substring(prefix.length())));
            }
        }
        // Only network URLs on a host other than the start or base host leave the app. Other
        // schemes, and every URL when openInApp is set, fall through to false.
        if (!openInApp && URLUtil.isNetworkUrl(url) && !sameHost(url, startUrl)
                && !(baseUrl != null && sameHost(url, baseUrl))) {
            BaseActivity.startActivityLogged(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), logTag + ":external");
            return true;
        }
        return false;
    }

    private static boolean sameHost(String a, String b) {
        // Hosts are compared without case, and a URL without a host never matches, so such pages
        // cannot post bridge messages.
        String hostA = Uri.parse(a).getHost();
        return hostA != null && hostA.equalsIgnoreCase(Uri.parse(b).getHost());
    }

    /** Loads the start page. */
    public void start() {
        AppLog.info(logTag, "start " + startUrl);
        invalidateActionBar();
        // load itself handles a blank startUrl by showing the error panel.
        load(startUrl);
    }

    /** fromStart loads the start page again; otherwise the current (or failed) page. */
    public void reload(boolean fromStart) {
        if (webView == null) {
            return;
        }
        String current = webView.getUrl();
        // There are three reload cases. fromStart loads startUrl, a recorded failure retries
        // failedUrl, and an empty current address loads startUrl. Only a healthy page with an
        // address uses webView.reload(). For a blank start address, failedUrl is "", so a retry
        // loads "" again and shows the error until setUrls supplies an address.
        if (fromStart || failedUrl != null || StringUtils.isEmpty(current)) {
            load(fromStart || failedUrl == null ? startUrl : failedUrl);
        } else {
            // The flag is cleared first so that the reload's onPageFinished can hide an error
            // panel.
            failedUrl = null;
            webView.reload();
        }
    }

    private void load(String url) {
        if (webView == null) {
            return;
        }
        // Old error state is reset before each load so that the panel and describe() reflect only
        // this attempt.
        failedUrl = null;
        lastError = null;
        if (StringUtils.isBlank(url)) {
            // "" records the failure without an address, so the error text shows no URL line.
            failedUrl = "";
            lastError = "Не задан адрес страницы";
            showError(true, "");
            return;
        }
        showError(false, null);
        showProgress(true);
        webView.loadUrl(url);
    }

    private void showProgress(boolean show) {
        // The pull-to-refresh spinner is stopped whenever progress ends, whether the load
        // succeeded or failed.
        if (swipeRefreshLayout != null && !show) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (progressImage == null) {
            return;
        }
        // The visibility checks keep the preloader from starting twice or stopping while it is not
        // running.
        if (show && progressImage.getVisibility() != View.VISIBLE) {
            progressImage.setVisibility(View.VISIBLE);
            BaseActivity.initPreloader(progressImage);
        } else if (!show && progressImage.getVisibility() == View.VISIBLE) {
            progressImage.setVisibility(View.GONE);
            AnimatorRegistry.registerTarget(444, progressImage, false, logTag + ".progress", activity);
        }
    }

    private void showError(boolean show, String url) {
        if (errorLayout != null) {
            // The error panel and the refresh layout holding the page are always shown
            // alternately.
            errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (!show) {
            return;
        }
        // For example, lastError "-2 x" with url u gives "-2 x", a newline, then u; an empty url
        // gives only the error text.
        String description = StringUtils.orDefault(lastError, "") + (StringUtils.isEmpty(url) ? "" : "\n" + url);
        if (errorCaption != null) {
            errorCaption.setText("Страница недоступна");
        }
        if (errorText != null) {
            errorText.setText(description);
        }
        // The dialog is shown on top of the panel, only while the activity is alive, and its retry
        // button takes the same path as the retry button.
        if (showErrorAsDialog && BaseActivity.isAlive(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Страница недоступна")
                    .setMessage(description)
                    .setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reload(false);
                        }
                    })
                    .setNegativeButton("Закрыть", null)
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // The retry and reload buttons share the reload(false) rules.
        if (v == retryButton || v == reloadButton) {
            reload(false);
        } else if (v == netSettingsButton) {
            BaseActivity.startActivityLogged(activity, new Intent(Settings.ACTION_WIRELESS_SETTINGS), logTag + ":netSettings");
        } else if (v == sendLogButton) {
            sendOwnLog();
        } else if (v == downloadsText) {
            BaseActivity.startActivityLogged(activity, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), logTag + ":downloads");
        } else if (v == downloadsClose) {
            if (downloadsLayout != null) {
                downloadsLayout.setVisibility(View.GONE);
            }
        } else if (element != null && isHeaderView(v)) {
            BaseActivity.showElementInfo(activity, element);
        } else if (host != null) {
            host.onClick(v);
        }
    }

    private boolean isHeaderView(View v) {
        // The caption is matched by reference and the two app bar layouts by id, so the layouts
        // need not be bound here.
        return v == txtCaption || v.getId() == ru.talvovan.app_288000025707.R.id.AppBarUserLeftLayout
                || v.getId() == ru.talvovan.app_288000025707.R.id.AppBarUserRightLayout;
    }

    // ---------------------------------------------------------------- action bar

    /** Whether the page has an element (or at least its name) to show in the action bar. */
    public boolean isElementAvailable() {
        // A name alone is enough to show the header, but the options and header taps need the
        // element itself.
        return element != null || !StringUtils.isEmpty(elementName);
    }

    /** Takes the header views (any may be null); the three unused slots are always null here. */
    public void bindActionBarViews(View defaultTitleView, ImageView imgUser, ImageView imgStatus, ImageView imgDraft,
                                   ImageView imgAlarm, ImageView imgTyping, View unused1, View unused2, View unused3,
                                   TextView txtCaption, TextView txtStatus) {
        this.defaultTitleView = defaultTitleView;
        this.imgUser = imgUser;
        this.txtCaption = txtCaption;
        this.txtStatus = txtStatus;
        // These indicator views are only hidden; the controller never shows them.
        for (View v : new View[]{imgStatus, imgDraft, imgAlarm, imgTyping}) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /** Fills the header: the element's picture, name and status, or else the page title. */
    public void invalidateActionBar() {
        // The page's own title wins, then the configured title, then "".
        String pageText = !StringUtils.isEmpty(pageTitle) ? pageTitle : StringUtils.orDefault(title, "");
        if (txtCaption != null) {
            // The caption comes from the TitleProvider first, then elementName, then the page
            // text. With neither, caption and status both show the page text.
            String caption = titleProvider != null ? titleProvider.getTitle() : elementName;
            txtCaption.setText(StringUtils.orDefault(caption, pageText));
            // A null or empty status hides the status line instead of leaving a blank row.
            String status = statusLikeActivity && titleProvider != null ? titleProvider.getSubtitle() : pageText;
            if (txtStatus != null) {
                txtStatus.setText(StringUtils.orDefault(status, ""));
                txtStatus.setVisibility(StringUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
            }
            if (imgUser != null) {
                Drawable icon = iconProvider != null ? iconProvider.getIcon() : null;
                imgUser.setImageDrawable(icon);
                imgUser.setVisibility(icon != null ? View.VISIBLE : View.GONE);
                ViewGroup.LayoutParams lp = imgUser.getLayoutParams();
                if (icon != null && lp != null) {
                    // The picture is made square, using the avatar width for both sides.
                    lp.width = ResourceUtils.getAvatarSize().width;
                    lp.height = lp.width;
                    imgUser.setLayoutParams(lp);
                }
            }
        } else if (!embedded && activity != null && defaultTitleView != null) {
            activity.setActionBarTitle(pageText);
            activity.updateActionBar();
        }
    }

    // ---------------------------------------------------------------- options 10026–10029

    public boolean isOptionVisible(int id) {
        // Each option is visible only with an element; 10026 also needs element type 2, and 10027
        // needs a forum.
        switch (id) {
            case 10026:
                return element != null && element.getElementType() == 2;
            case 10027:
                return element != null && element.hasForum();
            case 10028:
            case 10029:
                return element != null;
            default:
                return false;
        }
    }

    public String getOptionCaptionById(int id) {
        switch (id) {
            case 10026:
                return "Сообщения";
            case 10027:
                return "Канал";
            case 10028:
                return "Пометки";
            case 10029:
                return "Информация";
            default:
                return null;
        }
    }

    public boolean processOptionClick(int id) {
        // Hidden options never run, so a click agrees with isOptionVisible. A null activity also
        // returns false.
        if (element == null || activity == null || !isOptionVisible(id)) {
            return false;
        }
        BaseActivity.logAction(String.format("%s>option %d element=%s", logTag, id, element));
        switch (id) {
            case 10026:
                // Option 10026 can be visible by type alone yet still return false when the
                // element is not a UserElement.
                if (!(element instanceof UserElement)) {
                    return false;
                }
                BaseActivity.openMessages(activity, element.getElementId());
                return true;
            case 10027:
                BaseActivity.openChannel(activity, element);
                return true;
            case 10028:
                BaseActivity.showMarks(activity, element, false);
                return true;
            case 10029:
                BaseActivity.showElementInfo(activity, element);
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- messages, back, log

    /**
     * 193/195: the redirect of an auth hand-off this page asked for (obj = the URL, with
     * auth_token for 195); 86/3: an avatar or element changed, the header is refreshed.
     */
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        switch (msg.what) {
            case 193:
            case 195:
                // The URL is loaded only if this page asked for the hand-off; otherwise false
                // leaves the message to other handlers. The flag is cleared first so that one
                // request loads once.
                if (authPending && msg.obj instanceof String && webView != null) {
                    authPending = false;
                    load((String) msg.obj);
                    return true;
                }
                return false;
            case 86:
            case 3:
                // The header is refreshed, but false is still returned so that other handlers also
                // see the message.
                if (isElementAvailable()) {
                    invalidateActionBar();
                }
                return false;
            default:
                return false;
        }
    }

    /** Back goes back in the page history first; true when it did. */
    public boolean handleBackPressed() {
        // While the error panel is up, back is not taken by the page history, so the screen can
        // close.
        if (webView != null && errorLayout != null && errorLayout.getVisibility() != View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Sends this page's report (state and last error) with the app's log; true when it did. */
    public boolean sendOwnLog() {
        if (!BaseActivity.isAlive(activity)) {
            return false;
        }
        // The report is the activity's debug info, ">", and then describe().
        String report = String.format("%s>%s", activity.getDebugInfo(), describe());
        MessageDialogs.showConfirmation(activity, report, "отчета", true, null, null);
        return true;
    }

    public String describe() {
        // Without a web view, the current address reads "(no view)"; a missing error or failed
        // address reads "-".
        return String.format("AppUrlController>tag=%s;startUrl=%s;currentUrl=%s;embedded=%s;needToken=%s;error=%s;failedUrl=%s",
                logTag, startUrl, webView != null ? StringUtils.orDefault(webView.getUrl(), "(null)") : "(no view)",
                String.valueOf(embedded), String.valueOf(needToken), StringUtils.orDefault(lastError, "-"),
                StringUtils.orDefault(failedUrl, "-"));
    }

    public void onResume() {
        if (webView != null) {
            // Resuming also refreshes the header, whose titles or picture may have changed.
            webView.onResume();
        }
        invalidateActionBar();
    }

    // ---------------------------------------------------------------- files, downloads, location

    private boolean chooseFile(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (activity == null) {
            return false;
        }
        // An earlier request is answered with null before it is replaced, because the web view
        // expects one answer for each chooser callback.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
        try {
            activity.startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            // On failure the callback is dropped and false is returned, which tells the web view
            // that no chooser was opened.
            fileCallback = null;
            AppLog.error(logTag, "file chooser", e);
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE_CHOOSER && fileCallback != null) {
            // parseResult gives null when the user cancels, so the page gets an empty answer and
            // is not left waiting.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    private void askLocation(String origin, GeolocationPermissions.Callback callback) {
        if (activity == null) {
            // Without an activity the request is denied at once. The false retain flag means the
            // page is asked again next time.
            callback.invoke(origin, false, false);
        } else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {
            locationOrigin = origin;
            locationCallback = callback;
            // The answer waits for onRequestPermissionsResult, which must be forwarded with
            // REQUEST_LOCATION.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION && locationCallback != null) {
            // Empty results, as when the dialog is dismissed, count as a denial.
            boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;
        }
    }

    private void download(String url, String contentDisposition, String mimeType) {
        if (activity == null) {
            return;
        }
        try {
            // The file name is guessed from the URL, the content disposition and the MIME type.
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the Downloads folder of the app's own external files directory.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            // The toast and the download bar appear only after the request is queued.
            Toast.makeText(activity, "Загрузка: " + name, Toast.LENGTH_SHORT).show();
            if (downloadsLayout != null) {
                downloadsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure, such as a URL that DownloadManager.Request rejects, is logged and
            // reported with a toast instead of being thrown.
            AppLog.error(logTag, "download " + url, e);
            Toast.makeText(activity, "Не удалось загрузить файл", Toast.LENGTH_LONG).show();
        }
    }
}
