/*
 * Fetches the service catalog from the server, keeps it in two Page states, one browsed with no
 * text and one for the search text, and adds the services the user taps. init binds the views,
 * gives each page an adapter over its rows list and requests the first browsed page. Each edit
 * resets the search page and posts searchTask; load sends a JSON request from a background thread
 * and applies the reply on the UI thread only while the page's generation is unchanged. A tapped
 * row is queued through addElement under its command id in pendingAdds, and message 15 with that
 * id removes the row or reports the error.
 */
package app.panels;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapters.ApplicationItem;
import app.adapters.ApplicationListAdapter;
import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.ApiUrls;
import app.contacts.ui.AppLog;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.ListStyles;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.RunningTasks;
import app.contacts.ui.ViewUtils;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import core.ContactEvent;
import features.CommunityCache;
import log.Session;
import ru.talvovan.app_288000025707.BaseActivity;
import storage.DataSync;
import ui.SubscriptionActions;

/**
 * The services catalog of AddApplicationActivity ("Добавить сервис"): the services the user has not
 * added yet, page by page from the server's catalog (the "Ещё" row asks for the next page); typed
 * text searches the catalog (after a short pause, or at once with the search button). A row adds its
 * service (queued for the server; the row goes when the server confirmed it), the row's picture opens
 * the service's page. ForumsRepresentationController is the same catalog for channels.
 */
public class AddApplicationsController {

    /**
     * Sent as "limit" in every request; offset then advances by the number of items actually
     * returned, not by this value.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Each edit removes the pending searchTask and posts it again, so only text left unchanged for
     * this long is searched.
     */
    private static final long SEARCH_DELAY_MS = 500;

    protected final BaseActivity activity;
    private final String catalogUrl;
    /**
     * emptyText is the notice shown when the browsed list has loaded empty; tag names the log
     * entries, the loading thread and the preloader's registration.
     */
    private final String emptyText;
    private final String tag;

    private ListView availableList;
    private ListView searchList;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private EditText searchField;
    private ImageView clearImage;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    private final Page available = new Page();
    private final Page search = new Page();
    /**
     * Both adapters get these two maps, so a picture loaded for a row in one list is reused for
     * the same element in the other.
     */
    private final HashMap<String, Drawable> imageCache = new HashMap<>();
    private final HashMap<AttachmentBase, String> avatarKeys = new HashMap<>();
    /** Rows whose adding is queued, by command id. */
    private final HashMap<Long, ApplicationItem> pendingAdds = new HashMap<>();
    /**
     * Trimmed text of the search field; a non-empty value makes showCurrent show the search list
     * instead of the browsed one.
     */
    private String query = "";

