/*
 * Loads the notifications of the current type into items, which back both the pager's adapter and,
 * through TabLayoutMediator, the tabs. init has to run before start; start calls load, which
 * replaces items only when ids or texts differ, moves to targetId, and marks the shown page read
 * through onPageShown. onPageShown also pushes the page it leaves onto history, which
 * handleBackPressed pops, while saveState and the constructor carry the type, history and current
 * id across recreation. Message 78 triggers a reload, and the one that marking a page read sends
 * finds the same list and changes nothing.
 */
package app.panels;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Stack;

import app.contacts.ui.AppLog;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.UrlHelper;
import app.contacts.ui.ViewUtils;
import callbacks.ElementCallback;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;
import log.DebugLog;
import ru.talvovan.app_288000025707.R;
import text.StringUtils;
import util.NotificationText;

/**
 * The notifications screen's controller: the notifications of one type ("Важные" = important,
 * "Обычные" = the others, anything else = all), newest first, one per page of the pager with a
 * tab each (the intent's talvovan_notification_id opens its page). A page shown is marked read
 * (message 78). Back walks back through the pages visited (the pager history); the notification's
 * link opens its element (ElementCallback) or the address. With no notifications the container
 * shows a note saying so.
 */
public class TalvovanNotificationsController {

    /**
     * Both providers are asked each time a value is needed, so the fragment manager and width are
     * current when used.
     */
    public interface FragmentManagerProvider {
        FragmentManager get();
    }

    public interface WidthProvider {
        int get();
    }

    /**
     * TYPE_KEY and ID_KEY name extras on the intent and values in the saved bundle; HISTORY_KEY is
     * used only in the bundle.
     */
    private static final String TYPE_KEY = "talvovan_notification_type";
    private static final String ID_KEY = "talvovan_notification_id";
    private static final String HISTORY_KEY = "TALVOVAN_NOTIFICATION_PAGER_HISTORY";
    /**
     * The tag lets showEmpty find the note fragment, so it is added once and removed only when it
     * exists.
     */
    private static final String EMPTY_TAG = "talvovan_notifications_empty";

    /** One notification as the pages show it. */
    private static final class Item {
        int id;
        String text;
        long time;
        String url;
    }

    private final Activity activity;
    private final int containerId;
    private final ElementCallback callback;
    private final FragmentManagerProvider fragmentManagerProvider;
    private final WidthProvider widthProvider;

    private String type;
    /**
     * Id of the notification to move to at the next load, or -1 for none; load resets it after one
     * use.
     */
    private int targetId;
    /**
     * Holds page positions, not ids, so a reload that changes the list has to clear it.
     */
    private final Stack<Integer> history;
    private final ArrayList<Item> items = new ArrayList<>();
    private final PageAdapter adapter = new PageAdapter();

    private TextView typeText;
    private TextView counterText;
    private TextView emptyText;
    private View headerLayout;
    private View progressView;
    private ViewPager2 pager;
    private TabLayout tabLayout;
    /**
     * The page last handled, or -1 for none. It skips repeated calls for the same page and is the
     * value pushed onto history.
     */
    private int shownPage = -1;
    /**
     * True only while handleBackPressed moves the pager, so the page it moves to is not pushed
     * again.
     */
    private boolean goingBack = false;

    public TalvovanNotificationsController(Activity activity, String type, String history, int containerId,
                                           ElementCallback callback, FragmentManagerProvider fragmentManagerProvider,
                                           WidthProvider widthProvider) {
        this.activity = activity;
        // A null type becomes "", which load treats as all notifications.
        this.type = StringUtils.orDefault(type, "");
        // Parsed from the text that saveState writes with formatIntStack.
        this.history = StringUtils.parseIntStack(history);
        this.containerId = containerId;
        this.callback = callback;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
        Intent intent = activity.getIntent();
        this.targetId = intent != null ? intent.getIntExtra(ID_KEY, -1) : -1;
    }

