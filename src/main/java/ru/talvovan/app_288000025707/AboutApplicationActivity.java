/*
 * The about-application screen: onCreate finds the layout's views and hands them to an
 * AboutApplicationController, which fills and drives them. The controller receives element-change
 * events through a callback that forwards them to the activity's openElement, and it gets an empty
 * ViewCallback. After creation, activity results, resume and handler messages are forwarded to the
 * controller. Each forward logs through DebugLog.logMissing when the controller is absent.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import contacts.AttachmentBase;
import text.StringUtils;
import callbacks.ElementCallback;
import app.panels.AboutApplicationController;
import log.DebugLog;

import ru.talvovan.app_288000025707.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned in onCreate; every forwarding method checks it for null and logs instead of calling
     * it.
     */
    private AboutApplicationController representationController;

    /**
     * A static key so other code can refer to this screen without an instance; getScreenKey
     * returns the same value.
     */
    public static String screenKey() {
        return "about_application";
    }

    @Override
    public String getScreenKey() {
        return screenKey();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_application);

        TextViewWithCustomDraw textAppName = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);
        ImageView imgIcon = (ImageView) findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw textDesc = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw textVersion = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
        ImageView imgUpgrade = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView textUpgrade = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout lnrUpgrade = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView imgFromPlayMarketIcon = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView uploadMarketImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView uploadMarketText = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout uploadMarketLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView scrollView = (ScrollView) findViewById(R.id.aboutAppScrollView);

        ImageView img_tech_icon = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
        LinearLayout tech_layout = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
        // The tech section is hidden when the screen is created. The null check tolerates a layout
        // without this view; its icon and text are still passed to the controller below.
        if (tech_layout != null)
            tech_layout.setVisibility(View.GONE);
        TextView afi_txt_tech_content = (TextView) findViewById(R.id.aboutAppInfoTechText);

        // The element callback passes the attachment and index through unchanged to openElement on
        // this activity.
        representationController = new AboutApplicationController(this, new ElementCallback() {
            @Override
            public void onElementChanged(AttachmentBase attachment, int element_index)
            {
                AboutApplicationActivity.this.openElement(attachment, element_index);
            }
        }, new AboutApplicationController.ViewCallback() {
        });
        representationController.bindViews(textAppName, imgIcon, textDesc, textVersion, imgUpgrade,
                textUpgrade, lnrUpgrade, scrollView, img_tech_icon, afi_txt_tech_content, imgFromPlayMarketIcon, uploadMarketImg, uploadMarketText, uploadMarketLayout);
        // Calls run in this order: views are bound first, then init, then loadContent.
        representationController.init();
        representationController.loadContent();
    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The superclass handles the result first, then the controller receives the same request
        // code, result code and intent.
        if (representationController != null)
            representationController.handleActivityResult(requestCode, resultCode, data);
        else
            DebugLog.logMissing("aboutApplicationRepresentationController", "onActivityResult");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (representationController != null)
            representationController.resume();
        else
            DebugLog.logMissing("aboutApplicationRepresentationController", "onResume");
    }

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();
        // The title comes from a string resource, and updateActionBar is called after it is set.
        setActionBarTitle(StringUtils.getString(this, R.string.action_about_application));
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base activity gets the first chance at the message; only an unconsumed message
        // reaches the controller, and with no controller it is reported as unhandled (false).
        if (super.handleMessage(msg))
            return true;
        if (representationController != null)
            return representationController.handleMessage(msg);
        DebugLog.logMissing("aboutApplicationRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public String describeState() {
        return "AboutApplicationActivity";
    }
}
