/*
 * Runs a four-page global search screen with pages for elements, messages, forums and marks. Pages
 * are shown either through a ViewPager2 linked to a TabLayout, or, with the pager off, by swapping
 * SearchResultFragment instances in a container through a FragmentManager under a TabBar or a
 * TabHost. The constructor only stores start values; attachViews then hands over the views and
 * runs init, which builds the tabs and opens the start page. Page changes update currentTitle and
 * fire the ChangeCallback. In pager mode a stack of visited page indices drives goBack, and
 * saveState writes that stack into the state bundle together with the current type, query and
 * checkbox string.
 */
package app.panels;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.adapters.SearchPagerAdapter;
import access.AccessRights;
import contacts.AttachmentBase;
import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.contacts.BaseFragment;
import app.contacts.SearchResultFragment;
import tabs.TabViewFactory;
import text.StringUtils;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

/**
 * Serves as the controller for one search screen. The onClick it implements does nothing, so
 * clicks reach code only through the listeners set up in setupTabs.
 */
public class GlobalSearchController implements View.OnClickListener {
    /**
     * These tag strings name the pager pages in setupTabs, and tagToType and typeToTag map them to
     * the type ints below.
     */
    public static final String ELEMENTS_SEARCH = "elements_search";
    public static final String MESSAGES_SEARCH = "messages_search";
    public static final String FORUMS_SEARCH = "forums_search";
    public static final String MARKS_SEARCH = "marks_search";
    public static final String SERVICES_SEARCH = "services_search";
    /**
     * Types 0 to 3 are also pager positions: setupTabs builds the pages in that order, and init
     * passes initialType straight to setCurrentItem.
     */
    public static final int INVALID_TYPE = -1;
    public static final int SERVICES_TYPE = -10;
    public static final int MAIN_FRAGMENT_TYPE = 0;
    public static final int MESSAGES_FRAGMENT_TYPE = 1;
    public static final int FORUMS_FRAGMENT_TYPE = 2;
    public static final int MARKS_FRAGMENT_TYPE = 3;
    /**
     * Evaluated once when the class loads, so a change in AccessRights.isCorporate() later on does
     * not change this title of page 0.
     */
    public static final String elementsLabel = AccessRights.isCorporate() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";

    private BaseActivity activity = null;
    private WidthProvider widthProvider = null;
    private ChangeCallback callback = null;
    private FragmentManagerProvider fragmentManagerProvider = null;
    /**
     * The container view id; it is read only on the FragmentManager path.
     */
    private int containerId = -1;
    private TabHost tabHost = null;

    private TabBar tabsController = null;

    /**
     * Set just before selectTab switches the TabHost from code, and cleared by the next
     * onTabChanged, so a switch made from code does not launch a fragment a second time.
     */
    private boolean ignoreTabChange = false;

    private String currentTitle = elementsLabel;

    /**
     * Tab labels in the order the tabs were added; findTag looks up selection targets here.
     */
    private ArrayList<String> tabTags = new ArrayList<>();

    /**
     * Filled on first use by getFragmentManager and cached from then on.
     */
    FragmentManager fragmentManager = null;

    private int initialType = -1;
    private String initialSearch;
    private String initialCheckbox;
    public AttachmentBase defaultElement;

    /**
     * The serialized page history, handed to StringUtils.parseIntStack in setupTabs; saveState
     * writes the current stack back in the same format through formatIntStack.
     */
    public String historyString;

    /**
     * Chooses, in nearly every method, between the ViewPager2 path and the FragmentManager path.
     */
    private boolean usePager = true;
    private SearchPagerAdapter pagerAdapter = null;
    /**
     * The index of the page shown, or -1 before init. onPageSelected pushes this value as the page
     * being left.
     */
    private int currentPage = -1;

    /**
     * When false, the next onPageSelected skips one history push and sets the flag true again;
     * goBack clears it so that going back is not itself recorded.
     */
    private boolean pendingHistoryPush;
    /**
     * Stack of page indices, with the most recent on top. It stays null until setupTabs runs in
     * pager mode, and every history method checks for that.
     */
    private Stack<Integer> pageHistory;

    /**
     * Called through notifyChanged whenever the title may have changed or a fragment reports an
     * action.
     */
    public interface ChangeCallback {
        void onChanged();
    }

