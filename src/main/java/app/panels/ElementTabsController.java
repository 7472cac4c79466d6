/*
 * Drives the tabbed page for one element, which is either a user or another kind of element. It
 * builds the tabs in one of three forms: ViewPager2 pages with a TabLayout, a custom TabBar, or a
 * TabHost. It opens the fragment behind each tab and keeps the tab badges, tab icons and header
 * views in step with the element's counters. Hosts hand in views, availability checkers and
 * page-id lists through the constructor, call setupPager to build the tabs, then call refresh
 * (directly, or through onStart, onResume and handleMessage) to redraw. Shared state includes the
 * pager adapter, the page history stack with historyPaused and previousPage, the last public files
 * mode and folder element, and the delayed header-refresh runnable. canHandleAction,
 * getActionTitle and onActionClicked switch on the same action ids to serve a menu.
 */
package app.panels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import access.AccessRights;

import app.adapters.ElementPagerAdapter;
import holders.BadgeHolder;
import app.adapters.PublicFilesMenuItems;

import contacts.AttachmentBase;
import contacts.ContactActions;
import contacts.ContactRepository;
import app.elements.ElementTypes;
import elements.UserElement;

import features.CommunityCache;
import app.counters.ComplexSchemeSettings;
import app.counters.ElementCounters;
import features.ReadMarker;

import app.contacts.BaseFragment;
import app.contacts.ChannelSubscription;
import app.contacts.ElementInfoFragment;
import app.contacts.ChatBaseFragment;
import app.contacts.OneElementMarksFragment;
import app.contacts.OneElementMessagesFragment;
import fragments.OtherUserInfoFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserMessagesFragment;
import app.contacts.OtherUserPublicFilesFragment;

import log.ActionCodes;
import session.ElementSync;
import log.Session;
import log.DebugLog;

import tabs.TabViewFactory;

import app.contacts.ui.AddToContactsDialog;
import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.MoveFromContactsDialog;
import app.contacts.ui.ContactNameFormatter;
import app.contacts.ui.DrawableUtils;
import drawables.BadgeDrawables;
import app.contacts.ui.DelayedRunner;
import app.contacts.ui.FeatureFlags;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.SearchHelper;
import app.contacts.ui.SettingsNavigator;
import ui.SubscriptionActions;
import app.contacts.ui.ViewUtils;

import text.StringUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.OneElementActivity;
import ru.talvovan.app_288000025707.OtherUserActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.ActionUtils;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Provides all element page tabs logic.
 */
public class ElementTabsController implements View.OnClickListener {
   /**
    * Custom tab bar. It is created only in the custom-tabs branch of setupPager, and getTabView,
    * invalidateTab and updateTabsWidth read it when useCustomTabs is set.
    */
   private TabBar tabsController;
   private ElementPagerAdapter pagerAdapter;
   /**
    * Pager positions visited before the current one, newest on top. The page-change callback
    * pushes entries and navigateBack pops them. setupPager restores the stack from historyKey, and
    * saveState writes it out.
    */
   private Stack<Integer> historyStack;
   /**
    * Read by the page-change callback. While true, each page selection pushes previousPage onto
    * historyStack. When false, the next selection pushes nothing and the flag flips back to true.
    * launchFragment with addToHistory and navigateBack clear it, so their own page switch leaves
    * the stack unchanged.
    */
   private boolean historyPaused;
   private LinearLayout headerContainer;
   private ImageView mainImage;
   private ImageView userImage;
   private ImageView secondaryImage;
   private ImageView alarmImage;
   private ImageView typingImage;
   private LinearLayout headerLayout;
   private LinearLayout leftPanel;
   private LinearLayout rightPanel;
   private TextView titleText;
   private TextView subtitleText;
   /**
    * Chooses the TabBar over the TabHost. It is read only when usePager is false.
    */
   private boolean useCustomTabs = true;
   /**
    * Cached lazily by getFragmentManager from fragmentManagerProvider. launchFragment and
    * getFragment fill it on first use.
    */
   FragmentManager fragmentManager = null;
   private LinearLayout tabsContainer = null;
   private HorizontalScrollView tabsScroll = null;
   private LinearLayout moreButtonLayout = null;
   private TextView moreButton = null;
   /**
    * Index of the page shown before the next page change. It starts at -1, so the first selection
    * after setup can push -1, and navigateBack treats a negative entry as the bottom of the
    * history.
    */
   private int previousPage = -1;
   /**
    * Tab names in the order they were added to the TabBar or TabHost, so indexOf here is also the
    * tab's child position. resolveTabName matches fragment-reported names against these entries.
    */
   private ArrayList<String> tabNames = new ArrayList<>();
   /**
    * Set by invalidateTab just before it selects a TabHost tab in code. The change listener then
    * skips launchFragment once and clears the flag.
    */
   private boolean ignoreTabChange = false;
   /**
    * Guards the one-time styling and listener setup in invalidateMoreButton.
    */
   private boolean moreButtonStyled = false;
   /**
    * Badge holder and views for the messages tab. invalidateMessagesTab refetches them from the
    * current tab view each time and hands the holder to AnimatorRegistry.
    */
   private BadgeHolder messagesBadge = null;
   private RelativeLayout messagesBadgeLayout = null;
   private TextView messagesCountText = null;
   /**
    * Badge holder and views for the feed tab, refreshed the same way by invalidateForumTab.
    */
   private BadgeHolder forumBadge = null;
   private RelativeLayout forumBadgeLayout = null;
   private TextView forumCountText = null;
   /**
    * Picks the ViewPager2 and TabLayout path in setupPager, launchFragment, getFragment and the
    * is*Selected checks. When false, the TabBar or TabHost path runs instead.
    */
   private boolean usePager = true;
   /**
    * The public files menu shown by a tab click in setupTabClick. Any earlier menu is dismissed
    * before a new one is built, and the dismiss listener clears this field.
    */
   private PopupWindow popupWindow = null;
   /**
    * Folder mode last applied to the public files tab by updatePublicFilesIcon. A value of -1
    * means none yet; launchFragment and the tab click then fall back to their own defaults.
    */
   private int publicFilesMode = -1;
   /**
    * Element whose public files were opened last. launchFragment and the tab click reuse it when a
    * request brings no element key, before falling back to element itself.
    */
   private AttachmentBase publicFilesElement = null;
   /**
    * Delayed task built by scheduleRefresh. It posts a change notice for the element when its wait
    * runs out.
    */
   Runnable refreshRunnable = null;
   /**
    * Cleared by scheduleRefresh(false, ...), so a run that is already queued returns without
    * notifying.
    */
   boolean refreshActive = true;
   /**
    * True while a run is queued for refreshTarget. Together the two fields stop scheduleRefresh
    * from queueing the same target twice.
    */
   boolean refreshScheduled = false;
   int refreshTarget = 0;
   private BaseActivity activity;
   private TabHost tabHost;
   private AttachmentBase element;
   private String tagSuffix;
   private int fragmentContainerId;
   private View.OnClickListener clickListener;
   private FragmentManagerProvider fragmentManagerProvider;
   private WidthProvider widthProvider;
   private AvailabilityChecker feedAvailable;
   private ActionEnabledChecker actionEnabled;
   private AvailabilityChecker publicFilesAvailable;
   private AvailabilityChecker messagesAvailable;
   private AvailabilityChecker marksAvailable;
   private AvailabilityChecker infoAvailable;
   /**
    * refresh returns at once until setActive(true) is called. The constructor starts this as
    * false.
    */
   private boolean active;
   /**
    * Passed to AnimatorRegistry as the owner of the header and badge animations.
    */
   private Object lifecycleOwner;
   private ViewPager2 pager;
   private TabLayout tabLayout;
   private int initialPage;
   /**
    * Per-page descriptors handed to the pager adapter when setupPager creates it.
    */
   private HashMap<Integer, ElementPagerAdapter.ElementDescriptor> pageStates;
   /**
    * Every tab id, one TabLayout tab per entry in this order. A tab whose id is missing from
    * pageIds is drawn disabled and gets no click listener.
    */
   private ArrayList<String> pageKeys;
   /**
    * Ids of the pages the pager actually holds, in pager order. Pager positions index this list
    * while tab positions index pageKeys, so the two can differ. refresh inserts and removes
    * feed_tab here.
    */
   private ArrayList<String> pageIds;
   /**
    * Serialized history stack, parsed by setupPager on its first setup.
    */
   private String historyKey;
   /**
    * Turns on the public files page and its folder-mode handling.
    */
   private boolean publicFilesEnabled;
   /**
    * Whether the element has a feed page. refresh recomputes it from hasForum and rebuilds the
    * pages when the value changes.
    */
   private boolean feedEnabled;
   private LinearLayout searchContainer;
   private EditText searchField;
   private LinearLayout searchHeader;

   /**
    * Only stores the views, checkers and page lists. No tab exists until setupPager runs, and
    * refresh does nothing until setActive(true).
    */
   public ElementTabsController(BaseActivity activity, TabHost tabHost, AttachmentBase element, String tagSuffix, int fragmentContainerId, LinearLayout tabsContainer, HorizontalScrollView tabsScroll, LinearLayout moreButtonLayout, TextView moreButton, View.OnClickListener clickListener, FragmentManagerProvider fragmentManagerProvider, WidthProvider widthProvider, AvailabilityChecker feedAvailable, ActionEnabledChecker actionEnabled, AvailabilityChecker publicFilesAvailable, AvailabilityChecker messagesAvailable, AvailabilityChecker marksAvailable, AvailabilityChecker infoAvailable, Object lifecycleOwner, ViewPager2 pager, TabLayout tabLayout, int initialPage, HashMap<Integer, ElementPagerAdapter.ElementDescriptor> pageStates, ArrayList<String> pageKeys, ArrayList<String> pageIds, String historyKey, boolean publicFilesEnabled, boolean feedEnabled, LinearLayout searchContainer, EditText searchField, LinearLayout searchHeader) {
      this.activity = activity;
      this.tabHost = tabHost;
      this.element = element;
      this.tagSuffix = tagSuffix;
      this.fragmentContainerId = fragmentContainerId;
      this.tabsContainer = tabsContainer;
      this.tabsScroll = tabsScroll;
      this.moreButtonLayout = moreButtonLayout;
      this.moreButton = moreButton;
      this.clickListener = clickListener;
      this.fragmentManagerProvider = fragmentManagerProvider;
      this.widthProvider = widthProvider;
      this.feedAvailable = feedAvailable;
      this.actionEnabled = actionEnabled;
      this.publicFilesAvailable = publicFilesAvailable;
      this.messagesAvailable = messagesAvailable;
      this.marksAvailable = marksAvailable;
      this.infoAvailable = infoAvailable;
      this.active = false;
      this.lifecycleOwner = lifecycleOwner;
      this.pager = pager;
      this.tabLayout = tabLayout;
      this.initialPage = initialPage;
      this.pageStates = pageStates;
      this.pageKeys = pageKeys;
      this.pageIds = pageIds;
      this.historyKey = historyKey;
      this.publicFilesEnabled = publicFilesEnabled;
      this.feedEnabled = feedEnabled;
      this.searchContainer = searchContainer;
      this.searchField = searchField;
      this.searchHeader = searchHeader;
   }

   /**
    * Adds a TabHost tab whose icon is drawn at full opacity.
    */
   private void addIconTab(String tabName, String iconSpec) {
      this.addTabWithIndicator(tabName, iconSpec, true);
   }

   /**
    * Treats element type code 2 as a user, and null as not a user. This differs from
    * isUserElement, which checks for the UserElement class instead.
    */
   public static boolean isUserType(AttachmentBase element) {
      if (element == null) {
         return false;
      }
      return element.getElementType() == 2;
   }

   /**
    * Adds an icon-only TabHost tab. The text view is hidden, the icon is sized to half the app
    * icon size, and the icon is dimmed to 30% opacity when enabled is false. The tab stays
    * clickable either way. Its name is appended to tabNames so later name lookups find its index.
    * Without a TabHost the method only logs a warning.
    */
   private void addTabWithIndicator(String tabName, String iconSpec, boolean enabled) {
      TabHost host = this.tabHost;
      if (host != null) {
         TabHost.TabSpec spec = host.newTabSpec(tabName);
         // Copying through the constant state and mutating gives this tab its own drawable.
         // Setting alpha here then does not change other users of the same named drawable.
         Drawable icon = ResourceUtils.getNamedDrawable(iconSpec).getConstantState().newDrawable().mutate();
         View indicator = BaseActivity.getInflater(this.activity).inflate(R.layout.custom_tab_indicator, null, false);
         View text = indicator.findViewById(R.id.tabIndicatorText);
         if (text != null) {
            text.setVisibility(View.GONE);
         }

         ImageView image = (ImageView) indicator.findViewById(R.id.tabIndicatorImg);
         ViewUtils.setViewSize(image, (int) (ResourceUtils.getIconSize().width * 0.5F), (int) (ResourceUtils.getIconSize().height * 0.5F));
         image.setScaleType(ImageView.ScaleType.FIT_XY);
         image.setAlpha(enabled ? 1.0F : 0.3F);
         image.setImageDrawable(icon);
         spec.setIndicator(indicator);
         spec.setContent(android.R.id.tabcontent);
         this.tabHost.addTab(spec);
         this.tabNames.add(tabName);
         // The tab just added is the last one, so its widget child sits at the tab count minus
         // one.
         int index = this.tabHost.getTabWidget().getTabCount() - 1;
         this.tabHost.getTabWidget().getChildAt(index).setBackgroundResource(R.drawable.tab_background);
         this.tabHost.getTabWidget().getChildAt(index).setEnabled(true);
      } else {
         AppLog.warn("OERC", this.tagSuffix + "addTab !!! no tab host !!!");
      }
   }

