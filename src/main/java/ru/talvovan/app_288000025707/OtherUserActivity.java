/*
 * Shows one element, looked up by id with type 2, in a tabbed pager whose tabs, header, search bar
 * and fragment switching are run by an ElementTabsController built in onCreate. onCreate turns the
 * launch bundle into per-tab descriptors and a string map, calls setupPager, then launchFragment.
 * The activity then answers the base class's questions by asking the controller or checking the
 * current fragment's type: back handling, option captions and visibility, unread counts, and
 * whether to suppress notifications. The overflow menu is built from two chains of option ids
 * whose visibility and separators depend on each other. Optional high-accuracy location updates
 * start in requestLocation, stop in onStop and resume in onStart.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.adapters.ElementPagerAdapter;
import app.contacts.BaseFragment;
import app.contacts.ChatBaseFragment;
import fragments.OtherUserInfoFragment;
import app.contacts.MessagesFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserPublicFilesFragment;

import app.panels.ElementMarksController;
import app.panels.ElementTabsController;
import app.panels.PublicFilesPresenter;
import app.panels.ScreenMetrics;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import log.ActionCodes;
import log.DebugLog;
import log.Session;

import java.util.ArrayList;
import java.util.HashMap;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import elements.UserElement;

import app.counters.ComplexSchemeSettings;
import app.counters.ElementCounters;

import text.StringUtils;

import app.contacts.ui.ActivityResultHelper;
import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.FeatureFlags;
import app.contacts.ui.MenuItemModel;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import ru.talvovan.app_288000025707.utils.VerticalViewPager;
import session.ElementSync;

/**
 * Most behaviour is delegated to userController, which exists only when onCreate found the
 * element. Until then, and when the element is missing, every path that needs it falls back to the
 * base class or logs through DebugLog.logMissing instead of throwing.
 */
