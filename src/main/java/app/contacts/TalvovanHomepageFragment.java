/*
 * Shows a home-page tab as either a list of links or an embedded web page, choosing between them
 * on every resume from the current session (in session mode) or from the login state. initViews
 * builds the inflated view once, creating an AppUrlController bound to the web view and its error
 * widgets, and a LinksController bound to the links containers. refreshHomepage then shows one of
 * the two layouts and feeds the matching controller. The appUrlReady flag it sets decides whether
 * back presses, activity results, log sending and messages go to the AppUrlController. Each
 * lifecycle step reports a tab event to the hosting ContactsMainMenuActivity.
 */
package app.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.panels.AppUrlController;
import app.panels.LinksController;

import app.contacts.ui.AppSession;
import app.contacts.ui.BitmapUtils;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.LoginState;

import contacts.AttachmentBase;

import text.StringUtils;

import log.DebugLog;

import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.OwnWebView;

/**
 * Главная страница
 */

public class TalvovanHomepageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Both containers stay null until initViews runs, which is why refreshHomepage and
     * setLinksProgress null-check them.
     */
    private LinearLayout linksLayout, appUrlLayout;
    private AppUrlController appUrlController;
    private LinksController linksController;
    /**
     * True only when the last refreshHomepage chose app-URL mode; every delegation to
     * appUrlController checks it first.
     */
    private boolean appUrlReady = false;
    /**
     * lastAppUrl keeps the URL from the previous refresh so the web page reloads only when it
     * changes; it starts empty.
     */
    private String lastAppUrl = "", currentUrl = "", pendingUrl = "";
    private AttachmentBase pendingRequest = null;
    /**
     * Holds the background URL taken from the session or the login state, not the page URL; the
     * links background is decoded from it and message 86 is matched against it.
     */
    private String appUrl;
    /**
     * viewsCreated makes initViews run once per inflated view; onCreateView resets it whenever it
     * inflates a new one.
     */
    private boolean viewsCreated = false, initialized = false;

    public int viewState = 0;
    private String tabName;

    public TalvovanHomepageFragment() {
        appUrl = null;
    }

    /**
     * The tab name is stored under "tab_name", the key initViews and applySavedState read it back
     * from.
     */
    public static TalvovanHomepageFragment newInstance(String tabName) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);

        TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static String getBrandTag() {
        return "main:brandhomepage";
    }

    @Override
    public String getPageTag() {
        return TalvovanHomepageFragment.getBrandTag();
    }

    @Override
    public String describeSelf() {
        // Outside app-URL mode nothing is appended, so the result is just
        // "TalvovanHomepageFragment>".
        StringBuilder s = new StringBuilder();
        if (appUrlReady && appUrlController != null)
            s.append(appUrlController.describe());
        return String.format("TalvovanHomepageFragment>%s", s.toString());
    }

    @Override
    public boolean shouldKeepAlive() {
        // In app-URL mode the web controller gets the first chance at the back press; if it
        // returns true, so does this method; otherwise the base class decides.
        if (!appUrlReady || appUrlController == null) {
            DebugLog.logMissing("appUrlController", "brand.handleBackPressed");
            return super.shouldKeepAlive();
        }
        if (appUrlController.handleBackPressed())
            return true;
        return super.shouldKeepAlive();
    }

    public boolean canSendOwnLog() {
        // Outside app-URL mode no log can be sent, so the answer is false after logging the
        // missing controller.
        if (!appUrlReady || appUrlController == null) {
            DebugLog.logMissing("appUrlController", "brand.sendOwnLog");
            return false;
        }
        return appUrlController.sendOwnLog();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be a ContactsMainMenuActivity. The refresh runs
        // on every resume so the layouts follow session or login changes made while the tab was
        // hidden.
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity)this.getActivity();
        activity.reportTabEvent(this.tabName, "talvovan_homepage_resume");
        refreshHomepage();
        if (DebugLog.isSessionMode())
            AppSession.setHomepageActive(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity)this.getActivity();
        activity.reportTabEvent(this.tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only in app-URL mode; otherwise they are logged as missing and
        // dropped.
        if (!appUrlReady || appUrlController == null) {
            DebugLog.logMissing("appUrlController", "brand.onActivityResult");
            return;
        }
        appUrlController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void saveFilters(Bundle outState) {
        if (outState == null) return;
        // A null tabName is saved as "", and any exception while writing is swallowed so saving
        // state never throws.
        try {
            BundleUtils.putString(outState, "tab_name",
                    StringUtils.orDefault(tabName, ""));
        } catch (Exception ex) { }
    }

    @Override
    protected void applySavedState(Bundle savedInstanceState) {
        super.applySavedState(savedInstanceState);

        if (savedInstanceState == null) return;
        final String key = "tab_name";
        // tabName is the default and is overwritten only when the key is actually found.
        BundleUtils.BundleResult result = BundleUtils.readString(savedInstanceState, key, tabName);
        if (result == null || !result.found) return;
        tabName = result.stringValue;
    }

    /**
     * Chooses the mode: in session mode authType 0 shows links, and 1 shows the web page when the
     * session's app URL is non-empty, else links. Any other authType, including -1 when there is
     * no session, hides both. Outside session mode an enabled LoginState picks links or app-URL
     * mode. Example: authType 1 with an empty app URL shows links and leaves appUrlReady false.
     */
    private void refreshHomepage() {
        int newLinksVisible = 0, newAppUrlVisible = 0;
        String url = "", baseUrl = "";

        appUrl = null;
        if (DebugLog.isSessionMode()) {
            AppSession.SessionInfo curSession = AppSession.getCurrentSession();
            int authType = -1;
            if (curSession != null) {
                authType = curSession.getAuthType();
                appUrl = curSession.getBackgroundUrl();
                baseUrl = curSession.getBaseUrl();
            }
            // Case 1 can only be reached with a non-null curSession, because authType stays -1
            // when there is none.
            switch (authType) {
            case 0:
                newLinksVisible = 1;
                break;
            case 1:
                url = curSession.getAppUrl();
                if (url.length() > 0)
                    newAppUrlVisible = 1;
                else
                    newLinksVisible = 1;
            }
        } else if (LoginState.isEnabled()) {
            if (LoginState.isLinksMode()) {
                newLinksVisible = 1;
            } else if (LoginState.isAppUrlMode()) {
                newAppUrlVisible = 1;
                url = LoginState.getAppUrl();
            }
            appUrl = LoginState.getBackgroundUrl();
        }

        if (linksLayout != null)
            linksLayout.setVisibility(newLinksVisible != 0 ? View.VISIBLE : View.GONE);
        if (appUrlLayout != null)
            appUrlLayout.setVisibility(newAppUrlVisible != 0 ? View.VISIBLE : View.GONE);
        if (newLinksVisible != 0) {
            if (linksController != null) {
                linksController.reset();
                Bitmap backBitmap = null;
                // With no background URL, null is passed to setBackground.
                if (appUrl != null)
                    backBitmap = BitmapUtils.decode(null, appUrl);
                linksController.setBackground(backBitmap);
            }
        } else if (newAppUrlVisible != 0) {
            // Needs the controller created in initViews. Reload happens only when the URL differs
            // from the previous refresh. Example: two resumes with the same URL set the URLs twice
            // but reload once.
            appUrlController.setUrls(url, "", baseUrl, null);
            if (!url.equals(lastAppUrl)) appUrlController.reload(true);
        }

        // Links mode stores "", so any non-empty URL after switching back to app-URL mode counts
        // as changed and reloads.
        lastAppUrl = url;
        pendingUrl = "";
        currentUrl = baseUrl;
        pendingRequest = null;
        appUrlReady = newAppUrlVisible != 0;
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity)this.getActivity();
        activity.reportTabEvent(this.tabName, "talvovan_homepage_reload");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the view and caches it before initViews, with viewsCreated
        // cleared so initialization runs against the new view. Later calls return the same cached
        // view after removeViewFromParent, since an Android view can have only one parent.
        View cachedView = getCachedView(), fragV;

        if (cachedView == null) {
            fragV = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);
            viewsCreated = false;
            setCachedView(fragV);

            initViews(fragV, savedInstanceState);
        } else
            removeViewFromParent();

        return getCachedView();
    }

    public void initViews(View v, Bundle savedInstanceState) {
        View loginBtnLayout;
        TextView loginText = null;
        ImageView progressImage, errorImg;
        TextView errorCaptionText, errorText;
        Button errorRetryButton, errorNetSettingsButton, errorSendLogButton;
        SwipeRefreshLayout swipeRefreshLayout;
        ScrollView errorLayout;
        LinearLayout linksContainer;
        LinearLayout linksSubContainer;
        ScrollView linksScrollView;
        Bundle args;     // Здесь могут быть данные для инициализации!

        // Чтобы второй раз ничего не инициировать!
        if (viewsCreated) return;
        if (v == null) return;

        // tabName becomes "" when the args lack "tab_name", the same key used by newInstance and
        // saveFilters.
        args = orDefaultArgs(savedInstanceState);
        if (args != null)
            tabName = BundleUtils.getString(args, "tab_name", "");
        initialized = true;

        linksLayout = v.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        appUrlLayout = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);

        // Создаем app URL контроллер
        swipeRefreshLayout = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        OwnWebView appUrlWebView = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        errorLayout = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        errorImg = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        errorCaptionText = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        errorText = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        errorRetryButton = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        errorNetSettingsButton = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        errorSendLogButton = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
        progressImage = v.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);
        if (progressImage != null)
            progressImage.setVisibility(View.GONE);

        errorLayout.setVisibility(View.GONE);

        // The controller starts with empty URLs; the real page URL and base URL arrive later
        // through setUrls in refreshHomepage. initialized is already true here.
        appUrlController = new AppUrlController("", "", "STARTPAGE", true,
                false, "", null,
                null, null,
                null, null,
                null, false,
                initialized);
        appUrlController.setEmbedded(true);
        appUrlController
                .bindViews(this.getMainActivity(),
                appUrlWebView, errorLayout,
                errorImg, errorCaptionText,
                errorText, errorRetryButton,
                errorNetSettingsButton,
                errorSendLogButton,
                progressImage, swipeRefreshLayout,
                null, null, null, false,
                this, null);

        linksController = new LinksController();
        // Same view id as linksLayout, so the visibility that refreshHomepage sets applies to the
        // container that LinksController draws into.
        linksContainer = v.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        linksScrollView = v.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        linksSubContainer = v.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        linksController.bindViews(this.getMainActivity(),
                linksContainer, linksScrollView,
                linksSubContainer,
                v.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout));

        loginBtnLayout = v.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        loginText = v.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);
        // The login button is hidden only when both its layout and its text view exist in the
        // inflated layout.
        if (loginBtnLayout != null && loginText != null) {
            loginBtnLayout.setVisibility(View.GONE);
        }

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity)this.getActivity();
        activity.reportTabEvent(this.tabName, "talvovan_homepage_create");
        // Set last, after both controllers are bound, so a second call finds everything already in
        // place.
        viewsCreated = true;
    }

    @Override
    public void onClick(View view) { }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class handles messages first; anything it consumes goes no further.
        if (super.handleMessage(msg)) return true;

        // In session mode, message 0xB9 triggers a refresh but still reports the message as
        // unhandled.
        if (DebugLog.isSessionMode() && msg.what == 0xB9) {
            refreshHomepage();
            return false;
        }

        if (!appUrlReady) {
            // In links mode, message 86 stops the links progress. If msg.obj is a String equal to
            // the background URL, the background is decoded again and the message counts as
            // handled.
            if (msg.what == 86) {
                String linkUrl = null;

                if (linksController != null)
                    linksController.setProgress(false);
                if (appUrl != null && msg.obj != null) {
                    if (msg.obj instanceof String)
                        linkUrl = (String) msg.obj;

                    if (linkUrl != null && linkUrl.equals(appUrl)) {
                        if (linksController != null) {
                            Bitmap backBitmap = BitmapUtils.decode(null, appUrl);
                            linksController.setBackground(backBitmap);
                        }
                        return true;
                    }
                }
            }
        } else {
            // In app-URL mode every remaining message goes to the web controller, which decides
            // whether it was handled.
            if (appUrlReady && appUrlController != null) return appUrlController.handleMessage(msg);
        }
        return false;
    }

    /**
     * Ignored while the links layout is gone or the links controller has no items, so an empty
     * list never shows progress.
     */
    public void setLinksProgress(boolean flag) {
        if (linksLayout != null && linksLayout.getVisibility() != View.GONE) {
            if (linksController == null) return;
            if (linksController.itemCount == 0) return;

            linksController.setProgress(flag);
        }
    }
}