   /**
    * Fills the header images for an element and returns the size the image area needs. The size is
    * the larger of the passed width and height and the avatar's measured size: width 40 and height
    * 40 with an avatar measuring 48 by 36 return (48, 40). The draft, alarm and typing overlays
    * are shown or hidden from the element's state. Alarm and typing animations are registered with
    * AnimatorRegistry under ids 111 and 222 for the given owner.
    */
   public static Point bindHeaderImages(AttachmentBase element, ImageView typingView, ImageView avatarView, ImageView draftView, ImageView mainView, ImageView alarmView, int width, int height, Object owner) {
      boolean user = isUserType(element);
      // Only users can show the typing overlay, so it is hidden for every other element before
      // anything else happens.
      if (!user) {
         typingView.setVisibility(View.GONE);
      }

      // The draft overlay applies only to users whose hasBadge is true.
      boolean hasDraft = user && ((UserElement) element).hasBadge();
      avatarView.setImageDrawable(ResourceUtils.getNamedDrawable((user ? ((UserElement) element).getAvatarKey() : element.getAvatarKey()).toString()));
      avatarView.measure(-2, -2);
      if (hasDraft) {
         draftView.setImageDrawable(ResourceUtils.getNamedDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
         draftView.setVisibility(View.VISIBLE);
      } else {
         draftView.setVisibility(View.GONE);
      }

      int measuredHeight = avatarView.getMeasuredHeight();
      int measuredWidth = avatarView.getMeasuredWidth();
      if (measuredHeight > height) {
         height = measuredHeight;
      }

      if (measuredWidth > width) {
         width = measuredWidth;
      }

      // Sizing is skipped when either dimension is zero; the product catches both cases in one
      // test.
      if (height * width != 0) {
         ViewUtils.setViewSize(mainView, width, height);
         ViewUtils.setViewSize(avatarView, width, height);
         ViewUtils.setViewSize(draftView, width, height);
      }

      avatarView.setVisibility(View.VISIBLE);
      // A positive unread count of kind 3 shows the alarm overlay, and registerTarget's result
      // decides the rest. A negative result leaves the view alone. Zero shows it without reloading
      // the image. A positive result also sets the image and sizes it to a third of the scaled
      // icon.
      if (element.getUnreadCount(3) > 0) {
         int state = AnimatorRegistry.registerTarget(111, alarmView, true, "oneElementAppBarAlarm", owner);
         if (state >= 0) {
            if (state > 0) {
               alarmView.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_alarm"));
               int alarmHeight = (int) ResourceUtils.scaledSize(0.33333334F, false);
               int alarmWidth = (int) ResourceUtils.scaledSize(0.33333334F, true);
               if (alarmHeight * alarmWidth != 0) {
                  ViewUtils.setViewSize(alarmView, alarmWidth, alarmHeight);
               }
            }

            BaseActivity.animateShow(alarmView);
            alarmView.setVisibility(View.VISIBLE);
         }
      } else {
         // When the alarm goes away and registerTarget returns 0, pivot and rotation are reset so
         // that a later showing starts unrotated.
         if (AnimatorRegistry.registerTarget(111, alarmView, false, "oneElementAppBarAlarm", owner) == 0) {
            alarmView.setPivotX(0.0F);
            alarmView.setPivotY(0.0F);
            alarmView.setRotation(0.0F);
         }

         alarmView.setVisibility(View.GONE);
      }

      if (user && ((UserElement) element).isTyping()) {
         // The typing icon is set up only when registerTarget returns a positive state. Zero or a
         // negative state leaves the view's visibility as it was.
         int state = AnimatorRegistry.registerTarget(222, typingView, true, "oneElementAppBarTyping", owner);
         if (state >= 0 && state > 0) {
            typingView.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_pencil"));
            int typingHeight = (int) ResourceUtils.scaledSize(0.33333334F, false);
            int typingWidth = (int) ResourceUtils.scaledSize(0.33333334F, true);
            if (typingHeight * typingWidth != 0) {
               ViewUtils.setViewSize(typingView, typingWidth, typingHeight);
            }

            typingView.setVisibility(View.VISIBLE);
         }
      } else {
         // Removing the typing animation with result 0 resets the horizontal shift the animation
         // may have left.
         if (AnimatorRegistry.registerTarget(222, typingView, false, "oneElementAppBarTyping", owner) == 0) {
            typingView.setTranslationX(0.0F);
         }

         typingView.setVisibility(View.GONE);
      }

      return new Point(width, height);
   }

   /**
    * True only when element is a UserElement instance; null gives false.
    */
   private boolean isUserElement() {
      AttachmentBase current = this.element;
      if (current == null) {
         return false;
      }
      return current instanceof UserElement;
   }

   /**
    * Asks the host's checker. Without a checker, every action counts as disabled.
    */
   private boolean isActionEnabled(int actionId) {
      ActionEnabledChecker checker = this.actionEnabled;
      if (checker != null) {
         return checker.isEnabled(actionId);
      }
      return false;
   }

   /**
    * Starts or stops the timed header refresh. With enabled false it cancels any queued run and
    * clears all refresh state. With enabled true it builds the runnable once and queues it for
    * target, a second of the minute taken from getTitleInfo's count, unless target is 0 or the
    * same target is already queued. For example, target 30 at second 10 of the current minute
    * waits 21 seconds.
    */
   private void scheduleRefresh(boolean enabled, int target) {
      this.refreshActive = enabled;
      if (enabled) {
         if (this.refreshRunnable == null) {
            this.refreshScheduled = false;
            // The runnable checks refreshActive when it runs, so a run queued before a stop does
            // nothing.
            this.refreshRunnable = new Runnable() {
               @Override
               public void run() {
                  if (!ElementTabsController.this.refreshActive) {
                     return;
                  }
                  if (ElementTabsController.this.element != null) {
                     // Clearing refreshScheduled before posting lets the next scheduleRefresh
                     // call, even for the same target, queue another run.
                     ElementTabsController.this.refreshScheduled = false;
                     ContactChangeNotifier.notifyChange(9, 0, 1, ElementTabsController.this.element);
                  }
               }
            };
         }

         // Re-queues only for a new target or when nothing is pending, so repeated header updates
         // with the same count do not stack runs.
         if (target != 0 && (!this.refreshScheduled || target != this.refreshTarget)) {
            Point window = getRefreshWindow(target);
            int start = window.x;
            int end = window.y;
            this.refreshScheduled = true;
            this.refreshTarget = target;
            // The run waits for the window's length: end (window.y) minus start (window.x), in
            // seconds.
            DelayedRunner.schedule(this.refreshRunnable, (end - start) * 1000L);
         }
      } else {
         Runnable runnable = this.refreshRunnable;
         if (runnable != null) {
            DelayedRunner.cancelScheduled(runnable);
         }

         this.refreshRunnable = null;
         this.refreshScheduled = false;
         this.refreshTarget = 0;
      }
   }

   /**
    * Returns the header subtitle text and a count. A null element gives empty text with count 0.
    * For a user whose info is absent or complete, an unauthorized session also gives empty text;
    * otherwise the user's own title info is returned. Other elements get their full formatted name
    * with count 0, so scheduleRefresh gets no target for them.
    */
   public static UserElement.TitleInfo getTitleInfo(AttachmentBase element) {
      if (element == null) {
         return new UserElement.TitleInfo("", 0);
      }
      if (isUserType(element)) {
         UserElement user = (UserElement) element;
         UserElement.Info info = user.info;
         boolean ready = info == null || info.isComplete();
         if (ready && !Session.isAuthorized()) {
            return new UserElement.TitleInfo("", 0);
         }
         return user.getTitleInfo();
      }
      return new UserElement.TitleInfo(ContactNameFormatter.getFullName(element.getDisplayName()), 0);
   }

   /**
    * Users show their display name unchanged; other elements use the short formatted name. A null
    * element gives "".
    */
   public static String getElementTitle(AttachmentBase element) {
      if (element == null) {
         return "";
      }
      return isUserType(element) ? element.getDisplayName() : ContactNameFormatter.getShortName(element.getDisplayName());
   }

   /**
    * The host's width provider wins when present; otherwise the activity's screen width is used.
    */
   private int getScreenWidth() {
      WidthProvider provider = this.widthProvider;
      if (provider != null) {
         return provider.getWidth();
      }
      return this.activity.getScreenSize().x;
   }

   // Returns the current second and the second of the next refresh at the given second of a minute.
   private Point getRefreshWindow(int target) {
      // Epoch seconds, narrowed to int.
      int now = (int) (System.currentTimeMillis() / 1000L);
      // A target of zero or below gives a one-second window.
      if (target <= 0) {
         return new Point(now, now + 1);
      }
      int nowSecond = now % 60;
      int targetSecond = target % 60;
      // Examples at current second 10: target 30 gives delay 20 and a window 21 seconds long,
      // while target 5 gives 5 - 10 + 60 = 55 and a window of 56. A target equal to the current
      // second waits the full 60, a window of 61, because only a strictly later second counts as
      // this minute.
      int delay = targetSecond > nowSecond ? targetSecond - nowSecond : targetSecond - nowSecond + 60;
      return new Point(now, now + 1 + delay);
   }

   /**
    * Builds one public files menu entry for types 0 to 5, or returns null when the entry does not
    * apply, which a still-empty label signals. Types 0 (files shared with the user), 1 (the user's
    * files) and 2 (the user's department) need a user other than the current one. Type 3 is the
    * current user's department, 4 the root element and 5 the current user's own files. The entry's
    * element is the folder owner, which callers turn into an element key.
    */
   public static PublicFilesMenuItems.PublicFilesMenuItem createMenuItem(int type, UserElement user) {
      AttachmentBase target = user;
      String label = "";
      boolean commonFiles = false;
      switch (type) {
         case 0:
            if (user != null && user.getElementId() != Session.getCurrentUserId()) {
               label = String.format("Общие файлы с \"%s\"", getElementTitle(user));
               commonFiles = true;
            } else {
               target = null;
            }
            break;
         case 1:
            if (user != null && user.getElementId() != Session.getCurrentUserId()) {
               label = String.format("Файлы \"%s\"", getElementTitle(user));
            } else {
               target = null;
            }
            break;
         case 2:
            // The assignment inside the test makes target the user's department before the public
            // files support check. When that check fails, target is reset to null.
            if (user != null && user.getElementId() != Session.getCurrentUserId() && (target = user.department) != null
                    && BaseActivity.supportsPublicFiles(target.getElementId(), target.getElementType())) {
               label = String.format("Файлы отдела \"%s\"", target.getDisplayName());
            } else {
               target = null;
            }
            break;
         case 3:
            UserElement own = ContactRepository.getOwnElement();
            if (own != null && (target = own.department) != null
                    && BaseActivity.supportsPublicFiles(target.getElementId(), target.getElementType())) {
               label = String.format("Файлы отдела \"%s\"", target.getDisplayName());
            } else {
               target = null;
            }
            break;
         case 4:
            target = ElementTypes.getRootElement();
            if (target != null) {
               // The wording of the root label depends on whether either community mode is on.
               label = String.format("Файлы %s \"%s\"",
                       !AccessRights.isCommunityMode() && !AccessRights.isOpenCommunityMode() ? "организации" : "сообщества",
                       target.getDisplayName());
            } else {
               target = null;
            }
            break;
         case 5:
            target = ContactRepository.getOwnElement();
            if (target != null) {
               label = "Мои файлы";
            } else {
               target = null;
            }
            break;
         default:
            target = null;
            break;
      }
      // An empty label means no entry; every caller skips a null result.
      if (label.length() == 0) {
         return null;
      }

      // Only type 0 uses the common-files icon; every other type uses the plain files icon.
      String iconSpec = String.format("%s%s",
              "$user_image;@drawable;vmg_empty_scale=2f;",
              commonFiles ? "vmg_public_files_common_icon_yellow" : "vmg_public_files_icon_yellow");
      PublicFilesMenuItems.PublicFilesMenuItem menuItem = new PublicFilesMenuItems.PublicFilesMenuItem(label, type, false, iconSpec);
      menuItem.element = target;
      return menuItem;
   }

   /**
    * Builds the layered drawable spec for the marks tab icon. The layers are a horizontally
    * squeezed empty base, a checkmark at bottom right, a star at top left that is lit when
    * favorite, an optional clock at bottom left, and a flag at top left. invalidateMarksTab passes
    * the result to ResourceUtils.getNamedDrawable.
    */
   public static String buildIconSpec(boolean favorite, int alarmCount, int flagColor) {
      StringBuilder builder = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", Float.valueOf(0.64F), Float.valueOf(1.0F)));
      builder.append(";");
      builder.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", Float.valueOf(1.55F), Float.valueOf(0.9919999F)));
      builder.append(";");
      builder.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%",
              String.format("vmg_marks_favorite_star%s", favorite ? "_enabled" : ""), Float.valueOf(3.2F), Float.valueOf(2.048F)));
      // A positive alarm count adds no clock here, because invalidateMarksTab shows a separate
      // alarm view then. A count of 0 gives the color clock, and a negative count, as passed when
      // there is no element, gives the empty clock.
      boolean noAlarms = alarmCount >= 0;
      if (alarmCount <= 0) {
         String clock = noAlarms ? "vmg_clock_color" : "vmg_clock_empty";
         builder.append(";");
         builder.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", clock, Float.valueOf(3.0F), Float.valueOf(1.92F)));
      }

