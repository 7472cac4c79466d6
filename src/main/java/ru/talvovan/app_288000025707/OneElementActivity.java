/*
 * Shows one element, identified by a category id and an element id, in a tabbed pager with its own
 * action bar header and options menu. onCreate sets the layout, then initialize reads the start
 * parameters, looks the element up in ContactRepository, builds one ElementDescriptor per tab plus
 * the tab and action lists, and hands them, with view references and callback objects, to an
 * ElementTabsController. Many later calls are delegated to that controller and fall back to
 * BaseActivity when it is null or reports the call unhandled: back navigation, menu visibility and
 * clicks, messages, search, state saving and new intents. The is...Shown checks test the type of
 * the controller's current fragment and feed the notify filters, menu ticks and controller
 * callbacks. The element ids, the looked-up element and the controller are set once by initialize
 * and shared by the rest.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.contacts.BaseFragment;
import app.contacts.ChatBaseFragment;
import app.contacts.ElementInfoFragment;
import app.contacts.OneElementMarksFragment;
import app.contacts.OneElementMessagesFragment;
import app.contacts.OtherUserPublicFilesFragment;

import contacts.AttachmentBase;
import contacts.ContactRepository;

import app.adapters.ElementPagerAdapter;

import app.counters.ComplexSchemeSettings;
import app.counters.ElementCounters;

import app.contacts.ui.ActivityResultHelper;
import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.FeatureFlags;
import app.contacts.ui.MenuItemModel;
import app.contacts.ui.ViewUtils;

import app.panels.ElementMarksController;
import app.panels.ElementTabsController;
import app.panels.PublicFilesPresenter;
import app.panels.ScreenMetrics;

import text.StringUtils;

import com.google.android.material.tabs.TabLayout;

import log.ActionCodes;
import log.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000025707.utils.VerticalViewPager;
import session.ElementSync;

/**
 * Activity для работы с одним элементом.
 * <br>Показывает вкладки элемента (сообщения, лента, публичные файлы, заметки, информация)
 * в пейджере и собственную панель действий.
 */
