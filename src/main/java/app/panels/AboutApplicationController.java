package app.panels;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import callbacks.ElementCallback;
import database.CommandQueue;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.TextViewWithCustomDraw;
import ru.talvovan.app_288000025707.utils.UpdateChecker;

/**
 * The "About application" screen (AboutApplicationActivity): the app's name, picture, description
 * and version; the "update" row while the server offers a newer version (it opens the updater's
 * download dialog); the row that opens the app's page in the app store; and, in debug builds, the
 * technical section. The update row follows the version check (message 189).
 */
public class AboutApplicationController {

    /** Hooks of the hosting screen into the controller's views (none needed so far). */
    public interface ViewCallback {
    }

    private final Activity activity;

    private TextViewWithCustomDraw nameText;
    private ImageView iconImg;
    private TextViewWithCustomDraw descText;
    private TextViewWithCustomDraw versionText;
    private ImageView upgradeImg;
    private TextView upgradeText;
    private LinearLayout upgradeLayout;
    private ImageView techImg;
    private TextView techText;
    private ImageView fromStoreImg;
    private TextView fromStoreText;
    private LinearLayout fromStoreLayout;

    public AboutApplicationController(Activity activity, ElementCallback elementCallback, ViewCallback viewCallback) {
        this.activity = activity;
    }

    public void bindViews(TextViewWithCustomDraw name, ImageView icon, TextViewWithCustomDraw desc, TextViewWithCustomDraw version,
                          ImageView upgradeImg, TextView upgradeText, LinearLayout upgradeLayout, ScrollView scrollView,
                          ImageView techImg, TextView techText, ImageView storeIcon, ImageView fromStoreImg,
                          TextView fromStoreText, LinearLayout fromStoreLayout) {
        this.nameText = name;
        this.iconImg = icon;
        this.descText = desc;
        this.versionText = version;
        this.upgradeImg = upgradeImg;
        this.upgradeText = upgradeText;
        this.upgradeLayout = upgradeLayout;
        this.techImg = techImg;
        this.techText = techText;
        this.fromStoreImg = fromStoreImg;
        this.fromStoreText = fromStoreText;
        this.fromStoreLayout = fromStoreLayout;
    }

    /** Fonts, pictures and the clicks of the two update rows. */
    public void init() {
        if (nameText != null) {
            ViewUtils.applyCaptionTypeface(nameText);
        }
        for (TextView text : new TextView[]{descText, versionText, upgradeText, techText, fromStoreText}) {
            if (text != null) {
                ViewUtils.applyTypeface(text);
            }
        }
        if (iconImg != null) {
            iconImg.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.talvovan_about));
        }
        if (upgradeImg != null) {
            upgradeImg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_upgrade_white"));
        }
        if (fromStoreImg != null) {
            fromStoreImg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_upgrade_white"));
        }
        if (techImg != null) {
            techImg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_context_menu_info"));
        }
        if (upgradeLayout != null) {
            upgradeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof BaseActivity && UpdateChecker.getVersionDiff() > 0) {
                        UpdateChecker.showUpdateDialog((BaseActivity) activity);
                    }
                }
            });
        }
        if (fromStoreLayout != null) {
            fromStoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStorePage();
                }
            });
        }
    }

    /** Texts of the screen; asks the server for the version when it has not been asked today. */
    public void loadContent() {
        ViewUtils.setText(nameText, activity.getString(R.string.app_name));
        ViewUtils.setText(descText, activity.getString(R.string.about_app_description));
        ViewUtils.setText(versionText, "Версия " + UpdateChecker.getAppVersion());
        if (DebugLog.isDebugBuild() && techText != null) {
            techText.setText(describeTech());
            if (techText.getParent() instanceof View) {
                ((View) techText.getParent()).setVisibility(View.VISIBLE);
            }
        }
        UpdateChecker.shouldShowUpdate();
        refreshUpgrade();
    }

    /** The update row shows only while a newer version is known. */
    private void refreshUpgrade() {
        boolean available = UpdateChecker.getVersionDiff() > 0;
        if (upgradeLayout != null) {
            upgradeLayout.setVisibility(available ? View.VISIBLE : View.GONE);
        }
        if (available) {
            ViewUtils.setText(upgradeText, (UpdateChecker.isImportantUpdate() ? "Установить важное обновление " : "Обновить до версии ")
                    + UpdateChecker.versionName);
        }
    }

    private String describeTech() {
        return String.format("Версия %s, сборка %d\nAndroid %s (API %d), %s %s\n%s",
                UpdateChecker.getAppVersion(), UpdateChecker.getBuildTimeMillis(), Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                Build.MANUFACTURER, Build.MODEL, CommandQueue.getStatus());
    }

    /** The app's page in the store app, or on the store's web site when no store app is there. */
    private void openStorePage() {
        String pkg = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        }
        BaseActivity.startActivityLogged(activity, intent, "about:store");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        refreshUpgrade();
    }

    public void resume() {
        refreshUpgrade();
    }

    /** 189: the version check finished. Nothing is consumed. */
    public boolean handleMessage(Message msg) {
        if (msg != null && msg.what == 189) {
            refreshUpgrade();
        }
        return false;
    }
}