    /**
     * Asked by getFragmentManager until it gives a non-null manager.
     */
    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    /**
     * When set, getScreenWidth uses it instead of the activity's screen size.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Stores values only and touches no view. search and checkbox must not be null, because init
     * calls length() on both.
     */
    public GlobalSearchController(BaseActivity activity, WidthProvider provider, ChangeCallback callback, FragmentManagerProvider fmProvider, int containerId, int type, String search, String checkbox, AttachmentBase defaultElement, String history) {
        this.activity = activity;
        this.widthProvider = provider;
        this.callback = callback;
        this.fragmentManagerProvider = fmProvider;
        this.containerId = containerId;
        this.initialType = type;
        this.initialSearch = search;
        this.initialCheckbox = checkbox;
        this.defaultElement = defaultElement;
        this.historyString = history;
    }

    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;

    private LinearLayout tabsLayout = null;
    private HorizontalScrollView tabsScroll = null;

    /**
     * With the pager off, true selects the TabBar tabs and false selects the TabHost tabs.
     */
    private boolean useCustomTabs = true;

    /**
     * Builds whichever tab UI the two flags select. In pager mode a missing ViewPager2 or
     * TabLayout makes it return at once, leaving pagerAdapter and pageHistory null.
     */
    private void setupTabs() {
        if (usePager) {
            if (viewPager == null)
                return;
            if (tabLayout == null)
                return;
            String pageStringId = "";
            // The default element as type, a colon, then id; for example type 3 with id 42 gives
            // "3:42". Without a default element every page gets an empty id.
            if (defaultElement != null)
                pageStringId = String.format("%d%s%d", defaultElement.getElementType(), Character.valueOf(':'), defaultElement.getElementId());
            // getInitialQuery hands initialSearch only to the page whose type equals initialType,
            // and only the elements page gets initialCheckbox.
            SearchPagerAdapter.SearchPageInfo[] pageInfo = {
                    new SearchPagerAdapter.SearchPageInfo(getInitialQuery(MAIN_FRAGMENT_TYPE, initialSearch), initialCheckbox, pageStringId, ELEMENTS_SEARCH),
                    new SearchPagerAdapter.SearchPageInfo(getInitialQuery(MESSAGES_FRAGMENT_TYPE, initialSearch), "", pageStringId, MESSAGES_SEARCH),
                    new SearchPagerAdapter.SearchPageInfo(getInitialQuery(FORUMS_FRAGMENT_TYPE, initialSearch), "", pageStringId, FORUMS_SEARCH),
                    new SearchPagerAdapter.SearchPageInfo(getInitialQuery(MARKS_FRAGMENT_TYPE, initialSearch), "", pageStringId, MARKS_SEARCH),
            };
            // These tags must keep the same order as pageInfo, since the adapter pairs them by
            // position.
            ArrayList<String> fragmentTags = new ArrayList<>();
            fragmentTags.add(ELEMENTS_SEARCH);
            fragmentTags.add(MESSAGES_SEARCH);
            fragmentTags.add(FORUMS_SEARCH);
            fragmentTags.add(MARKS_SEARCH);
            ArrayList<SearchPagerAdapter.SearchPageInfo> pages = new ArrayList<>(Arrays.asList(pageInfo));
            pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, fragmentTags, pages);
            viewPager.setAdapter(pagerAdapter);
            // With four pages the limit is 3, so ViewPager2 keeps every page on either side of the
            // current one, which here means all of them.
            if (pages.size() > 1)
                viewPager.setOffscreenPageLimit(pages.size() - 1);
            // The strategy sets nothing; the loop below names the tabs once attach() has created
            // one tab per page.
            new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int position) {
                }
            }).attach();
            // Loads the saved history and pushes the start page unless it is already on top. For
            // example, a stack [0,2] with initialType 2 stays [0,2], while initialType 1 gives
            // [0,2,1].
            boolean needPush = true;
            pageHistory = StringUtils.parseIntStack(historyString);
            if ((pageHistory == null) || pageHistory.size() == 0) {
                pageHistory = new Stack<Integer>();
            } else {
                int ix = pageHistory.lastIndexOf(initialType);
                if (ix == pageHistory.size() - 1)
                    needPush = false;
            }
            if (needPush) pageHistory.push(initialType);
            // Each selection first records the page being left, unless a push is suppressed, and
            // then updates the title. A currentPage of -1 can be pushed this way; goBack skips
            // negative entries.
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    if (pendingHistoryPush) pageHistory.push(currentPage);
                    else               pendingHistoryPush = true;
                    currentPage = position;
                    updateTitle(position);
                }
            });
            // Armed before any page change so that the first real selection is recorded.
            pendingHistoryPush = true;
            // Setting the same params again asks the TabLayout to lay itself out anew. The cast
            // throws ClassCastException unless the TabLayout sits in a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
            tabLayout.setLayoutParams(lp);
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setText(pagerAdapter.getPageTitle(i));
            }
        }
        else {
            if (useCustomTabs) {
                if (tabsLayout != null)
                    tabsLayout.setVisibility(View.VISIBLE);
                if (tabsScroll != null)
                    tabsScroll.setVisibility(View.VISIBLE);
                // The TabBar gets an id, the two views it fills, and the colours for the active
                // and inactive tab text.
                tabsController = new TabBar();
                int activeTextColor = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
                int inactiveTextColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
                tabsController.init("search_tabs", activity, tabsLayout, tabsScroll, 1, activeTextColor, inactiveTextColor);
                // Reads each tab view's tag as the label and passes it to launchFragment. A null
                // view or a null tag does nothing.
                View.OnClickListener tabClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null) return;
                        String tag = (String) view.getTag();
                        if (tag == null) return;
                        launchFragment(tag, 0, null, false);
                    }
                };
                // Builds an icon-only tab. The icon is chosen by comparing the text with the four
                // localized labels; any other text gives an empty suffix on the drawable name.
                TabViewFactory tabFactory = new TabViewFactory() {
                    @Override
                    public LinearLayout createTab(String text, boolean active) {
                        if (text == null) return null;
                        BaseActivity a = activity;
                        if (!BaseActivity.isAlive(a)) return null;
                        String iconName = StringUtils.orDefault(text.equals(StringUtils.getString(a, R.string.action_global_search_elements)) ? "vmg_search_contacts" :
                                text.equals(StringUtils.getString(a, R.string.action_global_search_messages)) ? "vmg_search_messages" :
                                        text.equals(StringUtils.getString(a, R.string.action_global_search_forums)) ? "vmg_search_forums" :
                                                text.equals(StringUtils.getString(a, R.string.action_global_search_marks)) ? "vmg_search_marks" : null, "");
                        Drawable icon = ResourceUtils.getNamedDrawable("@drawable;vmg_empty;" + iconName);
                        // mutate() on a new copy of the constant state keeps later changes to this
                        // tab's drawable from reaching other users of the same resource.
                        Drawable searchIcon = icon.getConstantState().newDrawable().mutate();
                        View view = BaseActivity.getInflater(a).inflate(R.layout.custom_tab_indicator, null, false);
                        TextView title = (TextView) view.findViewById(R.id.tabIndicatorText);
                        title.setVisibility(View.GONE);
                        ImageView img = (ImageView) view.findViewById(R.id.tabIndicatorImg);
                        ViewUtils.setViewSize(img, ResourceUtils.getTabIconSize().width, ResourceUtils.getTabIconSize().height);
                        img.setScaleType(ImageView.ScaleType.FIT_XY);
                        img.setImageDrawable(searchIcon);
                        LinearLayout ll = new LinearLayout(a);
                        ll.addView(view);
                        return ll;
                    }
                };

                String tabName;
                BaseActivity a = activity;
                // With a dead activity no tab is added and no tab gets selected.
                if (!BaseActivity.isAlive(a)) return;
                tabName = StringUtils.getString(a, R.string.action_global_search_elements);
                tabsController.addTab(tabName, tabClickListener, tabFactory);
                tabTags.add(tabName);

                tabName = StringUtils.getString(a, R.string.action_global_search_messages);
                tabsController.addTab(tabName, tabClickListener, tabFactory);
                tabTags.add(tabName);

                tabName = StringUtils.getString(a, R.string.action_global_search_forums);
                tabsController.addTab(tabName, tabClickListener, tabFactory);
                tabTags.add(tabName);

                tabName = StringUtils.getString(a, R.string.action_global_search_marks);
                tabsController.addTab(tabName, tabClickListener, tabFactory);
                tabTags.add(tabName);

                // Tabs are laid out only after all four have been added, and then the first one,
                // elements, is selected.
                tabsController.layoutTabs();
                tabsController.selectTab(0);

            } else {
                if (tabsLayout != null)
                    tabsLayout.setVisibility(View.GONE);
                if (tabsScroll != null)
                    tabsScroll.setVisibility(View.GONE);
                // TabHost.setup() has to run before addTab when the host is not inside a
                // TabActivity.
                if (tabHost != null) {
                    tabHost.setup();
                    tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);
                    addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
                    addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
                    addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
                    addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");
                    invalidateTabsWidth();
                    // The listener is registered after the tabs are added, so adding them launches
                    // no fragment.
                    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String tag) {
                            if (!ignoreTabChange) {
                                launchFragment(tag, 0, null, false);
                            } else {
                                ignoreTabChange = false;
                            }
                        }
                    });
                } else
                    AppLog.warn("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
            }
        }
    }

    /**
     * Lays out the tab row. With the TabBar it just calls layoutTabs; with the TabHost it turns
     * measured widths into layout weights that fill the screen width. Example: screen 1000 with
     * tabs 200, 300, 150 and 150, which sum to 800. The average is 250, below the widest tab at
     * 300, so each width is scaled by 1000/800 to 250, 375, 187 and 187, which sum to 999. The
     * leftover (1) plus 3 gives 4, one extra per tab, so the final weights are 251, 376, 188 and
     * 188, with a weight sum of 1003.
     */
    private void invalidateTabsWidth() {
        String DEBUG_TAG = "GSRC";
        AppLog.debug(DEBUG_TAG, ">tabs:gsearch");

        if (useCustomTabs) {
            if (tabsController != null)
                tabsController.layoutTabs();
            else
                AppLog.warn(DEBUG_TAG, "globalsearch invalidateTabsWidth !!! no tabsController !!!");
        } else {
            if (tabHost != null) {
                int tabCount = tabHost.getTabWidget().getTabCount();
                ArrayList<Integer> widths = new ArrayList<>();
                int maxw = 0;
                int maxh = 0;
                int summ = 0;
                for (int i = 0; i < tabCount; i++) {
                    View child = tabHost.getTabWidget().getChildAt(i);
                    int w = 0;
                    if (child != null) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                        // Each tab is measured with its content size, and the width, the tallest
                        // height and the sum of widths are collected. A null child adds a width of
                        // 0.
                        child.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        w = child.getMeasuredWidth();
                        int h = child.getMeasuredHeight();
                        if (w > maxw)
                            maxw = w;
                        if (h > maxh)
                            maxh = h;
                        summ += w;
                    }
                    AppLog.debug(DEBUG_TAG, String.format(">tabs:gsearch %d need %d", i, w));
                    widths.add(w);
                }
                // Every tab gets the same height: the tallest measured tab plus 10dp.
                int wf = maxh + ViewUtils.dpToPx(10, activity);
                int w = getScreenWidth();
                AppLog.debug(DEBUG_TAG, String.format(">tabs:gsearch max -> %d", maxw));
                AppLog.debug(DEBUG_TAG, String.format(">tabs:gsearch screen - %d", w));
                AppLog.debug(DEBUG_TAG, String.format(">tabs:gsearch total - %d", summ));
                // Widths are only redistributed when they do not already add up to the screen
                // width and something was measured; otherwise the measured widths serve as the
                // weights directly.
                if ((w != summ) && (summ > 0)) {
                    float wi = w / (float) tabCount;
                    AppLog.debug(DEBUG_TAG, String.format(">tabs:gsearch avwidth -> %d", (int) (wi)));
                    // If the average share is at least as wide as the widest tab, every tab simply
                    // gets the average; otherwise widths are scaled in proportion so the wide tabs
                    // keep more room.
                    boolean needKoeff = wi < maxw;
                    int nd = 0;
                    for (int i = 0; i < tabCount; i++) {
                        int need = widths.get(i);
                        if (needKoeff) need = (int) (need * w / (float) summ);
                        else      need = (int) wi;
                        nd += need;
                        widths.set(i, need);
                    }
                    // The leftover plus tabCount-1 is spread evenly. Any remainder goes one pixel
                    // at a time to the first tabs: a spread of 6 over 4 tabs gives one=1, and the
                    // first two tabs get one more each.
                    int l = (w - nd) + (tabCount - 1);
                    if (l > 0) {
                        int sp = l;
                        int one = (int) (sp / (float) tabCount);
                        l = sp - one * tabCount;
                        AppLog.debug(DEBUG_TAG, String.format(">tabs:gsearch left sp=%d one=%d l=%d", sp, one, l));
                        for (int i = 0; i < tabCount; i++) {
                            int need = widths.get(i);
                            need += one;
                            if (l > 0) {
                                need += 1;
                                l -= 1;
                            }
                            AppLog.debug(DEBUG_TAG, String.format(">tabs:gsearch %d w -> %d", i, need));
                            widths.set(i, need);
                        }
                    }
                }
                int tot = 0;
                for (int i = 0; i < tabCount; i++) {
                    View child = tabHost.getTabWidget().getChildAt(i);
                    if (child != null) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                        w = widths.get(i);
                        // The pixel widths become the weights and their total becomes the weight
                        // sum, so each tab's share of the row matches its computed width.
                        lp.weight = w;
                        tot += w;
                        AppLog.debug(DEBUG_TAG, String.format(">tabs:gsearch %d w f -> %d", i, w));
                        lp.height = wf;
                        child.setLayoutParams(lp);
                    }
                }
                tabHost.getTabWidget().setWeightSum(tot);
            } else {
                AppLog.warn(DEBUG_TAG, "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
            }
        }
    }

    /**
     * Adds one TabHost tab whose indicator is an icon only. The label serves both as the TabSpec
     * tag and as the tabTags entry, so selectTab and onTabChanged see the same string. A dead
     * activity or a missing TabHost adds nothing.
     */
    private void addTab(int labelId, String iconName) {
        Drawable icon;
        Drawable searchIcon;
        BaseActivity a = activity;
        if (!BaseActivity.isAlive(a)) return;
        if (tabHost != null) {
            String label = a.getString(labelId);
            TabHost.TabSpec spec = tabHost.newTabSpec(label);
            icon = ResourceUtils.getNamedDrawable(iconName);
            searchIcon = icon.getConstantState().newDrawable().mutate();
            LayoutInflater inflater = BaseActivity.getInflater(a);
            View view = inflater.inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);
            TextView title = (TextView) view.findViewById(R.id.tabIndicatorText);
            title.setVisibility(View.GONE);
            ImageView img = (ImageView) view.findViewById(R.id.tabIndicatorImg);
            ViewUtils.setViewSize(img, ResourceUtils.getTabIconSize().width, ResourceUtils.getTabIconSize().height);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setImageDrawable(searchIcon);
            spec.setIndicator(view);
            spec.setContent(android.R.id.tabcontent);
            tabHost.addTab(spec);
            tabTags.add(label);
            int nTabCount = tabHost.getTabWidget().getTabCount();
            // The background goes on the child just added, which is the last one in the widget.
            tabHost.getTabWidget().getChildAt(nTabCount - 1).setBackgroundResource(R.drawable.search_tab_background);
        } else
            AppLog.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
    }

    /**
     * Maps a pager position to a fixed title. An index outside 0 to 3 keeps the previous title but
     * still notifies.
     */
    public void updateTitle(int index) {
        switch (index) {
            case 0:
                currentTitle = elementsLabel;
                break;
            case 1:
                currentTitle = "В переписках";
                break;
            case 2:
                currentTitle = "В каналах";
                break;
            case 3:
                currentTitle = "В пометках";
                break;
        }
        notifyChanged();
    }

    /**
     * Expects a localized tab label. In pager mode only the title changes here, and launchFragment
     * moves the pager itself. Neither branch calls notifyChanged.
     */
    public void selectTab(String fragmentName) {
        if (usePager) {
            if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                currentTitle = elementsLabel;
            } else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                currentTitle = "В переписках";
            } else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                currentTitle = "В каналах";
            } else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                currentTitle = "В пометках";
            }
        } else {
            if (tabHost != null) {
                String recentTag;
                // The label currently selected comes from the TabBar or the TabHost, depending on
                // useCustomTabs.
                if (useCustomTabs) recentTag = tabsController.getSelectedTag(); else recentTag = tabHost.getCurrentTabTag();
                recentTag = StringUtils.orDefault(recentTag, "");
                // A switch happens only when the name does not start with the selected label. With
                // no selection the label is empty, every name starts with it, and so nothing is
                // switched.
                if ((fragmentName != null) && (!fragmentName.startsWith(recentTag))) {
                    String found = findTag(fragmentName);
                    if (found.length() > 0) {
                        if (useCustomTabs) {
                            if (tabsController != null)
                                tabsController.selectTag(found);
                        } else {
                            // Keeps onTabChanged from launching the fragment again for a change
                            // made from code.
                            ignoreTabChange = true;
                            tabHost.setCurrentTabByTag(found);
                        }
                    }
                }
                if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                    currentTitle = elementsLabel;
                } else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                    currentTitle = "В переписках";
                } else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                    currentTitle = "В каналах";
                } else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                    currentTitle = "В пометках";
                }
            } else
                AppLog.warn("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.orDefault(fragmentName, "(null)")));
        }
    }

    /**
     * Any type other than 0 to 3 falls back to ELEMENTS_SEARCH. For example SERVICES_TYPE gives
     * ELEMENTS_SEARCH, even though tagToType maps SERVICES_SEARCH to SERVICES_TYPE.
     */
    public static String typeToTag(int type) {
        switch (type) {
            case MESSAGES_FRAGMENT_TYPE:
                return MESSAGES_SEARCH;
            case MAIN_FRAGMENT_TYPE:
                return ELEMENTS_SEARCH;
            case FORUMS_FRAGMENT_TYPE:
                return FORUMS_SEARCH;
            case MARKS_FRAGMENT_TYPE:
                return MARKS_SEARCH;
        }
        return ELEMENTS_SEARCH;
    }

    /**
     * A null or unknown tag gives INVALID_TYPE.
     */
    public static int tagToType(String tag) {
        if (tag != null) {
            switch (tag) {
                case MARKS_SEARCH:
                    return MARKS_FRAGMENT_TYPE;
                case ELEMENTS_SEARCH:
                    return MAIN_FRAGMENT_TYPE;
                case MESSAGES_SEARCH:
                    return MESSAGES_FRAGMENT_TYPE;
                case FORUMS_SEARCH:
                    return FORUMS_FRAGMENT_TYPE;
                case SERVICES_SEARCH:
                    return SERVICES_TYPE;
            }
        }
        return INVALID_TYPE;
    }

    /**
     * Returns the query only for the page the screen was opened on, and an empty string for every
     * other page.
     */
    private String getInitialQuery(int pageType, String inQuery) {
        String query = "";
        if (pageType == initialType)
            query = inQuery;
        return query;
    }

    /**
     * tag is a localized tab label, not one of the *_SEARCH constants, and any other label leaves
     * index at -1. In pager mode it builds the arguments for the target page, hands them to that
     * page's fragment and switches pages. Otherwise it detaches the fragment in the container and
     * adds a new one or reattaches the one found by tag, using a back stack entry.
     */
    public synchronized void launchFragment(String tag, int btnId, HashMap<String, String> data, boolean doTransition) {
        FragmentTransaction fm;
        int index = -1;
        boolean wasSelected = false;
        if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
            index = MAIN_FRAGMENT_TYPE;
        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
            index = MESSAGES_FRAGMENT_TYPE;
        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
            index = FORUMS_FRAGMENT_TYPE;
        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
            index = MARKS_FRAGMENT_TYPE;
        }
        if (usePager) {
            if (viewPager != null) {
                if (pagerAdapter != null) {
                    // An unknown label does nothing in pager mode.
                    if (index >= 0) {
                        Bundle args = new Bundle();
                        BundleUtils.putInt(args, "search_fragment_type", index);
                        if (defaultElement != null) {
                            String pageStringId = String.format("%d%s%d", defaultElement.getElementType(), Character.valueOf(':'), defaultElement.getElementId());
                            BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", pageStringId);
                        }
                        if (data != null) {
                            for (Map.Entry<String, String> set :
                                    data.entrySet()) {
                                // Entries in data are added after the fixed keys, so a key that
                                // matches one of them replaces its value.
                                BundleUtils.putString(args, set.getKey(), set.getValue());
                            }
                        }
                        // An already created page fragment is preferred, so its state is updated
                        // rather than a new page being made.
                        BaseFragment fragment = (BaseFragment) pagerAdapter.getExistingFragment(index);
                        if (fragment == null)
                            fragment = (BaseFragment) pagerAdapter.getItem(index);

                        if (fragment != null) {
                            fragment.setSavedState(args);
                        }

                        // The switch is made without animation. The onPageSelected it fires
                        // records the previous page when a push is armed.
                        viewPager.setCurrentItem(index, false);
                        selectTab(tag);
                    }
                }
            }
            // Pager mode never touches the FragmentManager, even when the views or the adapter are
            // missing.
            return;
        }

        try {
            // Called for its side effect of filling fragmentManager. If no manager is available,
            // the lookup throws, and the catch below logs the exception and ends the call.
            getFragmentManager();
            Fragment lastFragment = fragmentManager.findFragmentById(containerId);
            boolean lastFragmentExists = (lastFragment != null);
            // A fragment already added under this tag is reattached instead of a new one being
            // created.
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null)
                wasSelected = true;
            if (!wasSelected) {
                switch (index) {
                    case MAIN_FRAGMENT_TYPE:
                    case MESSAGES_FRAGMENT_TYPE:
                    case FORUMS_FRAGMENT_TYPE:
                    case MARKS_FRAGMENT_TYPE:
                        fragment = new SearchResultFragment();
                        break;
                    default:
                        fragment = null;
                        break;
                }
            }
            // Callbacks are set on every launch, reattached fragments included. A reported string
            // selects a tab and an action notifies the owner, both only while the activity is
            // alive.
            if (fragment != null) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).setStringCallback(new BaseFragment.StringCallback() {
                        @Override
                        public void onResult(String result) {
                            if (BaseActivity.isAlive(activity))
                                selectTab(result);
                        }
                    });
                    ((BaseFragment) fragment).setActionCallback(new BaseFragment.ActionCallback() {
                        @Override
                        public void onAction() {
                            if (BaseActivity.isAlive(activity))
                                notifyChanged();
                        }
                    });
                }
                Bundle args = new Bundle();
                BundleUtils.putInt(args, "search_fragment_type", index);
                if (defaultElement != null) {
                    String pageStringId = String.format("%d%s%d", defaultElement.getElementType(), Character.valueOf(':'), defaultElement.getElementId());
                    BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", pageStringId);
                }
                if (data != null) {
                    for (Map.Entry<String, String> set :
                            data.entrySet()) {
                        BundleUtils.putString(args, set.getKey(), set.getValue());
                    }
                }
                fragment.setArguments(args);
            }
            if (fragment != null) {
                // The current fragment is detached rather than removed, so a later launch can find
                // it by tag and attach it again.
                fm = fragmentManager.beginTransaction();
                if (lastFragmentExists) {
                    fm.detach(lastFragment);
                }
                if (!wasSelected) {
                    fm.add(containerId, fragment, tag);
                    fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    fm.attach(fragment);
                }
                fm.addToBackStack(BaseActivity.getBackStackName(tag, doTransition));
                fm.commit();
                // Runs the transaction at once, so the new fragment is in the container as soon as
                // this method returns, for example for getCurrentFragment.
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.warn("GSA", "launchFragment exception " + e.getMessage());
        }
    }

    /**
     * setupTabs must come first so that the adapter and the history exist before the start page is
     * shown. The hash of query and checkbox is used only on the FragmentManager path; in pager
     * mode the pages get them through SearchPageInfo.
     */
    private void init() {
        setupTabs();
        HashMap<String, String> hash = new HashMap<>();
        int pageType = initialType;
        if (initialSearch.length() > 0)
            hash.put("search_fragment_search_string", initialSearch);
        if (initialCheckbox.length() > 0)
            hash.put("search_fragment_checkbox_string", initialCheckbox);
        if (usePager) {
            // currentPage is set to the target before the switch, so any onPageSelected this
            // causes pushes the start page itself; goBack skips such entries.
            currentPage = pageType;
            viewPager.setCurrentItem(pageType, true);
        } else
            launchFragment(getTabLabel(pageType), 0, hash, true);
    }

    /**
     * Has to be called once the views exist, because init and with it the whole tab setup run only
     * from here. The views not needed in the current mode may be null.
     */
    public void attachViews(TabHost tabHost, LinearLayout tabs, HorizontalScrollView scroller, TabLayout layout, ViewPager2 pager) {
        this.tabHost = tabHost;
        this.tabsLayout = tabs;
        this.tabsScroll = scroller;
        this.tabLayout = layout;
        this.viewPager = pager;
        init();
    }

    public void notifyChanged() {
        if (callback != null)
            callback.onChanged();
    }

    /**
     * Screen width changes with configuration, so the tab widths are computed again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        invalidateTabsWidth();
    }

    /**
     * Drops the top history entry. An empty but non-null stack makes Stack.pop throw
     * EmptyStackException, which is not caught here.
     */
    public void popHistory() {
        if (pageHistory != null) {
            pageHistory.pop();
        }
    }

    /**
     * Returns true only when a page other than the one shown was popped from history and selected.
     * An empty history, a missing pager or a history of only the shown page gives false.
     */
    public boolean goBack() {
        if (usePager) {
            if ((pageHistory == null) || (pageHistory.size() == 0))
                return false;
            if (viewPager == null)
                return false;

            // suppress the history push from the page change triggered below
            pendingHistoryPush = false;
            try {
                Integer id = pageHistory.pop();
                // entries of the page shown (the start page, the pager's first selection) lead nowhere
                while (id != null && (id < 0 || id == viewPager.getCurrentItem()) && !pageHistory.isEmpty())
                    id = pageHistory.pop();
                // Example: with history [0,2,2] and page 2 shown, the two 2s are skipped and 0 is
                // selected. With [2] only, the loop ends on 2 and the method falls through to
                // false.
                if (id != null && id >= 0 && id != viewPager.getCurrentItem()) {
                    viewPager.setCurrentItem(id, true);
                    return true;
                }
                // Re-armed here because no page change follows when no other page was found.
                pendingHistoryPush = true;
            } catch (Exception ignored) {
            }
            return false;
        } else
            return false;
    }

    /**
     * Writes everything needed to rebuild the screen: the current type, the query, the checkbox
     * string (falling back to the initial one), the default element and the page history. A null
     * bundle is ignored.
     */
    public void saveState(Bundle outState) {
        if (outState == null)
            return;
        BundleUtils.putInt(outState, "global_search_type", getSearchType());
        BundleUtils.putString(outState, "global_search_string", getSearchString());
        BundleUtils.putString(outState, "global_checkbox_string", getCheckboxString(initialCheckbox));
        if (defaultElement != null)
            BundleUtils.putString(outState, "GLOBAL_SEARCH_DEFAULT_ELEMENT", AttachmentBase.toStorageKey(defaultElement));
        BundleUtils.putString(outState, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.formatIntStack(pageHistory));
    }

    public String getTitle() {
        return currentTitle;
    }

    /**
     * The fallback is returned unchanged when there is no current SearchResultFragment; otherwise
     * the fragment gets it as its own default.
     */
    public String getCheckboxString(String defaultResult) {
        String checkboxString = defaultResult;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof SearchResultFragment)
                checkboxString = ((SearchResultFragment) fragment).getCheckboxString(checkboxString);
        }
        return checkboxString;
    }

    /**
     * Gives an empty string when the current fragment is missing or is not a SearchResultFragment.
     */
    public String getSearchString() {
        String searchString = "";
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof SearchResultFragment) {
                searchString = ((SearchResultFragment) fragment).getSearchString();
            }
        }
        return searchString;
    }

    /**
     * Maps a type to its localized tab label; unknown types give the elements label. This is the
     * same label format that launchFragment and selectTab compare against.
     */
    public String getTabLabel(int type) {
        int labelId = R.string.action_global_search_elements;
        switch (type) {
            case MAIN_FRAGMENT_TYPE:
                labelId = R.string.action_global_search_elements;
                break;
            case MESSAGES_FRAGMENT_TYPE:
                labelId = R.string.action_global_search_messages;
                break;
            case FORUMS_FRAGMENT_TYPE:
                labelId = R.string.action_global_search_forums;
                break;
            case MARKS_FRAGMENT_TYPE:
                labelId = R.string.action_global_search_marks;
                break;
        }
        return activity.getString(labelId);
    }

    /**
     * The WidthProvider, when present, overrides the activity's screen size.
     */
    public int getScreenWidth() {
        if (widthProvider != null)
            return widthProvider.getWidth();
        else
            return activity.getScreenSize().x;
    }

    /**
     * In pager mode with the ViewPager2 and the adapter present, it returns the adapter's item at
     * the current position, or null if that lookup or the cast fails. Without them it falls
     * through to whatever fragment sits in the container.
     */
    private Fragment getCurrentFragment() {
        if (usePager) {
            if (viewPager != null) {
                if (pagerAdapter != null) {
                    Fragment fragment = null;
                    try {
                        fragment = (SearchResultFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                    } catch (Exception e) {
                    }
                    return fragment;
                }
            }
        }

        Fragment fragment = null;
        getFragmentManager();
        if (fragmentManager != null)
            fragment = fragmentManager.findFragmentById(containerId);
        return fragment;
    }

    /**
     * The first non-null manager is cached. With a null provider the field stays null, and every
     * call tries again.
     */
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null) {
            if (fragmentManagerProvider != null)
                fragmentManager = fragmentManagerProvider.getFragmentManager();
        }
        return fragmentManager;
    }

    public String getCurrentFragmentName() {
        return BaseFragment.describeFragment(getCurrentFragment());
    }

    /**
     * In pager mode the type is the current position, which is why types 0 to 3 must match
     * positions, or 0 without a pager view. Otherwise it is the searchType of the fragment in the
     * container, or -1.
     */
    public int getSearchType() {
        if (usePager) {
            if (viewPager != null)
                return viewPager.getCurrentItem();
            return 0;
        } else {
            int searchType = -1;
            getFragmentManager();
            if (fragmentManager != null) {
                Fragment fragment = fragmentManager.findFragmentById(containerId);
                if (fragment != null) {
                    if (fragment instanceof SearchResultFragment)
                        searchType = ((SearchResultFragment) fragment).searchType;
                }
            }
            return searchType;
        }
    }

    /**
     * Exact match against the added labels. It returns an empty string for null, empty or unknown
     * names, and callers test for that length.
     */
    private String findTag(String fragmentName) {
        if ((fragmentName != null) && (fragmentName.length() > 0))
            for (int i = 0; i < tabTags.size(); i++) {
                String tag = tabTags.get(i);
                if (fragmentName.equals(tag)) return tag;
            }
        return "";
    }

    @Override
    public void onClick(View view) {

    }
}
