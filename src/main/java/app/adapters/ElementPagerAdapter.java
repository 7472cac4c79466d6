package app.adapters;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.contacts.BaseFragment;
import app.contacts.ChatBaseFragment;
import app.contacts.ElementInfoFragment;
import app.contacts.MessagesFragment;
import app.contacts.OneElementMarksFragment;
import app.contacts.OneElementMessagesFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserMessagesFragment;
import app.contacts.OtherUserPublicFilesFragment;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.models.ElementList;
import app.panels.ScreenMetrics;
import contacts.AttachmentBase;
import fragments.OtherUserInfoFragment;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

/**
 * Pages of an element's page (messages, feed, public files, marks, info, a user's reminders) for a ViewPager2. Each
 * page is created from its ElementDescriptor, the start options of that page; a page's fragment is
 * found again through the tag FragmentStateAdapter gives it ("f" + item id).
 */
public class ElementPagerAdapter extends FragmentStateAdapter {

    /** Every page id in a fixed order; the index is the page's stable item id. */
    private static final List<String> ALL_PAGES = Arrays.asList("messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab", "reminders_tab");

    /**
     * Start options of one page: which page (tabId), of which element, and what the page opens at
     * (a message to scroll to, a search, a marks folder, a public files folder). -1 and "" mean unset.
     */
    public static class ElementDescriptor {
        public String elementKey = "";
        public String tabId = "";
        public boolean fromPush = false;
        public String messagesSearchString = "";
        public boolean needToScrollTypeMsg = false;
        public boolean scrollToMsgFromMark = false;
        public int scrollToMsgSerId = -1;
        public int scrollToMsgNumId = -1;
        public int forumMsgSerId = -1;
        public int forumMsgNumId = -1;
        public int forumRootSerId = -1;
        public int forumRootNumId = -1;
        public String forumSearchString = "";
        public String tryOpenReminder = "";
        public String searchString = "";
        public int folderId = -1;
        public int startMarkIncrementId = -1;
        public int startMarkSerId = -1;
        public int startMarkNumId = -1;
        public int publicFilesMode = -1;
        public AttachmentBase folderElement = null;
        public String publicFilesStartUrl = null;
        public String publicFilesCurrentUrl = null;
        public String publicFilesTopParentUrl = null;

        public ElementDescriptor() {
        }

        public ElementDescriptor(boolean fromPush, String elementKey, String caption, String tryOpenReminder, String searchString,
                                 int folderId, int forumMsgSerId, int forumMsgNumId, int forumRootSerId, int forumRootNumId,
                                 String forumSearchString) {
            this.fromPush = fromPush;
            this.elementKey = elementKey;
            this.tryOpenReminder = tryOpenReminder;
            this.searchString = searchString;
            this.folderId = folderId;
            this.forumMsgSerId = forumMsgSerId;
            this.forumMsgNumId = forumMsgNumId;
            this.forumRootSerId = forumRootSerId;
            this.forumRootNumId = forumRootNumId;
            this.forumSearchString = forumSearchString;
        }

        /** The options as fragment arguments, under the keys the pages read. */
        public Bundle toArguments() {
            Bundle b = new Bundle();
            b.putString("bundle_param_element", elementKey);
            b.putString("bundle_param_from_push", String.valueOf(fromPush));
            b.putString("messages_start_search_string", messagesSearchString);
            b.putString("need_to_scroll_type_msg", String.valueOf(needToScrollTypeMsg));
            b.putString("scroll_to_msg_from_mark", String.valueOf(scrollToMsgFromMark));
            if (scrollToMsgSerId > 0 || scrollToMsgNumId > 0)
                b.putString("msg_to_scroll_to_on_start", AttachmentBase.formatElementKey(scrollToMsgSerId, scrollToMsgNumId));
            b.putInt("forum_msg_ser_id", forumMsgSerId);
            b.putInt("forum_msg_num_id", forumMsgNumId);
            b.putInt("forum_msg_root_ser_id", forumRootSerId);
            b.putInt("forum_msg_root_num_id", forumRootNumId);
            b.putString("forums_start_search_string", forumSearchString);
            b.putString("scroll_to_msg_from_corresponding_mark", String.valueOf(scrollToMsgFromMark));
            return b;
        }
    }

