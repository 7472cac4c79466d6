/*
 * Activity that hosts a global search screen. onCreate reads the search type, search string,
 * checkbox string, a default element and page history from its parameters, sets up a tab layout
 * and a vertical pager, and hands them to a GlobalSearchController. The controller is given
 * callbacks to read the current screen width, to request an action bar rebuild and to get the
 * fragment manager lazily. Back presses, configuration changes, state saving and pager refreshes
 * go to the controller, and the action bar shows a fixed title with the controller's title as its
 * subtitle.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.SettingsNavigator;
import app.contacts.ui.ViewUtils;
import app.panels.GlobalSearchController;
import app.panels.ScreenMetrics;

import log.DebugLog;

import java.util.HashMap;

import ru.talvovan.app_288000025707.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null until onCreate builds it, so every method that uses it checks for null first.
     */
    private GlobalSearchController representationController;
    /**
     * Filled lazily the first time the controller asks for a fragment manager, then reused.
     */
    FragmentManager fragmentManager = null;
    /**
     * Set only when the custom action bar is inflated; until then the subtitle update in
     * invalidateActionBarForActivity is skipped.
     */
    private TextView areaNameView = null;

    private String checkboxString = "";
    private String pageHistory = "";
    private ViewPager2 viewPager = null;

    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Any exception thrown while the controller saves its state is swallowed, so saving state
        // does not throw from here.
        try {
            GlobalSearchController controller = representationController;
            if (controller == null) return;
            controller.saveState(bundle);
        } catch (Exception e) {
        }
    }

    /**
     * The same key is returned by getScreenKey for every instance of this screen.
     */
    public static String getScreenId() {
        return "main:globalsearch";
    }

    @Override
    public String getScreenKey() {
        return getScreenId();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_global_search_pager);
        Bundle intent = getParams(bundle);
        // Defaults that stand when there are no parameters: type -1, empty strings and no default
        // element.
        int searchType = -1;
        String searchString = "";
        checkboxString = "";
        pageHistory = "";
        new HashMap<>();
        AttachmentBase defaultElement = null;
        if (intent != null) {
            searchType = BundleUtils.getInt(intent, "global_search_type", searchType);
            searchString = BundleUtils.getString(intent, "global_search_string", searchString);
            checkboxString = BundleUtils.getString(intent, "global_checkbox_string", "");
            String string = BundleUtils.getString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", "");
            // The stored key is parsed into a pair, and the element is looked up with the pair's
            // second value first; an invalid pair leaves the default element null.
            DebugLog.IdPair ref = AttachmentBase.parseElementKey(string);
            defaultElement = AttachmentBase.isValidRef(ref) ? ContactRepository.findElement(ref.second, ref.first) : null;
            pageHistory = BundleUtils.getString(intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
        }
        viewPager = null;
        TabLayout tabLayout = (TabLayout) findViewById(R.id.globalSearchTabLayout);
        ViewPager2 pager = (ViewPager2) findViewById(R.id.globalSearchViewPager);
        viewPager = pager;
        VerticalViewPager.configure(pager);

        // Created after the pager exists so it can be attached right away; the width callback
        // reads the screen size at call time, so it follows rotations.
        representationController = new GlobalSearchController(
                this,
                new GlobalSearchController.WidthProvider() {
                    @Override
                    public int getWidth() { return getScreenSize().x; }
                },
                new GlobalSearchController.ChangeCallback() {
                    @Override
                    public void onChanged() { invalidateActionBarForActivity(); }
                },
                new GlobalSearchController.FragmentManagerProvider() {
                    @Override
                    public FragmentManager getFragmentManager() {
                        if (fragmentManager == null) { fragmentManager = getSupportFragmentManager(); }
                        return fragmentManager;
                    }
                },
                R.id.globalSearchContent,
                searchType,
                searchString,
                checkboxString,
                defaultElement,
                pageHistory
        );

        // Only the tab layout and the pager are handed over; the first three view slots are left
        // null.
        representationController.attachViews(null, null, null, tabLayout, viewPager);
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // The custom bar is built only when none is shown yet and all three base action bar views
        // exist; after building it, setCustomActionBarShown(true) is called.
        if (!hasCustomActionBar()) {
            if (defaultActionBarView != null && actionBarContainer != null && actionBarView != null) {
                defaultActionBarView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();

                LayoutInflater inflater = BaseActivity.getInflater(this);
                View inflate = inflater.inflate(R.layout.global_search_action_bar_layout, null);

                ImageButton globalSearchAppBarBackBtn = (ImageButton) inflate.findViewById(R.id.globalSearchAppBarBackBtn);
                globalSearchAppBarBackBtn.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_menu_dots_icon"));
                globalSearchAppBarBackBtn.setVisibility(View.GONE);

                TextView textView = (TextView) inflate.findViewById(R.id.AppBarGlobalSearchName);
                ViewUtils.applyTypeface(textView);
                ViewUtils.setTextSize(textView, ScreenMetrics.getTitleTextSize());
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setText("Поиск");

                areaNameView = (TextView) inflate.findViewById(R.id.AppBarGlobalSearchAreaName);
                ViewUtils.applyTypeface(areaNameView);
                ViewUtils.setTextSize(areaNameView, ScreenMetrics.getSubtitleTextSize());

                // Both values are 5 dp in pixels; the first one is also reused as the container's
                // left padding below.
                int p = ViewUtils.dpToPx(5.0f, this);
                int p2 = ViewUtils.dpToPx(5.0f, this);
                actionBarView.setPadding(p, 0, p2, 0);

                actionBarContainer.addView(inflate);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(16);
                actionBarContainer.setPadding(p, 0, 0, 0);

                setCustomActionBarShown(true);
            }
        }
        // The subtitle is refreshed on every call, even when the bar was not rebuilt; without a
        // controller it is set to empty and the absence is logged.
        if (areaNameView != null) {
            String title = "";
            if (representationController != null) {
                title = representationController.getTitle();
            } else {
                DebugLog.logMissing("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }
            areaNameView.setText(title);
        }

        updateActionBar();
    }

    @Override
    public void refreshPager() {
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            // Clamped at zero: on page 0 both setCurrentItem calls target page 0, while on page 3
            // the pager moves to 2 and then back to 3.
            int previousTab = currentItem - 1;
            if (previousTab < 0) previousTab = 0;
            // Jump to the neighbouring page and back to force the pages to refresh.
            viewPager.setCurrentItem(previousTab, false);
            viewPager.setCurrentItem(currentItem, false);
            
            if (representationController != null) {
                // History is popped twice only when the pager actually moved, matching the two
                // page switches just made; on page 0 nothing is popped.
                if (previousTab != currentItem) {
                    representationController.popHistory();
                    representationController.popHistory();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The controller handles back first, and the default back action runs only when there is
        // no controller or its goBack returns false.
        if (representationController != null ? !representationController.goBack() : true) super.onBackPressed();
    }

    public void onClick(View view) {

    }

    @Override
    public String getTitleText() {
        // The title comes from SettingsNavigator rather than from the controller.
        return SettingsNavigator.getTitleText();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (representationController != null) {
            representationController.onConfigurationChanged(configuration);
        } else {
            DebugLog.logMissing("globalSearchRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    public String describeState() {
        // Gives, for example, "GlobalSearchActivity>no_info" when no controller exists, otherwise
        // the controller's current fragment name after the ">".
        return String.format("%s>%s", "GlobalSearchActivity", representationController != null ? representationController.getCurrentFragmentName() : "no_info");
    }
}