      // A flagColor above 0 picks that color's flag icon; 0 or below uses the default tab flag. In
      // the format strings, "%%" prints a literal percent sign.
      String flag = "@drawable;" + (flagColor > 0 ? ElementMarksController.getFlagIcon(flagColor, false) : "vmg_tabs_flag")
              + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", Float.valueOf(4.0F), Float.valueOf(2.56F));
      return builder.append(";").append(flag).toString();
   }

   /**
    * Maps a name reported by a fragment back to a tab name in tabNames. A name matches an entry
    * when it equals it, or equals it followed by tagSuffix, which is how launchFragment builds
    * fragment tags. With suffix "_x", "Info_x" resolves to "Info". No match, or a null or empty
    * name, gives "".
    */
   private String resolveTabName(String tabName) {
      if (tabName != null && tabName.length() > 0) {
         for (int i = 0; i < this.tabNames.size(); i++) {
            String candidate = this.tabNames.get(i);
            boolean matches = tabName.equals(candidate);
            if (!matches && tabName.startsWith(candidate) && tabName.substring(candidate.length()).equals(this.tagSuffix)) {
               matches = true;
            }

            if (matches) {
               return candidate;
            }
         }
      }

      return "";
   }

   /**
    * Returns the tab view at index from the TabBar or the TabHost widget. A missing bar or host,
    * or any exception from the widget, gives null.
    */
   private View getTabView(int index) {
      if (this.useCustomTabs) {
         TabBar bar = this.tabsController;
         if (bar == null) {
            return null;
         }
         return bar.getTab(index);
      }
      TabHost host = this.tabHost;
      if (host == null) {
         return null;
      }
      try {
         return host.getTabWidget().getChildAt(index);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Lets the current page's fragment react to being shown; the page-change callback calls this
    * after each switch.
    */
   public void refreshCurrentFragment() {
      Fragment fragment = this.getCurrentFragment();
      if (fragment != null && fragment instanceof BaseFragment) {
         ((BaseFragment) fragment).onFragmentReady();
      }
   }

   /**
    * Redraws the info tab icon. It starts from the base info image, adds a live marker at top
    * right for live users, and adds a green plus at bottom right for users not in contacts or for
    * channels the current user is not subscribed to. The tab is found by its pageKeys position in
    * pager mode, or by its name in tabNames for the TabHost. Without a tab view nothing changes.
    */
   private void invalidateInfoTab() {
      View tabView = null;
      if (this.usePager) {
         if (this.tabLayout != null) {
            int index = this.pageKeys.indexOf("info_tab");
            TabLayout.Tab tab = this.tabLayout.getTabAt(index);
            if (tab != null) {
               tabView = tab.getCustomView();
            }
         }
      } else if (this.tabHost != null) {
         int nameRes = isUserType(this.element) ? R.string.action_other_user_info : R.string.action_element_info;
         tabView = this.getTabView(this.tabNames.indexOf(this.activity.getResources().getString(nameRes)));
      } else {
         AppLog.warn("OERC", "invalidateInfoTab !!! no tab host !!!");
      }

      if (tabView != null && (RelativeLayout) tabView.findViewById(R.id.tabWithNumberLayout) != null) {
         ImageView icon = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
         ViewUtils.dpToPx(5.0F, this.activity);
         ResourceUtils.getIconSize();
         if (icon != null) {
            String scale = String.format("scaleXY=%sf|%sf", String.valueOf(1.32F), String.valueOf(1.1F));
            StringBuilder spec = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s",
                    String.valueOf(0.8333333F), scale));
            if (isUserType(this.element)) {
               AttachmentBase current = this.element;
               if (current != null) {
                  if (((UserElement) current).isLive()) {
                     spec.append(";");
                     spec.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4F)));
                  }

                  if (!((UserElement) this.element).isInContacts()) {
                     spec.append(";");
                     spec.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4F)));
                  }
               }
            } else if (AttachmentBase.isChannelType(this.element) && !CommunityCache.isSubscribed(this.element)) {
               spec.append(";");
               spec.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4F)));
            }

            // The icon is 1.2 times wider than half the icon size. Since 1.2 times the base's
            // 0.8333 horizontal scale is 1.0, the info image keeps its proportions.
            ViewUtils.setViewSize(icon, (int) (ResourceUtils.getIconSize().width * 0.5F * 1.2F), (int) (ResourceUtils.getIconSize().height * 0.5F * 1.0F));
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setImageDrawable(ResourceUtils.getNamedDrawable(spec.toString()));
         }
      }
   }

   private void emptyHook() {
   }

   /**
    * Colors each tab's custom view. The tab whose id is the current pager page gets the selected
    * color, and every other tab the primary color. Tab i is matched with pageKeys[i], while the
    * selected id comes from pageIds at the pager's current item, because the two lists are indexed
    * differently.
    */
   private void updateTabColors() {
      if (this.pager != null) {
         TabLayout layout = this.tabLayout;
         if (layout != null) {
            int tabCount = layout.getTabCount();
            int currentItem = this.pager.getCurrentItem();
            String selectedId = this.pageIds.get(currentItem);
            for (int i = 0; i < tabCount; i++) {
               String key = this.pageKeys.get(i);
               boolean selected = key.equals(selectedId);
               TabLayout.Tab tab = this.tabLayout.getTabAt(i);
               if (tab != null) {
                  View tabView = tab.getCustomView();
                  if (tabView != null) {
                     boolean enabled = this.pageIds.contains(key);
                     int colorRes = R.color.colorPrimary;
                     int enabledColorRes = selected ? R.color.colorTabSelected : R.color.colorPrimary;
                     if (enabled) {
                        colorRes = enabledColorRes;
                     }
                     tabView.setBackgroundColor(ResourceUtils.getColor(this.activity, colorRes));
                  }
               }
            }
         }
      }
   }

   /**
    * Sets the click handling of one TabLayout tab. A tab whose id is null or not in pageIds gets
    * no listener. On a user's page with public files enabled, the public files tab either opens
    * that page or shows the folder menu. Any other enabled tab switches the pager to its position
    * in pageIds.
    */
   private void setupTabClick(final String tabId, TabLayout.Tab tab) {
      final View tabView = tab.getCustomView();
      if (tabView == null) {
         return;
      }

      if (tabId != null) {
         ArrayList<String> ids = this.pageIds;
         if (ids != null && ids.contains(tabId)) {
            if (!(this.publicFilesEnabled && this.isUserElement() && tabId.equals("public_files_tab"))) {
               tabView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     // The position is looked up at click time, because refresh can insert or
                     // remove feed_tab in pageIds after this listener was set. A missing id
                     // ignores the click.
                     int index = ElementTabsController.this.pageIds.indexOf(tabId);
                     if (index < 0) {
                        return;
                     }
                     try {
                        ElementTabsController.this.pager.setCurrentItem(index);
                     } catch (Exception e) {
                     }
                  }
               });
               return;
            }

            tabView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // With the public files feature flag off, the click does nothing.
                  if (!FeatureFlags.isPublicFilesEnabled()) {
                     return;
                  }
                  final String tabName = StringUtils.getString(ElementTabsController.this.activity, R.string.action_public_files_with_user);
                  AttachmentBase shownDepartment = null;
                  UserElement user = null;
                  if (ElementTabsController.this.isUserElement()) {
                     user = (UserElement) ElementTabsController.this.element;
                  }

                  boolean hasUser = user != null;
                  boolean myPublicFiles = hasUser && user.getElementId() == Session.getCurrentUserId();
                  String currentTabId = ElementTabsController.this.getCurrentTabId();

                  // When another page is showing, the click opens public files at once, reusing
                  // the last folder mode and element. With no mode yet, it defaults to 7 on the
                  // current user's own page and 2 on another user's page. The folder menu is built
                  // only when the public files page is already current.
                  if (ElementTabsController.this.pager != null && currentTabId != null && !currentTabId.equals("public_files_tab")) {
                     HashMap<String, String> params = new HashMap<>();
                     int folderMode = ElementTabsController.this.publicFilesMode;
                     if (folderMode < 0) {
                        folderMode = myPublicFiles ? 7 : 2;
                     }

                     AttachmentBase targetElem = ElementTabsController.this.publicFilesElement;
                     if (targetElem == null) {
                        targetElem = ElementTabsController.this.element;
                     }

                     String elementKey = AttachmentBase.toStorageKey(targetElem);
                     params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
                     params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", elementKey);
                     ElementTabsController.this.updatePublicFilesIcon(folderMode);
                     ElementTabsController.this.publicFilesElement = targetElem;
                     ElementTabsController.this.launchFragment(tabName, params, false);
                     return;
                  }

                  // The menu lists folders relative to a user, so the click stops here on non-user
                  // pages.
                  if (!hasUser) {
                     return;
                  }

                  // The menu is a popup aligned to the right edge of the tab, shown below it
                  BaseActivity.dismissPopup(ElementTabsController.this.popupWindow);
                  ElementTabsController.this.popupWindow = null;

                  ScrollView scroll = new ScrollView(ElementTabsController.this.activity);
                  scroll.setScrollbarFadingEnabled(false);
                  scroll.setFillViewport(true);

                  LinearLayout list = new LinearLayout(ElementTabsController.this.activity);
                  list.setOrientation(LinearLayout.VERTICAL);

                  // Each menu row carries its PublicFilesMenuItem as its tag, and the item's type
                  // maps to folder mode type plus 2 (0 gives 2, up to 5 giving 7). The popup is
                  // dismissed after any row click.
                  View.OnClickListener itemListener = new View.OnClickListener() {
                     @Override
                     public void onClick(View item) {
                        if (item != null) {
                           Object tag = item.getTag();
                           if (tag != null && tag instanceof PublicFilesMenuItems.PublicFilesMenuItem) {
                              PublicFilesMenuItems.PublicFilesMenuItem menuItem = (PublicFilesMenuItems.PublicFilesMenuItem) tag;
                              int folderMode = -1;
                              AttachmentBase targetElem = menuItem.element;
                              switch (menuItem.type) {
                                 case 0:
                                    folderMode = 2;
                                    break;
                                 case 1:
                                    folderMode = 3;
                                    break;
                                 case 2:
                                    folderMode = 4;
                                    break;
                                 case 3:
                                    folderMode = 5;
                                    break;
                                 case 4:
                                    folderMode = 6;
                                    break;
                                 case 5:
                                    folderMode = 7;
                                    break;
                                 default:
                                    break;
                              }

                              // An unknown type keeps mode -1, and nothing is launched.
                              if (folderMode >= 0) {
                                 HashMap<String, String> params = new HashMap<>();
                                 params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
                                 if (targetElem != null) {
                                    params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", AttachmentBase.toStorageKey(targetElem));
                                 }
                                 ElementTabsController.this.updatePublicFilesIcon(folderMode);
                                 ElementTabsController.this.publicFilesElement = targetElem;
                                 ElementTabsController.this.launchFragment(tabName, params, false);
                              }
                           }
                        }
                        ElementTabsController.this.popupWindow.dismiss();
                     }
                  };

                  // Menu order is own files first on the current user's own page, then shared
                  // files, the user's files, the user's department, the current user's department,
                  // the root element, and own files last when they were not added first. maxWidth
                  // tracks the widest measured row so the popup can be sized to it.
                  PublicFilesMenuItems.PublicFilesMenuItem item;
                  int maxWidth;
                  boolean ownFilesAdded;
                  if (myPublicFiles && (item = createMenuItem(5, user)) != null) {
                     maxWidth = addMenuItemView(ElementTabsController.this.activity, list, item, itemListener);
                     if (maxWidth <= 0) {
                        maxWidth = 0;
                     }
                     ownFilesAdded = true;
                  } else {
                     maxWidth = 0;
                     ownFilesAdded = false;
                  }

                  item = createMenuItem(0, user);
                  if (item != null) {
                     int w = addMenuItemView(ElementTabsController.this.activity, list, item, itemListener);
                     if (w > maxWidth) {
                        maxWidth = w;
                     }
                  }

                  item = createMenuItem(1, user);
                  if (item != null) {
                     int w = addMenuItemView(ElementTabsController.this.activity, list, item, itemListener);
                     if (w > maxWidth) {
                        maxWidth = w;
                     }
                  }

                  item = createMenuItem(2, user);
                  if (item != null) {
                     shownDepartment = item.element;
                     int w = addMenuItemView(ElementTabsController.this.activity, list, item, itemListener);
                     if (w > maxWidth) {
                        maxWidth = w;
                     }
                  }

                  item = createMenuItem(3, user);
                  // The current user's department is skipped when it is the same element as the
                  // user's department already listed, so a shared department appears only once.
                  if (item != null && (shownDepartment == null || !shownDepartment.equals(item.element))) {
                     int w = addMenuItemView(ElementTabsController.this.activity, list, item, itemListener);
                     if (w > maxWidth) {
                        maxWidth = w;
                     }
                  }

                  item = createMenuItem(4, user);
                  if (item != null) {
                     int w = addMenuItemView(ElementTabsController.this.activity, list, item, itemListener);
                     if (w > maxWidth) {
                        maxWidth = w;
                     }
                  }

                  // Own files go last only when they were not already placed at the top.
                  if (!ownFilesAdded) {
                     item = createMenuItem(5, user);
                     if (item != null) {
                        int w = addMenuItemView(ElementTabsController.this.activity, list, item, itemListener);
                        if (w > maxWidth) {
                           maxWidth = w;
                        }
                     }
                  }

                  // The scroll view and the list both take the widest row width.
                  scroll.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                  list.setLayoutParams(new FrameLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                  scroll.addView(list);
                  ElementTabsController.this.popupWindow = new PopupWindow(ElementTabsController.this.activity);
                  ElementTabsController.this.popupWindow.setContentView(scroll);
                  ElementTabsController.this.popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(ElementTabsController.this.activity, R.color.colorPrimary));
                  // When no row could be measured the width is 0, and the popup wraps its content
                  // instead.
                  ElementTabsController.this.popupWindow.setWidth(maxWidth > 0 ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
                  ElementTabsController.this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                  ElementTabsController.this.popupWindow.setFocusable(true);
                  ElementTabsController.this.popupWindow.setClippingEnabled(false);
                  ElementTabsController.this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                     @Override
                     public void onDismiss() {
                        ElementTabsController.this.popupWindow = null;
                     }
                  });
                  scroll.forceLayout();

                  Rect bounds = new Rect();
                  tabView.getGlobalVisibleRect(bounds);

                  // A tab whose right edge is at 300 px, with a menu 400 px wide, gives an offset
                  // of -100, which is clamped to 0 so the menu stays on screen.
                  int xOff = bounds.right - maxWidth;
                  if (xOff < 0) {
                     xOff = 0;
                  }
                  int yOff = bounds.bottom;
                  ElementTabsController.this.popupWindow.showAtLocation(tabView, Gravity.TOP | Gravity.LEFT, xOff, yOff);
               }
            });
            return;
         }
      }

      // Reached for a null id or an id absent from pageIds. Clearing the listener leaves the
      // disabled tab inert.
      tabView.setOnClickListener(null);
   }

   /**
    * Adds the row view for a menu item and returns its measured width. A null layout, item or
    * created view gives 0, so callers can take the maximum over all rows.
    */
   public static int addMenuItemView(Context context, LinearLayout linearLayout, PublicFilesMenuItems.PublicFilesMenuItem menuItem, View.OnClickListener onClickListener) {
      if (linearLayout != null && menuItem != null) {
         View itemView = PublicFilesMenuItems.createView(context, menuItem, onClickListener);
         if (itemView != null) {
            linearLayout.addView(itemView);
            itemView.measure(-2, -2);
            return itemView.getMeasuredWidth();
         }
      }
      return 0;
   }

   /**
    * Only channel-type elements count as subscribable; null gives false. invalidateMoreButton,
    * getActionTitle and onActionClicked depend on this.
    */
   public boolean isSubscribable() {
      AttachmentBase current = this.element;
      if (current == null) {
         return false;
      }
      return AttachmentBase.isChannelType(current);
   }

   /**
    * Answers whether an action id applies to the current page; each pair of ids in one case shares
    * the same rule. The contacts action 10007 needs another user's page with messages or info
    * showing. Feed actions need the feed page. 10016 and 10017 split public files between another
    * user and the current user. 10029 needs an element that supports public files. Unknown ids
    * give false.
    */
   public boolean canHandleAction(int actionId) {
      switch (actionId) {
         case 10007:
            if (!this.isUserElement()) {
               return false;
            }
            if (this.element != null && this.element.getElementId() != Session.getCurrentUserId()) {
               return this.isMessagesSelected() || this.isInfoSelected();
            }
            return false;
         case 10010:
         case 10023:
            return this.isFeedSelected();
         case 10011:
         case 10024:
            return this.isFeedSelected();
         case 10012:
         case 10025:
            // These ids depend only on the host's public files checker, whichever tab is showing.
            return this.isPublicFilesEnabled();
         case 10013:
         case 10026:
            return this.isMarksSelected();
         case 10014:
         case 10027:
            return this.isActionEnabled(actionId);
         case 10015:
         case 10028:
            // the hosts' checkers know the feed by its tab index: 1 on a user's page, 0 otherwise
            return this.isActionEnabled(this.isUserElement() ? 1 : 0);
         case 10016:
            if (this.isUserElement() && this.element.getElementId() != Session.getCurrentUserId()) {
               return this.publicFilesEnabled;
            }
            return false;
         case 10017:
            if (this.isUserElement() && this.element.getElementId() == Session.getCurrentUserId()) {
               return this.publicFilesEnabled;
            }
            return false;
         case 10018:
         case 10030:
            return this.isActionEnabled(actionId);
         case 10019:
         case 10031:
            return this.isActionEnabled(actionId);
         case 10020:
         case 10021:
            if (!this.isUserElement()) {
               return false;
            }
            return this.element != null && this.element.getElementId() != Session.getCurrentUserId();
         case 10022:
         case 10033:
            return true;
         case 10029:
            return this.element != null && BaseActivity.supportsPublicFiles(this.element.getElementId(), this.element.getElementType());
         default:
            return false;
      }
   }

   /**
    * Opens the page or fragment for a tab given by its name, copying params into the fragment's
    * bundle next to the element key. In pager mode the name maps to a page id and the pager moves
    * there. Otherwise the fragment is added or reattached in fragmentContainerId under the tag
    * name plus tagSuffix. A null element logs and returns. The method is synchronized so
    * overlapping calls on this controller do not interleave.
    */
   public synchronized void launchFragment(String tabName, HashMap<String, String> params, boolean addToHistory) {
      AttachmentBase current = this.element;
      if (current == null) {
         AppLog.warn("OERC", this.tagSuffix + "launchFragment !!!element==null!!!");
         return;
      }

      boolean userType = isUserType(current);
      int ownerId = this.element.getElementId();
      int type = this.element.getElementType();

      if (this.usePager) {
         AttachmentBase folderElement = null;
         String tabId;
         // Names are compared with string resources. Feed names map only while feedEnabled, and a
         // name with no match leaves tabId null, so the call then does nothing in pager mode.
         if (userType) {
            if (tabName.equals(StringUtils.getString(this.activity, R.string.action_messages_with_user))) {
               tabId = "messages_tab";
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_forum_with_user))) {
               tabId = this.feedEnabled ? "feed_tab" : null;
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_public_files_with_user))) {
               tabId = "public_files_tab";
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_marks_with_user))) {
               tabId = "marks_tab";
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_other_user_info))) {
               tabId = "info_tab";
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_reminders_with_user))) {
               tabId = "reminders_tab";
            } else {
               tabId = null;
            }
         } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_forums))) {
            tabId = this.feedEnabled ? "feed_tab" : null;
         } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_public_files))) {
            tabId = "public_files_tab";
         } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_marks))) {
            tabId = "marks_tab";
         } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_info))) {
            tabId = "info_tab";
         } else {
            tabId = null;
         }

         // This needs a mapped id, a pager and an adapter, which setupPager creates; otherwise
         // nothing happens.
         if (tabId != null && this.pager != null && this.pagerAdapter != null) {
            Bundle bundle = new Bundle();
            BundleUtils.putString(bundle, "bundle_param_element", AttachmentBase.formatElementKey(type, ownerId));
            if (params != null) {
               for (Map.Entry<String, String> entry : params.entrySet()) {
                  BundleUtils.putString(bundle, entry.getKey(), entry.getValue());
               }
            }

            ElementPagerAdapter.ElementDescriptor state = this.createPageState(tabId, bundle);
            int folderMode;
            // Folder mode precedence is the bundle's mode if 0 or more, then the last
            // publicFilesMode if 0 or more, then a default. The default is 7 on the current user's
            // own page, 2 on another user's page and 1 on a non-user element. For example, no
            // bundle mode with publicFilesMode 3 gives 3.
            if (this.publicFilesEnabled && tabId.equals("public_files_tab")) {
               AttachmentBase el = this.element;
               int defaultMode = 2;
               if (el != null && el.getElementType() == 2 && this.element.getElementId() == Session.getCurrentUserId()) {
                  defaultMode = 7;
               }
               folderMode = userType ? defaultMode : 1;

               int bundleMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
               if (bundleMode >= 0 || (bundleMode = this.publicFilesMode) >= 0) {
                  folderMode = bundleMode;
               }

               // The folder element comes from the bundle's element key when both parts are
               // positive and the repository finds it. Failing that, it comes from the last shown
               // folder element, and then from the page's own element.
               DebugLog.IdPair key = AttachmentBase.parseElementKey(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
               if (key.first > 0 && key.second > 0) {
                  folderElement = ContactRepository.findElement(key.second, key.first);
               }

               if (folderElement == null) {
                  AttachmentBase last = this.publicFilesElement;
                  folderElement = last == null ? this.element : last;
               }

               if (state != null) {
                  state.publicFilesMode = folderMode;
                  state.folderElement = folderElement;
               }

               // Keeps the tab icon and the remembered mode and folder in step with what is being
               // opened.
               this.updatePublicFilesIcon(folderMode);
               this.publicFilesElement = folderElement;
            } else {
               folderElement = null;
               folderMode = -1;
            }

            // Pager positions follow pageIds, not pageKeys.
            int index = this.pageIds.indexOf(tabId);
            BaseFragment fragment = (BaseFragment) this.pagerAdapter.findFragment(index);
            // A page not yet created gets its descriptor added before the adapter creates its
            // fragment. An existing public files fragment is instead told the new mode, URLs and
            // folder.
            if (fragment == null) {
               ElementPagerAdapter adapter = this.pagerAdapter;
               if (adapter != null) {
                  adapter.addPage(state);
               }
               fragment = (BaseFragment) this.pagerAdapter.createFragment(index);
            } else if (fragment instanceof OtherUserPublicFilesFragment) {
               ((OtherUserPublicFilesFragment) fragment).updateItem(folderMode, state.publicFilesStartUrl, state.publicFilesCurrentUrl, state.publicFilesTopParentUrl, folderElement);
            }

            if (fragment != null) {
               fragment.setSavedState(bundle);
            }

            // With addToHistory, historyPaused is cleared and previousPage set to the target, so
            // the coming onPageSelected pushes nothing.
            if (addToHistory) {
               this.historyPaused = false;
               this.previousPage = index;
            }

            // The pager jumps straight to the page without smooth scrolling.
            this.pager.setCurrentItem(index, false);
         }
         return;
      }

      try {
         // The assignment inside the test caches the manager for later calls.
         if ((this.fragmentManager = this.getFragmentManager()) == null) {
            AppLog.warn("OERC", this.tagSuffix + "launchFragment !!!fragmentManager==null!!!");
            return;
         }

         String tag = tabName + this.tagSuffix;
         // Whatever fragment fills the container now is detached in the same transaction, so only
         // one tab's fragment is attached at a time.
         Fragment previous = this.fragmentManager.findFragmentById(this.fragmentContainerId);
         boolean hasPrevious = previous != null;
         Fragment fragment = this.fragmentManager.findFragmentByTag(tag);
         boolean exists = fragment != null;
         // The fragment class is chosen by tab name; reminders reuse the messages fragment class.
         // A name with no match leaves fragment null, and nothing is committed.
         if (!exists) {
            if (userType) {
               if (tabName.equals(StringUtils.getString(this.activity, R.string.action_messages_with_user))) {
                  fragment = new OtherUserMessagesFragment();
               } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_forum_with_user))) {
                  fragment = new ChatBaseFragment();
               } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_other_user_info))) {
                  fragment = new OtherUserInfoFragment();
               } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_reminders_with_user))) {
                  fragment = new OtherUserMessagesFragment();
               } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_marks_with_user))) {
                  fragment = new OtherUserMarksFragment();
               } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_public_files_with_user))) {
                  fragment = new OtherUserPublicFilesFragment();
               }
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_forums))) {
               fragment = new ChatBaseFragment();
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_public_files))) {
               fragment = new OtherUserPublicFilesFragment();
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_marks))) {
               fragment = new OneElementMarksFragment();
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_info))) {
               fragment = new ElementInfoFragment();
            } else if (tabName.equals(StringUtils.getString(this.activity, R.string.action_element_messages))) {
               fragment = new OneElementMessagesFragment();
            }
         }

         // New fragments and existing ones found by tag both get fresh arguments built from the
         // element key and params.
         if (fragment != null) {
            Bundle bundle = new Bundle();
            BundleUtils.putString(bundle, "bundle_param_element", AttachmentBase.formatElementKey(type, ownerId));
            if (params != null) {
               for (Map.Entry<String, String> entry : params.entrySet()) {
                  BundleUtils.putString(bundle, entry.getKey(), entry.getValue());
               }
            }
            fragment.setArguments(bundle);
         }

         // The string callback lets a fragment select its own tab by name through invalidateTab.
         // The action callback redraws the header and badges through refresh.
         if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setStringCallback(new BaseFragment.StringCallback() {
               @Override
               public void onResult(String name) {
                  ElementTabsController.this.invalidateTab(name);
               }
            });
            ((BaseFragment) fragment).setActionCallback(new BaseFragment.ActionCallback() {
               @Override
               public void onAction() {
                  ElementTabsController.this.refresh();
               }
            });
         }

         if (fragment != null) {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            if (hasPrevious) {
               transaction.detach(previous);
            }

            if (!exists) {
               transaction.add(this.fragmentContainerId, fragment, tag);
               // 4097 is FragmentTransaction.TRANSIT_FRAGMENT_OPEN, applied only when a fragment
               // is first added.
               transaction.setTransition(4097);
            } else {
               transaction.attach(fragment);
            }

            // The back stack entry name is built from the tag and addToHistory.
            transaction.addToBackStack(BaseActivity.getBackStackName(tag, addToHistory));
            transaction.commit();
            // Running the pending transactions at once makes the new fragment current before this
            // method returns, so getFragment finds it.
            this.fragmentManager.executePendingTransactions();
         }
      } catch (Exception e) {
         // Any exception is logged and swallowed, so callers get no error.
         AppLog.logException(e);
         AppLog.warn("OERC", "launchFragment exception " + e.getMessage());
      }
   }

   /**
    * Returns menu titles for action ids as fixed Russian text; null means no title for this
    * element or tab. It covers the same ids as canHandleAction, plus 10008 and 10009, which apply
    * only to users already in contacts.
    */
   public String getActionTitle(int actionId) {
      AttachmentBase current = this.element;
      String title = null;
      if (current == null) {
         return null;
      }

      String removeFromContacts = "Удалить из контактов";
      switch (actionId) {
         case 10007:
            if (this.isUserElement()) {
               return !((UserElement) this.element).isInContacts() ? "Добавить в контакты" : removeFromContacts;
            }
            break;
         case 10008:
            if (this.isUserElement()) {
               // A user not in contacts leaves title null, so null is returned.
               return ((UserElement) this.element).isInContacts() ? "Удалить из контактов" : title;
            }
            break;
         case 10009:
            if (this.isUserElement()) {
               return ((UserElement) this.element).isInContacts() ? "Добавить в другую группу" : title;
            }
            break;
         case 10010:
         case 10023:
            // Channels read as adding or removing a service, depending on subscription. Other
            // elements get subscribe or unsubscribe wording from ChannelSubscription.
            if (this.isSubscribable()) {
               return CommunityCache.isSubscribed(this.element) ? "Удалить сервис" : "Добавить сервис";
            }
            return ChannelSubscription.canSubscribe(this.element) ? "Подписаться на канал" : "Отписаться от канала";
         case 10011:
         case 10024:
            return "Отслеживать прочтение";
         case 10012:
         case 10025:
            return "Пометить все прочитанным";
         case 10013:
         case 10026:
            return "Создать папку пометок";
         case 10014:
         case 10027:
            return "Сообщения";
         case 10015:
         case 10028:
            return "Канал";
         case 10016:
            if (this.isUserElement() && this.element.getElementId() != Session.getCurrentUserId()) {
               return "Общие файлы с пользователем";
            }
            break;
         case 10017:
            if (this.isUserElement() && this.element.getElementId() == Session.getCurrentUserId()) {
               return "Мои файлы";
            }
            break;
         case 10018:
         case 10030:
            return "Пометки";
         case 10019:
         case 10031:
            return "Информация";
         case 10020:
            if (this.isUserElement() && this.element.getElementId() != Session.getCurrentUserId()) {
               return "Пожаловаться";
            }
            break;
         case 10021:
            if (this.isUserElement() && this.element.getElementId() != Session.getCurrentUserId()) {
               return ActionUtils.getBlacklistState(this.element.getElementId()) > 0 ? "Убрать из черного списка" : "Добавить в черный список";
            }
            break;
         case 10022:
         case 10033:
            // Titles the current tab, checking messages, feed, marks, public files and info in
            // that order. A non-user public files page returns the organization, community or
            // department wording directly. An element without public files support falls through
            // to null.
            if (this.isMessagesSelected()) {
               title = "Сообщения";
            } else if (this.isFeedSelected()) {
               title = "Канал";
            } else if (this.isMarksSelected()) {
               title = "Пометки";
            } else if (this.isPublicFilesSelected()) {
               if (this.isUserElement()) {
                  if (this.element.getElementId() == Session.getCurrentUserId()) {
                     title = "Мои файлы";
                  } else {
                     title = "Общие файлы с пользователем";
                  }
               } else {
                  AttachmentBase el = this.element;
                  if (el != null && BaseActivity.supportsPublicFiles(el.getElementId(), this.element.getElementType())) {
                     if (ElementTypes.isOrganization(this.element)) {
                        if (!AccessRights.isCommunityMode() && !AccessRights.isOpenCommunityMode()) {
                           return "Файлы организации";
                        }
                        return "Файлы сообщества";
                     }
                     return "Файлы отдела";
                  }
               }
            } else if (this.isInfoSelected()) {
               title = "Информация";
            }
            return title;
         case 10029:
            if (current != null && BaseActivity.supportsPublicFiles(current.getElementId(), this.element.getElementType())) {
               if (ElementTypes.isOrganization(this.element)) {
                  if (!AccessRights.isOpenCommunityMode() && !AccessRights.isCommunityMode()) {
                     return "Файлы организации";
                  }
                  return "Файлы сообщества";
               }
               return "Файлы отдела";
            }
            break;
         default:
            break;
      }
      return null;
   }

   /**
    * Filters incoming messages by what, and calls refresh for the ones that concern this page. It
    * always returns false, so the message stays unconsumed for other handlers. Codes 56, 64, 65,
    * 67, 99 and 192 refresh unconditionally; 9 and 63 only on user pages; 86 only when obj equals
    * element. Any other code is ignored.
    */
   public boolean handleMessage(Message msg) {
      Object obj;
      switch (msg.what) {
         case 3:
            if (this.element == null) {
               return false;
            }
            // Code 3 applies when arg1 equals the element's type, or otherwise when obj is the
            // same element.
            if (msg.arg1 != this.element.getElementType()) {
               obj = msg.obj;
               if (obj == null || !AttachmentBase.isSameElement(obj, this.element)) {
                  return false;
               }
            }
            break;

         case 9:
            if (!isUserType(this.element)) {
               return false;
            }
            break;

         case 56:
            break;

         case 86:
            obj = msg.obj;
            if (obj == null || !obj.equals(this.element)) {
               return false;
            }
            break;

         case 99:
         case 192:
            break;

         case 63:
            if (!isUserType(this.element)) {
               return false;
            }
            break;

         case 64:
         case 65:
         case 67:
            break;

         case 66:
            int code = msg.arg1;
            // Code 66 refreshes for events 113 and 123 on any page, for 36 and 37 on user pages,
            // and for a subscription change or 333 on other pages. In that last case the more
            // button is also reset, because its visibility depends on subscription.
            boolean matches = code == 113 || code == 123;
            if (!matches) {
               boolean user = isUserType(this.element);
               int eventCode = msg.arg1;
               if (user) {
                  matches = eventCode == 36 || eventCode == 37;
               } else {
                  matches = eventCode == ActionCodes.subscriptionChanged || eventCode == 333;
                  if (matches) {
                     this.invalidateMoreButton();
                  }
               }
            }

            if (!matches) {
               return false;
            }
            break;

         default:
            return false;
      }

      refresh();
      return false;
   }

   /**
    * True when the search container exists and is visible.
    */
   public boolean isHeaderVisible() {
      View container = this.searchContainer;
      return container != null && container.getVisibility() == View.VISIBLE;
   }

   /**
    * Handles a back press and returns true when it is used up here. A fragment with pending work
    * keeps it. In pager mode the top history entry is popped and the pager scrolls back to it.
    * historyPaused is cleared first so that this page change is not pushed again. A negative
    * entry, such as the initial -1, ends the history: the flag is set back and false is returned,
    * as with no history or no pager.
    */
   public boolean navigateBack() {
      if (this.hasPendingWork()) {
         return true;
      }

      if (this.usePager) {
         Stack<Integer> stack = this.historyStack;
         if (stack != null && stack.size() != 0) {
            if (this.pager == null) {
               return false;
            }
            this.historyPaused = false;
            try {
               Integer pageIndex = this.historyStack.pop();
               if (pageIndex != null && pageIndex.intValue() >= 0) {
                  this.pager.setCurrentItem(pageIndex, true);
                  return true;
               }
               this.historyPaused = true;
            } catch (Exception e) {
            }
         }
      }
      return false;
   }

   /**
    * Drops the newest history entry. Stack.pop throws EmptyStackException on an empty stack, so
    * callers must know an entry exists.
    */
   public void popHistory() {
      Stack<Integer> stack = this.historyStack;
      if (stack != null) {
         stack.pop();
      }
   }

   /**
    * Stops the header refresh timer, tells a showing messages or feed fragment it is hidden, and
    * closes the search bar. resetAll does the same steps.
    */
   public void resetState() {
      scheduleRefresh(false, 0);
      updateFragmentMode(false);
      updateSearchBar(null, false, null, null);
   }

   /**
    * Gates refresh; hosts set it true once the page can draw.
    */
   public void setActive(boolean active) {
      this.active = active;
   }

   /**
    * Redraws on start through refresh, which does nothing while inactive.
    */
   public void onStart() {
      refresh();
   }

   /**
    * Swaps the public files tab icon for a folder mode and remembers the mode in publicFilesMode.
    * Modes 0 and 2 (files shared with the user) show the common-files icon; any other mode shows
    * the plain one. The method does nothing when public files are disabled. Any exception, such as
    * no tab at the looked-up index, is swallowed.
    */
   public void updatePublicFilesIcon(int folderMode) {
      if (!this.publicFilesEnabled) {
         return;
      }
      try {
         boolean user = this.element instanceof UserElement;
         // Tab positions follow pageKeys, so the public files tab is looked up there.
         int index = this.pageKeys.indexOf("public_files_tab");

         View tabView = this.tabLayout.getTabAt(index).getCustomView();
         if (tabView != null) {
            ImageView icon = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
            if (icon != null) {
               boolean commonFiles = folderMode == 0 || folderMode == 2;
               this.publicFilesMode = folderMode;
               icon.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(commonFiles
                       ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab", ""))
                       .getConstantState().newDrawable().mutate());
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Redraws on resume through refresh.
    */
   public void onResume() {
      refresh();
   }

   public void resetAll() {
      scheduleRefresh(false, 0);
      updateFragmentMode(false);
      updateSearchBar(null, false, null, null);
   }

   /**
    * Shows or hides the search bar. It shows only when newQuery is non-empty and showSearch is
    * true; otherwise the bar and the activity's overlay are hidden. Each call rebinds a close
    * listener on the container, the field's parent and the header. A click on any of them calls
    * this method with nulls, which hides the bar. A dead activity makes the method return at once.
    */
   public void updateSearchBar(String newQuery, boolean showSearch, ArrayList<SearchHelper.SearchItem> items, SearchHelper.SearchFilter filter) {
      if (!BaseActivity.isAlive(this.activity)) {
         return;
      }

      if (this.searchField != null && this.searchContainer != null) {
         boolean show = newQuery == null || newQuery.length() == 0 ? false : showSearch;
         View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ElementTabsController.this.updateSearchBar(null, false, null, null);
            }
         };

         this.searchContainer.setOnClickListener(closeListener);
         ((View) this.searchField.getParent()).setOnClickListener(closeListener);

         if (show) {
            View overlay = this.activity.searchOverlay;
            if (overlay != null) {
               overlay.setVisibility(View.VISIBLE);
            }
            SearchHelper.setSearchFields(this.searchField, newQuery, items, filter);
            if (this.searchHeader != null) {
               // The header strip is sized to the activity's header height and also closes the
               // search when clicked.
               LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.activity.getHeaderHeight());
               this.searchHeader.setLayoutParams(headerParams);
               this.searchHeader.setOnClickListener(closeListener);
            }
            this.searchContainer.setVisibility(View.VISIBLE);
         } else {
            View overlay = this.activity.searchOverlay;
            if (overlay != null) {
               overlay.setVisibility(View.GONE);
            }
            this.searchContainer.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Runs a menu action for the current element. It returns true when the id is one this page
    * handles, even if a guard stops the action. Unknown ids return false, as do 10020 and 10021 on
    * non-user pages and any call with a null element. Actions that open a page return early when
    * that page is already showing or the activity is gone.
    */
   public boolean onActionClicked(int actionId) {
      AttachmentBase current = this.element;
      if (current == null) {
         return false;
      }

      switch (actionId) {
         case 5:
            return true;

         case 10007:
            if (!Session.isAuthorized()) {
               return true;
            }
            if (!isUserElement()) {
               return true;
            }
            if (!BaseActivity.isAlive(this.activity)) {
               return true;
            }

            // A user already in contacts gets the remove-or-move dialog: result 0 removes them
            // from their current group, and result 1 moves them to a chosen group or to a new
            // group named by title. Other users get the add dialog, where result 0 adds them to a
            // chosen or new group after checking authorization again when the dialog answers.
            if (((UserElement) this.element).isInContacts()) {
               MoveFromContactsDialog.showMoveFromContactsDialog(this.activity, this.element.getElementId(), ((UserElement) this.element).department, ((UserElement) this.element).getContactGroup(), new MoveFromContactsDialog.MoveFromContactsListener() {
                  @Override
                  public void onGroupChosen(int result, AttachmentBase.ContactGroupItem groupItem, String newGroupTitle) {
                     if (result == 0) {
                        ContactActions.removeUserFromGroup(ElementTabsController.this.element, ((UserElement) ElementTabsController.this.element).getContactGroup(), null, ElementTabsController.this.activity.getScreenKey());
                     } else if (result == 1) {
                        if (groupItem != null) {
                           ContactActions.moveToGroup(ElementTabsController.this.element, ((UserElement) ElementTabsController.this.element).getContactGroup(), groupItem, null, ElementTabsController.this.activity.getScreenKey());
                        } else if (newGroupTitle != null && newGroupTitle.length() > 0) {
                           ContactActions.moveToNewGroup(ElementTabsController.this.element, null, newGroupTitle, null, ElementTabsController.this.activity.getScreenKey());
                        }
                     }
                  }
               });
            } else {
               AddToContactsDialog.show(this.activity, this.element.getElementId(), ((UserElement) this.element).department, null, new AddToContactsDialog.ResultListener() {
                  @Override
                  public void onResult(int result, AttachmentBase.ContactGroupItem groupItem, String newGroupTitle) {
                     if (result == 0) {
                        if (!Session.isAuthorized()) {
                           return;
                        }
                        if (groupItem != null) {
                           ContactActions.addToGroup(ElementTabsController.this.element, groupItem, null, ElementTabsController.this.activity.getScreenKey());
                        } else if (newGroupTitle != null && newGroupTitle.length() > 0) {
                           ContactActions.addToNewGroup(ElementTabsController.this.element, newGroupTitle, null, ElementTabsController.this.activity.getScreenKey());
                        }
                     }
                  }
               }, 0);
            }
            return true;

         case 10010:
         case 10023:
            if (current == null) {
               return true;
            }
            // Channels toggle a service based on current subscription. Other elements change their
            // channel subscription, subscribing when ChannelSubscription allows it.
            if (isSubscribable()) {
               boolean add = !CommunityCache.isSubscribed(this.element);
               SubscriptionActions.toggleService(this.element, this.activity, add, null, false);
            } else {
               boolean subscribe = ChannelSubscription.canSubscribe(this.element);
               SubscriptionActions.changeSubscription(this.element, this.activity, null, subscribe, "Оформление подписки", null, false);
            }
            return true;

         case 10011:
         case 10024: {
            if (!isFeedSelected()) {
               return true;
            }
            AttachmentBase channel = this.element;
            if (channel == null) {
               return true;
            }

            // Flips read tracking for the channel: the new value is the opposite of the stored
            // one. Turning it on first asks for confirmation, unless the user opted out through
            // the dialog's checkbox, which is stored under element_settings. Turning it off, or
            // turning it on with the dialog disabled, applies at once.
            final boolean enableComplexScheme = !ComplexSchemeSettings.isEnabledFor(channel.getElementType(), channel.getElementId());
            if (enableComplexScheme && IniPreferences.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
               ConfirmDialog dialog = new ConfirmDialog("Канал", "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.", 2, -1);
               dialog.setButtonText(2, "Включить");
               dialog.setButtonText(-1, "Отменить");
               dialog.setShowCheckbox(true);
               dialog.setPreferenceGroup("element_settings");
               dialog.setPreferenceKey("show_complex_scheme_dialog");
               DialogActivity.showDialog(this.activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                  @Override
                  public void onResult(ConfirmDialog confirmDialog, int whichButton) {
                     // Button 2 is the enable button set above; any other answer leaves the
                     // setting unchanged.
                     if (whichButton == 2) {
                        ComplexSchemeSettings.setEnabled(ElementTabsController.this.element, enableComplexScheme);
                     }
                  }
               }, false);
               return true;
            }
            ComplexSchemeSettings.setEnabled(this.element, enableComplexScheme);
            return true;
         }

         case 10012:
         case 10025: {
            if (!isFeedSelected()) {
               return true;
            }
            AttachmentBase channel = this.element;
            if (channel == null) {
               return true;
            }
            ReadMarker.markAllRead(channel);
            return true;
         }

         case 10013:
         case 10026:
            if (!isMarksSelected()) {
               return true;
            }
            if (this.element == null) {
               return true;
            }
            if (BaseActivity.isAlive(this.activity)) {
               this.activity.showCreateMarksFolder();
            }
            return true;

         case 10014:
         case 10027:
            if (isMessagesSelected()) {
               return true;
            }
            if (!BaseActivity.isAlive(this.activity)) {
               return true;
            }
            // The messages name is picked by element kind. The feed, marks and info cases below
            // follow the same pattern.
            launchFragment(StringUtils.getString(this.activity, isUserType(this.element)
                    ? R.string.action_messages_with_user : R.string.action_element_messages), null, false);
            return true;

         case 10015:
         case 10028:
            if (isFeedSelected()) {
               return true;
            }
            if (!BaseActivity.isAlive(this.activity)) {
               return true;
            }
            launchFragment(StringUtils.getString(this.activity, isUserType(this.element)
                    ? R.string.action_forum_with_user : R.string.action_element_forums), null, false);
            return true;

         case 10016:
         case 10017:
            if (actionId == 10017 && current != null) {
               current.getElementId();
               Session.getCurrentUserId();
            }
            if (!isUserElement()) {
               return true;
            }
            if (!BaseActivity.isAlive(this.activity)) {
               return true;
            }
            // Skips opening when the activity reports public files already shown or the feature is
            // off. The empty params map makes launchFragment fall back to its folder-mode
            // precedence.
            if (this.activity instanceof OtherUserActivity && ((OtherUserActivity) this.activity).isPublicFilesFragment()) {
               return true;
            }
            if (!this.publicFilesEnabled) {
               return true;
            }
            launchFragment(StringUtils.getString(this.activity, R.string.action_public_files_with_user), new HashMap<String, String>(), false);
            return true;

         case 10018:
         case 10030:
            if (isMarksSelected()) {
               return true;
            }
            if (!BaseActivity.isAlive(this.activity)) {
               return true;
            }
            launchFragment(StringUtils.getString(this.activity, isUserType(this.element)
                    ? R.string.action_marks_with_user : R.string.action_element_marks), null, false);
            return true;

         case 10019:
         case 10031:
            if (isInfoSelected()) {
               return true;
            }
            if (!BaseActivity.isAlive(this.activity)) {
               return true;
            }
            launchFragment(StringUtils.getString(this.activity, isUserType(this.element)
                    ? R.string.action_other_user_info : R.string.action_element_info), null, false);
            return true;

         case 10020:
            if (isUserElement()) {
               ActionUtils.reportUser(this.activity, this.element, true, null, "ms_user");
               return true;
            }
            break;

         case 10021:
            if (isUserElement()) {
               // Captured as final so the dialog callback can use it.
               final int targetUserId = this.element.getElementId();
               int blacklistState = ActionUtils.getBlacklistState(targetUserId);
               String confirmMessage = null;
               final boolean add;
               // Blacklist state 0 asks to add the user, and state 1 asks to remove them. Any
               // other state shows no dialog, so nothing changes. Only button 2 applies the
               // change.
               if (blacklistState == 0) {
                  confirmMessage = "Добавить пользователя в черный список?";
                  add = true;
               } else if (blacklistState == 1) {
                  confirmMessage = "Убрать пользователя из черного списка?";
                  add = false;
               } else {
                  add = true;
               }

               if (confirmMessage != null) {
                  DialogActivity.showDialog(this.activity, new ConfirmDialog("Пользователь", confirmMessage, 2, -3), new ConfirmDialog.ConfirmDialogListener() {
                     @Override
                     public void onResult(ConfirmDialog dialog, int whichButton) {
                        if (whichButton == 2) {
                           ActionUtils.setBlacklisted(targetUserId, add);
                        }
                     }
                  }, false);
               }
               return true;
            }
            break;

         case 10029:
            // Non-user elements that support public files open their files unless they are already
            // shown. User pages only return true here.
            if (!isUserElement()) {
               AttachmentBase folderOwner = this.element;
               if (folderOwner != null) {
                  if (!BaseActivity.supportsPublicFiles(folderOwner.getElementId(), this.element.getElementType())) {
                     return true;
                  }
                  if (!BaseActivity.isAlive(this.activity)) {
                     return true;
                  }
                  if (this.activity instanceof OneElementActivity && ((OneElementActivity) this.activity).isPublicFilesShown()) {
                     return true;
                  }
                  launchFragment(StringUtils.getString(this.activity, R.string.action_element_public_files), new HashMap<String, String>(), false);
               }
            }
            return true;

         default:
            return false;
      }

      return false;
   }

   /**
    * Writes the current tab name under "user_activity" or "one_element_start_fragment", depending
    * on the host; the value is empty when no named tab is current. When the current fragment is a
    * feed fragment, it also stores the fragment's element key and message and root ids, and, in
    * pager mode, the formatted history stack.
    */
   public void saveState(Bundle bundle, boolean userActivity) {
      if (bundle == null) {
         return;
      }
      BundleUtils.putString(bundle, userActivity ? "user_activity" : "one_element_start_fragment", StringUtils.orDefault(getCurrentTabName(), ""));
      Fragment fragment = getCurrentFragment();
      if (fragment != null && fragment instanceof ChatBaseFragment) {
         ChatBaseFragment forum = (ChatBaseFragment) fragment;
         BundleUtils.putString(bundle, "bundle_param_element", AttachmentBase.formatElementKey(forum.getElementType(), forum.getElementId()));
         BundleUtils.putInt(bundle, "forum_msg_ser_id", forum.getMessageSerId());
         BundleUtils.putInt(bundle, "forum_msg_num_id", forum.getMessageNumId());
         BundleUtils.putInt(bundle, "forum_msg_root_ser_id", forum.getRootSerId());
         BundleUtils.putInt(bundle, "forum_msg_root_num_id", forum.getRootNumId());
         if (this.usePager) {
            BundleUtils.putString(bundle, "ONE_ELEMENT_PAGER_HISTORY_TAG", StringUtils.formatIntStack(this.historyStack));
         }
      }
   }

   /**
    * Forwards visibility to the current fragment only when it is a user's messages page or a feed
    * page; other tabs are not told.
    */
   public void updateFragmentMode(boolean visible) {
      if (this.isUserElement() && this.isMessagesSelected()) {
         Fragment fragment = this.getCurrentFragment();
         if (fragment != null && fragment instanceof OtherUserMessagesFragment) {
            ((OtherUserMessagesFragment) fragment).onVisibilityChanged(visible);
         }
         return;
      }
      if (this.isFeedSelected()) {
         Fragment fragment = this.getCurrentFragment();
         if (fragment != null && fragment instanceof ChatBaseFragment) {
            ((ChatBaseFragment) fragment).onVisibilityChanged(visible);
         }
      }
   }

   public Fragment getCurrentFragment() {
      return getFragment(true);
   }

   /**
    * Returns the current fragment. In pager mode that is the adapter's existing fragment for the
    * current item, or a newly created one when none is found or forCurrentPage is false; a cast
    * failure or other exception gives null. Outside pager mode it is the fragment in
    * R.id.oneElementFragmentContent from the cached fragment manager.
    */
   public Fragment getFragment(boolean forCurrentPage) {
      if (this.usePager) {
         ViewPager2 viewPager = this.pager;
         if (viewPager != null) {
            ElementPagerAdapter adapter = this.pagerAdapter;
            if (adapter != null) {
               try {
                  BaseFragment fragment;
                  if (forCurrentPage) {
                     fragment = (BaseFragment) adapter.findFragment(viewPager.getCurrentItem());
                  } else {
                     fragment = null;
                  }
                  return fragment == null ? (BaseFragment) this.pagerAdapter.createFragment(this.pager.getCurrentItem()) : fragment;
               } catch (Exception e) {
                  return null;
               }
            }
         }
      }
      if (this.fragmentManager == null) {
         this.fragmentManager = this.getFragmentManager();
      }
      return this.fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
   }

   /**
    * Returns the name of the current tab among messages, feed, marks and info, chosen by element
    * kind. Public files or no activity give null.
    */
   public String getCurrentTabName() {
      boolean user = isUserType(this.element);
      if (this.activity == null) {
         return null;
      }
      if (isMessagesSelected()) {
         return StringUtils.getString(this.activity, user ? R.string.action_messages_with_user : R.string.action_element_messages);
      }
      if (isFeedSelected()) {
         return StringUtils.getString(this.activity, user ? R.string.action_forum_with_user : R.string.action_element_forums);
      }
      if (isMarksSelected()) {
         return StringUtils.getString(this.activity, user ? R.string.action_marks_with_user : R.string.action_element_marks);
      }
      if (isInfoSelected()) {
         return StringUtils.getString(this.activity, user ? R.string.action_other_user_info : R.string.action_element_info);
      }
      return null;
   }

   /**
    * Returns the settings key for the current tab: "dialog" for a user's messages, "feed" for the
    * feed and "info" for info. Any other tab, or no element, gives null.
    */
   public String getSettingsKey() {
      if (this.element == null) {
         return null;
      } else if (this.isMessagesSelected() && this.isUserElement()) {
         return SettingsNavigator.buildKey(this.element, "dialog");
      } else if (this.isFeedSelected()) {
         return SettingsNavigator.buildKey(this.element, "feed");
      } else {
         return this.isInfoSelected() ? SettingsNavigator.buildKey(this.element, "info") : null;
      }
   }

   /**
    * Returns the id of the pager's current page from pageIds. A missing pager or list, or an index
    * out of range, gives null.
    */
   public String getCurrentTabId() {
      ViewPager2 viewPager = this.pager;
      if (viewPager != null && this.pageIds != null) {
         int index = viewPager.getCurrentItem();
         if (index >= 0 && index < this.pageIds.size()) {
            return this.pageIds.get(index);
         }
      }
      return null;
   }

   /**
    * Builds the descriptor for one page from an options bundle, reading each field with a default
    * when its key is absent. Feed and public files ids are recognized only while enabled. Unknown
    * ids, or no element, give null. Every descriptor gets the element's storage key.
    */
   public ElementPagerAdapter.ElementDescriptor createPageState(String tabId, Bundle options) {
      if (this.element == null || tabId == null) {
         return null;
      }

      String elemKey = AttachmentBase.toStorageKey(this.element);
      boolean isUserEl = this.element instanceof UserElement;
      boolean isDialog = tabId.equals("messages_tab");
      boolean isForum = this.feedEnabled ? tabId.equals("feed_tab") : false;
      boolean isPublicFiles = this.publicFilesEnabled ? tabId.equals("public_files_tab") : false;
      boolean isMarks = tabId.equals("marks_tab");
      boolean isInfo = tabId.equals("info_tab");

      if (isDialog) {
         ElementPagerAdapter.ElementDescriptor state = new ElementPagerAdapter.ElementDescriptor();
         state.elementKey = elemKey;
         state.messagesSearchString = BundleUtils.getString(options, "messages_start_search_string", "");
         state.needToScrollTypeMsg = BundleUtils.getBoolean(options, "need_to_scroll_type_msg", false);

         String msgToScrollOnStart = BundleUtils.getString(options, "msg_to_scroll_to_on_start", "");
         boolean fromPush = BundleUtils.getBoolean(options, "bundle_param_from_push", false);

         // The scroll target is parsed from a stored element key, and its ids are copied only when
         // either part is positive.
         DebugLog.IdPair elRef = AttachmentBase.parseElementKey(msgToScrollOnStart);
         int serId = elRef.first;
         if (serId > 0 || elRef.second > 0) {
            state.scrollToMsgSerId = serId;
            state.scrollToMsgNumId = elRef.second;
         }
         state.scrollToMsgFromMark = BundleUtils.getBoolean(options, "scroll_to_msg_from_mark", false);
         state.tabId = "messages_tab";
         state.fromPush = fromPush;
         return state;
      }

      if (isForum) {
         ElementPagerAdapter.ElementDescriptor state = new ElementPagerAdapter.ElementDescriptor();
         state.elementKey = elemKey;
         state.forumMsgSerId = BundleUtils.getInt(options, "forum_msg_ser_id", -1);
         state.forumMsgNumId = BundleUtils.getInt(options, "forum_msg_num_id", -1);
         state.forumRootSerId = BundleUtils.getInt(options, "forum_msg_root_ser_id", -1);
         state.forumRootNumId = BundleUtils.getInt(options, "forum_msg_root_num_id", -1);
         state.forumSearchString = BundleUtils.getString(options, "forums_start_search_string", "");
         state.scrollToMsgFromMark = BundleUtils.getBoolean(options, "scroll_to_msg_from_corresponding_mark", false);
         state.tabId = "feed_tab";
         state.fromPush = BundleUtils.getBoolean(options, "bundle_param_from_push", false);
         return state;
      }

      if (isMarks) {
         ElementPagerAdapter.ElementDescriptor state = new ElementPagerAdapter.ElementDescriptor();
         state.elementKey = elemKey;
         state.tryOpenReminder = BundleUtils.getString(options, "marks_try_open_reminder", "");
         state.searchString = BundleUtils.getString(options, "marks_search_string", "");
         state.folderId = BundleUtils.getInt(options, "marks_folder_id", -1);
         state.startMarkIncrementId = BundleUtils.getInt(options, "start_mark_increment_id", -1);
         state.startMarkSerId = BundleUtils.getInt(options, "start_mark_ser_id", -1);
         state.startMarkNumId = BundleUtils.getInt(options, "start_mark_num_id", -1);
         state.tabId = "marks_tab";
         state.fromPush = BundleUtils.getBoolean(options, "bundle_param_from_push", false);
         return state;
      }

      if (isInfo) {
         ElementPagerAdapter.ElementDescriptor state = new ElementPagerAdapter.ElementDescriptor();
         state.elementKey = elemKey;
         state.tabId = "info_tab";
         return state;
      }

      if (isPublicFiles) {
         ElementPagerAdapter.ElementDescriptor state = new ElementPagerAdapter.ElementDescriptor();
         state.elementKey = elemKey;
         // Folder mode defaults to 1 when the bundle carries none.
         state.publicFilesMode = BundleUtils.getInt(options, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);

         // For user pages only, the folder element is looked up from the bundle's element key when
         // both parts are positive; otherwise it stays null.
         if (isUserEl) {
            DebugLog.IdPair elementKey = AttachmentBase.parseElementKey(BundleUtils.getString(options, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            AttachmentBase folderElement;
            int keyType;
            int keyId;
            if (elementKey != null && (keyType = elementKey.first) > 0 && (keyId = elementKey.second) > 0) {
               folderElement = ContactRepository.findElement(keyId, keyType);
            } else {
               folderElement = null;
            }
            state.folderElement = folderElement;
         }

         state.publicFilesStartUrl = BundleUtils.getString(options, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
         state.publicFilesCurrentUrl = BundleUtils.getString(options, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
         state.publicFilesTopParentUrl = BundleUtils.getString(options, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
         state.tabId = "public_files_tab";
         return state;
      }

      return null;
   }

   /**
    * Asks the provider only while nothing is cached; later calls return the cached manager.
    */
   public FragmentManager getFragmentManager() {
      if (this.fragmentManager == null) {
         FragmentManagerProvider provider = this.fragmentManagerProvider;
         if (provider != null) {
            this.fragmentManager = provider.getFragmentManager();
         }
      }
      return this.fragmentManager;
   }

   /**
    * Returns the screen rectangle of the search container while it is visible, and null otherwise.
    */
   public Rect getContainerRect() {
      if (isHeaderVisible()) {
         Rect bounds = new Rect();
         this.searchContainer.getGlobalVisibleRect(bounds);
         return bounds;
      }
      return null;
   }

   /**
    * True while the current fragment is a public files or marks fragment that asks to stay, so
    * navigateBack keeps the back press. The cast expects the current fragment to be a
    * BaseFragment.
    */
   public boolean hasPendingWork() {
      BaseFragment fragment = (BaseFragment) this.getFragment(true);
      if (fragment == null) {
         return false;
      }

      if (fragment instanceof OtherUserPublicFilesFragment) {
         return ((OtherUserPublicFilesFragment) fragment).shouldKeepAlive();
      }

      if (fragment instanceof OneElementMarksFragment) {
         return ((OneElementMarksFragment) fragment).shouldKeepAlive();
      }

      if (fragment instanceof OtherUserMarksFragment) {
         return ((OtherUserMarksFragment) fragment).shouldKeepAlive();
      }

      return false;
   }

   /**
    * Stores the header views. updateHeaderContent draws only after this has been called with every
    * view it checks non-null.
    */
   public void bindHeaderViews(LinearLayout headerContainer, ImageView mainImage, ImageView userImage, ImageView secondaryImage, ImageView alarmImage, ImageView typingImage, LinearLayout headerLayout, LinearLayout leftPanel, LinearLayout rightPanel, TextView titleText, TextView subtitleText) {
      this.headerContainer = headerContainer;
      this.mainImage = mainImage;
      this.userImage = userImage;
      this.secondaryImage = secondaryImage;
      this.alarmImage = alarmImage;
      this.typingImage = typingImage;
      this.headerLayout = headerLayout;
      this.leftPanel = leftPanel;
      this.rightPanel = rightPanel;
      this.titleText = titleText;
      this.subtitleText = subtitleText;
   }

   /**
    * Builds the tabs for the mode in use. In pager mode, the first call creates the adapter, the
    * mediator, the listeners and the history, and builds one tab per pageKeys entry. Later calls,
    * such as the one from refresh, post a rebuild that gives the adapter the new pageIds, rebuilds
    * the tabs, reapplies page states and selects selectedIndex. Without the pager it builds a
    * TabBar or a TabHost with a fixed tab set.
    */
   public void setupPager(final ArrayList<String> pageIds, final int selectedIndex) {
      if (this.usePager) {
         if (this.pager != null && this.tabLayout != null) {
            if (this.pagerAdapter == null) {
               ElementPagerAdapter adapter = this.pagerAdapter = new ElementPagerAdapter(this.activity.getSupportFragmentManager(), this.activity.getLifecycle(), this.activity, this.isUserElement(), this.publicFilesEnabled, this.feedEnabled, !ElementSync.isTabsSimplified(), this.pageStates, this.pageIds);
               this.pager.setAdapter(adapter);
               // The mediator's configure step is empty because each tab's custom view is set by
               // hand below, after removeAllTabs.
               new TabLayoutMediator(this.tabLayout, this.pager, new TabLayoutMediator.TabConfigurationStrategy() {
                  @Override
                  public void onConfigureTab(TabLayout.Tab tab, int position) {
                  }
               }).attach();
               this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                  @Override
                  public void onTabSelected(TabLayout.Tab tab) {
                     ElementTabsController.this.updateTabColors();
                  }

                  @Override
                  public void onTabUnselected(TabLayout.Tab tab) {
                     ElementTabsController.this.updateTabColors();
                  }

                  @Override
                  public void onTabReselected(TabLayout.Tab tab) {
                     ElementTabsController.this.updateTabColors();
                  }
               });

               // Restores history from historyKey; an empty or unparsable key gives a fresh stack.
               Stack<Integer> stack = StringUtils.parseIntStack(this.historyKey);
               this.historyStack = stack;
               if (stack == null || stack.size() == 0) {
                  this.historyStack = new Stack<>();
               }

               // Each page change updates history according to historyPaused, records the page as
               // previousPage, lets the new fragment react and recolors the tabs.
               this.pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                  @Override
                  public void onPageSelected(int position) {
                     if (ElementTabsController.this.historyPaused) {
                        ElementTabsController.this.historyStack.push(ElementTabsController.this.previousPage);
                     } else {
                        ElementTabsController.this.historyPaused = true;
                     }
                     ElementTabsController.this.previousPage = position;
                     ElementTabsController.this.refreshCurrentFragment();
                     ElementTabsController.this.updateTabColors();
                  }
               });

               // The offscreen limit is the page count minus one so every page stays created; five
               // pages give 4. A single page keeps the default. The pageIds parameter, when given,
               // wins over the field.
               int offscreen = this.pageIds.size() - 1;
               if (pageIds != null) {
                  offscreen = pageIds.size() - 1;
               }
               if (offscreen > 0) {
                  this.pager.setOffscreenPageLimit(offscreen);
               }

               // Set so that the next page selection after setup pushes previousPage onto history.
               this.historyPaused = true;

               // On non-user pages every tab later gets weight 1, so the tabs share the width
               // equally.
               boolean stretchTabs = !this.isUserElement();
               this.tabLayout.removeAllTabs();
               ArrayList<String> keys = this.pageKeys;
               if (keys != null && keys.size() > 0) {
                  boolean otherUser = false;
                  for (int i = 0; i < this.pageKeys.size(); i++) {
                     TabLayout.Tab tab = this.tabLayout.newTab();
                     AttachmentBase current = this.element;
                     // The element does not change inside the loop, so on another user's page
                     // every tab gets otherUser true.
                     if (current != null && current instanceof UserElement && current.getElementId() != Session.getCurrentUserId()) {
                        otherUser = true;
                     }
                     String tabId = this.pageKeys.get(i);
                     // Ids missing from pageIds give a disabled tab view, and setupTabClick leaves
                     // such a tab without a listener.
                     boolean enabled = tabId == null ? false : this.pageIds.contains(tabId);
                     tab.setCustomView(this.pagerAdapter.createTabView(tabId, otherUser, enabled));
                     setupTabClick(tabId, tab);
                     this.tabLayout.addTab(tab);
                  }
               }

               // The tab strip height comes from the adapter.
               LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.tabLayout.getLayoutParams();
               lp.height = this.pagerAdapter.tabHeight;
               this.tabLayout.setLayoutParams(lp);

               if (stretchTabs) {
                  for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
                     // The TabLayout's first child is the strip holding one view per tab; each
                     // view is cast to LinearLayout so its weight can be set.
                     View tabView = (LinearLayout) ((LinearLayout) this.tabLayout.getChildAt(0)).getChildAt(i);
                     LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                     params.weight = 1.0F;
                     tabView.setLayoutParams(params);
                  }
               }
            } else {
               // The rebuild is posted through runWhenReady and reuses the adapter created by the
               // first call.
               BaseActivity.runWhenReady(this.activity, new Runnable() {
                  @Override
                  public void run() {
                     ElementTabsController.this.pagerAdapter.setFeedEnabled(ElementTabsController.this.feedEnabled);
                     ElementTabsController.this.pagerAdapter.setPageIds(pageIds);
                     ElementTabsController.this.pagerAdapter.notifyDataSetChanged();

                     int offscreen = ElementTabsController.this.pageIds.size() - 1;
                     if (pageIds != null) {
                        offscreen = pageIds.size() - 1;
                     }
                     if (offscreen > 0) {
                        ElementTabsController.this.pager.setOffscreenPageLimit(offscreen);
                     }

                     ElementTabsController.this.historyPaused = true;

                     boolean stretchTabs = !ElementTabsController.this.isUserElement();
                     ElementTabsController.this.tabLayout.removeAllTabs();
                     if (ElementTabsController.this.pageKeys != null && ElementTabsController.this.pageKeys.size() > 0) {
                        boolean otherUser = false;
                        for (int i = 0; i < ElementTabsController.this.pageKeys.size(); i++) {
                           TabLayout.Tab tab = ElementTabsController.this.tabLayout.newTab();
                           AttachmentBase current = ElementTabsController.this.element;
                           if (current != null && current instanceof UserElement && current.getElementId() != Session.getCurrentUserId()) {
                              otherUser = true;
                           }
                           String tabId = ElementTabsController.this.pageKeys.get(i);
                           boolean enabled;
                           if (tabId == null) {
                              enabled = false;
                           } else {
                              ArrayList<String> ids = pageIds;
                              if (ids == null) {
                                 ids = ElementTabsController.this.pageIds;
                              }
                              enabled = ids.contains(tabId);
                           }
                           tab.setCustomView(ElementTabsController.this.pagerAdapter.createTabView(tabId, otherUser, enabled));
                           ElementTabsController.this.setupTabClick(tabId, tab);
                           ElementTabsController.this.tabLayout.addTab(tab);
                        }
                     }

                     LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ElementTabsController.this.tabLayout.getLayoutParams();
                     lp.height = ElementTabsController.this.pagerAdapter.tabHeight;
                     ElementTabsController.this.tabLayout.setLayoutParams(lp);

                     if (stretchTabs) {
                        for (int i = 0; i < ElementTabsController.this.tabLayout.getTabCount(); i++) {
                           View tabView = (LinearLayout) ((LinearLayout) ElementTabsController.this.tabLayout.getChildAt(0)).getChildAt(i);
                           LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                           params.weight = 1.0F;
                           tabView.setLayoutParams(params);
                        }
                     }

                     // Page states are reapplied to the new page set before selectedIndex is
                     // shown. Only this path selects a page; the first setup leaves the pager on
                     // its initial item.
                     ElementTabsController.this.pagerAdapter.applyPageStates();
                     ElementTabsController.this.pager.setCurrentItem(selectedIndex);
                  }
               });
            }
         }
      } else if (this.useCustomTabs) {
         if (this.tabsContainer != null) {
            this.tabsContainer.setVisibility(View.VISIBLE);
         }
         if (this.tabsScroll != null) {
            this.tabsScroll.setVisibility(View.VISIBLE);
         }

         this.tabsController = new TabBar();
         int selectedColor = ResourceUtils.getColor(this.activity, R.color.colorTabSelected);
         int unselectedColor = ResourceUtils.getColor(this.activity, R.color.colorPrimary);
         // The tab bar's id is tagSuffix, or "?" when that is missing, followed by "_tabs", with
         // the selected and unselected colors.
         this.tabsController.init(StringUtils.orDefault(this.tagSuffix, "?") + "_tabs", this.activity, this.tabsContainer, this.tabsScroll, 1, selectedColor, unselectedColor);

         // Tab clicks carry the tab name as the view tag. With the public files feature on, the
         // user public files tab opens a popup menu. Every other tab, and that tab when the
         // feature is off, opens its fragment by name.
         View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (v == null) {
                  return;
               }
               final String tagText = (String) v.getTag();
               if (tagText == null) {
                  return;
               }

               boolean publicFilesFeature = FeatureFlags.isPublicFilesEnabled();
               UserElement userElement = null;
               boolean ownFilesVisible = false;
               if (publicFilesFeature && tagText.equals(StringUtils.getString(ElementTabsController.this.activity, R.string.action_public_files_with_user))) {
                  if (ElementTabsController.this.isUserElement()) {
                     userElement = (UserElement) ElementTabsController.this.element;
                  }

                  int elementOwnerId = userElement != null ? userElement.getElementId() : -1;
                  boolean hasUserElement = userElement != null;
                  boolean isMyPublicFiles = hasUserElement && elementOwnerId == Session.getCurrentUserId();
                  if (!hasUserElement) {
                     return;
                  }

                  ContextThemeWrapper wrappedContext = new ContextThemeWrapper(ElementTabsController.this.activity, R.style.MainMenuPopupStyle);
                  PopupMenu popupMenu = new PopupMenu(wrappedContext, v, Gravity.END);
                  // The shared public files menu is inflated and its upload, create folder and
                  // downloads rows hidden. The remaining rows are titled for this user, their
                  // department, the current user's department, the root element and the current
                  // user's files. Department, root and own-files rows are hidden when their
                  // element is missing or lacks public files, and the user's files row is hidden
                  // on the current user's own page.
                  popupMenu.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popupMenu.getMenu());

                  Menu menu = popupMenu.getMenu();
                  MenuItem uploadItem = menu.findItem(R.id.action_webdav_upload_file);
                  if (uploadItem != null) {
                     uploadItem.setVisible(false);
                  }
                  MenuItem newFolderItem = menu.findItem(R.id.action_webdav_create_folder);
                  if (newFolderItem != null) {
                     newFolderItem.setVisible(false);
                  }
                  MenuItem allItem = menu.findItem(R.id.action_webdav_show_all_downloads);
                  if (allItem != null) {
                     allItem.setVisible(false);
                  }

                  MenuItem withAContact = menu.findItem(R.id.action_webdav_files_with_user);
                  if (withAContact != null && !isMyPublicFiles) {
                     withAContact.setTitle(String.format("Общие файлы с \"%s\"", getElementTitle(ContactRepository.findElement(elementOwnerId, 2))));
                  }
                  MenuItem contactItem = menu.findItem(R.id.action_webdav_user_files);
                  if (contactItem != null) {
                     boolean visible = !isMyPublicFiles;
                     if (visible) {
                        contactItem.setTitle(String.format("Файлы \"%s\"", getElementTitle(ContactRepository.findElement(elementOwnerId, 2))));
                     }
                     contactItem.setVisible(visible);
                  }

                  MenuItem userSectionItem = menu.findItem(R.id.action_webdav_files_of_user_main_section);
                  if (userSectionItem != null) {
                     UserElement otherUser = (UserElement) ContactRepository.findElement(elementOwnerId, 2);
                     AttachmentBase folder;
                     boolean newVisible;
                     if (otherUser != null && (folder = otherUser.department) != null
                             && BaseActivity.supportsPublicFiles(folder.getElementId(), folder.getElementType())) {
                        userSectionItem.setTitle(String.format("Файлы отдела \"%s\"", folder.getDisplayName()));
                        newVisible = true;
                     } else {
                        newVisible = false;
                     }
                     userSectionItem.setVisible(newVisible);
                  }
                  MenuItem mySectionItem = menu.findItem(R.id.action_webdav_files_of_my_user_main_section);
                  if (mySectionItem != null) {
                     UserElement user = ContactRepository.getOwnElement();
                     AttachmentBase folder;
                     boolean newVisible;
                     if (user != null && (folder = user.department) != null
                             && BaseActivity.supportsPublicFiles(folder.getElementId(), folder.getElementType())) {
                        mySectionItem.setTitle(String.format("Файлы отдела \"%s\"", folder.getDisplayName()));
                        newVisible = true;
                     } else {
                        newVisible = false;
                     }
                     mySectionItem.setVisible(newVisible);
                  }
                  MenuItem rootItem = menu.findItem(R.id.action_webdav_files_of_root_element);
                  if (rootItem != null) {
                     AttachmentBase root = ElementTypes.getRootElement();
                     boolean newVisible;
                     if (root != null) {
                        rootItem.setTitle(String.format("Файлы %s \"%s\"",
                                !AccessRights.isCommunityMode() && !AccessRights.isOpenCommunityMode()
                                        ? "организации" : "сообщества",
                                root.getDisplayName()));
                        newVisible = true;
                     } else {
                        newVisible = false;
                     }
                     rootItem.setVisible(newVisible);
                  }

                  MenuItem myFiles = menu.findItem(R.id.action_webdav_files_of_my_user);
                  if (myFiles != null) {
                     if (ContactRepository.getOwnElement() != null) {
                        myFiles.setTitle("Мои файлы");
                        ownFilesVisible = true;
                     }
                     myFiles.setVisible(ownFilesVisible);
                  }

                  ViewUtils.applyMenuStyle(menu);
                  popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                     @Override
                     public boolean onMenuItemClick(MenuItem item) {
                        if (item != null) {
                           int itemId = item.getItemId();
                           int folderMode;
                           if (itemId == R.id.action_webdav_files_with_user) {
                              folderMode = 2;
                           } else if (itemId == R.id.action_webdav_user_files) {
                              folderMode = 3;
                           } else {
                              folderMode = -1;
                           }

                           if (folderMode < 0) {
                              return true;
                           }

                           if (ElementTabsController.this.isPublicFilesSelected()) {
                              BaseFragment current = (BaseFragment) ElementTabsController.this.getCurrentFragment();
                              if (current != null && current instanceof OtherUserPublicFilesFragment) {
                                 ((OtherUserPublicFilesFragment) current).updateItem(folderMode, null, null, null, null);
                                 return true;
                              }
                           }
                           HashMap<String, String> newVars = new HashMap<>();
                           newVars.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
                           ElementTabsController.this.launchFragment(tagText, newVars, false);
                        }
                        return true;
                     }
                  });

                  popupMenu.show();
               } else {
                  ElementTabsController.this.launchFragment(tagText, null, false);
               }
            }
         };

         // Builds the view for each custom tab. The icon is chosen by tab name over a blank base,
         // drawn at half the icon size, and dimmed to 30% opacity when disabled. The count badge
         // stays hidden until a badge update shows it. A null name or a dead activity gives null.
         TabViewFactory tabViewFactory = new TabViewFactory() {
            @Override
            public LinearLayout createTab(String tabName, boolean enabled) {
               if (tabName == null) {
                  return null;
               }

               BaseActivity host = ElementTabsController.this.activity;
               if (!BaseActivity.isAlive(host)) {
                  return null;
               }

               String iconName;
               if (tabName.equals(StringUtils.getString(host, R.string.action_messages_with_user))) {
                  iconName = "vmg_new_messages";
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_forum_with_user))) {
                  iconName = "vmg_forums_white";
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_public_files_with_user))) {
                  // On user pages the public files tab starts with the common-files icon; other
                  // pages use the plain one.
                  if (ElementTabsController.this.element instanceof UserElement) {
                     iconName = "vmg_public_files_common_icon_yellow_for_tab";
                  } else {
                     iconName = "vmg_public_files_icon_yellow_for_tab";
                  }
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_marks_with_user))) {
                  iconName = "vmg_flag_important";
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_other_user_info))) {
                  iconName = "vmg_tabs_info";
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_messages))) {
                  iconName = "vmg_new_messages";
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_forums))) {
                  iconName = "vmg_forums_white";
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_public_files))) {
                  iconName = "vmg_public_files_icon_yellow_for_tab";
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_marks))) {
                  iconName = "vmg_flag_important";
               } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_info))) {
                  iconName = "vmg_tabs_info";
               } else {
                  iconName = null;
               }

               Drawable tabDrawable = ResourceUtils.getNamedDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(iconName, "")).getConstantState().newDrawable().mutate();

               int padding = ViewUtils.dpToPx(3.75F, host);
               View tabView = BaseActivity.getInflater(host).inflate(R.layout.tab_indicator_with_number, null, false);
               ((RelativeLayout) tabView.findViewById(R.id.tabWithNumberLayout)).setPadding(0, padding, 0, padding);

               ImageView indicatorImage = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
               ViewUtils.setViewSize(indicatorImage, (int) (ResourceUtils.getIconSize().width * 0.5F), (int) (ResourceUtils.getIconSize().height * 0.5F));
               indicatorImage.setScaleType(ImageView.ScaleType.FIT_XY);
               indicatorImage.setAlpha(enabled ? 1.0F : 0.3F);
               indicatorImage.setImageDrawable(tabDrawable);

               View container = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
               TextView countText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
               ViewUtils.applyTypeface(countText);
               countText.setIncludeFontPadding(false);
               // Badge text is 17/24 of the base text size, so a base size of 24 gives 17.
               ViewUtils.setTextSize(countText, ScreenMetrics.getBaseTextSize() * 17.0F / 24.0F);
               ViewUtils.applyTypeface(countText);

               RelativeLayout.LayoutParams countTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               countTextLayoutParams.setMargins(0, 0, 0, 0);
               countTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
               countTextLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
               container.setLayoutParams(countTextLayoutParams);
               container.setVisibility(View.GONE);

               LinearLayout wrapper = new LinearLayout(host);
               wrapper.addView(tabView);
               return wrapper;
            }
         };

         // The tab order is messages, feed, public files when enabled, marks, and info, which is
         // added after the branch. tabNames mirrors this order so indexOf matches tab position.
         // The non-user messages tab goes through addTabView.
         String stringRes;
         if (isUserType(this.element)) {
            stringRes = StringUtils.getString(this.activity, R.string.action_messages_with_user);
            this.tabsController.addTab(stringRes, tabClickListener, tabViewFactory);
            this.tabNames.add(stringRes);

            stringRes = StringUtils.getString(this.activity, R.string.action_forum_with_user);
            this.tabsController.addTab(stringRes, tabClickListener, tabViewFactory);
            this.tabNames.add(stringRes);

            if (this.publicFilesEnabled) {
               stringRes = StringUtils.getString(this.activity, R.string.action_public_files_with_user);
               this.tabsController.addTab(stringRes, tabClickListener, tabViewFactory);
               this.tabNames.add(stringRes);
            }

            stringRes = StringUtils.getString(this.activity, R.string.action_marks_with_user);
            this.tabsController.addTab(stringRes, tabClickListener, tabViewFactory);
            this.tabNames.add(stringRes);

            stringRes = StringUtils.getString(this.activity, R.string.action_other_user_info);
         } else {
            stringRes = StringUtils.getString(this.activity, R.string.action_element_messages);
            this.tabsController.addTabView(stringRes, tabClickListener, tabViewFactory, true, false);
            this.tabNames.add(stringRes);

            stringRes = StringUtils.getString(this.activity, R.string.action_element_forums);
            this.tabsController.addTab(stringRes, tabClickListener, tabViewFactory);
            this.tabNames.add(stringRes);

            if (this.publicFilesEnabled) {
               stringRes = StringUtils.getString(this.activity, R.string.action_element_public_files);
               this.tabsController.addTab(stringRes, tabClickListener, tabViewFactory);
               this.tabNames.add(stringRes);
            }

            stringRes = StringUtils.getString(this.activity, R.string.action_element_marks);
            this.tabsController.addTab(stringRes, tabClickListener, tabViewFactory);
            this.tabNames.add(stringRes);

            stringRes = StringUtils.getString(this.activity, R.string.action_element_info);
         }
         this.tabsController.addTab(stringRes, tabClickListener, tabViewFactory);
         this.tabNames.add(stringRes);

         this.tabsController.layoutTabs();
         // The first tab starts selected.
         this.tabsController.selectTab(0);
      } else {
         // The TabHost path hides the custom tab views.
         if (this.tabsContainer != null) {
            this.tabsContainer.setVisibility(View.GONE);
         }
         if (this.tabsScroll != null) {
            this.tabsScroll.setVisibility(View.GONE);
         }

         if (this.tabHost != null) {
            this.tabHost.setup();
            this.tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);

            String stringRes;
            // The TabHost set has no public files tab, and a non-user's messages tab is added
            // dimmed.
            if (isUserType(this.element)) {
               this.addIconTab(StringUtils.getString(this.activity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
               this.addIconTab(StringUtils.getString(this.activity, R.string.action_forum_with_user), "@drawable;vmg_empty;vmg_forums_white");
               this.addIconTab(StringUtils.getString(this.activity, R.string.action_marks_with_user), "@drawable;vmg_empty;vmg_flag_important");
               stringRes = StringUtils.getString(this.activity, R.string.action_other_user_info);
            } else {
               this.addTabWithIndicator(StringUtils.getString(this.activity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false);
               this.addIconTab(StringUtils.getString(this.activity, R.string.action_element_forums), "@drawable;vmg_empty;vmg_forums_white");
               this.addIconTab(StringUtils.getString(this.activity, R.string.action_element_marks), "@drawable;vmg_empty;vmg_flag_important");
               stringRes = StringUtils.getString(this.activity, R.string.action_element_info);
            }
            this.addIconTab(stringRes, "@drawable;vmg_empty;vmg_tabs_info");

            // Widths are balanced once every tab is in place, before the change listener is
            // attached.
            this.updateTabsWidth();

            // A tab switch launches that tab's fragment, except the one switch invalidateTab marks
            // with ignoreTabChange.
            this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
               @Override
               public void onTabChanged(String tabId) {
                  if (!ElementTabsController.this.ignoreTabChange) {
                     ElementTabsController.this.launchFragment(tabId, null, false);
                  } else {
                     ElementTabsController.this.ignoreTabChange = false;
                  }
               }
            });
         } else {
            AppLog.warn("OERC", this.tagSuffix + "initTabs !!! no tab host !!!");
         }
      }
   }

   /**
    * Redraws everything for the element while active. It asks for an element update, refreshes the
    * header and each tab's badge or icon, then checks whether the feed page should appear or go.
    * On a change, feed_tab is removed from or inserted into pageIds and setupPager rebuilds the
    * pager, keeping the selected page where it can.
    */
   public void refresh() {
      if (!this.active) {
         return;
      }

      ElementSync.requestUpdate(this.element);
      this.updateHeaderContent(this.lifecycleOwner);
      this.invalidateMessagesTab();
      this.invalidateForumTab();
      this.emptyHook();
      this.invalidateMarksTab();
      this.invalidateInfoTab();

      boolean previousFeedEnabled = this.feedEnabled;
      if ((this.feedEnabled = this.element.hasForum()) != previousFeedEnabled) {
         int currentPage = this.pager.getCurrentItem();
         // The feed sits at position 1 on user pages, after messages, and at position 0 otherwise.
         int feedIndex = this.isUserElement() ? 1 : 0;

         String currentTabId = this.pageIds.get(currentPage);
         boolean feedSelected = currentTabId != null && currentTabId.equals("feed_tab");

         this.pageIds.remove("feed_tab");
         // Example: a user page [messages, feed, marks, info] is showing marks at position 2. When
         // the feed goes away the list becomes [messages, marks, info] and the page becomes 1,
         // still marks. If the feed itself was showing, the page becomes 0. When the feed returns
         // it is inserted at feedIndex, and a current page at or after that index moves up by one.
         if (!this.feedEnabled) {
            if (!feedSelected) {
               currentPage--;
            } else {
               currentPage = 0;
            }
         } else {
            this.pageIds.add(feedIndex, "feed_tab");
            if (currentPage >= feedIndex) {
               currentPage++;
            }
         }

         this.setupPager(this.pageIds, currentPage);
      }
   }

   /**
    * Updates the header icon, the avatar overlays via bindHeaderImages, the title and subtitle,
    * and the header layout width. It acts only when all seven checked views are bound and the
    * element is non-null. The subtitle count goes to scheduleRefresh, which runs only for pinned
    * users and is stopped for everyone else.
    */
   public void updateHeaderContent(Object owner) {
      if (this.mainImage != null && this.userImage != null && this.secondaryImage != null && this.alarmImage != null && this.typingImage != null && this.titleText != null && this.subtitleText != null) {
         AttachmentBase current = this.element;
         if (current != null) {
            Drawable iconDrawable = AttachmentBase.getIconDrawable(current);
            this.mainImage.setImageDrawable(iconDrawable);
            this.mainImage.measure(-2, -2);
            int avatarHeight = this.mainImage.getMeasuredHeight();
            int avatarWidth = this.mainImage.getMeasuredWidth();
            // The width returned by bindHeaderImages, the larger of the main icon's and the
            // avatar's measured widths, sizes the header layout.
            int newWidth = bindHeaderImages(this.element, this.typingImage, this.userImage, this.secondaryImage, this.mainImage, this.alarmImage, avatarWidth, avatarHeight, owner).x;

            String title = getElementTitle(this.element);
            this.titleText.setText(title);

            UserElement.TitleInfo titleInfo = getTitleInfo(this.element);
            String subtitle = titleInfo.text;
            scheduleRefresh(this.isPinnedElement(), titleInfo.count);
            this.subtitleText.setText(subtitle);

            if (this.headerLayout != null) {
               RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -1);
               params.width = newWidth;
               this.headerLayout.setLayoutParams(params);
            }
         }
      }
   }

   /**
    * Updates the feed tab badge with the element's total unread count, and only while the feed is
    * enabled. No unread messages hides the badge. A count with new replies shows the badge through
    * its animation; a count without replies shows a static badge in the feed colors. The tab is
    * found the same way as in invalidateInfoTab.
    */
   public void invalidateForumTab() {
      if (!this.feedEnabled) {
         return;
      }

      View tabView = null;
      if (this.usePager) {
         if (this.tabLayout != null) {
            int index = this.pageKeys.indexOf("feed_tab");
            TabLayout.Tab tab = this.tabLayout.getTabAt(index);
            if (tab != null) {
               tabView = tab.getCustomView();
            }
         }
      } else if (this.tabHost != null) {
         int nameRes = isUserType(this.element) ? R.string.action_forum_with_user : R.string.action_element_forums;
         tabView = this.getTabView(this.tabNames.indexOf(this.activity.getResources().getString(nameRes)));
      }

      if (tabView != null) {
         this.forumBadgeLayout = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
         this.forumCountText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
         // The holder is created once and refilled on every call, because setupPager can rebuild
         // the tab view.
         if (this.forumBadge == null) {
            this.forumBadge = new BadgeHolder();
         }

         BadgeHolder badge = this.forumBadge;
         badge.badge = this.forumBadgeLayout;
         badge.counter = this.forumCountText;
         badge.tag = "OERC.ELEMENT_TAB_FORUM_TAG";
         AttachmentBase current = this.element;
         badge.context = current;
         int count = ElementCounters.getTotalUnreadCount(current, true);
         boolean hasNew = ElementCounters.getTotalReplyCount(this.element, true) > 0;
         if (count <= 0) {
            if (this.forumBadgeLayout != null) {
               this.forumBadgeLayout.setVisibility(View.GONE);
            }
            AnimatorRegistry.registerTarget(333, this.forumBadge, false, "oneElementForumsTab", this.lifecycleOwner);
            if (this.forumCountText != null) {
               this.forumCountText.setText("");
            }
         } else {
            String countString = StringUtils.formatCount(count);
            // formatCount can return empty text for a positive count; the badge is hidden then.
            if (countString.length() == 0) {
               AnimatorRegistry.registerTarget(333, this.forumBadge, false, "oneElementForumsTab", this.lifecycleOwner);
               if (this.forumBadgeLayout != null) {
                  this.forumBadgeLayout.setVisibility(View.GONE);
               }
            } else {
               if (this.forumCountText != null) {
                  this.forumCountText.setText(countString);
               }

               if (hasNew) {
                  AnimatorRegistry.registerTarget(333, this.forumBadge, true, "oneElementForumsTab", this.lifecycleOwner);
               } else {
                  AnimatorRegistry.registerTarget(333, this.forumBadge, false, "oneElementForumsTab", this.lifecycleOwner);
                  this.forumCountText.setTextColor(BaseActivity.forumTextColor);
                  DrawableUtils.setBackground(this.forumBadgeLayout, new BadgeDrawables.SolidBadge(BaseActivity.forumBadgeColor));
                  BaseActivity.styleBadge(this.forumBadgeLayout, this.forumCountText);
                  if (this.forumBadgeLayout != null) {
                     this.forumBadgeLayout.setVisibility(View.VISIBLE);
                  }
               }
            }
         }
      } else {
         AppLog.warn("OERC", "invalidateForumTab !!! no tab host !!!");
      }
   }

   /**
    * Redraws the marks tab icon from buildIconSpec. The inputs are whether the element's stats key
    * is in notifyKeys (favorite), the unread count of kind 3 (alarms) and the flag color. With
    * alarms, a separate clock view on the tab is shown, animated under id 111 with the activity as
    * owner.
    */
   public void invalidateMarksTab() {
      View tabView = null;
      if (this.usePager) {
         if (this.tabLayout != null) {
            int index = this.pageKeys.indexOf("marks_tab");
            TabLayout.Tab tab = this.tabLayout.getTabAt(index);
            if (tab != null) {
               tabView = tab.getCustomView();
            }
         }
      } else if (this.tabHost != null) {
         int nameRes = isUserType(this.element) ? R.string.action_marks_with_user : R.string.action_element_marks;
         tabView = this.getTabView(this.tabNames.indexOf(this.activity.getResources().getString(nameRes)));
      } else {
         AppLog.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
      }

      if (tabView != null) {
         ImageView icon = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
         if (icon != null) {
            AttachmentBase current = this.element;
            int visibility = View.VISIBLE;
            boolean favorite = current != null ? AttachmentBase.notifyKeys.contains(current.getStatsKey()) : false;
            // Stays -1 without an element, which buildIconSpec draws as the empty clock.
            int alarmCount = -1;
            if (this.element != null) {
               alarmCount = this.element.getUnreadCount(3);
            }
            String iconSpec = buildIconSpec(favorite, alarmCount, this.element != null ? this.element.getFlagColor() : 0);
            boolean hasAlarms = alarmCount > 0;

            ImageView alarmIcon = (ImageView) tabView.findViewById(R.id.tabWithNumberAlarmImg);
            if (alarmIcon != null) {
               if (hasAlarms) {
                  float width = ResourceUtils.getIconSize().width;
                  float height = ResourceUtils.getIconSize().height;
                  ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) alarmIcon.getLayoutParams();
                  // Margins are 10/400 of the icon width and 5/400 of its height; a 100 px icon
                  // width gives (int) 2.5 = 2 px.
                  layoutParams.setMargins((int) (width * 10.0F / 400.0F), 0, 0, (int) (height * 5.0F / 400.0F));
                  alarmIcon.setLayoutParams(layoutParams);
                  alarmIcon.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_clock_color_scale=4.0f"));
                  if (AnimatorRegistry.registerTarget(111, alarmIcon, true, "allMarksAlarmsIcon", this.activity) >= 0) {
                     alarmIcon.setVisibility(visibility);
                  }
               } else {
                  if (AnimatorRegistry.registerTarget(111, alarmIcon, false, "allMarksAlarmsIcon", this.activity) == 0) {
                     alarmIcon.setPivotX(0.0F);
                     alarmIcon.setPivotY(0.0F);
                     alarmIcon.setRotation(0.0F);
                  }
                  visibility = View.GONE;
                  alarmIcon.setVisibility(visibility);
               }
            }

            // Half the icon width divided by 0.64 widens the view to undo the base's 0.64
            // horizontal scale. A 100 px icon gives 50, then (int) 78.125 = 78.
            ViewUtils.setViewSize(icon, (int) ((int) (ResourceUtils.getIconSize().width * 0.5F) / 0.64F), (int) ((int) (ResourceUtils.getIconSize().height * 0.5F) / 1.0F));
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setImageDrawable(ResourceUtils.getNamedDrawable(iconSpec));
         }
      }
   }

   /**
    * Updates the messages tab badge on user pages from the unread count of kind 1. Zero or less
    * hides it. A positive count shows it with the badge animation, unless formatCount returns
    * empty text.
    */
   public void invalidateMessagesTab() {
      if (!isUserType(this.element)) {
         return;
      }

      View tabView = null;
      if (this.usePager) {
         if (this.tabLayout != null) {
            int index = this.pageKeys.indexOf("messages_tab");
            TabLayout.Tab tab = this.tabLayout.getTabAt(index);
            if (tab != null) {
               tabView = tab.getCustomView();
            }
         }
      } else if (this.tabHost != null) {
         tabView = this.getTabView(this.tabNames.indexOf(this.activity.getResources().getString(R.string.action_messages_with_user)));
      } else {
         AppLog.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");
      }

      if (tabView != null) {
         this.messagesBadgeLayout = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
         this.messagesCountText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
         if (this.messagesBadge == null) {
            this.messagesBadge = new BadgeHolder();
         }

         BadgeHolder badge = this.messagesBadge;
         badge.badge = this.messagesBadgeLayout;
         badge.counter = this.messagesCountText;
         badge.tag = "OERC.ELEMENT_TAB_MESSAGES_TAG";
         AttachmentBase current = this.element;
         badge.context = current;
         int count = current.getUnreadCount(1);
         if (count <= 0) {
            if (this.messagesBadgeLayout != null) {
               this.messagesBadgeLayout.setVisibility(View.GONE);
            }
            AnimatorRegistry.registerTarget(333, this.messagesBadge, false, "oneElementMessagesTab", this.lifecycleOwner);
            if (this.messagesCountText != null) {
               this.messagesCountText.setText("");
            }
         } else {
            String countString = StringUtils.formatCount(count);
            if (this.messagesCountText != null) {
               this.messagesCountText.setText(countString);
            }

            if (countString.length() == 0) {
               AnimatorRegistry.registerTarget(333, this.messagesBadge, false, "oneElementMessagesTab", this.lifecycleOwner);
               if (this.messagesBadgeLayout != null) {
                  this.messagesBadgeLayout.setVisibility(View.GONE);
               }
            } else {
               AnimatorRegistry.registerTarget(333, this.messagesBadge, true, "oneElementMessagesTab", this.lifecycleOwner);
            }
         }
      }
   }

   /**
    * The first call styles the more button: its own copy of the rounded background recolored
    * green, white bold text, and padding of 5 dp vertically and 20 dp horizontally. A click on the
    * button or its layout then opens the element's info. Every call shows the layout only for a
    * subscribable element the current user is subscribed to.
    */
   public void invalidateMoreButton() {
      boolean styled = this.moreButtonStyled;
      int hidden = View.GONE;
      if (!styled) {
         if (this.moreButtonLayout != null && this.moreButton != null) {
            Drawable background = ResourceUtils.getDrawable(this.activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (background != null) {
               // The drawable is copied and mutated before recoloring, so the color change stays
               // on this button only.
               Drawable copy = background.getConstantState().newDrawable().mutate();
               DrawableUtils.setBackground(this.moreButton, copy);
               Drawable tinted = this.moreButton.getBackground().getConstantState().newDrawable().mutate();
               ((GradientDrawable) tinted).setColor(Color.parseColor("#00B300"));
               DrawableUtils.setBackground(this.moreButton, tinted);
            }

            int padding = ViewUtils.dpToPx(5.0F, this.activity);
            ViewUtils.applyTypeface(this.moreButton);
            this.moreButton.setTextColor(Color.parseColor("#FFFFFF"));
            ViewUtils.setTextSize(this.moreButton, ScreenMetrics.getBaseTextSize());
            // Style 1 is Typeface.BOLD.
            this.moreButton.setTypeface(this.moreButton.getTypeface(), 1);
            int horizontalPadding = padding * 4;
            this.moreButton.setPadding(horizontalPadding, padding, horizontalPadding, padding);
            this.moreButtonLayout.setVisibility(View.GONE);

            View.OnClickListener openSettings = new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  if (BaseActivity.isAlive(ElementTabsController.this.activity)) {
                     BaseActivity.showElementInfo(ElementTabsController.this.activity, ElementTabsController.this.element);
                  }
               }
            };
            this.moreButton.setOnClickListener(openSettings);
            this.moreButtonLayout.setOnClickListener(openSettings);
         }
         this.moreButtonStyled = true;
      }

      if (this.moreButtonLayout != null) {
         boolean subscribable = isSubscribable();
         // Non-subscribable elements always hide the layout.
         boolean showMore = subscribable ? CommunityCache.isSubscribed(this.element) : subscribable;
         this.moreButtonLayout.setVisibility(showMore ? View.VISIBLE : hidden);
      }
   }

   /**
    * Forwards clicks to the host's listener when one was given.
    */
   @Override
   public void onClick(View view) {
      View.OnClickListener listener = this.clickListener;
      if (listener != null) {
         listener.onClick(view);
      }
   }

   /**
    * Selects the tab matching a name reported by a fragment, without launching it again. It needs
    * tabHost even in custom-tab mode; without one it only logs. A name starting with the selected
    * tag is left alone, and an unknown name changes nothing.
    */
   public void invalidateTab(String tabName) {
      TabHost host = this.tabHost;
      if (host != null) {
         String current = StringUtils.orDefault(this.useCustomTabs ? this.tabsController.getSelectedTag() : host.getCurrentTabTag(), "");
         if (tabName != null && !tabName.startsWith(current)) {
            String resolved = this.resolveTabName(tabName);
            if (resolved.length() > 0) {
               if (this.useCustomTabs) {
                  TabBar bar = this.tabsController;
                  if (bar != null) {
                     bar.selectTag(resolved);
                  }
               } else {
                  // The flag makes the TabHost listener skip launchFragment for this switch.
                  this.ignoreTabChange = true;
                  this.tabHost.setCurrentTabByTag(resolved);
               }
            }
         }
      } else {
         AppLog.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(tabName, "(null)")));
      }
   }

   /**
    * With the custom bar, this only relayouts it. With the TabHost, it measures each tab, derives
    * widths that fill the screen, and sets them as layout weights. If the measured total already
    * equals the screen width, or is zero, the measured widths become the weights unchanged.
    */
   public void updateTabsWidth() {
      AppLog.debug("OERC", ">tabs:elem");
      String message;
      if (this.useCustomTabs) {
         TabBar bar = this.tabsController;
         if (bar != null) {
            bar.layoutTabs();
            return;
         }
         message = "invalidateTabsWidth !!! no tabsController !!!";
      } else {
         if (this.tabHost != null) {
            ArrayList<Integer> widths = new ArrayList<>();
            int tabCount = this.tabHost.getTabWidget().getTabCount();
            int maxWidth = 0;
            int totalWidth = 0;
            for (int i = 0; i < tabCount; i++) {
               View child = this.tabHost.getTabWidget().getChildAt(i);
               int measuredWidth;
               if (child != null) {
                  child.measure(-2, -2);
                  measuredWidth = child.getMeasuredWidth();
                  if (measuredWidth > maxWidth) {
                     maxWidth = measuredWidth;
                  }
                  totalWidth += measuredWidth;
               } else {
                  measuredWidth = 0;
               }
               AppLog.debug("OERC", String.format(">tabs:elem %d need %d", Integer.valueOf(i), Integer.valueOf(measuredWidth)));
               widths.add(Integer.valueOf(measuredWidth));
            }

            int screenWidth = this.getScreenWidth();
            AppLog.debug("OERC", String.format(">tabs:elem max -> %d", Integer.valueOf(maxWidth)));
            AppLog.debug("OERC", String.format(">tabs:elem screen - %d", Integer.valueOf(screenWidth)));
            AppLog.debug("OERC", String.format(">tabs:elem total - %d", Integer.valueOf(totalWidth)));
            if (screenWidth != totalWidth && totalWidth > 0) {
               float screen = screenWidth;
               float count = tabCount;
               float total = totalWidth;
               float averageWidth = screen / count;
               AppLog.debug("OERC", String.format(">tabs:elem avwidth -> %d", Integer.valueOf((int) averageWidth)));
               // Example: screen 1080 with four tabs measuring 200, 300, 250 and 150 (total 900,
               // widest 300). The average 270 is below 300, so the widths scale by 1080/900 to
               // 240, 360, 300 and 180. If the average were at least the widest tab, every tab
               // would get the average instead.
               boolean proportional = averageWidth < maxWidth;
               int usedWidth = 0;
               for (int i = 0; i < tabCount; i++) {
                  float needed = widths.get(i).intValue();
                  int width = (int) (proportional ? needed * screen / total : averageWidth);
                  usedWidth += width;
                  widths.set(i, width);
               }

               // The leftover is the screen width minus the used width, plus one per gap between
               // tabs. It is spread evenly, with the remainder going one pixel each to the first
               // tabs. In the example: used 1080, leftover 3, 0 per tab and remainder 3, giving
               // 241, 361, 301 and 180.
               int leftWidth = screenWidth - usedWidth + (tabCount - 1);
               if (leftWidth > 0) {
                  float left = leftWidth;
                  int perTab = (int) (left / count);
                  int rest = leftWidth - perTab * tabCount;
                  AppLog.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", Integer.valueOf((int) left), Integer.valueOf(perTab), Integer.valueOf(rest)));
                  for (int i = 0; i < tabCount; i++) {
                     int width = widths.get(i).intValue() + perTab;
                     if (rest > 0) {
                        width++;
                        rest--;
                     }
                     AppLog.debug("OERC", String.format(">tabs:elem %d w -> %d", Integer.valueOf(i), Integer.valueOf(width)));
                     widths.set(i, width);
                  }
               }
            }

            // The weights are the final widths and weightSum is their total, 1083 in the example,
            // so the widget divides its width in the same proportions.
            int weightSum = 0;
            for (int i = 0; i < tabCount; i++) {
               View child = this.tabHost.getTabWidget().getChildAt(i);
               if (child != null) {
                  LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                  int width = widths.get(i);
                  layoutParams.weight = width;
                  weightSum += width;
                  AppLog.debug("OERC", String.format(">tabs:elem %d w f -> %d", Integer.valueOf(i), Integer.valueOf(width)));
                  child.setLayoutParams(layoutParams);
               }
            }
            this.tabHost.getTabWidget().setWeightSum(weightSum);
            return;
         }
         message = "invalidateTabsWidth !!! no tab host !!!";
      }
      AppLog.warn("OERC", this.tagSuffix + message);
   }

   /**
    * Only users can be pinned, and a pinned user turns on the timed header refresh.
    */
   public boolean isPinnedElement() {
      AttachmentBase current = this.element;
      if (current != null && isUserType(current)) {
         return ((UserElement) this.element).isPinned();
      }
      return false;
   }

   /**
    * False while the feed is disabled. In pager mode this compares the current page id; otherwise
    * it asks the host's checker, and no checker gives false.
    */
   public boolean isFeedSelected() {
      if (!this.feedEnabled) {
         return false;
      }
      if (this.usePager) {
         if (this.pager != null && this.pageIds != null) {
            return "feed_tab".equals(this.getCurrentTabId());
         }
         return false;
      }
      AvailabilityChecker checker = this.feedAvailable;
      if (checker != null) {
         return checker.isAvailable();
      }
      return false;
   }

   /**
    * Depends only on the host's checker; no checker gives false.
    */
   public boolean isPublicFilesEnabled() {
      AvailabilityChecker checker = this.publicFilesAvailable;
      if (checker != null) {
         return checker.isAvailable();
      }
      return false;
   }

   /**
    * In pager mode this compares the current page id with info_tab; otherwise it asks the host's
    * checker.
    */
   public boolean isInfoSelected() {
      if (this.usePager) {
         if (this.pager != null && this.pageIds != null) {
            return "info_tab".equals(this.getCurrentTabId());
         }
         return false;
      }
      AvailabilityChecker checker = this.infoAvailable;
      if (checker != null) {
         return checker.isAvailable();
      }
      return false;
   }

   /**
    * In pager mode this compares the current page id with marks_tab; otherwise it asks the host's
    * checker.
    */
   public boolean isMarksSelected() {
      if (this.usePager) {
         if (this.pager != null && this.pageIds != null) {
            return "marks_tab".equals(this.getCurrentTabId());
         }
         return false;
      }
      AvailabilityChecker checker = this.marksAvailable;
      if (checker != null) {
         return checker.isAvailable();
      }
      return false;
   }

   /**
    * Only user pages have a messages page, so the pager check also requires a user element.
    */
   public boolean isMessagesSelected() {
      if (this.usePager) {
         if (this.pager != null && this.pageIds != null && this.isUserElement()) {
            return "messages_tab".equals(this.getCurrentTabId());
         }
         return false;
      }
      AvailabilityChecker checker = this.messagesAvailable;
      if (checker != null) {
         return checker.isAvailable();
      }
      return false;
   }

   public boolean isPublicFilesSelected() {
      if (this.usePager) {
         // The public files page counts as selected only while public files are enabled.
         if (this.pager != null && this.pageIds != null && this.publicFilesEnabled) {
            return "public_files_tab".equals(this.getCurrentTabId());
         }
         return false;
      }
      AvailabilityChecker checker = this.infoAvailable;
      if (checker != null) {
         return checker.isAvailable();
      }
      return false;
   }

   /**
    * Host callback saying whether an action is enabled. canHandleAction passes action ids, and for
    * feed actions a tab index.
    */
   public interface ActionEnabledChecker {
      boolean isEnabled(int action);
   }

   /**
    * Host callback reporting whether a tab is available, consulted outside pager mode.
    */
   public interface AvailabilityChecker {
      boolean isAvailable();
   }

   /**
    * Optional width source that updateTabsWidth uses in place of the screen width.
    */
   public interface WidthProvider {
      int getWidth();
   }

   /**
    * Supplies the fragment manager that getFragmentManager caches on first use.
    */
   public interface FragmentManagerProvider {
      FragmentManager getFragmentManager();
   }
}
