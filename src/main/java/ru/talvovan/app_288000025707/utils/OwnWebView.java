package ru.talvovan.app_288000025707.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import ru.talvovan.app_288000025707.R;
import log.Session;

/**
 * The app's WebView. Pages of the app's own server can get the user's token added as the
 * auth_token parameter; a link may first be offered to the screen (UrlProcessedInterface);
 * links that are not web pages (mailto:, tel:, market: …) go to the host activity as ACTION_VIEW.
 */
public class OwnWebView extends WebView {

    /** Tells the app's own pages; by default a page on the host of the app's server, over its scheme. */
    public interface UrlCheckerInterface {
        default boolean isOurUrl(String url, String serverBaseUrl) {
            if (url == null || serverBaseUrl == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            Uri ours = Uri.parse(serverBaseUrl);
            return host != null && host.equalsIgnoreCase(ours.getHost())
                    && ours.getScheme() != null && ours.getScheme().equalsIgnoreCase(uri.getScheme());
        }
    }

    /** Gets every link the page opens; returning true means the screen handled it. */
    public interface UrlProcessedInterface {
        boolean processUrl(String url);
    }

    /** Hears the loads of the page itself (not of its parts): start, finish and failure. */
    public interface PageStateInterface {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onPageError(String url, int errorCode, String description);
    }

    /** The activity that opens the links the web view does not show itself. */
    public Activity hostActivity;

    private UrlCheckerInterface urlChecker = new UrlCheckerInterface() {
    };
    private UrlProcessedInterface urlProcessed;
    private boolean needToAutoAddToken = false;
    private PageStateInterface pageState;

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns on scripts and page storage and routes link clicks through this view. */
    public void setup() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                if (pageState != null) {
                    pageState.onPageStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageState != null) {
                    pageState.onPageFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
                if (pageState != null && request.isForMainFrame()) {
                    pageState.onPageError(request.getUrl().toString(), error.getErrorCode(), String.valueOf(error.getDescription()));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, android.webkit.WebResourceResponse response) {
                if (pageState != null && request.isForMainFrame()) {
                    pageState.onPageError(request.getUrl().toString(), response.getStatusCode(), response.getReasonPhrase());
                }
            }
        });
    }

    public void setOurUrlCheckerInterface(UrlCheckerInterface checker) {
        this.urlChecker = checker != null ? checker : new UrlCheckerInterface() {
        };
    }

    public void setUrlProcessedInterface(UrlProcessedInterface processed) {
        this.urlProcessed = processed;
    }

    public void setPageStateInterface(PageStateInterface pageState) {
        this.pageState = pageState;
    }

    /** When on, the app's own pages are loaded with the user's auth_token. */
    public void setNeedToAutoAddToken(boolean needToAutoAddToken) {
        this.needToAutoAddToken = needToAutoAddToken;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(withToken(url));
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(withToken(url), additionalHttpHeaders);
    }

    private boolean isOurUrl(String url) {
        return urlChecker.isOurUrl(url, getContext().getString(R.string.server_base_url));
    }

    private String withToken(String url) {
        if (!needToAutoAddToken || url == null || !isOurUrl(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        if (uri.isOpaque() || uri.getQueryParameter("auth_token") != null) {
            return url;
        }
        String token = Session.getAuthToken();
        if (token == null || token.length() == 0) {
            return url;
        }
        return uri.buildUpon().appendQueryParameter("auth_token", token).build().toString();
    }

    private boolean handleUrl(String url) {
        if (url == null) {
            return false;
        }
        if (urlProcessed != null && urlProcessed.processUrl(url)) {
            return true;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            if (hostActivity != null) {
                try {
                    hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return true;
        }
        if (!withToken(url).equals(url)) {
            loadUrl(url);
            return true;
        }
        return false;
    }
}
