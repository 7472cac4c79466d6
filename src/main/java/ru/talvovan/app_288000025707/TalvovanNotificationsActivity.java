/*
 * Hosts a vertically configured ViewPager2 with tabs whose pages are driven by a
 * TalvovanNotificationsController. onCreate restores the notification type and pager history, then
 * builds the controller. It passes callbacks that open an element, lazily supply the support
 * FragmentManager and report the screen width. The controller is initialised and started before
 * the content view is set. Back presses, messages, configuration changes and new intents reach the
 * controller when it exists. saveState delegates to it, or falls back to storing only the
 * notification type.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import contacts.AttachmentBase;

import callbacks.ElementCallback;

import app.panels.TalvovanNotificationsController;

import log.DebugLog;

import text.StringUtils;

import app.contacts.ui.BundleUtils;

import ru.talvovan.app_288000025707.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Null until onCreate; the forwarding methods check it before use.
     */
    public TalvovanNotificationsController representationController;

    /**
     * Filled on the first request from the provider passed to the controller and reused
     * afterwards.
     */
    FragmentManager fragmentManager = null;

    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();
        setActionBarTitle(StringUtils.getString(TalvovanNotificationsActivity.this, R.string.action_talvovan_notifications_name));
        updateActionBar();
    }

    private ViewPager2 viewPager = null;

    /**
     * Both strings stay empty unless the parameter bundle carries them; they reach the controller
     * only through its constructor.
     */
    private String notificationType = "";
    private String pagerHistory = "";

    public void refreshPager()
    {
        if (viewPager != null) {
            // Step to the previous page and back to re-select the current one
            int prevPageNo = viewPager.getCurrentItem();
            // Clamped at zero: on page 3 the pager moves to 2 and back to 3, while on page 0 both
            // calls select 0.
            int nextPageNo = (prevPageNo -1 < 0) ? 0 : prevPageNo -1;
            viewPager.setCurrentItem(nextPageNo, false);
            viewPager.setCurrentItem(prevPageNo, false);

            if (representationController != null) {
                // The controller is told only when the pager really moved away, so on the first
                // page it gets no onPageChanged.
                if (nextPageNo != prevPageNo)
                    representationController.onPageChanged();
            }
        }
    }

    public boolean handleMessage(Message message)
    {
        if (super.handleMessage(message))
            return true;

        if (representationController != null)
            return representationController.handleMessage(message);
        else
            DebugLog.logMissing("talvovanNotificationsRepresentationController", "handleMessage");
        return false;
    }

    public void onBackPressed()
    {
        boolean doBackPressed = true;

        if (representationController != null) {
            // A true result means the controller consumed the back press, so the default handling
            // is skipped; with no controller the default always runs.
            doBackPressed = !representationController.handleBackPressed();
        }
        if (doBackPressed)
            super.onBackPressed();
    }

    public void onClick(View view)
    {
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (representationController != null)
            representationController.onConfigurationChanged();
        else
            DebugLog.logMissing("talvovanNotificationsRepresentationController", "onConfigurationChanged");
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);

        View layout = inflater.inflate(R.layout.activity_talvovan_notifications_pager, null);

        notificationType = "";
        pagerHistory = "";

        // When getParams returns null, both values keep their empty defaults.
        Bundle savedState = getParams(savedInstanceState);
        if (savedState != null) {
            notificationType = BundleUtils.getString(savedState, "talvovan_notification_type", "");
            pagerHistory = BundleUtils.getString(savedState, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }

        viewPager = null;

        viewPager = layout.findViewById(R.id.talvovanNotificationsViewPager);

        // Configured before the controller receives the pager, so the controller starts with the
        // vertical setup already applied.
        VerticalViewPager.configure(viewPager);

        TabLayout tabLayout = layout.findViewById(R.id.talvovanNotificationsTabLayout);

        representationController = new TalvovanNotificationsController(
                TalvovanNotificationsActivity.this, notificationType, pagerHistory, R.id.talvovanNotificationsContent, new ElementCallback() {
            public void onElementChanged(AttachmentBase element, int position) {
                openElement(element, position);
            }
        }, new TalvovanNotificationsController.FragmentManagerProvider() {
            public FragmentManager get() {
                if (fragmentManager == null)
                    fragmentManager = getSupportFragmentManager();
                return fragmentManager;
            }
        }, new TalvovanNotificationsController.WidthProvider() {
            public int get() {
                // Queried at each call rather than captured once during onCreate.
                return getScreenSize().x;
            }
        });

        // Initialisation must precede start; only the pager and the tab layout are supplied here.
        representationController.init(null, null, null, null, null, viewPager, tabLayout);

        representationController.start();

        // Set only after the controller has started, so its setup runs on the not-yet-attached
        // layout.
        setContentView(layout);
    }  // onCreate

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (representationController != null)
            representationController.onNewIntent(intent);
        else
            DebugLog.logMissing("talvovanNotificationsRepresentationController", "onNewIntent");
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onStart()
    {
        super.onStart();
    }

    public void saveState(Bundle savedState)
    {
        // A null bundle is ignored, so nothing is attempted.
        if (savedState == null)
            return;

        // Any exception while saving is dropped, so saveState does not throw to its caller.
        try {
            if (representationController != null) {
                representationController.saveState(savedState);
            } else {
                // The fallback stores the type alone; the pager history is not saved without a
                // controller.
                BundleUtils.putString(savedState, "talvovan_notification_type", StringUtils.orDefault(notificationType, ""));
            }
        } catch (Exception e) {
        }
    }

    public String describeState()
    {
        // With no controller the screen name becomes "TalvovanNotificationsActivity>no_info".
        String info = (representationController != null) ? representationController.getInfo() : "no_info";
        // A null info from the controller yields "TalvovanNotificationsActivity>(null)".
        return String.format("TalvovanNotificationsActivity>%s", StringUtils.orDefault(info, "(null)"));
    }

    @Override
    public boolean processOptionClick(int actionId)
    {
        if (actionId != 5)
            return super.processOptionClick(actionId);
        return super.processOptionClick(actionId);
    }
}