public class OneElementActivity extends BaseActivity implements View.OnClickListener {
    /** id элемента */
    private int elementId = -1;
    /** id категории элемента */
    private int categoryId = -1;
    /** Представление с табами и различными типами страниц с конкретным элементом */
    public ElementTabsController elementController;
    /** Для работы с различными типами страниц с конкретным элементом (сообщения с сотрудником или группой,
     * форум, заметки, информация) */
    FragmentManager fragmentManager = null;
    /** Пейджер со вкладками элемента */
    private ViewPager2 viewPager = null;
    /** Тег текущего элемента для контроллера вкладок */
    private String elementTag = "";
    /** Текущий элемент */
    private AttachmentBase element = null;
    /**
     * Получает элемент на основании <no_translate>elementId</no_translate> и
     * <no_translate>categoryId</no_translate>. Если идентификаторы неверны, будет <no_translate>null</no_translate>.
     */
    private void updateElement() {
        // Both ids must be non-negative, otherwise the element is cleared to null without a
        // repository lookup. In initialize a null element ends in finish() before the controller
        // is built.
        element = isValidElement() ? ContactRepository.findElement(elementId, categoryId) : null;
    }
    /**
     * Returns false for a null bundle. A missing key also gives false through the default passed
     * to BundleUtils.
     */
    private boolean readBoolean(
            Bundle bundle,
            String key) {
        boolean result = false;
        if (bundle != null) {
            result = BundleUtils.getBoolean(bundle, key, false);
        }
        return result;
    }
    /**
     * Returns -1 for a null bundle or a missing key. Callers treat negative values as not set; for
     * example, forum ids reach pagerParams only when both of a pair are at least 0.
     */
    private int readInt(
            Bundle bundle,
            String key) {
        int result = -1;
        if (bundle != null) {
            result = BundleUtils.getInt(bundle, key, -1);
        }
        return result;
    }
    /**
     * Returns an empty string for a null bundle and uses an empty string as the default for a
     * missing key.
     */
    private String readString(
            Bundle bundle,
            String key) {
        String result = "";
        if (bundle != null) {
            result = BundleUtils.getString(bundle, key, "");
        }
        return result;
    }
    /** Флаг, указывающий что Activity уже инициализирована */
    private boolean initialized = false;
    /**
     * Runs at most once per activity instance. The initialized flag is set only at the very end,
     * after the controller is built and the first fragment is launched, so an early return for a
     * missing element leaves it false.
     */
    private void initialize(Bundle bundle) {
        if (initialized) {
            return;
        }
        // The ids are reset first so that a null bundle leaves both at -1. isValidElement then
        // rejects them and the activity finishes.
        elementId = -1;
        categoryId = -1;
        HashMap<String, String> pagerParams = new HashMap<>();
        ArrayList<String> tabFragments = null;
        ArrayList<String> actionOptions = null;
        HashMap<Integer, ElementPagerAdapter.ElementDescriptor> elementDescriptors = null;
        String startFragmentStr = null;
        // Defaults to true for a fresh launch. saveState writes false under the same key, so a
        // recreated activity passes false to launchFragment.
        boolean startIsFirstLaunch = true;
        boolean ufp = false;
        boolean uso = false;
        String pagerHistoryTag = "";
        if (bundle != null) {
            startIsFirstLaunch = BundleUtils.getBoolean(bundle, "one_element_first_launch", true);
            // The parsed pair holds the category id in first and the element id in second.
            // initialize, onNewIntent and saveState all rely on this order.
            DebugLog.IdPair selAvatarKey = AttachmentBase.parseElementKey(BundleUtils.getString(bundle, "bundle_param_element", ""));
            categoryId = selAvatarKey.first;
            elementId = selAvatarKey.second;
            startFragmentStr = BundleUtils.getString(bundle, "one_element_start_fragment", "");
            if (isValidElement()) {
                updateElement();
            }
            // Category 2 takes a separate path below: no descriptors, tab list or action list are
            // built, and the controller receives null for all three.
            boolean startElementIsRobot = categoryId == 2;
            // uso means the element has a forum. It decides whether feed_tab is added and is
            // passed to the controller. It is false when the element was not found.
            uso = (element != null) ? element.hasForum() : false;
            // ufp needs both the global feature flag and per-element support from BaseActivity. It
            // gates the public files tab and is also passed to the controller.
            if (FeatureFlags.isPublicFilesEnabled() && BaseActivity.supportsPublicFiles(elementId, categoryId)) {
                ufp = true;
            } else {
                ufp = false;
            }
            BundleUtils.copyExtraToMap(bundle, pagerParams, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
            {
                // pagerParams receives the key rebuilt from the parsed ids rather than the raw
                // extra string. The three descriptors below get the same string.
                String selElementStr = AttachmentBase.formatElementKey(categoryId, elementId);
                pagerParams.put("bundle_param_element", selElementStr);
                String otherElementStr = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
                DebugLog.IdPair wpElAvUniqueKey = AttachmentBase.parseElementKey(otherElementStr);
                // A missing extra is read as null, so the parsed result is checked for null. Both
                // parts must be above zero here, which is stricter than isValidElement, which also
                // accepts 0.
                if (wpElAvUniqueKey != null && wpElAvUniqueKey.first > 0 && wpElAvUniqueKey.second > 0) {
                    pagerParams.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", AttachmentBase.formatElementKey(wpElAvUniqueKey.first, wpElAvUniqueKey.second));
                }
                if (startElementIsRobot) {
                    tabFragments = null;
                } else {
                    // Descriptors are keyed 0 to 3: forum/feed, public files, marks and info.
                    // tabFragments lists the tab ids in the order they are added; actionOptions
                    // lists the tabs that are also offered as actions.
                    elementDescriptors = new HashMap<>();
                    tabFragments = new ArrayList<>();
                    actionOptions = new ArrayList<>();
                    // The forum start position is read as four ints, each -1 when absent. The
                    // search string defaults to empty.
                    int start_forum_msg_ser_id = readInt(bundle, "forum_msg_ser_id");
                    int start_forum_msg_num_id = readInt(bundle, "forum_msg_num_id");
                    int start_forum_msg_root_ser_id = readInt(bundle, "forum_msg_root_ser_id");
                    int start_forum_msg_root_num_id = readInt(bundle, "forum_msg_root_num_id");
                    String start_forum_msg_search = readString(bundle, "forums_start_search_string");
                    ElementPagerAdapter.ElementDescriptor ed_forum = new ElementPagerAdapter.ElementDescriptor(
                            false, selElementStr, startFragmentStr, "", "", -1, start_forum_msg_ser_id, start_forum_msg_num_id, start_forum_msg_root_ser_id, start_forum_msg_root_num_id, start_forum_msg_search);
                    ed_forum.tabId = "feed_tab";
                    ed_forum.scrollToMsgFromMark = readBoolean(bundle, "scroll_to_msg_from_corresponding_mark");
                    // Each id pair is forwarded only as a whole. For example, ser id 5 with num id
                    // -1 forwards neither value, so the fragment never sees half a position.
                    if (ed_forum.forumMsgSerId >= 0 && ed_forum.forumMsgNumId >= 0) {
                        pagerParams.put("forum_msg_ser_id", String.valueOf(ed_forum.forumMsgSerId));
                        pagerParams.put("forum_msg_num_id", String.valueOf(ed_forum.forumMsgNumId));
                    }
                    if (ed_forum.forumRootSerId >= 0 && ed_forum.forumRootNumId >= 0) {
                        pagerParams.put("forum_msg_root_ser_id", String.valueOf(ed_forum.forumRootSerId));
                        pagerParams.put("forum_msg_root_num_id", String.valueOf(ed_forum.forumRootNumId));
                    }
                    // readString defaults to an empty string, so an absent forum search is usually
                    // forwarded as an empty entry rather than skipped.
                    if (ed_forum.forumSearchString != null) {
                        pagerParams.put("forums_start_search_string", String.valueOf(ed_forum.forumSearchString));
                    }
                    {
                        // pagerParams holds only strings, so flags are stored as "true" or
                        // "false".
                        boolean start_is_default = BundleUtils.getBoolean(bundle, "from_default", false);
                        pagerParams.put("from_default", String.valueOf(start_is_default));
                        pagerParams.put("scroll_to_msg_from_corresponding_mark", String.valueOf(ed_forum.scrollToMsgFromMark));
                    }
                    // messages_tab is added first, and feed_tab follows only when the element has
                    // a forum. The forum descriptor itself sits at key 0 either way.
                    elementDescriptors.put(0, ed_forum);
                    tabFragments.add("messages_tab");
                    if (uso) {
                        tabFragments.add("feed_tab");
                        actionOptions.add("feed_tab");
                    }
                    // The marks start state comes from the bundle: reminder to open, search text
                    // and folder id. Absent values are an empty string or -1.
                    String start_mark_try_open_reminder = readString(bundle, "marks_try_open_reminder");
                    String start_mark_search = readString(bundle, "marks_search_string");
                    int start_mark_folder_id = readInt(bundle, "marks_folder_id");
                    ElementPagerAdapter.ElementDescriptor ed_marks = new ElementPagerAdapter.ElementDescriptor(
                            false, selElementStr, startFragmentStr, start_mark_try_open_reminder, start_mark_search, start_mark_folder_id, -1, -1, -1, -1, "");
                    // Unlike the forum ids, the three start-mark ids are forwarded
                    // unconditionally, so an absent value reaches the fragment as the string "-1".
                    ed_marks.startMarkIncrementId = readInt(bundle, "start_mark_increment_id");
                    ed_marks.startMarkSerId = readInt(bundle, "start_mark_ser_id");
                    ed_marks.startMarkNumId = readInt(bundle, "start_mark_num_id");
                    pagerParams.put("marks_try_open_reminder", ed_marks.tryOpenReminder);
                    pagerParams.put("marks_search_string", ed_marks.searchString);
                    pagerParams.put("marks_folder_id", String.valueOf(ed_marks.folderId));
                    pagerParams.put("start_mark_increment_id", String.valueOf(ed_marks.startMarkIncrementId));
                    pagerParams.put("start_mark_ser_id", String.valueOf(ed_marks.startMarkSerId));
                    pagerParams.put("start_mark_num_id", String.valueOf(ed_marks.startMarkNumId));
                    // The public files descriptor gets no start fragment. Its mode is fixed at 1,
                    // and its three URLs come from the extras with a null default.
                    ElementPagerAdapter.ElementDescriptor ed_public_files = new ElementPagerAdapter.ElementDescriptor(
                            false, selElementStr, "", "", "", -1, -1, -1, -1, -1, "");
                    ed_public_files.publicFilesMode = 1;
                    ed_public_files.publicFilesStartUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                    ed_public_files.publicFilesCurrentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                    ed_public_files.publicFilesTopParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
                    // HashMap accepts null values, so absent URLs are stored as null entries
                    // rather than left out.
                    pagerParams.put("WEBDAV_USER_PUBLIC_FILES_START_URL", ed_public_files.publicFilesStartUrl);
                    pagerParams.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", ed_public_files.publicFilesCurrentUrl);
                    pagerParams.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", ed_public_files.publicFilesTopParentUrl);
                    ElementPagerAdapter.ElementDescriptor ed_info = new ElementPagerAdapter.ElementDescriptor(
                            false, selElementStr, startFragmentStr, "", "", -1, -1, -1, -1, -1, "");
                    pagerHistoryTag = BundleUtils.getString(bundle, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
                    ed_public_files.tabId = "public_files_tab";
                    elementDescriptors.put(1, ed_public_files);
                    // The public files descriptor is stored at key 1 in every non-category-2 case.
                    // Its tab and action appear only when tabs are not simplified and ufp is true.
                    if (!ElementSync.isTabsSimplified() && ufp) {
                        tabFragments.add("public_files_tab");
                        actionOptions.add("public_files_tab");
                    }
                    // The marks tab is always added to tabFragments for non-category-2 elements.
                    // It is offered as an action only when tabs are not simplified.
                    ed_marks.tabId = "marks_tab";
                    elementDescriptors.put(2, ed_marks);
                    tabFragments.add("marks_tab");
                    if (!ElementSync.isTabsSimplified()) {
                        actionOptions.add("marks_tab");
                    }
                    // Info is added last to both lists. For example, with a forum, public files
                    // allowed and tabs not simplified, the tabs are messages, feed, public files,
                    // marks and info, and the actions are feed, public files, marks and info.
                    ed_info.tabId = "info_tab";
                    elementDescriptors.put(3, ed_info);
                    tabFragments.add("info_tab");
                    actionOptions.add("info_tab");
                }
            }
        }
        // finish() only schedules the close, so execution continues. With invalid ids the element
        // was never looked up and is still null, so the check below returns.
        if (!isValidElement()) {
            AppLog.warn("OEA", String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", String.valueOf(elementId), categoryId));
            finish();
        }
        // This also covers valid ids that the repository does not know. The return keeps views and
        // the controller from being built around a null element.
        if (element == null) {
            AppLog.warn("OEA", "!!!element==null!!! bundle=" + BundleUtils.toDebugString(bundle));
            finish();
            return;
        }
        DebugLog.registerElement(element);
        // The tag combines both ids; for example, category 1 and element 42 give
        // "one_element=1:42".
        elementTag = String.format("one_element=%d:%d", categoryId, elementId);
        viewPager = null;
        // The pager and the views below are looked up in the layout that onCreate sets before
        // calling initialize.
        viewPager = findViewById(R.id.activityOneElementPagerViewPager);
        VerticalViewPager.configure(viewPager);
        ViewPager2 pager = viewPager;
        TabLayout tabLayout = findViewById(R.id.activityOneElementPagerTabLayout);
        LinearLayout ll_tab_app = findViewById(R.id.activityOneElementPagerOpenAppLayout);
        TextView tv_tab_app = findViewById(R.id.activityOneElementPagerOpenAppCaption);
        LinearLayout popup_edit_text_layout = findViewById(R.id.oneElementPopupEditTextLayout);
        EditText popup_edit_text = findViewById(R.id.oneElementPopupEditText);
        LinearLayout popup_edit_text_bottom_layout = findViewById(R.id.oneElementPopupEditTextBottomLayout);
        {
            // The positional callbacks answer from this activity's state. They supply header click
            // handling, a lazily cached fragment manager, the screen width, a chat-shown check,
            // per-tab enablement, unread-in-chat, and messages-, marks- and info-shown checks.
            // They are followed by the pager, tab layout, start tab index, descriptors, tab and
            // action lists, history tag, both feature booleans and the popup edit views.
            elementController = new ElementTabsController(
                    this,
                    null,
                    element,
                    elementTag,
                    R.id.oneElementFragmentContent,
                    null,
                    null,
                    ll_tab_app,
                    tv_tab_app,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The header back button goes to onBackIconClick. A click on any of
                            // the four name or layout areas opens the info tab, unless info is
                            // already shown, so a repeated tap does not relaunch it.
                            if (view != null) {
                                int id = view.getId();
                                if (id == R.id.AppBarBackBtn) {
                                    onBackIconClick();
                                } else if (id == R.id.AppBarUserClickableLayout ||
                                        id == R.id.AppBarUserLeftLayout ||
                                        id == R.id.AppBarUserName ||
                                        id == R.id.AppBarUserRightLayout) {
                                    if (!isInfoShown()) {
                                        elementController.launchFragment(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), null, false);
                                    }
                                }
                            }
                        }
                    },
                    new ElementTabsController.FragmentManagerProvider() {
                        @Override
                        public FragmentManager getFragmentManager() {
                            // The support fragment manager is fetched on first request and then
                            // reused from the field.
                            if (OneElementActivity.this.fragmentManager == null) {
                                OneElementActivity.this.fragmentManager = OneElementActivity.this.getSupportFragmentManager();
                            }
                            return OneElementActivity.this.fragmentManager;
                        }
                    },
                    new ElementTabsController.WidthProvider() {
                        @Override
                        public int getWidth() {
                            return OneElementActivity.this.getScreenSize().x;
                        }
                    },
                    new ElementTabsController.AvailabilityChecker(){
                        @Override
                        public boolean isAvailable() {
                            return isChatShown();
                        }
                    },
                    new ElementTabsController.ActionEnabledChecker() {
                        @Override
                        public boolean isEnabled(int tabIndex) {
                            // Tab index 0 is enabled only when the element has a forum. Every
                            // other index is enabled, and all indexes are enabled while the
                            // element is null.
                            boolean enabled = true;
                            if (element != null) {
                                switch (tabIndex) {
                                    case 0:
                                        enabled = element.hasForum();
                                        break;
                                    default:
                                        enabled = true;
                                        break;
                                }
                            }
                            return enabled;
                        }
                    },
                    new ElementTabsController.AvailabilityChecker(){
                        @Override
                        public boolean isAvailable() {
                            return hasUnreadInChat();
                        }
                    },
                    new ElementTabsController.AvailabilityChecker(){
                        @Override
                        public boolean isAvailable() {
                            return isMessagesShown();
                        }
                    },
                    new ElementTabsController.AvailabilityChecker(){
                        @Override
                        public boolean isAvailable() {
                            return isMarksShown();
                        }
                    },
                    new ElementTabsController.AvailabilityChecker(){
                        @Override
                        public boolean isAvailable() {
                            return isInfoShown();
                        }
                    },
                    this,
                    pager,
                    tabLayout,
                    getStartTabIndex(startFragmentStr),
                    elementDescriptors,
                    tabFragments,
                    actionOptions,
                    pagerHistoryTag,
                    ufp,
                    uso,
                    popup_edit_text_layout,
                    popup_edit_text,
                    popup_edit_text_bottom_layout
            );
            // The pager is set up before launchFragment below selects the starting tab.
            elementController.setupPager(null, -1);
        }
        // A non-empty start fragment caption is launched as given. An empty or null one falls back
        // to the info caption, so a bare launch opens the info tab.
        if (startFragmentStr != null &&
                startFragmentStr.length() > 0) {
            elementController.launchFragment(startFragmentStr, pagerParams, startIsFirstLaunch);
        } else {
            elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), pagerParams, startIsFirstLaunch);
        }
        // The header is built only after the controller exists, because
        // invalidateActionBarForActivity binds header views to it and uses it as their click
        // listener.
        invalidateActionBarForActivity();
        initialized = true;
    }
    /**
     * Maps a start fragment caption to a tab index by comparing it with localized string
     * resources. Category 2 uses its own caption set with indices 0, 1, 3 and 4; other categories
     * use 0, 2 and 3. For example, the action_element_marks caption gives 2, matching descriptor
     * key 2. An empty, null or unmatched caption gives 0.
     */
    public int getStartTabIndex(String startFragmentStr) {
        int startFragment = 0;
        if (startFragmentStr != null &&
                startFragmentStr.length() != 0) {
            boolean startElementIsRobot = categoryId == 2;
            if (startElementIsRobot) {
                if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                    startFragment = 0;
                } else if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                    startFragment = 1;
                } else if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                    startFragment = 3;
                } else if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                    startFragment = 4;
                } else if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_reminders_with_user))) {
                    startFragment = 0;
                }
            } else {
                if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_element_forums))) {
                    startFragment = 0;
                } else if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_element_marks))) {
                    startFragment = 2;
                } else if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_element_info))) {
                    startFragment = 3;
                } else if (startFragmentStr.equals(StringUtils.getString(this, R.string.action_element_messages))) {
                    startFragment = 0;
                }
            }
        } else {
            startFragment = 0;
        }
        return startFragment;
    }
    public boolean isCurrentElement(int categoryId, int elementId) {
        // Both ids must match; the same element id in another category is a different element.
        return (this.categoryId == categoryId && this.elementId == elementId);
    }
    public boolean isSameElement(int categoryId, int elementId) {
        return (this.categoryId == categoryId && this.elementId == elementId);
    }
    @Override
    public void onBackPressed() {
        // An open search overlay consumes the back press first. Next the controller may navigate
        // back within its tabs, and only when neither handles it does the default back behaviour
        // run.
        boolean processed = (searchOverlay != null && searchOverlay.getVisibility() == View.VISIBLE);
        if (processed) {
            closeSearch();
        } else {
            processed = elementController != null ?
                    elementController.navigateBack() : false;
            if (!processed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
    }
    public boolean isValidElement() {
        // Zero is accepted as a valid id; only negative values, such as the -1 defaults, are
        // rejected.
        return (categoryId >= 0 && elementId >= 0);
    }

    @Override
    public void setTabsEnabled(
            boolean visible) {
        if (elementController != null) {
            // The visibility flag is forwarded to the controller as a fragment mode switch.
            elementController.updateFragmentMode(visible);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Only a chat fragment consumes the back key here. Any other current fragment, or no
        // controller, returns false.
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null && secFragment instanceof ChatBaseFragment) {
                ((ChatBaseFragment) secFragment).onBackKeyPressed();
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateActionBarForActivity() {
        // When no custom action bar is shown yet, this replaces the default bar with an inflated
        // element header, hides the back button, draft and typing indicators, and binds the views
        // to the controller. Setting the custom bar as shown makes later calls skip the build and
        // only refresh.
        super.invalidateActionBarForActivity();
        if (!hasCustomActionBar()) {
            if (defaultActionBarView != null && actionBarContainer != null && actionBarView != null) {
                defaultActionBarView.setVisibility(View.GONE);
                // Old children are removed first so that building the header again does not stack
                // a second copy.
                actionBarContainer.removeAllViews();
                View appBar = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickableLayout = appBar.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = appBar.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = appBar.findViewById(R.id.AppBarUserRightLayout);
                ((ImageButton) appBar.findViewById(R.id.AppBarBackBtn)).setVisibility(View.GONE);
                ImageView userPhoto = appBar.findViewById(R.id.AppBarUserPhoto);
                ImageView userStatus = appBar.findViewById(R.id.AppBarUserStatus);
                ImageView draftImg = appBar.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmAnimation = appBar.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingAnimation = appBar.findViewById(R.id.AppBarUserTypingAnimation);
                draftImg.setVisibility(View.GONE);
                typingAnimation.setVisibility(View.GONE);
                TextView userName = appBar.findViewById(R.id.AppBarUserName);
                ViewUtils.applyTypeface(userName);
                ViewUtils.setTextSize(userName, ScreenMetrics.getTitleTextSize());
                // Bold is applied on top of the typeface set by applyTypeface, so that face is
                // kept.
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                userName.setOnClickListener(elementController);
                TextView exStatus = appBar.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTypeface(exStatus);
                ViewUtils.setTextSize(exStatus, ScreenMetrics.getSubtitleTextSize());
                // Five dp are converted to pixels for the current density and used as horizontal
                // padding.
                int paddingLeft = ViewUtils.dpToPx(5.0F, this);
                int paddingRight = ViewUtils.dpToPx(5.0F, this);
                actionBarView.setPadding(paddingLeft, 0, paddingRight, 0);
                if (clickableLayout != null) {
                    clickableLayout.setOnClickListener(elementController);
                }
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(elementController);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(elementController);
                    rightLayout.setVisibility(View.GONE);
                }
                actionBarContainer.addView(appBar);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(paddingLeft, 0, 0, 0);
                if (elementController != null) {
                    // The controller receives the header views so it can fill in photo, status,
                    // name and indicators. It is marked active and refreshed right away.
                    elementController.bindHeaderViews(null, userPhoto, userStatus, draftImg, alarmAnimation, typingAnimation,
                            clickableLayout, leftLayout, rightLayout, userName, exStatus);
                    elementController.setActive(true);
                    elementController.refresh();
                } else {
                    DebugLog.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            // This runs whenever no custom bar was present, even when the container views were
            // null and nothing was built, so later calls do not try to build it again.
            setCustomActionBarShown(true);
        }
        // The refresh runs on every call, not just when the header is built, so the name and
        // status follow the current element state.
        if (elementController != null) {
            elementController.refresh();
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        // The container is re-measured and redrawn after its children change.
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public boolean shouldNotifyChat(int elementId, int categoryId) {
        // The notification is suppressed only when a chat fragment is showing this same element.
        // For example, chat shown for element 7 in category 1 suppresses 7/1 but not 8/1.
        if (!isChatShown())
            return true;
        return (elementId != this.elementId || categoryId != this.categoryId);
    }

    @Override
    public boolean shouldNotifyInfo(int elementId, int categoryId) {
        // Same rule as the chat filter, keyed on the info fragment being shown.
        if (!isInfoShown())
            return true;
        return (elementId != this.elementId || categoryId != this.categoryId);
    }

    @Override
    public boolean shouldNotifyMarks(int elementId, int categoryId, int folderId) {
        // Suppressed only when the event is for this element and the marks fragment is showing the
        // same folder. Any other folder id, or no marks fragment, still notifies.
        if (elementId == this.elementId && categoryId == this.categoryId) {
            OneElementMarksFragment marksFragment = getMarksFragment();
            if (marksFragment == null)
                return true;
            return marksFragment.getFolderId() != folderId;
        }
        return true;
    }

    @Override
    public boolean shouldNotifyUserMessages(int userId) {
        // Suppressed only when the messages fragment is shown and userId equals this element id in
        // category 2.
        if (!isMessagesShown())
            return true;
        return (this.elementId != userId || this.categoryId != 2);
    }

    /**
     * Переключает пейджер на соседнюю страницу и обратно, чтобы перерисовать текущую вкладку.
     */
    @Override
    public void refreshPager() {
        if (viewPager != null) {
            // The pager steps back one page and returns without animation. At page 0 the previous
            // page is also 0, so both moves are no-ops and the fragment is not refreshed. For
            // example, page 2 goes to 1 and back to 2, then the current fragment is refreshed.
            int currentItem = viewPager.getCurrentItem();
            int previousItem = currentItem - 1;
            if (previousItem < 0) {
                previousItem = 0;
            }
            viewPager.setCurrentItem(previousItem, false);
            viewPager.setCurrentItem(currentItem, false);
            if (elementController != null && previousItem != currentItem) {
                elementController.refreshCurrentFragment();
                elementController.refreshCurrentFragment();
            }
        }
    }
    @Override
    public boolean handleMessage(android.os.Message msg) {
        // The base class gets the message first, and the controller sees only messages the base
        // left unprocessed.
        boolean processed = super.handleMessage(msg);
        if (!processed) {
            if (elementController != null) {
                processed = elementController.handleMessage(msg);
            } else {
                DebugLog.logMissing("elementRepresentationController", "element.handleMessage");
            }
        }
        return processed;
    }

    @Override
    public int getGlobalSearchType() {
        // While the marks fragment is current, the search type is 3; otherwise the base type is
        // used.
        if (elementController != null) {
            if (isMarksShown()) {
                return 3;
            }
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    @Override
    public String describeState() {
        // The state string is the activity name plus the current fragment's description, or "???"
        // when no controller exists.
        return String.format("OneElementActivity>%s",
                elementController != null ? BaseFragment.describeFragment(elementController.getCurrentFragment()) : "???");
    }

    @Override
    public String getOptionCaption(int objId) {
        // A non-null title from the controller wins; null falls back to the base caption.
        if (elementController != null) {
            String res = elementController.getActionTitle(objId);
            if (res != null) {
                return res;
            }
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.getOptionCaptionById");
        }
        return super.getOptionCaption(objId);
    }
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful mark edit with a positive increment id makes the marks fragment, if
        // current, adjust its filters so that mark becomes visible. Cancelled or failed edits are
        // ignored.
        if (requestCode == ElementMarksController.REQUEST_EDIT_MARK &&
                resultCode == RESULT_OK) {
            int markIncrementId = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            AppLog.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(markIncrementId));
            if (markIncrementId > 0 && elementController != null) {
                Fragment markFragment = elementController.getCurrentFragment();
                if (markFragment != null && markFragment instanceof OneElementMarksFragment) {
                    ((OneElementMarksFragment)markFragment).changeFiltersForMarkToBeVisible(markIncrementId);
                }
            }
        } else if (requestCode == PublicFilesPresenter.REQUEST_UPLOAD &&
                elementController != null) {
            // Upload results are handed to the public files presenter whatever the result code,
            // but only when the public files fragment is current.
            Fragment publicFilesFragment = elementController.getCurrentFragment();
            if (publicFilesFragment != null && publicFilesFragment instanceof OtherUserPublicFilesFragment) {
                ActivityResultHelper.handleActivityResult(
                        requestCode,
                        resultCode,
                        data,
                        ((OtherUserPublicFilesFragment)publicFilesFragment).presenter);
            }
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down and up events are checked; move events pass straight through.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_UP) {
            // While the controller's header is visible, a tap outside its container rectangle
            // closes search and is consumed. The rectangle is compared with raw screen
            // coordinates.
            if (elementController != null && elementController.isHeaderVisible()) {
                Rect containerRect = elementController.getContainerRect();
                if (containerRect != null) {
                    if (!containerRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        closeSearch();
                        return true;
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Показан ли сейчас фрагмент чата.
     */
    public boolean isChatShown() {
        // This check, and the four after it, test the type of the controller's current fragment.
        // They return false when there is no controller or no current fragment.
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null) {
                return secFragment instanceof ChatBaseFragment;
            }
        }
        return false;
    }
    public boolean isMarksShown() {
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null) {
                return secFragment instanceof OneElementMarksFragment;
            }
        }
        return false;
    }
    public boolean isMessagesShown() {
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null) {
                return secFragment instanceof OneElementMessagesFragment;
            }
        }
        return false;
    }
    public boolean isInfoShown() {
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null) {
                return (secFragment instanceof ElementInfoFragment);
            }
        }
        return false;
    }
    public boolean isPublicFilesShown() {
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null) {
                return secFragment instanceof OtherUserPublicFilesFragment;
            }
        }
        return false;
    }
    /** Видим ли пункт меню; в каждой группе пунктов показывается первый видимый. */
    public boolean isMenuOptionVisible(int optionId) {
        // Option ids form two groups, 10023/10025/10026 and 10027 to 10031. In each group only the
        // first id that isOptionVisible accepts is shown. For example, with 10023 rejected and
        // 10025 accepted, 10025 is shown and 10026 is hidden. 10032 and 10033 follow
        // isOptionVisible alone, and any other id, including 10024, returns false.
        if (!isOptionVisible(optionId)) {
            return false;
        }
        boolean visible = true;
        switch (optionId) {
            case 10023:
                visible = true;
                break;
            case 10025:
                visible = !isOptionVisible(10023);
                break;
            case 10026:
                visible = !isOptionVisible(10023) && !isOptionVisible(10025);
                break;
            case 10027:
                visible = true;
                break;
            case 10028:
                visible = !isOptionVisible(10027);
                break;
            case 10029:
                visible = !isOptionVisible(10027) && !isOptionVisible(10028);
                break;
            case 10030:
                visible = !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029);
                break;
            case 10031:
                visible = !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029) && !isOptionVisible(10030);
                break;
            case 10032:
            case 10033:
                visible = true;
                break;
            default:
                visible = false;
                break;
        }
        return visible;
    }
    /** Есть ли в группе видимые пункты меню выше данного. */
    public boolean hasVisibleOptionBefore(int optionId) {
        // True when an earlier member of the same group is visible. getOptionItem passes the
        // result as the checkable flag. Group heads and ids outside the groups give false.
        boolean enabled = false;
        switch (optionId) {
            case 10025:
                enabled = isOptionVisible(10023);
                break;
            case 10026:
                enabled = isOptionVisible(10025) || isOptionVisible(10023);
                break;
            case 10028:
                enabled = isOptionVisible(10027);
                break;
            case 10029:
                enabled = isOptionVisible(10028) || isOptionVisible(10027);
                break;
            case 10030:
                enabled = isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
                break;
            case 10031:
                enabled = isOptionVisible(10030) || isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
                break;
        }
        return enabled;
    }
    /** Есть ли в группе видимые пункты меню ниже данного. */
    public boolean hasVisibleOptionAfter(int optionId) {
        // True when a later member of the same group is visible. getOptionItem passes the result
        // as the blocked flag. Group tails and ids outside the groups give false.
        boolean blocked = false;
        switch (optionId) {
            case 10023:
                blocked = isOptionVisible(10025) || isOptionVisible(10026);
                break;
            case 10025:
                blocked = isOptionVisible(10026);
                break;
            case 10027:
                blocked = isOptionVisible(10028) || isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
                break;
            case 10028:
                blocked = isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
                break;
            case 10029:
                blocked = isOptionVisible(10030) || isOptionVisible(10031);
                break;
            case 10030:
                blocked = isOptionVisible(10031);
                break;
        }
        return blocked;
    }
    public boolean isMenuOptionChecked(int optionId) {
        // 10024 reflects the stored setting for this element and 10033 is always checked. 10027 to
        // 10031 mirror which fragment is current: messages, chat, public files, marks and info.
        // Other ids are unchecked.
        boolean checked = false;
        switch (optionId) {
            case 10024:
                checked = ComplexSchemeSettings.isEnabledFor(categoryId, elementId);
                break;
            case 10033:
                checked = true;
                break;
            case 10027:
                checked = isMessagesShown();
                break;
            case 10028:
                checked = isChatShown();
                break;
            case 10029:
                checked = isPublicFilesShown();
                break;
            case 10030:
                checked = isMarksShown();
                break;
            case 10031:
                checked = isInfoShown();
                break;
        }
        return checked;
    }
    @Override
    public boolean isOptionVisible(int optionId) {
        // The controller is asked first, and the base class decides when the controller cannot
        // handle the id.
        if (elementController != null) {
            boolean res = elementController.canHandleAction(optionId);
            if (!res) {
                res = super.isOptionVisible(optionId);
            }
            return res;
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.isOptionVisible");
            boolean res = super.isOptionVisible(optionId);
            return res;
        }
    }
    @Override
    public void reloadMarks() {
        if (elementController != null) {
            // Only a current marks fragment is reloaded; for any other tab the call does nothing.
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment instanceof OneElementMarksFragment) {
                ((OneElementMarksFragment) secFragment).reloadMarks();
            }
        }
    }
    @Override
    public boolean processOptionClick(int optionId) {
        // The controller handles the click first; when it is missing or declines, the base class
        // handles it.
        boolean processed = true;
        if (elementController != null) {
            processed = elementController.onActionClicked(optionId);
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.processOptionClick");
            processed = false;
        }
        if (!processed) {
            processed = super.processOptionClick(optionId);
        }
        return processed;
    }

    @Override
    public void closeSearch() {
        if (elementController != null) {
            // The controller's search bar is cleared before the base class closes its search
            // overlay.
            elementController.updateSearchBar(null, false, null, null);
        }
        super.closeSearch();
    }

    /**
     * Добавляет id пунктов меню этой Activity.
     * @param idsa &ndash; ссылка на <no_translate>ArrayList</no_translate>
     */
    @Override
    public void addOptionIds(ArrayList<Integer> idsa) {
        // A null list is ignored. Otherwise five ids are appended in order, with no check for
        // duplicates already in the list.
        if (idsa == null) {
            return;
        }
        idsa.add(10033);
        idsa.add(10023);
        idsa.add(10024);
        idsa.add(10025);
        idsa.add(10026);
    }

    /**
     * Описание пункта меню; для 10033 строится подменю переключения вкладок.
     * @param objId &ndash; идентификатор пункта меню
     */
    @Override
    public BaseActivity.OptionItem getOptionItem(int objId) {
        // Each of the ten ids gets visibility, checked, checkable and blocked flags from the
        // helpers above, plus a tick icon when checked. Id 10033 also gets a submenu: messages,
        // chat, public files (only when the element supports them), marks and info, each ticked
        // for the current fragment.
        BaseActivity.OptionItem menuItem;
        switch (objId) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033: {
                boolean visible = isMenuOptionVisible(objId);
                boolean checked = isMenuOptionChecked(objId);
                boolean checkable = hasVisibleOptionBefore(objId);
                boolean blocked = hasVisibleOptionAfter(objId);
                String iconName = checked ? "vmg_menu_tick" : null;
                boolean withSubMenu = false;
                ArrayList<MenuItemModel> subMenu = null;
                if (objId == 10033) {
                    String iconName1 = isMenuOptionChecked(10027) ? "vmg_menu_tick" : null;
                    String iconName2 = isMenuOptionChecked(10028) ? "vmg_menu_tick" : null;
                    String iconName3 = isMenuOptionChecked(10030) ? "vmg_menu_tick" : null;
                    String iconName4 = isMenuOptionChecked(10031) ? "vmg_menu_tick" : null;
                    // The submenu items are added in the order of the tab switch list; the public
                    // files entry is inserted between chat and marks.
                    MenuItemModel mim1 = new MenuItemModel(10027, false, false, true, iconName1, null, false, false);
                    MenuItemModel mim2 = new MenuItemModel(10028, false, true, true, iconName2, null, false, true);
                    MenuItemModel mim3 = new MenuItemModel(10030, false, true, true, iconName3, null, false, true);
                    MenuItemModel mim4 = new MenuItemModel(10031, false, true, false, iconName4, null, false, true);
                    subMenu = new ArrayList<>();
                    subMenu.add(mim1);
                    subMenu.add(mim2);
                    if (BaseActivity.supportsPublicFiles(elementId, categoryId)) {
                        String iconName5 = isMenuOptionChecked(10029) ? "vmg_menu_tick" : null;
                        MenuItemModel mim5 = new MenuItemModel(10029, false, true, true, iconName5, null, false, true);
                        subMenu.add(mim5);
                    }
                    subMenu.add(mim3);
                    subMenu.add(mim4);
                    withSubMenu = true;
                }
                menuItem = createOptionItem(
                        objId,
                        visible,
                        checkable,
                        blocked,
                        iconName,
                        subMenu,
                        false,
                        false,
                        withSubMenu, true
                );
                break;
            }
            default:
                // Ids outside the ten handled here are described by the base class.
                menuItem = super.getOptionItem(objId);
                break;
        }
        return menuItem;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (elementController != null) {
            // The tab widths are recalculated after rotation or resize, since the width callback
            // reads the screen size.
            elementController.updateTabsWidth();
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        long startTimeLog = DebugLog.logTiming("OEA.create>", 0);
        super.onCreate(bundle);
        // The layout must be set before initialize, which looks up the pager, tabs and popup
        // views. The bundle returned by getParams replaces the saved state from then on.
        setContentView(R.layout.activity_one_element_pager);
        bundle = getParams(bundle);
        initialize(bundle);
        DebugLog.logTiming("OEA.create<", startTimeLog);
    }

    /**
     * Открывает нужную вкладку по параметрам нового intent.
     * @param intent &ndash; переданный intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent only relaunches a fragment in the existing controller; this activity's
        // element ids and element stay unchanged. A fresh pagerParams map is built from the
        // intent, with the marks search forwarded only when non-empty, and the launch is treated
        // as a first launch.
        if (intent != null) {
            HashMap<String, String> pagerParams = new HashMap<>();
            DebugLog.IdPair selAvatarKey = AttachmentBase.parseElementKey(BundleUtils.getString(intent, "bundle_param_element", ""));
            int categoryId = selAvatarKey.first;
            String startFragmentStr = BundleUtils.getString(intent, "one_element_start_fragment", "");
            pagerParams.put("marks_try_open_reminder", BundleUtils.getString(intent, "marks_try_open_reminder", ""));
            String marksSearch = BundleUtils.getString(intent, "marks_search_string", "");
            if (marksSearch.length() > 0) {
                pagerParams.put("marks_search_string", marksSearch);
            }
            BundleUtils.copyExtraToMap(intent, pagerParams, "bundle_param_element");
            BundleUtils.copyExtraToMap(intent, pagerParams, "marks_folder_id");
            BundleUtils.copyExtraToMap(intent, pagerParams, "forum_msg_ser_id");
            BundleUtils.copyExtraToMap(intent, pagerParams, "forum_msg_num_id");
            BundleUtils.copyExtraToMap(intent, pagerParams, "forum_msg_root_ser_id");
            BundleUtils.copyExtraToMap(intent, pagerParams, "forum_msg_root_num_id");
            BundleUtils.copyExtraToMap(intent, pagerParams, "forums_start_search_string");
            if (elementController != null) {
                // As in initialize, an empty start fragment caption falls back to the info tab.
                if (startFragmentStr != null && startFragmentStr.length() > 0) {
                    elementController.launchFragment(startFragmentStr, pagerParams, true);
                } else {
                    elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), pagerParams, true);
                }
            } else {
                DebugLog.logMissing("elementRepresentationController", "element.onNewIntent");
            }
        }
    }
    @Override
    public void onResume() {
        // Timing is logged around the base resume to measure it.
        long startTimeLog = DebugLog.logTiming("OEA.resume>", 0);
        super.onResume();
        DebugLog.logTiming("OEA.resume<", startTimeLog);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // User interaction is forwarded only to a current chat fragment.
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null &&
                    secFragment instanceof ChatBaseFragment) {
                ((ChatBaseFragment)secFragment).onUserInteraction("onUserInteraction");
            }
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        // A null bundle is skipped. Otherwise first-launch is saved as false, the element key is
        // saved in the same format initialize parses, and the controller adds its own state.
        if (bundle == null) {
            return;
        }
        // An exception while writing stops the remaining writes without propagating to the caller.
        try {
            BundleUtils.putBoolean(bundle, "one_element_first_launch", false);
            String selAvatarStr = AttachmentBase.formatElementKey(categoryId, elementId);
            BundleUtils.putString(bundle, "bundle_param_element", selAvatarStr);
            if (elementController != null) {
                elementController.saveState(bundle, false);
            }
        } catch (Exception ignored_) {
        }
    }
    @Override
    public String getCurrentObjectLink() {
        if (elementController != null) {
            // The link is the controller's settings key, or an empty string when there is no
            // controller.
            return elementController.getSettingsKey();
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.getCurrentObjectLink");
            return "";
        }
    }

    @Override
    public int getForumUnreadCount() {
        // While chat for this element is shown and the element has unread chat messages, the badge
        // count drops by one, with a floor of 0. For example, a base of 3 gives 2, and a base of 0
        // gives -1, which is clamped to 0.
        int indPar = super.getForumUnreadCount();
        if (isChatShown() &&
                element != null) {
            if (ElementCounters.chatUnreadCounts != null) {
                if (StringUtils.orDefault(ElementCounters.chatUnreadCounts.get(element), 0) > 0) {
                    indPar--;
                }
                if (indPar < 0) {
                    indPar = 0;
                }
            }
        }
        return indPar;
    }

    public OneElementMarksFragment getMarksFragment() {
        // Returns the current fragment only when it is a marks fragment; otherwise null.
        // shouldNotifyMarks depends on this.
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null) {
                if (secFragment instanceof OneElementMarksFragment) {
                    return (OneElementMarksFragment) secFragment;
                }
            }
        }
        return null;
    }
    public boolean hasUnreadInChat() {
        // Uses the element held by the chat fragment, not this activity's field, and counts its
        // unread total with the flag set to true.
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null) {
                if (secFragment instanceof ChatBaseFragment) {
                    AttachmentBase selAvatar = ((ChatBaseFragment) secFragment).getElement();
                    return (selAvatar != null && ElementCounters.getTotalUnreadCount(selAvatar, true) > 0);
                }
            }
        }
        return false;
    }

    /**
     * Only command 1, scroll to the last message, is supported, and only on a chat fragment. Any
     * other command or fragment returns false, and an exception also returns false.
     */
    public boolean performChatCommand(int fragm) {
        try {
            if (elementController != null) {
                Fragment secFragment = elementController.getCurrentFragment();
                if (secFragment != null) {
                    if (fragm == 1 && secFragment instanceof ChatBaseFragment) {
                        ((ChatBaseFragment) secFragment).scrollToLastMessage();
                        return true;
                    }
                    return false;
                }
            }
        } catch (Exception ignored_) {
        }
        return false;
    }

    public boolean scrollChatToEnd() {
        return performChatCommand(1);
    }

    public void switchToForumsTab() {
        if (elementController != null) {
            // The forums caption is launched with no parameters and as a non-first launch.
            elementController.launchFragment(StringUtils.getString(this, R.string.action_element_forums), null, false);
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.switchToForumsTab");
        }
    }

    @Override
    public String getElementLink(DebugLog.IdPair elementKey) {
        // Only a current chat fragment provides a title for the key; otherwise null is returned.
        if (elementController != null) {
            Fragment secFragment = elementController.getCurrentFragment();
            if (secFragment != null && secFragment instanceof ChatBaseFragment) {
                String pinnedLink = ((ChatBaseFragment) secFragment).getTitle(elementKey);
                return pinnedLink;
            }
        }
        return null;
    }

    @Override
    public AttachmentBase getContextElement() {
        // This activity provides no context element to callers.
        return null;
    }
}
