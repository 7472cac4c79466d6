/*
 * Runs the main menu: onCreate builds three tab views in the TabBar, and a click passes the view's
 * tag to showTab, which detaches the other tab fragments, adds or re-attaches the chosen one and
 * records it in currentTab. The start tab comes from the stored params and is checked against the
 * shown tabs, falling back to getDefaultTabName. On a fresh start without a login it runs the
 * registration; a refused login (message 16) runs it again, and the registering flag keeps both
 * from stacking. The option methods share one set of ids, and the user-page methods all build
 * their intents through openUserPage.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import access.AccessRights;
import app.contacts.AllMarksFragment;
import app.contacts.BaseFragment;
import app.contacts.ContactListFragment;
import app.contacts.TalvovanHomepageFragment;
import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.LoginState;
import app.contacts.ui.ResourceUtils;
import app.panels.SettingsPresenter;
import app.panels.TabBar;
import contacts.AttachmentBase;
import holders.BadgeHolder;
import log.DebugLog;
import log.Session;
import ru.talvovan.app_288000025707.utils.UpdateChecker;
import storage.DataSync;
import tabs.TabViewFactory;

/**
 * The launcher: the main menu with its tabs (home page, contacts, marks) in a TabBar over the
 * tab fragments. Without a stored account, or with one the server refuses, it runs the registration;
 * afterwards the data of the account comes from the server's sync. The tab fragments open users'
 * pages through it.
 */
public class ContactsMainMenuActivity extends BaseActivity {

    /**
     * Request code for the registration screen; onActivityResult ignores results with any other
     * code.
     */
    private static final int REQUEST_REGISTER = 7001;
    /**
     * saveState writes currentTab under this key, and onCreate reads the start tab from the same
     * key in the params.
     */
    private static final String START_TAB_KEY = "start_tab_activity";

    /**
     * init in onCreate must run before any tab is added.
     */
    private final TabBar tabBar = new TabBar();
    /**
     * Tag of the tab last shown by showTab; it stays null until the first valid tag is shown, and
     * saveState skips it while null.
     */
    private String currentTab = null;
    /**
     * True while a registration screen started here is open, so a second refusal does not start
     * another one on top.
     */
    private boolean registering = false;

    /** The value of the "start_tab_activity" extra that opens the tab (page tag) "main:" + postfix. */
    public static String getStartTabValue(String postfix) {
        return "main:" + postfix;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_main_menu);

