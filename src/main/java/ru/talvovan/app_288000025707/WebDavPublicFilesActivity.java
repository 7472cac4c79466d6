/*
 * Hosts a screen that browses files at a WebDav location and hands almost all of its behaviour to
 * a PublicFilesPresenter that onCreate builds. onCreate reads a start URL, current URL, page
 * history and WebDav setting index from the parameter bundle, resolves both URLs through
 * FeatureFlags, and gives the presenter every view of the inflated layout. Lifecycle, back,
 * configuration, message, result and permission callbacks pass on to the presenter or helper when
 * they apply. saveState writes the same four keys that onCreate reads back through getParams.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.panels.PublicFilesPresenter;

import log.DebugLog;

import text.StringUtils;

import app.contacts.ui.FeatureFlags;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ActivityResultHelper;

public class WebDavPublicFilesActivity extends BaseActivity implements android.view.View.OnClickListener {
    private PublicFilesPresenter controller;

    public WebDavPublicFilesActivity() {
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_public_files_caption));
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance at each message; the presenter only sees messages
        // the base did not consume, and the null check covers a call made before onCreate assigns
        // controller.
        return super.handleMessage(msg) || controller != null && controller.handleMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // When WebDav is unavailable the result is not forwarded at all, so the presenter never
        // receives it in that case.
        if (FeatureFlags.isWebDavAvailable())
            ActivityResultHelper.handleActivityResult(requestCode, responseCode, intent, controller);
    }

    @Override
    public void onBackPressed() {
        // If the presenter reports that it consumed the press, the activity stays open; otherwise,
        // or after logging a missing presenter, the default back handling runs.
        if (controller != null) {
            if (controller.onBackPressed())
                return;
        } else
            DebugLog.logMissing("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null)
            controller.onConfigurationChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((BaseActivity.getInflater(this)).inflate(R.layout.activity_webdav_public_files_layout, null));
        // These defaults apply when no bundle is available; the index of -1 then leads to finish
        // below.
        String startUrl = null;
        String currentUrl = null;
        java.util.Stack<String> pagesHistory = null;
        int webdavSettingIndex = -1;
        Bundle bundle = getParams(savedInstanceState);
        if (bundle != null) {
            startUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // A missing current URL falls back to the raw start URL, before either URL is
            // resolved.
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
            // The history is stored as a single string, the reverse of stackToString in saveState;
            // an absent key is turned into a stack from an empty string.
            pagesHistory = StringUtils.stringToStack(BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", ""));
            webdavSettingIndex = BundleUtils.getInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }
        // Three conditions close the screen: WebDav unavailable, a negative setting index
        // (including the -1 default for an absent key), or a start URL that resolves to null for
        // that index.
        if (!FeatureFlags.isWebDavAvailable())
            finish();
        if (webdavSettingIndex < 0)
            finish();
        startUrl = FeatureFlags.resolveUrl(startUrl, webdavSettingIndex);
        if (startUrl == null)
            finish();
        // The current URL is resolved with the same setting index as the start URL.
        currentUrl = FeatureFlags.resolveUrl(currentUrl, webdavSettingIndex);
        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout listViewUpFolderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout listViewCopyMoveLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView listView = (ListView) findViewById(R.id.webdavPublicFilesListView);
        LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView webdavPublicFilesCurrentTabCaptionText = (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView webdavPublicFilesMenuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout noFilesLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionTextLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout uploadFileImgLayout = (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadFileImg = (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout webdavPublicFilesPreloaderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView webdavPublicFilesPreloaderImageView = (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);
        String deviceId = FeatureFlags.getDeviceId();
        // The presenter receives the resolved URLs and the restored history; the setting index is
        // set afterwards on its fields.
        controller = new PublicFilesPresenter(this, null, startUrl, currentUrl, pagesHistory, null, null, -1, -1, -1);
        controller.webDavSettingIndex = webdavSettingIndex;
        // Any non-negative index counts as selected, and saveState only writes the index back when
        // this flag is true, so an index of 3 is saved as 3 while an unselected presenter saves
        // -1.
        controller.webDavSettingSelected = webdavSettingIndex >= 0;
        // The views are bound only after the URLs, history and setting fields are in place on the
        // presenter.
        controller.bindViews(
                totalLayout, listViewLayout, listViewUpFolderLayout, listViewCopyMoveLayout, listView,
                noItemsLayout, noItemsCaptionLayout, noItemsCaptionText, webdavPublicFilesCurrentTabCaptionText, webdavPublicFilesMenuBtn,
                noFilesLayout, noFilesCaptionTextLayout, noFilesCaptionText, uploadFileImgLayout, uploadFileImg,
                webdavPublicFilesPreloaderLayout, webdavPublicFilesPreloaderImageView
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (controller != null)
            controller.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper is tried only while WebDav is available; if it handles the request the base
        // class is skipped, otherwise super handles it.
        if (FeatureFlags.isWebDavAvailable()) {
            if (ActivityResultHelper.handlePermissionsResult(requestCode, permissions, grantResults, this))
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null)
            controller.onResume();
    }

    @Override
    public void onStart() {
        // As in onPause and onResume, super runs first and the presenter is called only if
        // onCreate created it.
        super.onStart();
        if (controller != null)
            controller.onStart();
    }

    @Override
    public void saveState(Bundle outRem) {
        String startUrl = null;
        String currentUrl = null;
        java.util.Stack<String> pagesHistory = null;
        int webdavSettingIndex = -1;
        // A null bundle writes nothing; with no presenter the keys are still written, as empty
        // URLs, the string form of a null stack and index -1.
        if (outRem == null)
            return;
        if (controller != null) {
            startUrl = controller.startUrl;
            currentUrl = controller.currentUrl;
            pagesHistory = controller.pagesHistory;
            // the setting index is only stored once a WebDav setting has been selected
            if (controller.webDavSettingSelected)
                webdavSettingIndex = controller.webDavSettingIndex;
        }
        try {
            // Null URLs are stored as empty strings, so onCreate reads them back as empty rather
            // than null; an exception while writing is swallowed, leaving any keys already put in
            // place.
            BundleUtils.putString(outRem, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outRem, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(outRem, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(pagesHistory));
            BundleUtils.putInt(outRem, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webdavSettingIndex);
        } catch (Exception ex) {
        }
    }

    @Override
    public String describeState() {
        String startUrl = null;
        String currentUrl = null;
        if (controller != null) {
            startUrl = controller.startUrl;
            currentUrl = controller.currentUrl;
        }
        // With no presenter this yields
        // "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);".
        return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;", StringUtils.orDefault(startUrl, "(null)"), StringUtils.orDefault(currentUrl, "(null)"));
    }

}
