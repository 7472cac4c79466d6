/*
 * A settings screen for editing a start page, whose logic all lives in an
 * EditAdminStartpageController. onCreate inflates the layout, looks up about fifty views and
 * passes them, with the activity, to the controller's bindViews in one fixed order. Lifecycle,
 * configuration, message, back, activity-result and permission events are forwarded to the
 * controller, with a DebugLog.logMissing entry whenever it is null. invalidateActionBarForActivity
 * builds the screen's own action bar: the back button and the user-photo container are hidden, and
 * fixed title and subtitle texts are shown.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.panels.EditAdminStartpageController;
import app.panels.ScreenMetrics;
import log.DebugLog;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate. Every forwarding method checks it for null and logs a tag naming the
     * event instead of calling it.
     */
    private EditAdminStartpageController editController;

    public static String screenKey()
    {
        // A static key so other code can refer to this screen without an instance; getScreenKey
        // returns the same value.
        return "main:editadminstartpage";
    }

    @Override
    public String getScreenKey()
    {
        return screenKey();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_admin_startpage);
        // The generic findViewById infers each view type from its variable, so a layout id bound
        // to a different view type fails at runtime with a ClassCastException, not at compile
        // time.
        ScrollView scrollView = findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout totalLayout = findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout editLayout = findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView appIconImg = findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView infoCaptionText = findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout infoLayout = findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText infoEdit = findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout pageNameLayout = findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView pageNameCaptionText = findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout pageNameEditLayout = findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText pageNameEdit = findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout availableLayout = findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox availableForAndroidCheckBox = findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox availableForIOSCheckBox = findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox useHomepageCheckBox = findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout homepageTypeLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView homepageTypeCaptionText = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup homepageTypeRadioGroup = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton standardRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton urlRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout urlLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView urlCaptionText = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout urlEditLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText urlEdit = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton applicationRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout applicationLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView applicationCaptionText = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout applicationSpinnerLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner applicationSpinner = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView applicationSpinnerImg = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout startTabLayout = findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView startTabCaptionText = findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout startTabSpinnerLayout = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner startTabSpinner = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView startTabSpinnerImg = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout backgroundImageLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView backgroundImageCaptionText = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout backgroundImageBtnLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView backgroundImageBtnText = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout backgroundImageCancelBtnLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView backgroundImageCancelBtnImg = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
        LinearLayout textColorLayout = findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView textColorCaptionText = findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout textColorBtnLayout = findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView textColorBtnText = findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
        LinearLayout linksLayout = findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout linkLayout = findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout addLinkBtnLayout = findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView addLinkBtnText = findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);

        // The controller is built with no arguments and gets the activity as the first argument of
        // bindViews. The arguments are positional, and many share a type (LinearLayout, TextView,
        // EditText), so swapping two of them still compiles but binds the wrong view.
        editController = new EditAdminStartpageController();
        editController.bindViews(
                this,
                scrollView,
                totalLayout,
                editLayout,
                appIconImg,
                infoCaptionText,
                infoLayout,
                infoEdit,
                pageNameLayout,
                pageNameCaptionText,
                pageNameEditLayout,
                pageNameEdit,
                availableLayout,
                availableForAndroidCheckBox,
                availableForIOSCheckBox,
                useHomepageCheckBox,
                homepageTypeLayout,
                homepageTypeCaptionText,
                homepageTypeRadioGroup,
                standardRadioButton,
                urlRadioButton,
                urlLayout,
                urlCaptionText,
                urlEditLayout,
                urlEdit,
                applicationRadioButton,
                applicationLayout,
                applicationCaptionText,
                applicationSpinnerLayout,
                applicationSpinner,
                applicationSpinnerImg,
                startTabLayout,
                startTabCaptionText,
                startTabSpinnerLayout,
                startTabSpinner,
                startTabSpinnerImg,
                backgroundImageLayout,
                backgroundImageCaptionText,
                backgroundImageBtnLayout,
                backgroundImageBtnText,
                backgroundImageCancelBtnLayout,
                backgroundImageCancelBtnImg,
                textColorLayout,
                textColorCaptionText,
                textColorBtnLayout,
                textColorBtnText,
                linksLayout,
                linkLayout,
                addLinkBtnLayout,
                addLinkBtnText);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The superclass handles the change first; the controller is then told with no arguments
        // and has to read the new state itself.
        super.onConfigurationChanged(newConfig);
        if (editController != null)
            editController.onConfigurationChanged();
        else
            DebugLog.logMissing("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
    }

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();
        // The custom bar is built only when the base class reports none shown.
        // setCustomActionBarShown(true) is called even if the views below were missing and nothing
        // was built.
        if (!hasCustomActionBar())
        {
            // All three base-class views are needed; if any is null, no bar is inflated.
            if (defaultActionBarView != null && actionBarContainer != null && actionBarView != null)
            {
                defaultActionBarView.setVisibility(View.GONE);
                // Clearing the container first leaves this newly inflated bar as its only child
                // when the method runs again.
                actionBarContainer.removeAllViews();
                LayoutInflater layoutInflater = BaseActivity.getInflater(this);
                View actionBar = layoutInflater.inflate(R.layout.msg_form_action_bar_layout, null);
                ImageButton imgBack = actionBar.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden, but it still receives the dots icon, so it shows that
                // icon if something later makes it visible.
                imgBack.setVisibility(View.GONE);
                imgBack.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView imgUser = actionBar.findViewById(R.id.AppBarUserPhoto);
                if (imgUser != null)
                {
                    // The photo's parent is hidden, not just the photo, so the whole container
                    // takes no space. The instanceof test skips a parent that is a ViewParent but
                    // not a View.
                    ViewParent vp = imgUser.getParent();
                    if (vp != null && vp instanceof View)
                        ((View)vp).setVisibility(View.GONE);
                }
                TextView tvTitle = actionBar.findViewById(R.id.AppBarUserName);
                ViewUtils.applyTypeface(tvTitle);
                ViewUtils.setTextColor(tvTitle, ScreenMetrics.getTitleColor());
                // This reads back the typeface that applyTypeface just set and adds bold to it, so
                // the app's font family is kept; doing this before applyTypeface would depend on
                // what that call does with the style.
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
                tvTitle.setText("Настройки");
                TextView tvSubTitle = actionBar.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTypeface(tvSubTitle);
                ViewUtils.setTextColor(tvSubTitle, ScreenMetrics.getSubtitleColor());
                // Both sides use 5 dp. The container's left padding below is twice the pixel
                // value, so it matches 10 dp.
                int padding_left = ViewUtils.dpToPx(5f, this);
                int padding_right = ViewUtils.dpToPx(5f, this);
                tvSubTitle.setText("Домашняя страница");
                actionBarView.setPadding(padding_left, 0, padding_right, 0);
                actionBarContainer.addView(actionBar);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(padding_left * 2, 0, 0, 0);
            }
            setCustomActionBarShown(true);
        }
        // These run on every call, whether or not the bar was rebuilt, so the container is laid
        // out and redrawn again.
        if (actionBarContainer != null)
        {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base activity gets the first chance at the message; only an unconsumed message
        // reaches the controller, and with no controller it is reported as unhandled (false).
        if (super.handleMessage(msg))
            return true;
        if (editController != null)
            return editController.handleMessage(msg);
        DebugLog.logMissing("editAdminStartpageController", "editadminstartpage.handleMessage");
        return false;
    }

    @Override
    public void onBackIconClick()
    {
        // The back icon is handled only by the controller; the superclass version is not called.
        if (editController != null)
            editController.onBackIconClick();
        else
            DebugLog.logMissing("editAdminStartpageController", "onBackIconClick");
    }

    @Override
    public void onBackPressed()
    {
        if (editController != null)
        {
            // When the controller returns true it has consumed the back press and the activity
            // stays. Otherwise, or with no controller, the default back behaviour runs.
            if (editController.handleBackPressed())
                return;
        }
        else
            DebugLog.logMissing("editAdminStartpageController", "editadminstartpage.handleBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super.onActivityResult is not called, so results reach only the controller.
        if (editController != null)
            editController.handleActivityResult(requestCode, resultCode, data);
        else
            DebugLog.logMissing("editAdminStartpageController", "editadminstartpage.onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // As with activity results, the superclass is not called, so permission results go only to
        // the controller, which gets the same arrays.
        if (editController != null)
            editController.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            DebugLog.logMissing("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void onResume()
    {
        // The superclass resumes first, then the controller.
        super.onResume();
        if (editController != null)
            editController.resume();
        else
            DebugLog.logMissing("editAdminStartpageController", "editadminstartpage.onResume");
    }

    @Override
    public String describeState()
    {
        return "ActivityEditAdminStartpage";
    }
}
