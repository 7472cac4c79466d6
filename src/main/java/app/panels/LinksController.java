/*
 * Shows the links of the home page. bindViews must come first, because every other method returns
 * early while the activity or its views are missing. reset reads "homepage_links" again, rebuilds
 * the rows and counts them in itemCount. A tap on a row starts WebAppUrlActivity with the row's
 * title and url. setBackground and setProgress change the container and the inner layout around
 * the rows.
 */
package app.panels;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.AppLog;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ViewUtils;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.WebAppUrlActivity;
import storage.DataSync;

/**
 * The links panel of the home page: the links the server set for the account (setting
 * "homepage_links", a JSON array of {"title","url"}) as rows in the colour "homepage_text_color" that
 * open in the app's web screen, over the home page's background picture.
 */
public class LinksController {

    /** Number of link rows shown. */
    public int itemCount = 0;

    private BaseActivity activity;
    private LinearLayout container;
    private ScrollView scrollView;
    private LinearLayout innerLayout;
    private LinearLayout linksLayout;
    private ImageView progressImage;

    public void bindViews(BaseActivity activity, LinearLayout container, ScrollView scrollView, LinearLayout innerLayout,
                          View captionsLayout) {
        this.activity = activity;
        this.container = container;
        this.scrollView = scrollView;
        this.innerLayout = innerLayout;
        // Rows go into captionsLayout when it is a LinearLayout, otherwise into innerLayout
        // itself.
        this.linksLayout = captionsLayout instanceof LinearLayout ? (LinearLayout) captionsLayout : innerLayout;
    }

    /** Builds the link rows again from the stored setting. */
    public void reset() {
        if (activity == null || linksLayout == null) {
            return;
        }
        linksLayout.removeAllViews();
        itemCount = 0;
        JSONArray links;
        try {
            // A malformed setting is logged and treated as an empty list, which hides the panel.
            links = new JSONArray(DataSync.getSetting("homepage_links", "[]"));
        } catch (Exception e) {
            AppLog.warn("LINKS", "homepage_links: " + e.getMessage());
            links = new JSONArray();
        }
        // parseColor throws IllegalArgumentException, a RuntimeException, on a bad value, which
        // keeps this blue.
        int color = Color.parseColor("#1565C0");
        try {
            color = Color.parseColor(DataSync.getSetting("homepage_text_color", "#1565C0"));
        } catch (RuntimeException e) {
            // none or no colour saved: the standard blue
        }
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            // Entries without a url are skipped and not counted. A missing or empty title shows
            // the url instead: {"title":"","url":"x"} gives a row reading "x".
            if (link == null || link.optString("url", "").length() == 0) {
                continue;
            }
            final String url = link.optString("url", "");
            final String title = link.optString("title", "").length() > 0 ? link.optString("title", "") : url;
            TextView row = new TextView(activity);
            row.setText(title);
            row.setTextColor(color);
            ViewUtils.applyTypeface(row);
            ViewUtils.setTextSize(row, ScreenMetrics.getBaseTextSize());
            int padding = ViewUtils.dpToPx(10, activity);
            row.setPadding(padding, padding, padding, padding);
            // The url is also kept as the row's tag.
            row.setTag(url);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(title, url);
                }
            });
            linksLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            itemCount++;
        }
        // The whole panel is hidden when no entry gave a row, and the scroll view returns to the
        // top.
        linksLayout.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    private void openLink(String title, String url) {
        // A tap that arrives after the activity is gone starts nothing.
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", title);
        intent.putExtra("web_app_start_url_param", url);
        intent.putExtra("web_app_tag_for_log_param", "STARTPAGE_LINK");
        BaseActivity.startActivityLogged(activity, intent, "links:" + url);
    }

    /** The home page picture behind the links; null leaves the plain background. */
    public void setBackground(Bitmap bitmap) {
        if (container == null || activity == null) {
            return;
        }
        DrawableUtils.setBackground(container, bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap));
    }

    /** Shows a turning preloader over the links while something is loading. */
    public void setProgress(boolean inProgress) {
        if (innerLayout == null || activity == null) {
            return;
        }
        // The preloader is made on the first call with true; a call with false before that does
        // nothing. It is inserted at index 0, so it sits above the rows.
        if (progressImage == null) {
            if (!inProgress) {
                return;
            }
            progressImage = new ImageView(activity);
            innerLayout.addView(progressImage, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            BaseActivity.initPreloader(progressImage);
        }
        // The animation is registered under key 444 and this tag with the current on/off state,
        // and the image is shown only while inProgress is true.
        AnimatorRegistry.registerTarget(444, progressImage, inProgress, "links.progress", activity);
        progressImage.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }
}