    /** The views (the first five may be null): type caption, "n из m", empty note, header, progress; pager, tabs. */
    public void init(TextView typeText, TextView counterText, TextView emptyText, View headerLayout, View progressView,
                     ViewPager2 pager, TabLayout tabLayout) {
        this.typeText = typeText;
        this.counterText = counterText;
        this.emptyText = emptyText;
        this.headerLayout = headerLayout;
        this.progressView = progressView;
        this.pager = pager;
        this.tabLayout = tabLayout;
        // The adapter and page callback are set before the mediator attaches, and the mediator
        // reads items for each tab.
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                Item item = items.get(position);
                // Shows "dd.MM HH:mm" when the time is known, otherwise the 1-based position, so
                // the third notification without a time reads "3".
                tab.setText(item.time > 0 ? StringUtils.formatDate("dd.MM HH:mm", item.time) : String.valueOf(position + 1));
            }
        }).attach();
    }

    /** Loads the notifications and shows the page asked for (or the first). */
    public void start() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        load();
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (typeText != null) {
            // An empty type is shown as "Все" ("all").
            typeText.setText(type.length() > 0 ? type : "Все");
        }
    }

    /** The pager came back to its page: mark it read again and update the counter. */
    public void onPageChanged() {
        if (pager != null) {
            // Clearing shownPage stops onPageShown from skipping the same position, and nothing is
            // pushed because there is no previous page.
            shownPage = -1;
            onPageShown(pager.getCurrentItem());
        }
    }

    public boolean handleMessage(Message message) {
        // 78 is also what onPageShown sends after marking a page read.
        if (message.what == 78) {
            load();
        }
        return false;
    }

    /** Goes back to the page shown before; false when there is none (the screen closes). */
    public boolean handleBackPressed() {
        // Pops until a position valid for the current list turns up and drops stale ones: with
        // history [0, 5] and three items, 5 is discarded and the pager goes to 0.
        while (!history.isEmpty()) {
            int page = history.pop();
            if (page >= 0 && page < items.size() && pager != null) {
                // goingBack is set around the move so that onPageShown, reached through the page
                // callback, does not push the page being left.
                goingBack = true;
                pager.setCurrentItem(page, false);
                goingBack = false;
                return true;
            }
        }
        return false;
    }

    /** Tabs scroll when they do not fit the width. */
    public void onConfigurationChanged() {
        if (tabLayout == null) {
            return;
        }
        int width = widthProvider != null ? widthProvider.get() : 0;
        // Each tab needs 96dp: five items need 480dp, so the tabs are fixed when that fits the
        // width and scroll otherwise. A width of 0 always gives scrolling tabs.
        int needed = items.size() * ViewUtils.dpToPx(96f, activity);
        tabLayout.setTabMode(width > 0 && needed <= width ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
    }

    /** Another type or notification was asked for. */
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Stored so that later getIntent calls see the new request.
        activity.setIntent(intent);
        String newType = intent.getStringExtra(TYPE_KEY);
        // A new type empties the list, so load sees a difference and rebuilds the pages from the
        // start.
        if (newType != null && !newType.equals(type)) {
            type = newType;
            history.clear();
            shownPage = -1;
            items.clear();
            adapter.notifyDataSetChanged();
        }
        targetId = intent.getIntExtra(ID_KEY, -1);
        start();
    }

    public void saveState(Bundle state) {
        state.putString(TYPE_KEY, type);
        state.putString(HISTORY_KEY, StringUtils.formatIntStack(history));
        if (pager != null && pager.getCurrentItem() < items.size()) {
            state.putInt(ID_KEY, items.get(pager.getCurrentItem()).id);
        }
    }

    public String getInfo() {
        int page = pager != null ? pager.getCurrentItem() + 1 : 0;
        // The page is 1-based, e.g. "type=Важные page=2/5", and 0 without a pager.
        return String.format("type=%s page=%d/%d", type, page, items.size());
    }

    // ----------------------------------------------------------------------------------------

    private void load() {
        ArrayList<Item> loaded = new ArrayList<>();
        String where = "deleted = 0";
        // Any type other than these two leaves only the deleted filter, which lists all
        // notifications.
        if ("Важные".equals(type)) {
            where += " AND important = 1";
        } else if ("Обычные".equals(type)) {
            where += " AND important = 0";
        }
        Cursor cursor = null;
        try {
            // Newest first; notifications with the same time are ordered by id, newest first.
            cursor = CommandQueue.query("SELECT id, text, time, url FROM notifications WHERE " + where + " ORDER BY time DESC, id DESC");
            while (cursor != null && cursor.moveToNext()) {
                Item item = new Item();
                item.id = cursor.getInt(0);
                item.text = NotificationText.toPlainText(cursor.getString(1));
                item.time = DebugLog.toLocalTime(cursor.getLong(2));
                item.url = cursor.getString(3);
                loaded.add(item);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The list counts as unchanged only if it has the same length and each position has the
        // same id and text. The read flag and time are not compared, so marking a page read does
        // not rebuild the pages.
        boolean same = loaded.size() == items.size();
        for (int i = 0; same && i < loaded.size(); i++) {
            same = loaded.get(i).id == items.get(i).id && StringUtils.isSameText(loaded.get(i).text, items.get(i).text);
        }
        if (!same) {
            // Remembers the notification on screen. With no explicit target, it is selected again
            // after the reload: when a new notification arrives while id 17 is shown at position
            // 2, id 17 moves to position 3 and is reselected.
            int currentId = pager != null && pager.getCurrentItem() < items.size() ? items.get(pager.getCurrentItem()).id : -1;
            // The saved positions no longer match the new list; an empty old list had none to
            // clear.
            if (!items.isEmpty()) {
                history.clear();
                shownPage = -1;
            }
            items.clear();
            items.addAll(loaded);
            adapter.notifyDataSetChanged();
            if (targetId < 0) {
                targetId = currentId;
            }
        }
        showEmpty(items.isEmpty());
        onConfigurationChanged();
        // A matching id moves the pager there. The target is dropped whether or not it was found,
        // so it is used only once.
        if (targetId >= 0 && pager != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == targetId) {
                    pager.setCurrentItem(i, false);
                    break;
                }
            }
            targetId = -1;
        }
        // The current page is marked read even when it did not change; onPageShown skips it if it
        // is already shownPage.
        if (pager != null && !items.isEmpty()) {
            onPageShown(pager.getCurrentItem());
        }
    }

    private void onPageShown(int position) {
        // Also drops repeat calls for the page already handled.
        if (position < 0 || position >= items.size() || position == shownPage) {
            return;
        }
        // The previous page is pushed unless back is in progress or no page was shown before.
        if (shownPage >= 0 && !goingBack) {
            history.push(shownPage);
        }
        shownPage = position;
        if (counterText != null) {
            counterText.setText(String.format("%d из %d", position + 1, items.size()));
        }
        // Only an unread row is updated, so a page already read sends no 78 and does not trigger
        // another reload.
        int changed = CommandQueue.update("UPDATE notifications SET read = 1 WHERE id = ? AND read = 0", items.get(position).id);
        if (changed > 0) {
            ContactChangeNotifier.notifyChange(78, 0, 0, null);
        }
    }

    private void showEmpty(boolean empty) {
        if (emptyText != null) {
            emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        if (headerLayout != null) {
            headerLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        FragmentManager manager = fragmentManagerProvider != null ? fragmentManagerProvider.get() : null;
        // A fragment transaction committed after the state is saved throws IllegalStateException,
        // so the note is then left as it is.
        if (manager == null || containerId == 0 || manager.isStateSaved()) {
            return;
        }
        Fragment shown = manager.findFragmentByTag(EMPTY_TAG);
        // The tag lookup keeps a second note from being added, and the note is removed only when
        // one is showing.
        if (empty && shown == null) {
            manager.beginTransaction().replace(containerId, new EmptyFragment(), EMPTY_TAG).commit();
        } else if (!empty && shown != null) {
            manager.beginTransaction().remove(shown).commit();
        }
    }

    /** The notification's link: an element key ("type:id") opens the element, anything else the address. */
    private void openLink(Item item) {
        if (StringUtils.isEmpty(item.url)) {
            return;
        }
        DebugLog.IdPair key = AttachmentBase.parseElementKey(item.url);
        // The element is looked up only for a valid key, passing the pair's second value before
        // its first.
        AttachmentBase element = AttachmentBase.isValidRef(key) ? ContactRepository.findElement(key.second, key.first) : null;
        if (element != null) {
            if (callback != null) {
                // A known element goes to the callback together with the notification id, and no
                // address is opened.
                callback.onElementChanged(element, item.id);
            }
            return;
        }
        // Anything that is not a known element is normalized and opened as an address. A failure
        // to start it, such as no app for the link, is logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.normalize(item.url)));
        try {
            AppLog.info("ACTION", "tnc:notification_url>" + item.url);
            activity.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /** The container's note while there are no notifications of the type. */
    public static class EmptyFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The note is built in code with 16dp padding and needs no layout.
            TextView text = new TextView(inflater.getContext());
            text.setText("Уведомлений нет");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.DKGRAY);
            int pad = ViewUtils.dpToPx(16f, inflater.getContext());
            text.setPadding(pad, pad, pad, pad);
            return text;
        }
    }

    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.talvovan_notification_page_layout, parent, false);
            // ViewPager2 requires pages that fill it, so the layout params are forced to
            // MATCH_PARENT.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The click listener captures this bind's item, so a recycled holder opens the
            // notification it now shows.
            final Item item = items.get(position);
            TextView date = (TextView) holder.itemView.findViewById(R.id.talvovanNotificationPageDate);
            TextView text = (TextView) holder.itemView.findViewById(R.id.talvovanNotificationPageText);
            TextView link = (TextView) holder.itemView.findViewById(R.id.talvovanNotificationPageLink);
            date.setText(item.time > 0 ? StringUtils.formatDateTime(item.time) : "");
            ViewUtils.applySecondaryTypeface(date);
            text.setText(item.text);
            ViewUtils.applyTypeface(text);
            // The link is shown only when the notification has an address.
            link.setVisibility(StringUtils.isEmpty(item.url) ? View.GONE : View.VISIBLE);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