public class OtherUserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds -1 before onCreate reads its parameters and 0 when the bundle's element key is not of
     * type 2. It is positive only for a real id, and updateCurrentElement only looks up positive
     * ids.
     */
    public int elementId;
    /**
     * Created once in onCreate and only when the element was found, so every use checks it for
     * null first.
     */
    public ElementTabsController userController;
    /**
     * Refreshed from ContactRepository by updateCurrentElement on create, start and resume, so it
     * can become null if the element disappears from the repository.
     */
    private UserElement currentElement = null;
    /**
     * Filled lazily by the FragmentManagerProvider handed to the controller and then reused on
     * later calls.
     */
    FragmentManager fragmentManager = null;
    /**
     * Set from the bundle or inferred from the launch caption in onCreate. onBackIconClick uses it
     * to pick the main menu tab to return to.
     */
    private boolean goBackToMessages = false;
    /**
     * When both this flag and goBackToMessages are set, onBackIconClick gives this one precedence.
     */
    private boolean goBackToForums = false;
    /**
     * While true, onCreate does not infer either go-back flag from the caption.
     */
    private boolean fromDefault = false;
    /**
     * When true, onBackIconClick ignores both go-back flags and simply finishes.
     */
    private boolean goBackByDefaultOnly = false;
    /**
     * Read from the bundle and passed unchanged to the controller's constructor.
     */
    private String onePagerHistory = "";
    /**
     * Stays null when the element was not found, and refreshPager returns early in that case.
     */
    private ViewPager2 viewPager = null;
    /**
     * The next four location objects are built together on the first requestLocation call;
     * settingsClient being non-null marks that they exist.
     */
    private LocationSettingsRequest locationSettingsRequest;
    private SettingsClient settingsClient;
    private FusedLocationProviderClient locationClient;
    private com.google.android.gms.location.LocationRequest locationRequest;
    /**
     * Written by locationCallback on every update and not read anywhere in this class.
     */
    private Location lastLocation = null;

    /**
     * Set as soon as a location request starts and cleared only when location settings cannot be
     * changed. onStart uses it to resume updates after onStop removed them.
     */
    private boolean requestingLocationUpdates = false;
    // location updates land here
    private final LocationCallback locationCallback = new LocationCallback() {
        // Keeps only the most recent fix from each batch delivered by the fused provider.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            lastLocation = locationResult.getLastLocation();
        }
    };

    /**
     * Any elementId of 0 or less, such as the -1 default or the 0 set for a key of another type,
     * gives a null element without querying the repository.
     */
    private void updateCurrentElement() {
        // Casts whatever the repository returns for type 2 directly to UserElement.
        UserElement newUser = elementId > 0 ? (UserElement) ContactRepository.findElement(elementId, 2) : null;
        currentElement = newUser;
    }

    /**
     * Returns false when the bundle is null or the key is missing.
     */
    private boolean getBooleanParam(Bundle params, String name) {
        boolean res = false;
        if (params != null) {
            res = BundleUtils.getBoolean(params, name, false);
        }
        return res;
    }

    /**
     * Returns -1 for a null bundle or a missing key, which matches the "unset" value used by the
     * descriptors in onCreate.
     */
    private int getIntParam(Bundle params, String name) {
        int res = -1;
        if (params != null) {
            res = BundleUtils.getInt(params, name, -1);
        }
        return res;
    }

    /**
     * Returns an empty string, never null, for a null bundle or a missing key.
     */
    private String getStringParam(Bundle params, String name) {
        String res = "";
        if (params != null) {
            res = BundleUtils.getString(params, name, "");
        }
        return res;
    }

    /**
     * Reports whether the current fragment consumed the back key. Only the messages and chat
     * fragments do, and MessagesFragment is checked first, so a class that is both would be
     * treated as messages.
     */
    @Override
    public boolean handleBackPress() {
        boolean found = false;
        Fragment frag = getCurrentFragment();
        if (frag != null) {
            if (frag instanceof MessagesFragment) {
                found = true;
                ((MessagesFragment) frag).onBackKeyPressed();
            } else if (frag instanceof ChatBaseFragment) {
                found = true;
                ((ChatBaseFragment) frag).onBackKeyPressed();
            }
        }
        // False also when there is no controller, because getCurrentFragment then returns null.
        return found;
    }

    /**
     * Rebuilds the custom header from msg_form_action_bar_layout and wires it to the controller.
     * The controller is refreshed at the end even when no rebuild happened.
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // The header is inflated only when no custom action bar is marked as shown and all three
        // container views exist. Otherwise only the refresh below runs.
        if (!hasCustomActionBar()) {
            if (!(defaultActionBarView == null || actionBarContainer == null || actionBarView == null)) {
                defaultActionBarView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();
                // Inflated without a parent, so the view gets its layout parameters only when it
                // is added to actionBarContainer below.
                View v = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout mbUserClickableLayout = (LinearLayout) v.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout mbUserLeftLayout = (LinearLayout) v.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout mbUserRightLayout = (LinearLayout) v.findViewById(R.id.AppBarUserRightLayout);
                ImageButton mbBackButton = (ImageButton) v.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden even though it receives a drawable; clicks on it are
                // still routed by the controller listener built in onCreate.
                mbBackButton.setVisibility(View.GONE);
                mbBackButton.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView mbUserPhoto = (ImageView) v.findViewById(R.id.AppBarUserPhoto);
                ImageView mbUserStatus = (ImageView) v.findViewById(R.id.AppBarUserStatus);
                ImageView mbUserDraft = (ImageView) v.findViewById(R.id.AppBarUserDraftImg);
                ImageView mbUserAlarm = (ImageView) v.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView mbUserTyping = (ImageView) v.findViewById(R.id.AppBarUserTypingAnimation);
                TextView mbUserName = (TextView) v.findViewById(R.id.AppBarUserName);
                ViewUtils.applyTypeface(mbUserName);
                ViewUtils.setTextSize(mbUserName, ScreenMetrics.getTitleTextSize());
                mbUserName.setTypeface(mbUserName.getTypeface(), Typeface.BOLD);
                mbUserName.setOnClickListener(userController);
                TextView mbUserExStatus = (TextView) v.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTypeface(mbUserExStatus);
                ViewUtils.setTextSize(mbUserExStatus, ScreenMetrics.getSubtitleTextSize());
                // Five density-independent pixels on each side; for example, on a screen with
                // density 3 this becomes 15 pixels.
                int pad = ViewUtils.dpToPx(5, this);
                int pad2 = ViewUtils.dpToPx(5, this);
                actionBarView.setPadding(pad, 0, pad2, 0);
                if (mbUserClickableLayout != null) {
                    mbUserClickableLayout.setOnClickListener(userController);
                }
                if (mbUserLeftLayout != null) {
                    mbUserLeftLayout.setOnClickListener(userController);
                }
                if (mbUserRightLayout != null) {
                    mbUserRightLayout.setOnClickListener(userController);
                }
                // The old content was removed above, so after this line the container holds only
                // this header.
                actionBarContainer.addView(v);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(pad, 0, 0, 0);

                // The controller receives the header views to fill in with the element's photo,
                // status, draft, alarm and typing indicators, name and extra status.
                if (userController != null) {
                    userController.bindHeaderViews(null, mbUserPhoto, mbUserStatus, mbUserDraft, mbUserAlarm, mbUserTyping, mbUserClickableLayout, mbUserLeftLayout, mbUserRightLayout, mbUserName, mbUserExStatus);
                    userController.setActive(true);
                    userController.refresh();

                } else {
                    DebugLog.logMissing("userRepresentationController", "user.invalidateActionBarForActivity - init");
                }

            }

            // Runs whenever no custom bar was shown, even if a container view was null and nothing
            // was inflated, so later calls skip the rebuild.
            setCustomActionBarShown(true);
        }
        // Runs on every call, including when the header was just rebuilt and refreshed above, so
        // the controller is refreshed twice in that case.
        if (userController != null) {
            userController.refresh();
        } else {
            DebugLog.logMissing("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
        }

        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * Returns the controller's settings key, or an empty string when there is no controller.
     */
    @Override
    public String getCurrentObjectLink() {
        String link = "";
        if (userController != null) {
            link = userController.getSettingsKey();
        } else {
            DebugLog.logMissing("userRepresentationController", "user.getCurrentObjectLink");
        }
        return link;
    }

    /**
     * This activity exposes no root element to the base class.
     */
    @Override
    public AttachmentBase getRootElement() {
        return null;
    }

    @Override
    public AttachmentBase getContextElement() {
        return null;
    }

    /**
     * Used for state logging; for example, it yields "OtherUserActivity>" followed by the
     * description of the current fragment.
     */
    @Override
    public String describeState() {
        return String.format("OtherUserActivity>%s", BaseFragment.describeFragment(getCurrentFragment()));
    }

    /**
     * Returns search type 3 only while the marks fragment is current; in every other case the base
     * class decides.
     */
    @Override
    public int getGlobalSearchType() {
        int searchType;
        if (userController != null) {
            searchType = isMarksFragment() ? 3 : super.getGlobalSearchType();
        } else {
            DebugLog.logMissing("userRepresentationController", "user.getGlobalSearchType");
            searchType = super.getGlobalSearchType();
        }

        return searchType;
    }

    /**
     * Only the messages and chat fragments can supply a title for an element; any other fragment,
     * or none, gives null.
     */
    @Override
    public String getElementLink(DebugLog.IdPair element) {
        Fragment frag = getCurrentFragment();
        if (frag != null) {
            if (frag instanceof MessagesFragment) {
                return ((MessagesFragment) frag).getTitle(element);
            } else if (frag instanceof ChatBaseFragment) {
                return ((ChatBaseFragment) frag).getTitle(element);
            }
        }
        return null;
    }

    /**
     * Counts unread items only for a ChatBaseFragment's element, and only when getTotalUnreadCount
     * with its flag set to true is above zero.
     */
    public boolean hasUnreadMessages() {
        boolean hasUnread = false;
        Fragment frag = getCurrentFragment();
        if (frag != null && frag instanceof ChatBaseFragment) {
            AttachmentBase element = ((ChatBaseFragment) frag).getElement();
            if (element != null) {
                int unreadTotal = ElementCounters.getTotalUnreadCount(element, true);
                if (unreadTotal > 0) {
                    hasUnread = true;
                }
            }
        }
        return hasUnread;
    }

    /**
     * False when there is no controller or no current fragment.
     */
    public boolean isChatFragment() {
        Fragment frag = getCurrentFragment();
        if (frag != null) {
            return frag instanceof ChatBaseFragment;
        }
        return false;
    }

    /**
     * Starts from the base class total and removes the open element's own unread messages while
     * the messages fragment is shown.
     */
    @Override
    public int getUnreadMessageCount() {
        int res = super.getUnreadMessageCount();

        // the messages of the open user are not counted
        if (isMessagesFragment()) {
            // Both the element and the static unread map must exist; otherwise the base total is
            // returned unchanged.
            if (currentElement != null && UserElement.unreadCounts != null) {
                // An element missing from the map counts as 0.
                int curUnread = StringUtils.orDefault(UserElement.unreadCounts.get(currentElement), 0);
                // For example, a total of 7 with 3 unread for this element gives 4.
                if (curUnread > 0) res -= curUnread;
                // Clamps to zero, for example a total of 2 with 3 unread for this element would
                // give -1 and becomes 0.
                if (res < 0) res = 0;
            }
        }

        return res;
    }

    /**
     * Checks for OtherUserInfoFragment; the menu, the header click handler and shouldNotifyInfo
     * all rely on this check.
     */
    public boolean isForumFragment() {
        Fragment frag = getCurrentFragment();
        if (frag != null) {
            return frag instanceof OtherUserInfoFragment;
        }
        return false;
    }

    /**
     * Unlike getUnreadMessageCount, it subtracts one entry rather than the element's unread count.
     */
    @Override
    public int getHistoryMessageCount() {
        int res = super.getHistoryMessageCount();

        if (isMessagesFragment()) {
            if (currentElement != null && UserElement.unreadCounts != null) {
                int curUnread = StringUtils.orDefault(UserElement.unreadCounts.get(currentElement), 0).intValue();
                // For example, a history count of 5 with 3 unread for this element gives 4; with 0
                // unread it stays 5.
                if (curUnread > 0) res -= 1;
                if (res < 0) res = 0;
            }
        }

        return res;
    }

    /**
     * Used for the global search type, the marks tick and the controller's marks checker.
     */
    public boolean isMarksFragment() {
        Fragment frag = getCurrentFragment();
        if (frag != null) {
            return frag instanceof OtherUserMarksFragment;
        }
        return false;
    }

    /**
     * The chat counts come from ElementCounters.chatUnreadCounts instead of
     * UserElement.unreadCounts.
     */
    @Override
    public int getForumUnreadCount() {
        // same rule as getHistoryMessageCount, using the chat counts of the current element while the chat
        // fragment is shown
        int res = super.getForumUnreadCount();

        if (isChatFragment()) {
            if (currentElement != null && ElementCounters.chatUnreadCounts != null) {
                int curUnread = StringUtils.orDefault(ElementCounters.chatUnreadCounts.get(currentElement), 0).intValue();
                // For example, a forum count of 1 with any positive chat count for this element
                // gives 0, and the clamp below keeps it at or above zero.
                if (curUnread > 0) res -= 1;
                if (res < 0) res = 0;
            }
        }

        return res;
    }

    /**
     * Used by the unread count adjustments, shouldNotifyUserMessages, the menu tick and a
     * controller checker.
     */
    public boolean isMessagesFragment() {
        Fragment frag = getCurrentFragment();
        if (frag != null) {
            return frag instanceof MessagesFragment;
        }
        return false;
    }

    /**
     * Asks the controller for its fragment with isCurrent set to true instead of going through
     * getCurrentFragment.
     */
    public boolean isPublicFilesFragment() {
        Fragment frag = getFragment(true);
        if (frag != null) {
            return frag instanceof OtherUserPublicFilesFragment;
        }
        return false;
    }

    /**
     * Returns false only when the event is for this activity's element with type 2, the marks
     * fragment is current, and selectedId equals the folder it is showing. Any other combination
     * notifies.
     */
    @Override
    public boolean shouldNotifyMarks(int id, int element_type, int selectedId) {
        boolean enabled = true;
        if ((id == elementId) && (element_type == 2)) {
            OtherUserMarksFragment marksFragment = getMarksFragment();
            // No marks fragment is current, so nothing on screen already shows the change.
            if (marksFragment == null) {
                return true;
            }
            if (marksFragment.getCurrentFolderId() == selectedId) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * A non-null title from the controller takes precedence over the base class caption.
     */
    @Override
    public String getOptionCaption(int id) {
        if (userController != null) {
            String res = userController.getActionTitle(id);
            if (res != null) return res;
        } else {
            DebugLog.logMissing("userRepresentationController", "user.getOptionCaptionById");
        }
        return super.getOptionCaption(id);
    }

    /**
     * Every fragment-type check in this class goes through here, so all of them report false while
     * there is no controller.
     */
    public Fragment getCurrentFragment() {
        if (userController != null) {
            return userController.getCurrentFragment();
        } else {
            return null;
        }
    }

    /**
     * Notification is suppressed only when the messages fragment is current and the id is this
     * activity's element.
     */
    @Override
    public boolean shouldNotifyUserMessages(int id) {
        if (!isMessagesFragment()) {
            return true;
        }
        return elementId != id;
    }

    /**
     * Returns the current fragment only when it is an OtherUserMarksFragment, otherwise null.
     */
    public OtherUserMarksFragment getMarksFragment() {
        Fragment frag = getCurrentFragment();
        if (frag != null) {
            if (frag instanceof OtherUserMarksFragment) {
                return (OtherUserMarksFragment) frag;
            }
        }
        return null;
    }

    /**
     * Suppressed only while the chat fragment is current and the event is for this element with
     * type 2.
     */
    @Override
    public boolean shouldNotifyChat(int id, int element_type) {
        if (isChatFragment() == false) return true;
        boolean res = true;
        if ((id == elementId) && (element_type == 2)) {
            res = false;
        }
        return res;
    }

    /**
     * Suppressed only while the info fragment, which isForumFragment checks for, is current and
     * the event is for this element with type 2.
     */
    @Override
    public boolean shouldNotifyInfo(int id, int element_type) {
        if (isForumFragment() == false) return true;
        boolean res = true;
        if ((id == elementId) && (element_type == 2)) {
            res = false;
        }
        return res;
    }

    /**
     * While the controller's header is visible, a press or release outside its container rectangle
     * closes search and consumes the event, so the touched view never receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Move and cancel events are not checked, so a drag that starts inside and ends outside
        // closes search only at release.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            if (userController != null && userController.isHeaderVisible()) {
                Rect popupRect = userController.getContainerRect();
                // a touch outside the popup closes the search
                if (popupRect != null && !popupRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    // Returning true stops the event from reaching the base dispatch and the views
                    // below.
                    closeSearch();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The base class handles the message first; only if it declines is the message offered to the
     * controller.
     */
    @Override
    public boolean handleMessage(Message message) {
        // A message handled here never reaches the controller.
        if (super.handleMessage(message)) {
            return true;
        }
        if (userController != null) {
            return userController.handleMessage(message);
        }
        DebugLog.logMissing("userRepresentationController", "user.handleMessage");
        return false;
    }

    /**
     * An option is visible if the controller can handle it; otherwise the base class decides, so
     * the controller can only add options, not hide them.
     */
    @Override
    public boolean isOptionVisible(int id) {
        if (userController != null) {
            boolean visible = userController.canHandleAction(id);
            // Equivalent to returning true when the controller handles the id, and the base result
            // otherwise.
            return !visible ? super.isOptionVisible(id) : visible;
        }
        DebugLog.logMissing("userRepresentationController", "user.isOptionVisible");
        return super.isOptionVisible(id);
    }

    /**
     * Does nothing unless the marks fragment is current.
     */
    @Override
    public void reloadMarks() {
        Fragment frag = getCurrentFragment();
        if (frag != null && frag instanceof OtherUserMarksFragment) {
            ((OtherUserMarksFragment) frag).reloadMarks();
        }
    }

    /**
     * Only the ids listed below can show here, and each first needs isOptionVisible. Within each
     * chain an id shows only when none of the ids before it is visible, so at most one entry per
     * chain is shown.
     */
    public boolean canShowMenuOption(int itemId) {
        if (!isOptionVisible(itemId)) return false;

        // Example: if 10007 is hidden and 10020 is visible, 10010 to 10013 and 10021 all return
        // false. If 10007 is visible, it shows and every later id in its chain returns false.
        switch (itemId) {
            case 10007:
                return true;

            case 10010:
                // The first chain is ordered 10007, 10020, 10021, 10010, 10011, 10012, 10013.
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021);

            case 10011:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010);

            case 10012:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010) && !isOptionVisible(10011);

            case 10013:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010) && !isOptionVisible(10011) && !isOptionVisible(10012);

            case 10014:
                return true;

            // The second chain starts at 10014, which always shows when visible, and runs through
            // 10019.
            case 10015:
                return !isOptionVisible(10014);

            case 10016:
                return !isOptionVisible(10014) && !isOptionVisible(10015);

            case 10017:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016);

            case 10018:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) && !isOptionVisible(10017);

            case 10019:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) && !isOptionVisible(10017) && !isOptionVisible(10018);

            case 10020:
                return !isOptionVisible(10007);

            case 10021:
                return !isOptionVisible(10007) && !isOptionVisible(10020);

            case 10022:
                return true;

            // Unlisted ids, including 10008 and 10009, never show through this path.
            default:
                return false;
        }
    }

    // true when an option of the same group is shown below the given one
    public boolean hasVisibleOptionBelow(int optionId) {
        // 10008 and 10009 form a separate pair here, and no id in the 10020 or 10021 range is
        // checked below.
        switch (optionId) {
            case 10007:
                return isOptionVisible(10010) || isOptionVisible(10011) || isOptionVisible(10012) || isOptionVisible(10013);

            case 10008:
                return isOptionVisible(10009);

            case 10010:
                return isOptionVisible(10011) || isOptionVisible(10012) || isOptionVisible(10013);

            case 10011:
                return isOptionVisible(10012) || isOptionVisible(10013);

            case 10012:
                return isOptionVisible(10013);

            case 10014:
                return isOptionVisible(10015) || isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);

            case 10015:
                return isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);

            case 10016:
                return isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);

            case 10017:
                return isOptionVisible(10018) || isOptionVisible(10019);

            case 10018:
                return isOptionVisible(10019);

            default:
                return false;
        }
    }

    /**
     * Decides which options get the tick image in getOptionItem. The 10014 to 10019 ids tick the
     * option matching the current fragment type, 10022 is always ticked, and 10011 follows
     * ComplexSchemeSettings for type 2 and this element.
     */
    public boolean isOptionTicked(int optionId) {
        // Only 10011 reads a stored setting; all other ids depend on the current fragment or are
        // constant.
        switch (optionId) {
            case 10011:
                return ComplexSchemeSettings.isEnabledFor(2, elementId);

            case 10022:
                return true;

            case 10014:
                return isMessagesFragment();

            case 10015:
                return isChatFragment();

            case 10016:
                // 10016 and 10017 split the public files tick by whether the element is the
                // session's current user, so at most one of them can be ticked. For example, when
                // elementId equals getCurrentUserId, only 10017 can be true.
                return elementId > 0 && (elementId != Session.getCurrentUserId()) && isPublicFilesFragment();

            case 10017:
                return elementId > 0 && (elementId == Session.getCurrentUserId()) && isPublicFilesFragment();
            case 10018:
                return isMarksFragment();
            case 10019:
                return isForumFragment();
            default:
                return false;
        }
    }

    // true when an option of the same group is shown above the given one
    public boolean hasVisibleOptionAbove(int optionId) {
        // Checks for a visible option earlier in the same group so a separator can be drawn above
        // this one. Each case lists the ids before it in its chain, and the first entries of each
        // chain return false.
        switch (optionId) {
            case 10008:
                return isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021);

            case 10009:
                return isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021) || isOptionVisible(10008);

            case 10010:
                return isOptionVisible(10007);

            case 10011:
                return isOptionVisible(10010) || isOptionVisible(10007);

            case 10012:
                return isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007);

            case 10013:
                return isOptionVisible(10012) || isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007);

            case 10015:
                return isOptionVisible(10014);

            case 10016:
                return isOptionVisible(10015) || isOptionVisible(10014);

            case 10017:
                return isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);

            case 10018:
                return isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);

            case 10019:
                return isOptionVisible(10018) || isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);

            case 10020:
                return isOptionVisible(10007);

            case 10021:
                return isOptionVisible(10007) || isOptionVisible(10020);

            default:
                return false;
        }
    }

    /**
     * Closes overlays on the chat fragment, which is level 1 in handleBackForLevel.
     */
    public boolean handleChatBack() {
        return handleBackForLevel(1);
    }

    /**
     * Level 1 matches only a ChatBaseFragment and level 0 only a MessagesFragment; any other level
     * or fragment returns false without doing anything.
     */
    public boolean handleBackForLevel(int level) {
        boolean hasOverBackDesigns = false;
        // Exceptions are swallowed, so the result depends on how far the branch got before one was
        // thrown.
        try {
            Fragment frag = getCurrentFragment();
            if (frag != null) {
                // In this branch the flag is set before closeOverlays, so a throw still returns
                // true. In the messages branch it is set after, so a throw returns false.
                if (level == 1 && frag instanceof ChatBaseFragment) {
                    hasOverBackDesigns = true;
                    ((ChatBaseFragment) frag).closeOverlays();
                } else if (level == 0 && frag instanceof MessagesFragment) {
                    ((MessagesFragment) frag).closeOverlays();
                    hasOverBackDesigns = true;
                }
            }
        } catch (Exception ignored) {
        }
        // True when overlays were closed, telling the caller the back action was used for that.
        return hasOverBackDesigns;
    }

    /**
     * Closes overlays on the messages fragment, which is level 0 in handleBackForLevel.
     */
    public boolean handleMessagesBack() {
        return handleBackForLevel(0);
    }

    /**
     * The controller gets the click first; the base class handles it only when the controller
     * returns false or is absent.
     */
    @Override
    public boolean processOptionClick(int optionItemId) {
        boolean res = false;
        if (userController != null) {
            res = userController.onActionClicked(optionItemId);
        } else {
            DebugLog.logMissing("userRepresentationController", "user.processOptionClick");
        }

        // Runs when the controller declined the click or was missing.
        if (!res) {
            res = super.processOptionClick(optionItemId);
        }
        return res;
    }

    /**
     * Passes the flag to the controller's fragment mode and ignores it when there is no
     * controller.
     */
    @Override
    public void setTabsEnabled(boolean enable) {
        if (userController != null) userController.updateFragmentMode(enable);
    }

    /**
     * Forces the current page to be reloaded by stepping one page back and returning, both without
     * animation.
     */
    @Override
    public void refreshPager() {
        if (viewPager == null)
            return;
        // For example, a current item of 2 gives newPos 1, so the pager goes to 1 and back to 2
        // and the fragment is refreshed.
        int curPos = viewPager.getCurrentItem();
        int newPos = curPos - 1;
        if (newPos < 0) newPos = 0;

        // switch away and back without animation to refresh the current page
        viewPager.setCurrentItem(newPos, false);
        // With curPos 0, newPos is clamped to 0, both calls select the same page, and the refresh
        // below is skipped.
        viewPager.setCurrentItem(curPos, false);
        // refreshCurrentFragment runs only when the pager actually moved, and then it runs twice
        // in a row.
        if (userController != null && newPos != curPos) {
            userController.refreshCurrentFragment();
            userController.refreshCurrentFragment();
        }
    }

    /**
     * Returns null when there is no controller.
     */
    public Fragment getFragment(boolean isCurrent) {
        if (userController != null) return userController.getFragment(isCurrent);
        return null;
    }

    /**
     * Type 2 is the only type this activity edits, and only for its own elementId.
     */
    public boolean isEditOptionForElement(int type, int id) {
        return type == 2 && this.elementId == id;
    }

    /**
     * Stays true after a request, even before any fix has arrived.
     */
    public boolean isLocationRequested(){
        return requestingLocationUpdates;
    }

    /**
     * Checks the device location settings against a high-accuracy request and starts fused updates
     * on success. It is also called again from onStart to resume updates.
     */
    public void requestLocation(){
        // the clients and the request are made on first use
        if (settingsClient == null) {
            // 10000 milliseconds is the requested update interval at high-accuracy priority.
            locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).build();
            locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
            settingsClient = LocationServices.getSettingsClient(this);
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        // Set before the asynchronous settings check, so onStart resumes a pending request even if
        // the check has not finished.
        requestingLocationUpdates = true;
        // The success and failure listeners are tied to this activity, so the Play services task
        // drops them when the activity stops.
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Updates are delivered on the looper of the thread running this listener, which
                // is the main thread for activity-scoped task listeners.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e){
                // The failure is assumed to be an ApiException so its status code can be read.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // The user can fix the settings, so the system resolution dialog is launched
                    // with request code 1; a failure to send it is ignored.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            // Uses request code 1, which onActivityResult does not check for.
                            rae.startResolutionForResult(OtherUserActivity.this, 1);
                        } catch (IntentSender.SendIntentException sendEx) { }
                        break;
                    // Settings cannot be changed, so a long toast is shown and the request flag is
                    // cleared, which stops onStart from retrying. Other status codes leave the
                    // flag set.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Toast.makeText(OtherUserActivity.this, "Не удается получить доступ к геолокации, измените разрешения в Настройках", Toast.LENGTH_LONG).show();
                        requestingLocationUpdates = false;
                        break;
                }
            }
        });
    }

    /**
     * Handles the results for the mark editor and the public files upload. Any other request code
     * only reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The base class always sees the result first.
        super.onActivityResult(requestCode, resultCode, data);
        // Only a positive increment id changes the marks filters, and only while the marks
        // fragment is current
        if (requestCode == ElementMarksController.REQUEST_EDIT_MARK && resultCode == RESULT_OK) {
            // Defaults to -1 when the key is missing, which the positive-id check below then
            // ignores.
            int mbid = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            AppLog.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(mbid));
            if (mbid > 0) {
                Fragment frag = getCurrentFragment();
                if (frag != null && (frag instanceof OtherUserMarksFragment)) {
                    ((OtherUserMarksFragment) frag).changeFiltersForMark(mbid);
                }
            }

        } else if (requestCode == PublicFilesPresenter.REQUEST_UPLOAD) {

            // The upload result is forwarded whatever its resultCode, but only while the public
            // files fragment is current; otherwise it is dropped.
            Fragment frag = getCurrentFragment();
            if (frag != null && (frag instanceof OtherUserPublicFilesFragment)) {
                ActivityResultHelper.handleActivityResult(requestCode, resultCode, data, ((OtherUserPublicFilesFragment) frag).presenter);
            }
        }
    }

    /**
     * Back has three outcomes: a visible search overlay is closed; the controller navigates back
     * within its fragments; otherwise the base class handles back.
     */
    @Override
    public void onBackPressed()
    {
        // A visible search overlay takes priority and nothing else happens on this press.
        if(searchOverlay != null && searchOverlay.getVisibility() == View.VISIBLE){
            closeSearch();
        }else {
            boolean with_animation = true;

            // navigateBack returning true means the controller handled back itself, so the base
            // class is skipped.
            if (userController != null) {
                with_animation = !(userController.navigateBack());
            }

            // Also true when there is no controller, so back then goes to the base class.
            if (with_animation) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Clears the controller's search bar before the base class closes the overlay.
     */
    @Override
    public void closeSearch(){

        // Passing null values and false resets the search bar's contents and visibility.
        if(userController!=null)
            userController.updateSearchBar(null,false,null,null);

        // The base class closes its own search overlay after the controller's bar is reset.
        super.closeSearch();
    }

    /**
     * Required by View.OnClickListener; clicks on the header are handled by the listener given to
     * the controller in onCreate instead.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Tab widths depend on the screen width provided to the controller, so they are recomputed
     * after a rotation or size change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (userController != null) {
            // The new width comes from the WidthProvider given to the controller in onCreate.
            userController.updateTabsWidth();
        } else {
            DebugLog.logMissing("userRepresentationController", "user.onConfigurationChanged");
        }
    }

    /**
     * Reads the launch or restored bundle, builds six tab descriptors keyed 0 to 5 plus a string
     * map of the same parameters, and creates the controller. When no element is found it logs a
     * warning and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The returned start time is passed back when logging the end of creation.
        long then = DebugLog.logTiming("OUA.create>", 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_pager);

        // Collects the launch parameters as strings; it is passed to launchFragment at the end of
        // creation.
        HashMap<String, String> map = new HashMap<>();
        // Every flag is reset here, so values from a previous launch do not carry into this one.
        elementId = -1;
        goBackToMessages = false;
        goBackToForums = false;
        fromDefault = false;
        goBackByDefaultOnly = false;
        // Read once and used both for the public files tab and for the tab index arithmetic below.
        boolean has_public_files_functionality = FeatureFlags.isPublicFilesEnabled();
        // Comes from getParams in the base class, which is given the saved state and may return
        // null.
        Bundle b = getParams(savedInstanceState);

        boolean first_launch;
        String activity_caption;
        ArrayList<String> descriptionsTabTags, tabNames;
        HashMap<Integer, ElementPagerAdapter.ElementDescriptor> descriptions;
        boolean isUserFeed;
        // Without a bundle, the descriptors and tab lists stay null, the element is never looked
        // up, and the activity finishes below.
        if (b != null) {
            // Defaults to true; saveState writes false, so a restored activity is not treated as a
            // first launch.
            first_launch = BundleUtils.getBoolean(b, "first_launch_tag", true);
            fromDefault = BundleUtils.getBoolean(b, "from_default", false);
            goBackToMessages = BundleUtils.getBoolean(b, "go_back_to_messages_tag", false);
            goBackToForums = BundleUtils.getBoolean(b, "go_back_to_forums_tag", false);
            goBackByDefaultOnly = BundleUtils.getBoolean(b, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
            onePagerHistory = BundleUtils.getString(b, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
            int publicFilesMode = BundleUtils.getInt(b, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
            // The element key must be of type 2; any other type sets elementId to 0, which leads
            // to a null element and finish.
            DebugLog.IdPair ae = AttachmentBase.parseElementKey(BundleUtils.getString(b, "bundle_param_element", ""));
            // For example, a key parsed as (2, 15) gives elementId 15, while a key of type 3 gives
            // 0.
            elementId = (ae.first == 2) ? ae.second : 0;
            if (elementId > 0) map.put("bundle_param_element", AttachmentBase.formatElementKey(2, elementId));
            String allow_ranges = BundleUtils.getString(b, "bundle_param_from_push", "");

            // Compared without regard to case, so "TRUE" and "true" both become "true" and any
            // other value becomes "false".
            map.put("bundle_param_from_push", String.valueOf(allow_ranges.toLowerCase().equals("true")));
            updateCurrentElement();
            AttachmentBase currentElement = this.currentElement;
            // The feed tab is offered only when the element has a forum.
            isUserFeed = currentElement != null ? currentElement.hasForum() : false;
            map.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(publicFilesMode));
            String el_ae = BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
            DebugLog.IdPair avatarKey = AttachmentBase.parseElementKey(el_ae);
            AttachmentBase publicFillesElement = null;
            // The public files element is looked up only when both parts of its key are positive;
            // otherwise it stays null and the map gets no entry for it.
            if (avatarKey != null && avatarKey.first > 0 && avatarKey.second > 0) {
                publicFillesElement = ContactRepository.findElement(avatarKey.second, avatarKey.first);
                map.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", AttachmentBase.toStorageKey(publicFillesElement));
            }
            activity_caption = BundleUtils.getString(b, "user_activity", "");

            // The return flags are inferred from the caption only when the activity was not opened
            // from the default entry and neither flag was passed.
            if (!fromDefault) {
                if (!goBackToMessages && !goBackToForums) {
                    if (activity_caption.length() > 0) {

                        if (activity_caption.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                            goBackToMessages = true;
                        } else if (activity_caption.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                            goBackToForums = true;
                        }
                    }
                }
            }

            // Every descriptor below shares this key for the element.
            String elGuid = AttachmentBase.formatElementKey(2, elementId);
            descriptions = new HashMap<>();
            descriptionsTabTags = new ArrayList<>();
            tabNames = new ArrayList<>();

            // Descriptor 0 is for the messages tab; the -1 values and empty strings are the unset
            // defaults.
            ElementPagerAdapter.ElementDescriptor descr = new ElementPagerAdapter.ElementDescriptor(false, elGuid, activity_caption, "", "", -1, -1, -1, -1, -1, "");
            descr.messagesSearchString = BundleUtils.getString(b, "messages_start_search_string", "");
            descr.needToScrollTypeMsg = BundleUtils.getBoolean(b, "need_to_scroll_type_msg", false);
            descr.scrollToMsgFromMark = BundleUtils.getBoolean(b, "scroll_to_msg_from_mark", false);

            String msg_to_scroll_to = BundleUtils.getString(b, "msg_to_scroll_to_on_start", "");
            // Scroll ids are copied only for a non-empty key in which at least one part is
            // positive; otherwise the descriptor keeps its defaults.
            if(msg_to_scroll_to.length() > 0){
                map.put("msg_to_scroll_to_on_start", msg_to_scroll_to);
                DebugLog.IdPair ref = AttachmentBase.parseElementKey(msg_to_scroll_to);
                if(ref.first > 0 || ref.second > 0){
                    descr.scrollToMsgSerId = ref.first;
                    descr.scrollToMsgNumId = ref.second;
                }
            }
            map.put("scroll_to_msg_from_mark", String.valueOf(descr.scrollToMsgFromMark));
            // The messages tab is always in both the tag list and the name list, and always first.
            descr.tabId = "messages_tab";
            descriptions.put(0, descr);
            descriptionsTabTags.add("messages_tab");
            tabNames.add("messages_tab");
            map.put("messages_start_search_string", descr.messagesSearchString);
            map.put("need_to_scroll_type_msg", String.valueOf(descr.needToScrollTypeMsg));

            // Each missing forum id comes back as -1 through getIntParam.
            int msgSerId = getIntParam(b, "forum_msg_ser_id");
            int msgNumId = getIntParam(b, "forum_msg_num_id");
            int rootMsgSerId = getIntParam(b, "forum_msg_root_ser_id");
            int rootMsgNumId = getIntParam(b, "forum_msg_root_num_id");
            String search_string_forums = getStringParam(b, "forums_start_search_string");
            // Descriptor 1 carries the forum message to open, its root message and the forum
            // search string.
            descr = new ElementPagerAdapter.ElementDescriptor(false, elGuid, activity_caption, "", "", -1, msgSerId, msgNumId, rootMsgSerId, rootMsgNumId, search_string_forums);
            descr.tabId = "feed_tab";
            descr.scrollToMsgFromMark = getBooleanParam(b, "scroll_to_msg_from_corresponding_mark");
            descriptions.put(1, descr);
            map.put("forum_msg_ser_id", String.valueOf(descr.forumMsgSerId));
            map.put("forum_msg_num_id", String.valueOf(descr.forumMsgNumId));
            map.put("forum_msg_root_ser_id", String.valueOf(descr.forumRootSerId));
            map.put("forum_msg_root_num_id", String.valueOf(descr.forumRootNumId));
            map.put("forums_start_search_string", descr.forumSearchString);
            // The feed tab is listed only when tabs are not simplified and the element has a
            // forum; descriptor 1 is stored either way.
            if (!ElementSync.isTabsSimplified())
                if (isUserFeed) {
                    descriptionsTabTags.add("feed_tab");
                    tabNames.add("feed_tab");
                }

            // Descriptor 2 takes the public files mode, the folder element and the start, current
            // and top parent URLs, any of which may be null.
            ElementPagerAdapter.ElementDescriptor publicFilesDescr = new ElementPagerAdapter.ElementDescriptor(false, elGuid, "", "", "", -1, -1, -1, -1, -1, "");
            publicFilesDescr.publicFilesMode = publicFilesMode;
            publicFilesDescr.folderElement = publicFillesElement;
            // A missing key gives null here, not an empty string.
            publicFilesDescr.publicFilesStartUrl = BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_START_URL", null); // root folder
            publicFilesDescr.publicFilesCurrentUrl = BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            publicFilesDescr.publicFilesTopParentUrl = BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            map.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesDescr.publicFilesStartUrl);
            map.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesDescr.publicFilesCurrentUrl);
            map.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesDescr.publicFilesTopParentUrl);

            // Missing marks parameters fall back to an empty string or -1.
            String reminder = getStringParam(b, "marks_try_open_reminder");
            String search_string = getStringParam(b, "marks_search_string");
            int marks_folder_id = getIntParam(b, "marks_folder_id");
            ElementPagerAdapter.ElementDescriptor marksDescr = new ElementPagerAdapter.ElementDescriptor(false, elGuid, activity_caption, reminder, search_string, marks_folder_id, -1, -1, -1, -1, "");
            marksDescr.startMarkIncrementId = getIntParam(b, "start_mark_increment_id");
            marksDescr.startMarkSerId = getIntParam(b, "start_mark_ser_id");
            marksDescr.startMarkNumId = getIntParam(b, "start_mark_num_id");
            map.put("marks_try_open_reminder", marksDescr.tryOpenReminder);
            map.put("marks_search_string", marksDescr.searchString);
            map.put("marks_folder_id", String.valueOf(marksDescr.folderId));
            map.put("start_mark_increment_id", String.valueOf(marksDescr.startMarkIncrementId));
            map.put("start_mark_ser_id", String.valueOf(marksDescr.startMarkSerId));
            map.put("start_mark_num_id", String.valueOf(marksDescr.startMarkNumId));

            // This info descriptor is created here but stored under key 4 further below.
            ElementPagerAdapter.ElementDescriptor infoDescr = new ElementPagerAdapter.ElementDescriptor(false, elGuid, activity_caption, "", "", -1, -1, -1, -1, -1, "");
            publicFilesDescr.tabId = "public_files_tab";
            descriptions.put(2, publicFilesDescr);
            // The public files tab is listed only when tabs are not simplified and the feature
            // flag is on.
            if (!ElementSync.isTabsSimplified()) if (has_public_files_functionality) {
                descriptionsTabTags.add("public_files_tab");
                tabNames.add("public_files_tab");
            }

            // The marks tag is always added, but its name only when tabs are not simplified, so
            // the two lists can differ in length.
            marksDescr.tabId = "marks_tab";
            descriptions.put(3, marksDescr);
            descriptionsTabTags.add("marks_tab");
            // With simplified tabs, the name list gets no entry for the feed, public files or
            // marks tabs.
            if (!ElementSync.isTabsSimplified()) tabNames.add("marks_tab");

            // The info and reminders tabs are always present in both lists.
            infoDescr.tabId = "info_tab";
            descriptions.put(4, infoDescr);
            descriptionsTabTags.add("info_tab");
            tabNames.add("info_tab");

            // Descriptor 5 has no extra fields beyond the shared defaults.
            ElementPagerAdapter.ElementDescriptor remindersDescr = new ElementPagerAdapter.ElementDescriptor(false, elGuid, activity_caption, "", "", -1, -1, -1, -1, -1, "");
            remindersDescr.tabId = "reminders_tab";
            descriptions.put(5, remindersDescr);
            descriptionsTabTags.add("reminders_tab");
            tabNames.add("reminders_tab");
        } else {
            // Only reached without a bundle; currentElement is still null here, so creation ends
            // with finish.
            activity_caption = "";
            first_launch = true;
            descriptions = null;
            descriptionsTabTags = null;
            tabNames = null;
            isUserFeed = false;
        }

        // A null element means nothing can be shown, which skips the controller setup and finishes
        // below.
        UserElement user = currentElement;

        if (user != null) {
            DebugLog.registerElement(user);

            // For example, element 15 of type 2 gives " e->15:2", which is passed to the
            // controller.
            String sp = String.format(" e->%d:%d", currentElement.getElementId(), currentElement.getElementType());

            // Only looked up when there is an element, so viewPager stays null otherwise.
            viewPager = (ViewPager2) findViewById(R.id.activityOtherUserPagerViewPager);
            VerticalViewPager.configure(viewPager);
            TabLayout tabs = (TabLayout) findViewById(R.id.activityOtherUserPagerTabLayout);

            // index of the tab to open, the feed and public files tabs shift the following ones
            int selItem;
            // Works out which tab index the caption asks for. Optional tabs shift the indexes: the
            // feed tab after messages, then public files when the feature is on.
            if (activity_caption.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                selItem = 0;
            } else if (activity_caption.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                // The feed caption has no tab when the element has no forum, so -1 is used.
                selItem = isUserFeed ? 1 : -1;
            } else if (activity_caption.equals(StringUtils.getString(this, R.string.action_public_files_with_user))) {
                // For example, with no feed, public files sit at index 1; with a feed, at index 2.
                selItem = !isUserFeed ? 1 : 2;
            } else if (activity_caption.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                // For example, with public files enabled and no feed, base is 3 and marks open at
                // index 2; with both, at index 3.
                int base = has_public_files_functionality ? 3 : 2;
                selItem = !isUserFeed ? base - 1 : base;
            } else if (activity_caption.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                // For example, with public files disabled and a feed, base is 3 and info opens at
                // index 3.
                int base = has_public_files_functionality ? 4 : 3;
                selItem = !isUserFeed ? base - 1 : base;
            } else {
                // An empty or unknown caption selects no tab.
                selItem = -1;
            }

            // Views for the message popup editor, handed to the controller at the end of its
            // constructor.
            LinearLayout El1 = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextLayout);
            EditText El2 = (EditText) findViewById(R.id.oneUserMessagePopupEditText);
            LinearLayout El3 = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);
            // The controller receives the click handler and callbacks for the fragment manager,
            // screen width and current fragment states, plus the pager, tabs, selected index,
            // descriptors, tab lists, history and feature flags built above.
            userController = new ElementTabsController(this, null, currentElement, sp, R.id.otherUserFragmentContent, null, null, null, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null) {
                        switch (v.getId()) {
                            case R.id.AppBarBackBtn:
                                onBackIconClick();
                                break;
                            case R.id.AppBarUserClickableLayout:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserName:
                            case R.id.AppBarUserRightLayout:
                                // A click on any part of the header opens the info fragment,
                                // unless it is already current.
                                if (!isForumFragment()) {
                                    userController.launchFragment(StringUtils.getString(OtherUserActivity.this, R.string.action_other_user_info), null, false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }, new ElementTabsController.FragmentManagerProvider() {
                @Override
                public FragmentManager getFragmentManager() {
                    // Fetched on the first call and reused after that.
                    if (fragmentManager == null) {
                        fragmentManager = getSupportFragmentManager();
                    }
                    return fragmentManager;
                }
            }, new ElementTabsController.WidthProvider() {
                @Override
                public int getWidth() {
                    // The width in pixels of the screen size reported by the base class.
                    return OtherUserActivity.this.getScreenSize().x;
                }
            }, new ElementTabsController.AvailabilityChecker() {
                @Override
                public boolean isAvailable() {
                    return OtherUserActivity.this.isChatFragment();
                }
            }, new ElementTabsController.ActionEnabledChecker() {
                @Override
                public boolean isEnabled(int action) {
                    // Only action 1 is gated, by whether the element has a forum; any other
                    // action, or a null element, counts as enabled.
                    boolean isFeedEnabled = true;
                    if (currentElement != null && action == 1) {
                        isFeedEnabled = currentElement.hasForum();
                    }
                    return isFeedEnabled;
                }
            }, new ElementTabsController.AvailabilityChecker() {
                @Override
                public boolean isAvailable() {
                    // The remaining checkers report unread chat, the messages fragment, the marks
                    // fragment and the info fragment being current.
                    return hasUnreadMessages();
                }
            }, new ElementTabsController.AvailabilityChecker() {
                @Override
                public boolean isAvailable() {
                    return isMessagesFragment();
                }
            }, new ElementTabsController.AvailabilityChecker() {
                @Override
                public boolean isAvailable() {
                    return isMarksFragment();
                }
            }, new ElementTabsController.AvailabilityChecker() {
                @Override
                public boolean isAvailable() {
                    return isForumFragment();
                }
            }, this, viewPager, tabs, selItem, descriptions, descriptionsTabTags, tabNames, onePagerHistory, has_public_files_functionality, isUserFeed, El1, El2, El3);

            // Sets up the pager first, because launchFragment needs the pages in place.
            userController.setupPager(null, -1);
            // An empty caption opens the messages tab, using the same caption string the tab
            // switchers use.
            if (activity_caption.length() > 0) {
                userController.launchFragment(activity_caption, map, first_launch);
            } else {
                userController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), map, first_launch);
            }
            DebugLog.logTiming("OUA.create<", then);
            return;
        }

        // Also reached when a bundle was given but its element key was not of type 2 or the
        // element was not in the repository.
        AppLog.warn("OUA", "!!!user==null!!! intent=" + BundleUtils.toDebugString(b));
        finish();
    }

    /**
     * Reuses the running activity for a new launch: it scrolls the open messages to the first
     * unread message, or launches the requested tab with the new parameters.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A null intent changes nothing.
        if (intent != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            // Unlike onCreate, empty strings are left out of the map, so only parameters that were
            // actually passed reach the fragment.
            boolean fromDefaultAppBtn = BundleUtils.getBoolean(intent, "from_default", false);
            int atype = AttachmentBase.parseElementKey(BundleUtils.getString(intent, "bundle_param_element", "")).first;
            String activity_caption = BundleUtils.getString(intent, "user_activity", "");
            String reminder = BundleUtils.getString(intent, "marks_try_open_reminder", "");
            boolean scrollToFirstUnread = BundleUtils.getBoolean(intent, "need_to_scroll_to_first_unread", false);
            boolean needToScrollType = BundleUtils.getBoolean(intent, "need_to_scroll_type_msg", false);
            map.put("marks_try_open_reminder", reminder);

            String search_string = BundleUtils.getString(intent, "messages_start_search_string", "");
            // An empty search string is skipped, so the fragment keeps any search it already has.
            if (search_string.length() > 0) {
                map.put("messages_start_search_string", search_string);
            }
            if (needToScrollType) {
                map.put("need_to_scroll_type_msg", String.valueOf(true));
            }
            String marksInitSearchString = BundleUtils.getString(intent, "marks_search_string", "");
            if (marksInitSearchString.length() > 0) {
                map.put("marks_search_string", marksInitSearchString);
            }
            String marksInitScrollUUid = BundleUtils.getString(intent, "msg_to_scroll_to_on_start", "");
            if (marksInitScrollUUid.length() > 0) {
                map.put("msg_to_scroll_to_on_start", marksInitScrollUUid);
            }
            // These extras are copied under the same keys the fragments read in onCreate's map.
            BundleUtils.copyExtraToMap(intent, map, "bundle_param_element");
            BundleUtils.copyExtraToMap(intent, map, "marks_folder_id");
            BundleUtils.copyExtraToMap(intent, map, "forum_msg_ser_id");
            BundleUtils.copyExtraToMap(intent, map, "forum_msg_num_id");
            BundleUtils.copyExtraToMap(intent, map, "forum_msg_root_ser_id");
            BundleUtils.copyExtraToMap(intent, map, "forum_msg_root_num_id");
            BundleUtils.copyExtraToMap(intent, map, "forums_start_search_string");

            boolean success = false;
            // The shortcut works only for the messages caption with the scroll flag set, and only
            // while a MessagesFragment is current.
            if (scrollToFirstUnread &&
                    activity_caption != null
                    && activity_caption.length() > 0
                    && activity_caption.equals(StringUtils.getString(this, R.string.action_messages_with_user))
                    ) {
                Fragment frag = getCurrentFragment();
                if (frag != null && frag instanceof MessagesFragment) {
                    MessagesFragment mainFrag = (MessagesFragment) frag;
                    success = true;
                    mainFrag.scrollToFirstUnread();
                }
            }

            // Otherwise the requested tab is launched, or the messages tab when the caption is
            // empty, always with the first-launch flag set to true.
            if (!success) {
                if (this.userController != null)
                    if (activity_caption != null && activity_caption.length() > 0)
                        this.userController.launchFragment(activity_caption, map, true);
                    else
                        this.userController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), map, true);
                else
                    DebugLog.logMissing("userRepresentationController", "user.onNewIntent");
            }
        }

    }

    /**
     * Asks the controller to reset its state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Skipped when no controller was built.
        if (userController != null) {
            userController.resetState();
        }
    }

    /**
     * Adds nothing of its own; results are left to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Looks up the element again before the base resume, so code that runs during resume sees the
     * latest repository entry.
     */
    @Override
    public void onResume() {
        long b1 = DebugLog.logTiming("OUA.resume>", 0);
        // A null result, for example when the element was removed, leaves the field null.
        updateCurrentElement();
        super.onResume();
        if (userController != null) {
            userController.onResume();
        }
        DebugLog.logTiming("OUA.end<", b1);
    }

    /**
     * Refreshes the element, restarts the controller, and resumes location updates that were
     * requested before the last stop.
     */
    @Override
    public void onStart() {
        long b1 = DebugLog.logTiming("OUA.start>", 0);
        updateCurrentElement();
        super.onStart();
        if (userController != null) {
            userController.onStart();
        }
        // settingsClient being non-null shows the location objects already exist, so
        // requestLocation only repeats the settings check and restarts updates.
        if (requestingLocationUpdates && settingsClient != null) {
            requestLocation();
        }
        DebugLog.logTiming("OUA.start<", b1);

    }

    /**
     * Stops location delivery and resets the controller whenever the activity is no longer
     * visible; onStart restores both.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The request flag is left as it is, so onStart can restart updates.
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        if (userController != null) {
            userController.resetAll();
        }

    }

    /**
     * Passes each user interaction to the messages or chat fragment, using the same type order as
     * handleBackPress.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Nothing is passed on when no fragment is current.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof MessagesFragment) {
                MessagesFragment messagesFragment = (MessagesFragment) fragment;
                String target = "onUserInteraction";
                messagesFragment.onUserInteraction(target);
            } else if (fragment instanceof ChatBaseFragment) {
                ChatBaseFragment chatBaseFragment = (ChatBaseFragment) fragment;
                String target2 = "onUserInteraction";
                chatBaseFragment.onUserInteraction(target2);
            }
        }

    }

    /**
     * Launches the forum tab by its caption without a parameter map and without the first-launch
     * flag.
     */
    public void switchToForumsTab() {
        if (userController != null) {
            userController.launchFragment(StringUtils.getString(OtherUserActivity.this, R.string.action_forum_with_user), null, false);
        } else {
            DebugLog.logMissing("userRepresentationController", "user.switchToForumsTab");
        }
    }

    /**
     * Launches the messages tab by its caption, in the same way as switchToForumsTab.
     */
    public void switchToMessagesTab() {

        if (userController != null) {
            userController.launchFragment(StringUtils.getString(OtherUserActivity.this, R.string.action_messages_with_user), null, false);
        } else {
            DebugLog.logMissing("userRepresentationController", "user.switchToMessagesTab");
        }
    }

    /**
     * Writes the keys that onCreate reads back, then lets the controller add its own state. Any
     * exception is swallowed, so a partial write does not stop saving.
     */
    @Override
    public void saveState(Bundle savedInstanceState) {

        // Nothing is saved without a bundle to write into.
        if (savedInstanceState == null) return;
        try {
            // Makes the next onCreate from this bundle behave as a restore instead of a first
            // launch.
            BundleUtils.putBoolean(savedInstanceState, "first_launch_tag", false);
            BundleUtils.putBoolean(savedInstanceState, "from_default", fromDefault);
            BundleUtils.putString(savedInstanceState, "bundle_param_element", AttachmentBase.formatElementKey(2, elementId));
            BundleUtils.putBoolean(savedInstanceState, "go_back_to_messages_tag", goBackToMessages);
            BundleUtils.putBoolean(savedInstanceState, "go_back_to_forums_tag", goBackToForums);

            // The true argument is passed to the controller along with the bundle.
            if(userController != null)
                userController.saveState(savedInstanceState, true);
        } catch (Exception ignored) {
        }

    }

    /**
     * Builds the menu entry for an id from this class's chains; any other id is left to the base
     * class. Invisible options give null before any other check.
     */
    @Override
    public BaseActivity.OptionItem getOptionItem(int id) {
        // Hidden options produce no item at all, even when they belong to this class.
        if (!isOptionVisible(id)) {
            return null;
        }
        // Only these ids use the local logic below.
        switch (id) {
            case 10007:
            case 10010:
            case 10011:
            case 10012:
            case 10013:
            case 10014:
            case 10015:
            case 10016:
            case 10017:
            case 10018:
            case 10019:
            case 10020:
            case 10021:
            case 10022:
                break;
            default:
                return super.getOptionItem(id);
        }
        // The four values below come from the chain helpers, so visibility and separators depend
        // on which other ids are visible.
        boolean isVisible = canShowMenuOption(id);
        boolean isTicked = isOptionTicked(id);
        boolean hasOptionAbove = hasVisibleOptionAbove(id);
        boolean hasOptionBelow = hasVisibleOptionBelow(id);
        // A tick is the default image, but 10007, 10020 and 10021 replace it with their own.
        String imageName = isTicked ? "vmg_menu_tick" : null;
        // With no element, 10007 keeps the tick image or null.
        if (id == 10007) {
            if (currentElement != null) {
                imageName = currentElement.isInContacts() ? "vmg_context_menu_delete" : "vmg_plus_white";
            }
        } else if (id == 10020) {
            imageName = "vmg_context_menu_complaint";
        } else if (id == 10021) {
            imageName = "vmg_context_menu_black_list";
        }
        ArrayList<MenuItemModel> subItems;
        boolean hasSubItems;
        // 10022 gets a submenu of the tab options, each with a tick when its fragment is current.
        if (id == 10022) {
            String messagesImage = isOptionTicked(10014) ? "vmg_menu_tick" : null;
            String chatImage = isOptionTicked(10015) ? "vmg_menu_tick" : null;
            String marksImage = isOptionTicked(10018) ? "vmg_menu_tick" : null;
            String forumImage = isOptionTicked(10019) ? "vmg_menu_tick" : null;
            // The boolean arguments differ only for the first and last entries; the middle entries
            // all share the same values.
            MenuItemModel messagesItem = new MenuItemModel(10014, false, false, true, messagesImage, null, false, true);
            MenuItemModel chatItem = new MenuItemModel(10015, false, true, true, chatImage, null, false, true);
            MenuItemModel marksItem = new MenuItemModel(10018, false, true, true, marksImage, null, false, true);
            MenuItemModel forumItem = new MenuItemModel(10019, false, true, false, forumImage, null, false, true);
            subItems = new ArrayList<>();
            subItems.add(messagesItem);
            subItems.add(chatItem);
            // The public files entries are added only when visible; this puts them between the
            // chat entry and the marks entry.
            if (isOptionVisible(10016)) {
                String filesImage = isOptionTicked(10016) ? "vmg_menu_tick" : null;
                subItems.add(new MenuItemModel(10016, false, true, true, filesImage, null, false, true));
            }
            if (isOptionVisible(10017)) {
                String filesImage = isOptionTicked(10017) ? "vmg_menu_tick" : null;
                subItems.add(new MenuItemModel(10017, false, true, true, filesImage, null, false, true));
            }
            subItems.add(marksItem);
            subItems.add(forumItem);
            hasSubItems = true;
        } else {
            subItems = null;
            hasSubItems = false;
        }
        // Passes the four computed values, the image and the submenu, with hasSubItems true only
        // for 10022.
        return createOptionItem(id, isVisible, hasOptionAbove, hasOptionBelow, imageName, subItems, false, false, hasSubItems, true);
    }

    /**
     * Adds this class's top-level ids in menu order; a null list is ignored. The 10014 to 10019
     * ids are not added here and appear only inside the 10022 submenu.
     */
    @Override
    public void addOptionIds(ArrayList<Integer> menuIds) {
        if (menuIds == null) {
            return;
        }
        // This order matches the first chain used by the visibility helpers, with the submenu
        // entry first.
        menuIds.add(10022);
        menuIds.add(10007);
        menuIds.add(10020);
        menuIds.add(10021);
        menuIds.add(10010);
        menuIds.add(10011);
        menuIds.add(10012);
        menuIds.add(10013);
    }

    /**
     * Goes to the main menu on its forums or messages tab when a return flag is set and not
     * overridden, and otherwise just finishes.
     */
    @Override
    public void onBackIconClick() {
        // goBackByDefaultOnly overrides both return flags.
        if (goBackByDefaultOnly == false && (goBackToMessages || goBackToForums)) {
            Intent intent = new Intent(this, ContactsMainMenuActivity.class);

            String postfix = null;
            // The forums tab is checked first, so it wins when both flags are set.
            if (goBackToForums) {
                postfix = "forums_last_fragment";
                BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.getStartTabValue(postfix));
            } else if (goBackToMessages) {
                postfix = "messages_last_fragment";
                BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.getStartTabValue(postfix));
            }
            // Started as a new task; this activity is not finished on this path.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, intent, "oua:onBackIconClick");
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        } else {
            // Also the path when neither return flag is set.
            finish();
        }
    }
}
