/*
 * Shows an HTML charts list passed in the launching intent inside the app's OwnWebView. onCreate
 * reads the HTML and a server date from the intent, prepares a link-aware error text view and
 * configures the web view before loading the HTML against the server base URL. saveState writes
 * both values back under the same keys the intent uses.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.panels.ScreenMetrics;

import app.contacts.ui.LinkMovementHelper;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;

import ru.talvovan.app_288000025707.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener {

    private OwnWebView webView;
    private ScrollView errorScrollView;
    private TextView errorTextView;

    private String chartsHtml = "";
    /**
     * Server date from the intent, 0 when absent; it is kept only so saveState can write it back.
     */
    private int lastServerDate = 0;

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view =
                BaseActivity.getInflater(this).inflate(R.layout.activity_charts_list, null);
        setContentView(view);

        final Intent intent = getIntent();
        // Defaults apply when there is no intent, so an empty page is loaded rather than failing.
        chartsHtml = "";
        lastServerDate = 0;
        if (intent != null) {
            chartsHtml = BundleUtils.getString(intent, "CHARTS_LIST_HTML_TAG", "");
            lastServerDate = BundleUtils.getInt(intent, "CHARTS_LIST_LAST_SERVER_DATE_TAG", 0);
        }


        webView = (OwnWebView) this.findViewById(R.id.activityChartsListWebView);
        errorScrollView = (ScrollView) findViewById(
                R.id.activityChartsListErrorScrollView);
        errorTextView = (TextView) findViewById(
                R.id.activityChartsListErrorTextView);
        // Links in the error text become clickable through LinkMovementHelper and use a fixed link
        // color.
        errorTextView.setMovementMethod(LinkMovementHelper.create(this, null));
        errorTextView.setLinkTextColor(Color.parseColor("#002880"));

        float textSize = ScreenMetrics.getBaseTextSize();
        ViewUtils.applyTypeface(errorTextView);
        ViewUtils.setTextSize(errorTextView, textSize);


        webView.hostActivity = this;
        webView.setup();
        webView.setScrollbarFadingEnabled(false);

        webView.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerInterface() {
        });
        // The handler returns false for every URL it receives.
        webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedInterface() {
            @Override
            public boolean processUrl(String url) {
                return false;
            }
        });

        webView.setNeedToAutoAddToken(true);
        // the charts HTML from the intent, its links relative to the server
        webView.loadDataWithBaseURL(getString(R.string.server_base_url), chartsHtml, "text/html", "UTF-8", null);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A null bundle is ignored, and any exception while writing is swallowed so saving state never
     * interrupts the activity.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        try {
            BundleUtils.putString(
            outState,
            "CHARTS_LIST_HTML_TAG",
                    chartsHtml);

            BundleUtils.putInt(
                outState,
                "CHARTS_LIST_LAST_SERVER_DATE_TAG",
                    lastServerDate);
        } catch (Exception e) {
        }
    }

    @Override
    public String describeState() {
        return "ChartsListActivity";
    }
}