    /**
     * Posted with a delay by onQueryChanged and removed by searchNow or by the next edit, so at
     * most one delayed search waits at a time.
     */
    private final Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            load(search);
        }
    };

    public AddApplicationsController(BaseActivity activity) {
        this(activity, ApiUrls.getServicesCatalogUrl(), "Нет доступных сервисов", "AAC");
    }

    /**
     * Lets a subclass use another catalog URL, empty-list text and tag while keeping all the
     * loading and adding logic.
     */
    protected AddApplicationsController(BaseActivity activity, String catalogUrl, String emptyText, String tag) {
        this.activity = activity;
        this.catalogUrl = catalogUrl;
        this.emptyText = emptyText;
        this.tag = tag;
    }

    /** One list of the catalog: the browsed one (no text) or the search results of query. */
    private final class Page {
        final ArrayList<ApplicationItem> rows = new ArrayList<>();
        /**
         * The page's single "Ещё" row; applyPage takes it out before appending new rows and puts
         * it back last only while the server reports more, and onItemClick tells the pages apart
         * by comparing against it by identity.
         */
        final ApplicationItem moreItem = new ApplicationItem(null, null, 0, 0, "Ещё", null);
        ApplicationListAdapter adapter;
        String query = "";
        /**
         * Number of catalog items received so far, sent as the next request's offset.
         */
        int offset;
        /**
         * load refuses to start while loading is true, or when loaded is true and more is false.
         */
        boolean more;
        boolean loaded;
        boolean loading;
        /** Raised on every reset, so an answer for an older text is dropped. */
        int generation;

        Page() {
            moreItem.isMoreButton = true;
        }
    }

    public void init(ListView availableList, ListView searchList, LinearLayout nothingLayout, TextView nothingCaption,
                     EditText searchField, ImageView clearImage, LinearLayout searchButton, ImageView searchImage,
                     LinearLayout nothingCaptionLayout, LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.searchField = searchField;
        this.clearImage = clearImage;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;

        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v.getTag() instanceof ApplicationItem ? (ApplicationItem) v.getTag() : null);
            }
        };
        // The "Ещё" row has no owner, so a tap on its picture does nothing.
        View.OnClickListener imageClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object item = v.getTag();
                if (item instanceof ApplicationItem && !((ApplicationItem) item).isMoreButton) {
                    BaseActivity.showElementInfo(activity, ((ApplicationItem) item).getOwner());
                }
            }
        };
        available.adapter = new ApplicationListAdapter(activity, available.rows, itemClick, imageClick, imageCache, avatarKeys);
        search.adapter = new ApplicationListAdapter(activity, search.rows, itemClick, imageClick, imageCache, avatarKeys);
        if (availableList != null) {
            ListStyles.apply(availableList, activity, true);
            availableList.setAdapter(available.adapter);
        }
        if (searchList != null) {
            ListStyles.apply(searchList, activity, true);
            searchList.setAdapter(search.adapter);
        }
        if (nothingCaption != null) {
            ViewUtils.setTextSize(nothingCaption, ScreenMetrics.getBaseTextSize());
            nothingCaption.setTextColor(Color.parseColor("#9D9D9D"));
        }
        if (searchImage != null) {
            searchImage.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_search_round_up"));
        }
        if (clearImage != null) {
            clearImage.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_app_close"));
            clearImage.setVisibility(View.GONE);
            // Emptying the field goes through the TextWatcher, so onQueryChanged resets the search
            // page and the browsed list returns.
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AddApplicationsController.this.searchField != null) {
                        AddApplicationsController.this.searchField.setText("");
                    }
                }
            });
        }
        if (searchField != null) {
            ViewUtils.setTextSize(searchField, ScreenMetrics.getFormTextSize());
            searchField.setSingleLine(true);
            searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onQueryChanged(s.toString());
                }
            });
            // Both the keyboard's search action and a hardware Enter key run the search at once;
            // returning true consumes the event.
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        searchNow();
                        return true;
                    }
                    return false;
                }
            });
        }
        View.OnClickListener searchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNow();
            }
        };
        if (searchButton != null) {
            searchButton.setOnClickListener(searchClick);
        }
        if (searchImage != null) {
            searchImage.setOnClickListener(searchClick);
        }
        // Start state: preloader hidden, browsed list visible because query is empty, first
        // browsed page requested.
        setLoading(false);
        showCurrent();
        load(available);
    }

    /** Shows or hides the preloader (the screen's message 20). */
    public void setLoading(boolean loading) {
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (preloaderImage != null) {
            if (loading) {
                BaseActivity.initPreloader(preloaderImage);
            } else {
                AnimatorRegistry.registerTarget(444, preloaderImage, false, tag, activity);
            }
        }
    }

    /**
     * 15: the server's answer to an adding this catalog queued (true); 3: an element changed, rows of
     * ones now added elsewhere go; 86: an avatar arrived.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 15:
                if (msg.obj instanceof ContactEvent) {
                    ContactEvent event = (ContactEvent) msg.obj;
                    // remove returns null for commands this screen did not queue; those messages
                    // fall through and return false so other handlers still see them.
                    ApplicationItem item = pendingAdds.remove(event.getCommandId());
                    if (item != null) {
                        // Result code 0 means the server added the service; removeRow then takes
                        // it out of both lists.
                        if (event.resultCode == 0) {
                            removeRow(item);
                            toast(getAddedText(item.getName()));
                        } else {
                            toast("Не удалось добавить «" + item.getName() + "»: " + event.getMessage());
                        }
                        return true;
                    }
                }
                break;
            case 3:
                // arg1 is the element type and arg2 its id; a row goes only if CommunityCache now
                // reports the element as subscribed.
                dropAdded(available, msg.arg1, msg.arg2);
                dropAdded(search, msg.arg1, msg.arg2);
                break;
            case 86:
                available.adapter.notifyDataSetChanged();
                search.adapter.notifyDataSetChanged();
                break;
        }
        return false;
    }

    /** Queues the adding of the catalog's element; returns the command id. */
    protected long addElement(AttachmentBase element) {
        return SubscriptionActions.toggleService(element, activity, true, activity.getUiHandler(), false);
    }

    protected String getAddedText(String name) {
        return "Сервис «" + name + "» добавлен";
    }

    // ---------------------------------------------------------------- rows

    private void onItemClick(ApplicationItem item) {
        if (item == null) {
            return;
        }
        if (item == available.moreItem) {
            load(available);
        } else if (item == search.moreItem) {
            load(search);
        } else if (!pendingAdds.containsValue(item) && item.getOwner() != null) {
            pendingAdds.put(addElement(item.getOwner()), item);
        }
    }

    private void removeRow(ApplicationItem item) {
        // The same service can be listed in both pages as different row objects, so rows with an
        // equal owner are removed too; walking backwards keeps indices valid while removing.
        for (Page page : new Page[]{available, search}) {
            AttachmentBase owner = item.getOwner();
            for (int i = page.rows.size() - 1; i >= 0; i--) {
                ApplicationItem row = page.rows.get(i);
                if (row == item || (owner != null && owner.equals(row.getOwner()))) {
                    page.rows.remove(i);
                }
            }
            page.adapter.notifyDataSetChanged();
        }
        showCurrent();
    }

    private void dropAdded(Page page, int type, int id) {
        for (int i = page.rows.size() - 1; i >= 0; i--) {
            AttachmentBase owner = page.rows.get(i).getOwner();
            if (owner != null && owner.getElementType() == type && owner.getElementId() == id && CommunityCache.isSubscribed(owner)) {
                page.rows.remove(i);
            }
        }
        page.adapter.notifyDataSetChanged();
        showCurrent();
    }

    /** The browsed list without text, the search results with it; the notice when the shown list is empty. */
    private void showCurrent() {
        boolean searching = query.length() > 0;
        Page page = searching ? search : available;
        setVisible(availableList, !searching);
        setVisible(searchList, searching);
        if (nothingCaption != null) {
            nothingCaption.setText(searching ? "Ничего не найдено" : emptyText);
        }
        // The notice waits for a finished load, so a page still loading its first rows does not
        // claim to be empty.
        setVisible(nothingLayout, page.loaded && page.rows.isEmpty());
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---------------------------------------------------------------- search and loading

    private void onQueryChanged(String text) {
        if (clearImage != null) {
            clearImage.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // The clear button follows the raw text, but the search uses the trimmed text, so adding
        // only spaces does not restart it.
        String q = text.trim();
        if (q.equals(query)) {
            return;
        }
        query = q;
        // Raising the generation makes any reply still in flight for the old text be dropped;
        // loading is cleared so the new text can start loading at once.
        search.generation++;
        search.rows.clear();
        search.query = q;
        search.offset = 0;
        search.more = false;
        search.loaded = false;
        search.loading = false;
        search.adapter.notifyDataSetChanged();
        // Recomputes message 20 because search.loading was just cleared.
        setBusy();
        activity.getUiHandler().removeCallbacks(searchTask);
        // With empty text no search is posted, and showCurrent switches back to the browsed list.
        if (q.length() > 0) {
            activity.getUiHandler().postDelayed(searchTask, SEARCH_DELAY_MS);
        }
        showCurrent();
    }

    private void searchNow() {
        activity.getUiHandler().removeCallbacks(searchTask);
        // With nothing to search, the keyboard is shown so the user can type.
        if (query.length() == 0) {
            BaseActivity.showKeyboard(activity, searchField);
            return;
        }
        BaseActivity.hideKeyboard(activity, searchField);
        load(search);
    }

    /** Asks the server for the page's next rows (the first ones before it was loaded). */
    private void load(final Page page) {
        // Also ignores repeated taps on "Ещё" while its page is loading.
        if (page.loading || (page.loaded && !page.more)) {
            return;
        }
        // Text, offset and generation are captured before the thread starts, so the reply is
        // matched to the request that produced it.
        final String text = page.query;
        final int offset = page.offset;
        final int generation = page.generation;
        final String taskTitle = "Загрузка каталога";
        page.loading = true;
        setBusy();
        RunningTasks.onTaskStart(taskTitle);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                try {
                    JSONObject request = new JSONObject();
                    request.put("login", Session.getLogin());
                    request.put("password", Session.getPassword());
                    request.put("query", text);
                    request.put("offset", offset);
                    request.put("limit", PAGE_SIZE);
                    // DataSync.post blocks, which is why this runs off the UI thread; a network or
                    // JSON parsing failure leaves reply null.
                    reply = new JSONObject(DataSync.post(catalogUrl, request.toString()));
                } catch (Exception e) {
                    AppLog.warn(tag, "catalog request failed: " + e);
                }
                // The task end is reported whether the request succeeded or not.
                RunningTasks.onTaskEnd(taskTitle);
                final JSONObject answer = reply;
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Example: typing "ma" starts a request with generation 3, then "mail"
                        // raises it to 4; the reply for 3 is dropped here, and loading is left as
                        // the reset set it.
                        if (generation != page.generation) {
                            return;
                        }
                        page.loading = false;
                        setBusy();
                        applyPage(page, answer, offset);
                    }
                });
            }
        }, tag + "-catalog").start();
    }

    private void applyPage(Page page, JSONObject reply, int offset) {
        // On a null reply or an error the page keeps its rows and loaded flag and has loading
        // false, so the next load call repeats the same offset.
        if (reply == null) {
            toast("Нет связи с сервером");
            return;
        }
        String error = reply.optString("error", "");
        if (error.length() > 0) {
            toast(error);
            return;
        }
        page.rows.remove(page.moreItem);
        JSONArray items = reply.optJSONArray("items");
        int count = items == null ? 0 : items.length();
        for (int i = 0; i < count; i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) {
                continue;
            }
            int type = o.optInt("type");
            int id = o.optInt("id");
            // findElement takes the id first and the type second; an element not known locally is
            // built from the item's name and avatar_url.
            AttachmentBase owner = ContactRepository.findElement(id, type);
            if (owner == null) {
                owner = new AttachmentBase(type, id, o.optString("name"));
                owner.setAvatarUrl(o.optString("avatar_url"));
            }
            page.rows.add(new ApplicationItem(owner, o.optString("avatar_url"), o.optInt("public_id"), o.optInt("revision"),
                    o.optString("name"), o.optString("provider")));
        }
        // Example: offset 20 and 20 returned items give 40; whether "Ещё" appears depends only on
        // the server's "more" flag, not on a full page.
        page.offset = offset + count;
        page.more = reply.optBoolean("more", false);
        page.loaded = true;
        if (page.more) {
            page.rows.add(page.moreItem);
        }
        page.adapter.notifyDataSetChanged();
        showCurrent();
    }

    /** Message 20 for this screen: busy while either list is loading. */
    private void setBusy() {
        boolean busy = available.loading || search.loading;
        // arg2 is 0 while busy and 1 when idle, addressed to this screen's key.
        ContactChangeNotifier.notifyChange(20, 0, busy ? 0 : 1, activity.getScreenKey());
    }

    private void toast(String text) {
        // A reply can arrive after the activity has closed, so the toast is shown only while it is
        // alive.
        if (BaseActivity.isAlive(activity)) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
