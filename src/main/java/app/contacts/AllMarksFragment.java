/*
 * Shows the marks tab and passes the work to a MarksController. The first time a cached view is
 * inflated, setupViews reads the tab name, view mode, colour filter and reminder filter from the
 * saved state, or else from the creation arguments. It then builds the controller from those
 * values and hands it every child view of the layout. After that, pause, resume, messages the base
 * class leaves unclaimed, and reload requests all go to that controller. saveFilters writes the
 * controller's current values under the same keys setupViews reads. Create, start and resume
 * events are reported to the host, which must be a ContactsMainMenuActivity because of the casts.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.ui.BundleUtils;
import app.panels.MarksController;

import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.R;

public class AllMarksFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Null until setupViews has run, so every method that forwards to the controller checks for
     * null first.
     */
    private           MarksController controller    = null;
    /**
     * Filled by setupViews from the bundle and used as the label for each reportTabEvent call.
     */
    private           String          tabName       = null;
    /**
     * Guards setupViews so the controller and its bindings are built only once per inflated view;
     * onCreateView resets it for a fresh inflate.
     */
    private           boolean         viewCreated   = false;


    public AllMarksFragment()
    {
        super();
    }

    /**
     * Static so callers can name the tab before an instance exists; getPageTag returns the same
     * value, so BaseFragment registers the page under it.
     */
    public static String getTabTag()
    {
        return "main:all_marks";
    }

    /**
     * The flag is stored as the text of the boolean, and setupViews compares it with
     * String.valueOf(true). For example, newInstance("x", true) stores "true" and reads back as
     * true, while a missing or other string reads as false.
     */
    public static AllMarksFragment newInstance(String tabName, boolean needToShowActiveReminders)
    {
        final Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShowActiveReminders));

        final AllMarksFragment fragment = new AllMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The controller is null if the view was never set up, for example when the fragment
        // pauses before onCreateView.
        if (controller != null)
            controller.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((ContactsMainMenuActivity)getActivity()).reportTabEvent(tabName, "allMarksFragment_resume");

        // The base onResume runs first, so the controller resumes after the page has been marked
        // active.
        if (controller != null)
            controller.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        ((ContactsMainMenuActivity)getActivity()).reportTabEvent(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Called from BaseFragment.onSaveInstanceState. The keys match those read in setupViews, so a
     * restored bundle passed to onCreateView is preferred over the arguments. The reminders flag
     * is not written here, so when setupViews reads a restored bundle that flag comes out false.
     */
    @Override
    public void saveFilters(Bundle outState)
    {
        if (outState == null)
            return;

        // Any exception from BundleUtils or the controller is caught and dropped, so saving state
        // goes on.
        try
        {
            BundleUtils.putString(outState, "tab_name", tabName);

            if (controller != null)
            {
                BundleUtils.putInt(outState, "MARKS_VIEW_MODE", controller.getMarksViewMode());
                BundleUtils.putInt(outState, "COLOR_FILTER_VALUE", controller.getColorFilterValue());
                BundleUtils.putInt(outState, "REMINDER_FILTER_VALUE", controller.getReminderFilterValue());
            }

        }
        catch (Exception e)
        {
        }
    }

    /**
     * BaseFragment first claims the visibility message (what 20) when it is addressed to this
     * fragment; only messages it leaves unclaimed reach the controller.
     */
    @Override
    public boolean handleMessage(Message message)
    {
        if (super.handleMessage(message) == true)
            return true;

        if (controller != null)
            return this.controller.handleMessage(message);
        else
            return false;
    }

    @Override
    public String getPageTag()
    {
        return getTabTag();
    }

    /**
     * The view is kept through a weak reference in BaseFragment. While it is still alive it is
     * reused after being detached from its old parent, because a view can have only one parent.
     * Only a new inflate calls setupViews, so the controller and its filters are rebuilt only when
     * the old view has been collected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        if ((view = getCachedView()) == null)
        {
            // Создаём вью.
            view = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            // A newly inflated view has no bindings yet, so the guard is cleared before setupViews
            // runs.
            viewCreated = false;
            setCachedView(view);
            setupViews(view, savedInstanceState);
        }
        else
        {
            // This empties the old parent with removeAllViews so the cached view can be attached
            // again.
            removeViewFromParent();
        }

        return getCachedView();
    }

    @Override
    public void onClick(View v)
    {
    }

    /**
     * Returns early if it already ran for this instance or the view is null; otherwise it fills
     * tabName and replaces the controller.
     */
    public void setupViews(View view, Bundle savedState)
    {
        if (viewCreated)
            return;

        if (view == null)
            return;

        // These defaults apply when neither saved state nor arguments exist: view mode 1, colour
        // 0, reminder index 0, reminders flag false.
        int               marksViewMode                = 1;
        // Saved state wins over the arguments; with both null, every default below is kept.
        Bundle            bundle                       = orDefaultArgs(savedState);
        boolean           needToShowActiveReminders    = false;
        int               selectedColor                = 0;
        int               selectedReminderIndex        = 0;

        if (bundle != null)
        {
            tabName                   = BundleUtils.getString(bundle, "tab_name", "");
            // Only the exact string "true" enables the flag; the default "" gives false.
            needToShowActiveReminders = BundleUtils.getString(bundle, "NEED_TO_SHOW_ACTIVE_REMINDERS", "").equals(String.valueOf(true));
            marksViewMode             = BundleUtils.getInt(bundle, "MARKS_VIEW_MODE", 1);
            selectedColor             = BundleUtils.getInt(bundle, "COLOR_FILTER_VALUE", 0);
            selectedReminderIndex     = BundleUtils.getInt(bundle, "REMINDER_FILTER_VALUE", 0);
        }

        // Adds a BaseFragment listener entry with no attachment at position 3; onStart starts
        // tracking it and onPause stops it.
        registerViewListener(null, 3);

        // Each child is found by id and cast to its widget type; an id missing from the layout
        // gives null for that child.
        LinearLayout        alarmsLayout                 = ((LinearLayout)view.findViewById(R.id.allMarksAlarmsLayout));
        ImageView           alarmImage                   = ((ImageView)view.findViewById(R.id.allMarksAlarmImage));
        TextView            alarmCaption                 = ((TextView)view.findViewById(R.id.allMarksAlarmCaption));
        RelativeLayout      alarmAnimationLayout         = ((RelativeLayout)view.findViewById(R.id.allMarksAlarmAnimationLayout));
        TextView            alarmAnimationCountText      = ((TextView)view.findViewById(R.id.allMarksAlarmAnimationCountText));
        LinearLayout        searchLayout                 = ((LinearLayout)view.findViewById(R.id.allMarksFragmentSearchLayout));
        ImageView           searchButton                 = ((ImageView)view.findViewById(R.id.allMarksFragmentSearchBtn));
        LinearLayout        searchEditLayout             = ((LinearLayout)view.findViewById(R.id.allMarksFragmentSearchEditLayout));
        EditText            searchText                   = ((EditText)view.findViewById(R.id.allMarksFragmentSearchText));
        LinearLayout        searchButtonDefaultLayout    = ((LinearLayout)view.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout));
        ImageView           searchButtonDefault          = ((ImageView)view.findViewById(R.id.allMarksFragmentSearchBtnDefault));
        ImageView           searchProgress               = ((ImageView)view.findViewById(R.id.allMarksFragmentSearchProgress));
        LinearLayout        searchNavigationLayout       = ((LinearLayout)view.findViewById(R.id.allMarksFragmentSearchNavigationLayout));
        TextView            searchNavigationText         = ((TextView)view.findViewById(R.id.allMarksFragmentSearchNavigationText));
        ImageView           searchNavigationNextButton   = ((ImageView)view.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn));
        ImageView           searchNavigationPrevButton   = ((ImageView)view.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn));
        LinearLayout        searchCloseLayout            = ((LinearLayout)view.findViewById(R.id.allMarksFragmentSearchCloseLay));
        ImageView           searchCloseButton            = ((ImageView)view.findViewById(R.id.allMarksFragmentSearchClose));
        LinearLayout        dropFiltersImageLayout       = ((LinearLayout)view.findViewById(R.id.allMarksFragmentDropFiltersImgLayout));
        ImageView           dropFiltersImage             = ((ImageView)view.findViewById(R.id.allMarksFragmentDropFiltersImg));
        LinearLayout        filterLayout                 = ((LinearLayout)view.findViewById(R.id.allMarksFragmentFilterLayout));
        LinearLayout        colorFilterLayout            = ((LinearLayout)view.findViewById(R.id.allMarksFragmentColorFilterLayout));
        Spinner             colorFilterSpinner           = ((Spinner)view.findViewById(R.id.allMarksFragmentColorFilter));
        ImageView           colorFilterImage             = ((ImageView)view.findViewById(R.id.allMarksFragmentColorFilterImage));
        LinearLayout        reminderFilterLayout         = ((LinearLayout)view.findViewById(R.id.allMarksFragmentReminderFilterLayout));
        Spinner             reminderFilterSpinner        = ((Spinner)view.findViewById(R.id.allMarksFragmentReminderFilter));
        ImageView           reminderFilterImage          = ((ImageView)view.findViewById(R.id.allMarksFragmentReminderFilterImage));
        LinearLayout        searchButtonLayout           = ((LinearLayout)view.findViewById(R.id.allMarksFragmentSearchBtnLay));
        ImageView           searchFromFiltersButton      = ((ImageView)view.findViewById(R.id.allMarksFragmentSearchBtnFromFilters));
        LinearLayout        totalMarksListViewLayout     = ((LinearLayout)view.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout));
        ListView            totalMarksListView           = ((ListView)view.findViewById(R.id.allMarksFragmentTotalMarksListView));
        LinearLayout        lastMarksListViewLayout      = ((LinearLayout)view.findViewById(R.id.allMarksFragmentLastMarksListViewLayout));
        ExpandableListView  lastMarksExpandableListView  = ((ExpandableListView)view.findViewById(R.id.allMarksFragmentLastMarksExpandableListView));
        LinearLayout        noMarksTotalLayout           = ((LinearLayout)view.findViewById(R.id.allMarksFragmentNoMarksTotalLayout));
        LinearLayout        noMarksReminderLayout        = ((LinearLayout)view.findViewById(R.id.allMarksFragmentNoMarksReminderLayout));
        TextView            noMarksReminderMessage       = ((TextView)view.findViewById(R.id.allMarksFragmentNoMarksReminderMessage));
        TextView            noMarksReminderButtonHide    = ((TextView)view.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide));
        TextView            noMarksCaptionText           = ((TextView)view.findViewById(R.id.allMarksFragmentNoMarksCaptionText));
        LinearLayout        preloaderLayout              = ((LinearLayout)view.findViewById(R.id.allMarksFragmentPreloaderLayout));
        ImageView           preloaderImageView           = ((ImageView)view.findViewById(R.id.allMarksFragmentPreloaderImageView));
        LinearLayout        favoriteLayout               = ((LinearLayout)view.findViewById(R.id.allMarksFragmentFavoriteLayout));
        ImageView           favoriteImage                = ((ImageView)view.findViewById(R.id.allMarksFragmentFavoriteImg));

        // The controller must exist before bindViews; it gets this fragment and the restored
        // filter values.
        this.controller =
            new MarksController(
                getMainActivity(),
                this,
                marksViewMode,
                needToShowActiveReminders,
                selectedColor,
                selectedReminderIndex
            );

        // Many parameters share a type, so swapping two ImageViews or LinearLayouts still compiles
        // but wires the wrong widgets; the order must match the bindViews parameters exactly.
        this.controller.bindViews(
            alarmsLayout,
            alarmImage,
            alarmCaption,
            alarmAnimationLayout,
            alarmAnimationCountText,
            searchLayout,
            searchButton,
            searchEditLayout,
            searchText,
            searchButtonDefaultLayout,
            searchButtonDefault,
            searchProgress,
            searchNavigationLayout,
            searchNavigationText,
            searchNavigationNextButton,
            searchNavigationPrevButton,
            searchCloseLayout,
            searchCloseButton,
            dropFiltersImageLayout,
            dropFiltersImage,
            filterLayout,
            colorFilterLayout,
            colorFilterSpinner,
            colorFilterImage,
            reminderFilterLayout,
            reminderFilterSpinner,
            reminderFilterImage,
            searchButtonLayout,
            searchFromFiltersButton,
            totalMarksListViewLayout,
            totalMarksListView,
            lastMarksListViewLayout,
            lastMarksExpandableListView,
            noMarksTotalLayout,
            noMarksReminderLayout,
            noMarksReminderMessage,
            noMarksReminderButtonHide,
            noMarksCaptionText,
            preloaderLayout,
            preloaderImageView,
            favoriteLayout,
            favoriteImage
        );

        ((ContactsMainMenuActivity)getActivity()).reportTabEvent(tabName, "allMarksFragment_create");
        // Set last, so only a run that reached this point makes later calls return early.
        viewCreated = true;
    }

    /**
     * Does nothing until setupViews has created the controller.
     */
    public void reloadMarks()
    {
        if (controller != null)
            controller.reload();
    }
}