    /** Height of the tab views made by createTabView (the TabLayout is given it). */
    public int tabHeight = 0;

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final boolean isUser;
    private boolean feedEnabled;
    private final HashMap<Integer, ElementDescriptor> pageStates;
    private ArrayList<String> pageIds;
    /** Options added for a page after the start (launchFragment), by page id. */
    private final HashMap<String, ElementDescriptor> addedStates = new HashMap<>();
    /** Fragments created before the pager has added them, by page id. */
    private final HashMap<String, Fragment> pendingFragments = new HashMap<>();

    public ElementPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean isUser,
                               boolean publicFilesEnabled, boolean feedEnabled, boolean notSimplified,
                               HashMap<Integer, ElementDescriptor> pageStates, ArrayList<String> pageIds) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.isUser = isUser;
        this.feedEnabled = feedEnabled;
        this.pageStates = pageStates != null ? pageStates : new HashMap<Integer, ElementDescriptor>();
        this.pageIds = pageIds != null ? pageIds : new ArrayList<String>();
    }

    private String pageAt(int position) {
        return position >= 0 && position < pageIds.size() ? pageIds.get(position) : null;
    }

    /** The latest options of a page: those added by addPage, else the start ones. */
    private ElementDescriptor stateFor(String tabId) {
        ElementDescriptor state = addedStates.get(tabId);
        if (state != null)
            return state;
        for (ElementDescriptor d : pageStates.values()) {
            if (d != null && tabId.equals(d.tabId))
                return d;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return pageIds.size();
    }

    @Override
    public long getItemId(int position) {
        String tabId = pageAt(position);
        return tabId != null ? ALL_PAGES.indexOf(tabId) : -1;
    }

    @Override
    public boolean containsItem(long itemId) {
        if (itemId < 0 || itemId >= ALL_PAGES.size())
            return false;
        String tabId = ALL_PAGES.get((int) itemId);
        // A feed page counts only while the element has a feed.
        return pageIds.contains(tabId) && (feedEnabled || !tabId.equals("feed_tab"));
    }

    /** The fragment shown at a position, or the one made for it and not yet added; null when none. */
    public Fragment findFragment(int position) {
        String tabId = pageAt(position);
        if (tabId == null)
            return null;
        Fragment added = fragmentManager.findFragmentByTag("f" + getItemId(position));
        if (added != null) {
            pendingFragments.remove(tabId);
            return added;
        }
        return pendingFragments.get(tabId);
    }

    /**
     * Makes the page's fragment from its options. A fragment made earlier and not added yet is
     * handed out again, so the pager adds the instance the controller already prepared.
     */
    @Override
    public Fragment createFragment(int position) {
        String tabId = pageAt(position);
        if (tabId == null)
            return null;
        Fragment pending = pendingFragments.get(tabId);
        if (pending != null && !pending.isAdded())
            return pending;
        ElementDescriptor state = stateFor(tabId);
        if (state == null)
            state = new ElementDescriptor();
        Fragment fragment;
        if (tabId.equals("messages_tab")) {
            fragment = isUser ? new MessagesFragment() : new OneElementMessagesFragment();
            fragment.setArguments(state.toArguments());
        } else if (tabId.equals("feed_tab")) {
            fragment = new ChatBaseFragment();
            fragment.setArguments(state.toArguments());
        } else if (tabId.equals("public_files_tab")) {
            ElementList.ElementDescriptor desc = new ElementList.ElementDescriptor();
            desc.element = state.elementKey;
            desc.startUrl = state.publicFilesStartUrl;
            desc.currentUrl = state.publicFilesCurrentUrl;
            desc.topParentUrl = state.publicFilesTopParentUrl;
            desc.elementInfo = state.folderElement;
            fragment = OtherUserPublicFilesFragment.newInstance(desc, state.publicFilesMode);
        } else if (tabId.equals("marks_tab")) {
            fragment = isUser ? OtherUserMarksFragment.newInstance(state) : OneElementMarksFragment.newInstance(state);
        } else if (tabId.equals("reminders_tab")) {
            fragment = new OtherUserMessagesFragment();
            fragment.setArguments(state.toArguments());
        } else {
            fragment = isUser ? new OtherUserInfoFragment() : new ElementInfoFragment();
            fragment.setArguments(state.toArguments());
        }
        pendingFragments.put(tabId, fragment);
        return fragment;
    }

    /** Options for a page opened later (null is ignored); a fragment made afterwards starts from them. */
    public void addPage(ElementDescriptor state) {
        if (state == null || state.tabId == null)
            return;
        addedStates.put(state.tabId, state);
    }

    /** Whether the element has a feed; without one the feed page's fragment is dropped. */
    public void setFeedEnabled(boolean feedEnabled) {
        this.feedEnabled = feedEnabled;
        if (!feedEnabled)
            pendingFragments.remove("feed_tab");
    }

    /** New page list (a null list keeps the current one); the caller then notifies the change. */
    public void setPageIds(ArrayList<String> pageIds) {
        if (pageIds != null)
            this.pageIds = pageIds;
        // A dropped page's fragment is made afresh, from its latest options, if the page returns.
        pendingFragments.keySet().retainAll(this.pageIds);
    }

    /** Gives every page fragment that exists its latest options, applied when it resumes. */
    public void applyPageStates() {
        for (int i = 0; i < pageIds.size(); i++) {
            Fragment fragment = findFragment(i);
            ElementDescriptor state = stateFor(pageIds.get(i));
            if (fragment instanceof BaseFragment && state != null)
                ((BaseFragment) fragment).setSavedState(state.toArguments());
        }
    }

    /**
     * Tab view of a page: its icon (a disabled page is faded) and a hidden counter badge. The
     * public files icon is the shared-files one on another user's page.
     */
    public View createTabView(String tabId, boolean otherUser, boolean enabled) {
        String iconName;
        if ("messages_tab".equals(tabId)) {
            iconName = "vmg_new_messages";
        } else if ("feed_tab".equals(tabId)) {
            iconName = "vmg_forums_white";
        } else if ("public_files_tab".equals(tabId)) {
            iconName = otherUser ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
        } else if ("marks_tab".equals(tabId)) {
            iconName = "vmg_flag_important";
        } else if ("reminders_tab".equals(tabId)) {
            iconName = "vmg_alarm";
        } else {
            iconName = "vmg_tabs_info";
        }
        View tabView = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
        int padding = ViewUtils.dpToPx(3.75F, activity);
        ((RelativeLayout) tabView.findViewById(R.id.tabWithNumberLayout)).setPadding(0, padding, 0, padding);
        ImageView icon = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
        ViewUtils.setViewSize(icon, (int) (ResourceUtils.getIconSize().width * 0.5F), (int) (ResourceUtils.getIconSize().height * 0.5F));
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setAlpha(enabled ? 1.0F : 0.3F);
        icon.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_empty;" + iconName));
        TextView countText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
        ViewUtils.applyCaptionTypeface(countText);
        countText.setIncludeFontPadding(false);
        ViewUtils.setTextSize(countText, ScreenMetrics.getBaseTextSize() * 17.0F / 24.0F);
        tabView.findViewById(R.id.tabWithNumberRelativeLayout).setVisibility(View.GONE);
        tabView.findViewById(R.id.tabWithNumberAlarmImg).setVisibility(View.GONE);
        tabView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (tabView.getMeasuredHeight() > tabHeight)
            tabHeight = tabView.getMeasuredHeight();
        return tabView;
    }
}