        // The two colors are those of the selected tab and of the other tabs.
        tabBar.init("main_menu_tabs", this, (LinearLayout) findViewById(R.id.mainMenuTabsLayout),
                (HorizontalScrollView) findViewById(R.id.mainMenuTabsScroll), 1,
                ResourceUtils.getColor(this, R.color.colorTabSelected), ResourceUtils.getColor(this, R.color.colorPrimary));
        // Views without a String tag are ignored, so only tab views switch tabs.
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() instanceof String)
                    showTab((String) v.getTag(), false);
            }
        };
        // Ignores the enabled flag; every tab view is built by createTabView from its tag alone.
        TabViewFactory factory = new TabViewFactory() {
            @Override
            public LinearLayout createTab(String name, boolean enabled) {
                return createTabView(name);
            }
        };
        // The homepage tab starts visible only if isHomepageAvailable; updateHomepageTab hides or
        // shows it later on resume and on message 63.
        tabBar.addTabView(TalvovanHomepageFragment.getBrandTag(), tabListener, factory, isHomepageAvailable(), true);
        tabBar.addTab(ContactListFragment.getMainTabId(), tabListener, factory);
        tabBar.addTab(AllMarksFragment.getTabTag(), tabListener, factory);
        // Runs once, after all three tabs are added.
        tabBar.layoutTabs();

        BadgeHolder newVersion = new BadgeHolder();
        newVersion.badge = findViewById(R.id.mainMenuNewVersionBadgeLayout);
        newVersion.counter = (TextView) findViewById(R.id.mainMenuNewVersionBadgeText);
        newVersion.icon = (ImageView) findViewById(R.id.mainMenuNewVersionImg);
        newVersion.tag = "CMMA.NEW_VERSION_ICON_TAG";
        newVersion.context = this;
        // Registers the new-version badge with the same arguments that the tab badges in
        // createTabView use, apart from its group name.
        AnimatorRegistry.registerTarget(333, newVersion, true, "cmma.newVersion", this);

        // An empty or unknown start tab, or the homepage tab while it is unavailable, falls back
        // to the default tab; for example, no stored value gives "" and tabIndex("") is -1.
        Bundle params = getParams(savedInstanceState);
        String startTab = BundleUtils.getString(params, START_TAB_KEY, "");
        if (tabIndex(startTab) < 0 || (startTab.equals(TalvovanHomepageFragment.getBrandTag()) && !isHomepageAvailable()))
            startTab = getDefaultTabName();
        showTab(startTab, false);

        // Runs only on a fresh start; after a recreation the saved state is non-null, so neither
        // the registration nor the sync is started again.
        if (savedInstanceState == null && Session.getLogin().length() == 0) {
            logAction("cmma: no account, registration");
            registering = true;
            startActivityForResult(new Intent(this, RegisterUserActivity.class), REQUEST_REGISTER);
        } else if (savedInstanceState == null) {
            // A round that answers this screen: a refusal of the stored login reaches it (16).
            DataSync.requestSync();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the homepage tab follows changes made on other screens and is
        // left if it has become unavailable.
        updateHomepageTab();
        UpdateChecker.checkUpdate(this);
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // The next onCreate then starts at the tab shown now.
        if (currentTab != null)
            outState.putString(START_TAB_KEY, currentTab);
    }

    @Override
    public String getDefaultTabName() {
        // The start page chosen in the settings; without one, the start tab of a start page in use for
        // Android; either only when it is one of the tabs shown.
        String page = IniPreferences.getString(SettingsPresenter.SECTION, "start_page", "", true);
        // Example: with no start page set, homepage_enabled "1" and homepage_android missing
        // (default "1"), the page is homepage_start_tab; it is still checked against the tabs
        // below.
        if (page.length() == 0 && "1".equals(DataSync.getSetting("homepage_enabled", "0"))
                && "1".equals(DataSync.getSetting("homepage_android", "1")))
            page = DataSync.getSetting("homepage_start_tab", "");
        // A page that is not a shown tab, or the homepage while unavailable, gives the contacts
        // tab.
        if (tabIndex(page) < 0 || (page.equals(TalvovanHomepageFragment.getBrandTag()) && !isHomepageAvailable()))
            page = ContactListFragment.getMainTabId();
        return page;
    }

    @Override
    public String getScreenKey() {
        return "cmma";
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle(getString(R.string.app_name));
        updateActionBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_REGISTER)
            return;
        // Cleared before the result is handled, so a later refusal can start a new registration.
        registering = false;
        if (resultCode == RESULT_OK) {
            // The registration stored the account; its groups, contacts and marks come with the sync.
            logAction("cmma: registered " + Session.getLogin());
            DataSync.requestSync();
        } else {
            // Without a completed registration the menu closes instead of staying open without an
            // account.
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; if it handles it, nothing more is done here.
        if (super.handleMessage(msg))
            return true;
        if (msg.what == 63)
            updateHomepageTab();
        else if (msg.what == 189)
            invalidateOptionsMenu();
        else if (msg.what == 16 && !registering) {
            // The server refused the stored login: its message, and the registration again.
            Toast.makeText(this, (String) msg.obj, Toast.LENGTH_LONG).show();
            logAction("cmma: login refused, registration");
            // Set before the screen starts, so further refusals that arrive while it is open are
            // ignored.
            registering = true;
            startActivityForResult(new Intent(this, RegisterUserActivity.class), REQUEST_REGISTER);
        }
        // Returns false even for the messages handled here.
        return false;
    }

    // ---------------------------------------------------------------- tabs

    private int tabIndex(String tag) {
        // Linear search over the tab views by tag; an unknown or null tag gives -1.
        for (int i = 0; i < tabBar.getTabCount(); i++) {
            View tab = tabBar.getTab(i);
            if (tab != null && tab.getTag() != null && tab.getTag().equals(tag))
                return i;
        }
        return -1;
    }

    private LinearLayout createTabView(String tag) {
        // Inflated without a parent; the TabBar places the returned view.
        LinearLayout view = (LinearLayout) getInflater(this).inflate(R.layout.main_menu_tab_layout, null, false);
        ImageView image = (ImageView) view.findViewById(R.id.mainMenuTabImg);
        TextView text = (TextView) view.findViewById(R.id.mainMenuTabText);
        String icon;
        String badgeTag = null;
        // Any tag other than the homepage and contacts tags gets the marks icon, caption and
        // badge.
        if (tag.equals(TalvovanHomepageFragment.getBrandTag())) {
            icon = "vmg_com_app_icon_inverted";
            text.setText(R.string.main_menu_tab_homepage);
        } else if (tag.equals(ContactListFragment.getMainTabId())) {
            icon = "vmg_search_contacts";
            text.setText(R.string.main_menu_tab_contacts);
            badgeTag = "CMMA.TAB_CONTACTS_TAG";
        } else {
            icon = "vmg_main_menu_item_marks_group";
            text.setText(R.string.main_menu_tab_marks);
            badgeTag = "ALARMS_NOTIFICATIONS_ICON_TAG";
        }
        image.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_empty;" + icon));
        // Only the contacts and marks tabs get a badge; the homepage tab has none.
        if (badgeTag != null) {
            BadgeHolder badge = new BadgeHolder();
            badge.badge = view.findViewById(R.id.mainMenuTabBadgeLayout);
            badge.counter = (TextView) view.findViewById(R.id.mainMenuTabBadgeText);
            badge.tag = badgeTag;
            badge.context = this;
            AnimatorRegistry.registerTarget(333, badge, true, "cmma.tabs", this);
        }
        return view;
    }

    /**
     * Any tag that is neither the homepage nor the marks tag makes a contact list; showTab passes
     * only tags of shown tabs.
     */
    private Fragment createFragment(String tag, boolean showActiveReminders) {
        if (tag.equals(TalvovanHomepageFragment.getBrandTag()))
            return TalvovanHomepageFragment.newInstance(tag);
        if (tag.equals(AllMarksFragment.getTabTag()))
            return AllMarksFragment.newInstance(tag, showActiveReminders);
        return ContactListFragment.newInstance(tag);
    }

    /** Shows the tab's fragment (the others are detached); the marks tab can open at the active reminders. */
    private void showTab(String tag, boolean showActiveReminders) {
        // A null tag or one that is not a tab is ignored, so currentTab is never set to an unknown
        // tag.
        if (tag == null || tabIndex(tag) < 0)
            return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Only fragments whose tags belong to tabs are detached; any other fragment in the manager
        // is left alone.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null && fragment.getTag() != null && !fragment.getTag().equals(tag) && !fragment.isDetached()
                    && tabIndex(fragment.getTag()) >= 0)
                ft.detach(fragment);
        }
        Fragment target = fm.findFragmentByTag(tag);
        // An existing fragment cannot take the reminder flag, so it is removed and a new one is
        // built with the flag.
        if (target != null && showActiveReminders) {
            ft.remove(target);
            target = null;
        }
        if (target == null)
            ft.add(R.id.mainMenuFragmentContainer, createFragment(tag, showActiveReminders), tag);
        else if (target.isDetached())
            ft.attach(target);
        // Allows the switch after the state was saved, as can happen when it is called from
        // handleMessage or onResume.
        ft.commitAllowingStateLoss();
        // Set at once, before the transaction has run, so later lookups by currentTab may not yet
        // see the fragment.
        currentTab = tag;
        tabBar.selectTag(tag);
        logAction("cmma: tab " + tag);
        // The menu is rebuilt because the visibility of hide-offline depends on currentTab.
        invalidateOptionsMenu();
    }

    private static boolean isHomepageAvailable() {
        return DebugLog.isSessionMode() || LoginState.isEnabled();
    }

    private void updateHomepageTab() {
        boolean available = isHomepageAvailable();
        tabBar.setTabVisible(TalvovanHomepageFragment.getBrandTag(), available);
        // If the homepage was in front when it became unavailable, the contacts tab replaces it.
        if (!available && TalvovanHomepageFragment.getBrandTag().equals(currentTab))
            showTab(ContactListFragment.getMainTabId(), false);
    }

    private Fragment getCurrentFragment() {
        // Null before the first tab is shown, or while the fragment is not yet in the manager.
        return currentTab == null ? null : getSupportFragmentManager().findFragmentByTag(currentTab);
    }

    /** Switches to the marks tab; with showActiveReminders it opens at the marks whose reminder is active. */
    public void openMarksTab(boolean showActiveReminders) {
        showTab(AllMarksFragment.getTabTag(), showActiveReminders);
    }

    /** A tab fragment reports a step of its life ("..._create", "..._start", "..._resume", ...). */
    public void reportTabEvent(String tabName, String event) {
        // A null tabName or event is logged as "null".
        logAction(String.format("cmma: %s>%s", tabName, event));
        // Only a resume of the tab in front reselects it and rebuilds the menu; events from the
        // other tabs are only logged.
        if (event != null && event.endsWith("_resume") && tabName != null && tabName.equals(currentTab)) {
            tabBar.selectTag(tabName);
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean handleBackPress() {
        Fragment fragment = getCurrentFragment();
        // Back is consumed only when the current fragment is a BaseFragment that asks to stay;
        // otherwise onBackPressed goes on to the default.
        return fragment instanceof BaseFragment && ((BaseFragment) fragment).shouldKeepAlive();
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPress())
            super.onBackPressed();
    }

    // ---------------------------------------------------------------- options

    @Override
    public void addOptionIds(ArrayList<Integer> ids) {
        // The order of the ids here is the order in which the options are added.
        ids.add(R.id.action_hide_offline);
        ids.add(R.id.action_main_menu_notes);
        ids.add(R.id.action_main_menu_add_channel);
        ids.add(R.id.action_main_menu_add_service);
        ids.add(R.id.action_main_menu_new_version);
        ids.add(R.id.action_main_menu_settings);
    }

    @Override
    public boolean isOptionVisible(int id) {
        if (id == R.id.action_hide_offline)
            return ContactListFragment.getMainTabId().equals(currentTab);
        if (id == R.id.action_main_menu_new_version)
            return UpdateChecker.getVersionDiff() > 0;
        return id == R.id.action_main_menu_settings || id == R.id.action_main_menu_notes
                || id == R.id.action_main_menu_add_channel || id == R.id.action_main_menu_add_service;
    }

    @Override
    public OptionItem getOptionItem(int id) {
        if (id == R.id.action_hide_offline) {
            // The contacts fragment handles this one; the tick shows the stored state.
            boolean hidden = IniPreferences.getBoolean("contact_list_settings", "hide_offline_contacts", false, true);
            // The tick drawable appears only while hiding is on; the other flags match those of
            // the other items.
            return createOptionItem(id, true, false, false, hidden ? "vmg_menu_tick" : null, null, false, true, false, true);
        }
        if (id == R.id.action_main_menu_new_version)
            return createOptionItem(id, true, false, false, "vmg_upgrade_white", null, false, true, false, true);
        if (id == R.id.action_main_menu_settings || id == R.id.action_main_menu_notes
                || id == R.id.action_main_menu_add_channel || id == R.id.action_main_menu_add_service)
            return createOptionItem(id, true, false, false, null, null, false, true, false, true);
        // Ids not listed in addOptionIds have no item.
        return null;
    }

    @Override
    public String getOptionCaption(int id) {
        if (id == R.id.action_hide_offline)
            return getString(R.string.action_hide_offline_contacts);
        if (id == R.id.action_main_menu_new_version)
            return getString(R.string.action_main_menu_new_version);
        if (id == R.id.action_main_menu_settings)
            return getString(R.string.action_application_settings);
        if (id == R.id.action_main_menu_notes)
            return getString(R.string.action_notes_name);
        if (id == R.id.action_main_menu_add_channel)
            return getString(R.string.action_main_menu_add_channel);
        if (id == R.id.action_main_menu_add_service)
            return getString(R.string.action_main_menu_add_service);
        return null;
    }

    @Override
    public boolean processOptionClick(int id) {
        if (id == R.id.action_main_menu_new_version) {
            UpdateChecker.showUpdateDialog(this);
            return true;
        }
        if (id == R.id.action_main_menu_settings) {
            startActivityLogged(this, new Intent(this, ApplicationSettingsActivity.class), "cmma:settings");
            return true;
        }
        if (id == R.id.action_main_menu_notes) {
            startActivityLogged(this, new Intent(this, NotesActivity.class), "cmma:notes");
            return true;
        }
        if (id == R.id.action_main_menu_add_channel) {
            startActivityLogged(this, new Intent(this, ManageForumsActivity.class), "cmma:addChannel");
            return true;
        }
        if (id == R.id.action_main_menu_add_service) {
            startActivityLogged(this, new Intent(this, AddApplicationActivity.class), "cmma:addService");
            return true;
        }
        // Hide-offline and unknown ids return false, so the click is not taken here.
        return false;
    }

    // ---------------------------------------------------------------- users' pages

    /**
     * Opens a section of a user's page; with backHere the page's back returns to this menu
     * instead of starting it again at the section's tab.
     */
    private void openUserPage(int userId, int sectionRes, Bundle extras, boolean backHere, String tag) {
        // A user id of zero or less opens nothing.
        if (userId <= 0)
            return;
        Intent intent = new Intent(this, OtherUserActivity.class);
        // The element key is built with type 2 and the user id, the same pair that the log tag
        // records as "2:id".
        intent.putExtra("bundle_param_element", AttachmentBase.formatElementKey(2, userId));
        intent.putExtra("user_activity", getString(sectionRes));
        if (backHere)
            intent.putExtra("GO_BACK_BY_DEFAULT_ONLY_TAG", true);
        // Added after the section extras, so an extra with the same key replaces them.
        if (extras != null)
            intent.putExtras(extras);
        // Example log tag for user 42 opened by showUserInfo: "cmma:showUserInfo>2:42".
        startActivityLogged(this, intent, String.format("cmma:%s>2:%d", tag, userId));
    }

    public void openMessages(int userId, boolean backHere) {
        openUserPage(userId, R.string.action_messages_with_user, null, backHere, "openMessages");
    }

    public void showUserInfo(int userId, boolean backHere) {
        openUserPage(userId, R.string.action_other_user_info, null, backHere, "showUserInfo");
    }

    /** The user's forum; a user known only by the linked id is opened by it. */
    public void openUserForum(int userId, int linkedId, boolean backHere) {
        // Example: userId 0 and linkedId 17 open user 17; if both are zero or less, openUserPage
        // opens nothing.
        openUserPage(userId > 0 ? userId : linkedId, R.string.action_forum_with_user, null, backHere, "openUserForum");
    }

    public void showUserMarks(int userId, boolean backHere) {
        Bundle extras = new Bundle();
        // Stored as the string "false", not as a boolean extra.
        extras.putString("marks_try_open_reminder", String.valueOf(false));
        openUserPage(userId, R.string.action_marks_with_user, extras, backHere, "showUserMarks");
    }

    /**
     * Opens the catalog to add users to the group (its default group); unless ignoreCatalogLock,
     * a locked catalog keeps it closed.
     */
    public void addUserToGroup(boolean ignoreCatalogLock, AttachmentBase group) {
        // A locked catalog stops the call silently, with no message shown.
        if (!ignoreCatalogLock && AccessRights.isCatalogLocked())
            return;
        Intent intent = new Intent(this, UsersCatalogActivity.class);
        // Without a group the catalog opens with no default group.
        if (group != null)
            BundleUtils.putString(intent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT",
                    AttachmentBase.formatElementKey(group.getElementType(), group.getElementId()));
        startActivityLogged(this, intent, "cmma:addUserToGroup");
    }
}
