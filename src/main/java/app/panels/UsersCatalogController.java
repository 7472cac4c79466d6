/*
 * Shows the locally stored users in two expandable groupings and a flat search list, and switches
 * between them by the typed text and the two check boxes. reload reads the users from the database
 * into items and rebuilds both groupings and the search rows; showCurrent then picks the visible
 * list. Each text change resets the server search state and bumps searchGeneration.
 * startServerSearch fetches one page on a worker thread and applies it on the UI thread only if no
 * newer text or stop came in between. bindViews must run first: it creates the row listeners, the
 * adapters and the filters, which every later step uses.
 */
package app.panels;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.adapters.ContactItem;
import app.adapters.ContactListAdapter;
import app.contacts.ui.AddToContactsDialog;
import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.ApiUrls;
import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.ContextMenu;
import app.contacts.ui.ContextMenu.MenuItem2;
import app.contacts.ui.ListStyles;
import app.contacts.ui.RunningTasks;
import app.contacts.ui.ViewUtils;
import contacts.AttachmentBase;
import contacts.ContactActions;
import contacts.ContactRepository;
import core.ContactEvent;
import database.CommandQueue;
import elements.UserElement;
import log.Session;
import storage.DataSync;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.GlobalSearchActivity;
import ru.talvovan.app_288000025707.R;

/**
 * The users catalog ("Справочник") of UsersCatalogActivity: the users stored locally, grouped by
 * organisation or by first letter and filtered by the check boxes; the typed text searches them at
 * once, and the server's catalog is asked for further matches page by page (the "Ещё" row, the
 * search button). A row opens the user's page, its menu offers messages and adding to the contacts
 * (AddToContactsDialog, the screen's default group preselected); the global search button hands the
 * text to GlobalSearchActivity.
 */
public class UsersCatalogController {

    /** What the screen would take from the catalog; nothing so far. */
    public interface CatalogListener {
    }

    /**
     * Used both for log warnings and as the owner key when the preloader image is registered.
     */
    private static final String TAG = "UCRC";
    private static final String SEARCH_TASK = "Поиск в справочнике";
    /**
     * Number of matches asked of the server per request; the reply's "more" flag, not this count,
     * decides whether "Ещё" stays.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Case folding and the group letters use Russian rules, so Cyrillic names upper- and
     * lower-case correctly.
     */
    private static final Locale RU = new Locale("ru");

    private final BaseActivity activity;
    private final AttachmentBase defaultGroup;
    private final AttachmentBase initialElement;
    private final int groupsToShow;

    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private ExpandableListView letterListView;
    private ExpandableListView organisationListView;
    private ListView searchListView;
    private EditText searchField;
    private ImageView clearImage;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;
    private CheckBox byOrganisationBox;
    private CheckBox notInContactsBox;

    /** The users stored locally, by name, and one row item per user. */
    private final ArrayList<UserElement> users = new ArrayList<>();
    /**
     * Item per stored user, keyed by element id; rebuilt together with localIds on each reload.
     */
    private final HashMap<Integer, ContactItem> localItems = new HashMap<>();
    /**
     * Reverse lookup from a row item back to its element id, used by idOf and when selecting the
     * initial element.
     */
    private final HashMap<ContactItem, Integer> localIds = new HashMap<>();
    private final ArrayList<CatalogGroup> organisationGroups = new ArrayList<>();
    private final ArrayList<CatalogGroup> letterGroups = new ArrayList<>();
    private GroupAdapter organisationAdapter;
    private GroupAdapter letterAdapter;

    /** The server's matches of the current text (user id of each) and the rows the search list shows. */
    private final ArrayList<ContactItem> serverMatches = new ArrayList<>();
    /**
     * Element id of each server match, kept apart from the item, whose own id is the public id.
     */
    private final HashMap<ContactItem, Integer> serverIds = new HashMap<>();
    private final ArrayList<ContactItem> searchRows = new ArrayList<>();
    private ContactListAdapter searchAdapter;
    /**
     * One shared row appended to the search list while the server reports more matches; it maps to
     * no id, so idOf gives 0 for it.
     */
    private final ContactItem moreItem;
    /**
     * One avatar cache shared by the search adapter and every group's adapter, so an avatar loaded
     * once serves all lists.
     */
    private final HashMap<String, Drawable> avatarCache = new HashMap<>();

    private String query = "";
    /** Raised with every new text (and on stop), so a server answer for an older one is dropped. */
    private int searchGeneration;
    /**
     * Number of server matches already received for the current text; the next page starts here.
     */
    private int serverOffset;
    private boolean serverHasMore;
    /**
     * True while a request is in flight; it blocks a second request and is cleared by a new text,
     * stop or the answer.
     */
    private boolean serverLoading;
    /**
     * Set by stop so that start knows the screen came back and must read the users again.
     */
    private boolean stopped;
    /**
     * Element id whose page is to open once the user arrives from the server; -1 when none is
     * waiting.
     */
    private int pendingInfoUserId = -1;
    /**
     * The add request last sent; message 15 is matched against it so only this screen's failure is
     * reported.
     */
    private ContactEvent pendingAdd;

    private View.OnClickListener itemClickListener;
    private View.OnClickListener inContactsClickListener;
    private View.OnClickListener menuClickListener;
    private View.OnLongClickListener longClickListener;

    /**
     * A single instance so scheduleReload can remove a queued run before posting the next.
     */
    private final Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };

    public UsersCatalogController(BaseActivity activity, CatalogListener listener, AttachmentBase defaultGroup,
                                  AttachmentBase initialElement, int groupsToShow) {
        this.activity = activity;
        this.defaultGroup = defaultGroup;
        this.initialElement = initialElement;
        this.groupsToShow = groupsToShow;
        // Id 0 and empty texts; isMoreButton is what the click handlers test to tell it from user
        // rows.
        moreItem = new ContactItem(0, 0, "Ещё", "", "", "", false, false);
        moreItem.isMoreButton = true;
    }

    public void bindViews(LinearLayout nothingLayout, TextView nothingCaption, ExpandableListView letterListView,
                          ExpandableListView organisationListView, ListView searchListView, ImageView globalSearchButton,
                          EditText searchField, ImageView clearImage, LinearLayout searchButton, ImageView searchImage,
                          LinearLayout nothingCaptionLayout, HorizontalScrollView filtersScroll, LinearLayout filtersLayout,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.letterListView = letterListView;
        this.organisationListView = organisationListView;
        this.searchListView = searchListView;
        this.searchField = searchField;
        this.clearImage = clearImage;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        // Must run before the adapters and groups are created, since they capture these listeners
        // when constructed.
        createRowListeners();

        organisationAdapter = new GroupAdapter(organisationGroups);
        letterAdapter = new GroupAdapter(letterGroups);
        searchAdapter = new ContactListAdapter(activity, searchRows, avatarCache, menuClickListener, itemClickListener,
                inContactsClickListener, longClickListener);
        if (organisationListView != null) {
            ListStyles.apply(organisationListView, activity, true);
            organisationListView.setAdapter(organisationAdapter);
        }
        if (letterListView != null) {
            ListStyles.apply(letterListView, activity, true);
            letterListView.setAdapter(letterAdapter);
        }
        if (searchListView != null) {
            ListStyles.apply(searchListView, activity, true);
            searchListView.setAdapter(searchAdapter);
        }

        // Filters are created only when the layout exists; with no layout the boxes stay null and
        // showCurrent and onlyNotInContacts fall back to organisation grouping without the
        // contacts filter.
        byOrganisationBox = addFilter(filtersLayout, R.string.users_catalog_filter_by_organisation, true);
        notInContactsBox = addFilter(filtersLayout, R.string.users_catalog_filter_not_in_contacts, false);
        if (filtersScroll != null) {
            filtersScroll.setHorizontalScrollBarEnabled(false);
        }

        if (searchField != null) {
            searchField.setHint(R.string.users_catalog_search_hint);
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
                    // Every edit goes through onQueryChanged, which ignores edits that leave the
                    // trimmed text unchanged.
                    onQueryChanged(s.toString());
                }
            });
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's search action and a hardware Enter both ask the server; other
                    // actions are left to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        startServerSearch();
                        return true;
                    }
                    return false;
                }
            });
        }
        if (clearImage != null) {
            clearImage.setVisibility(View.GONE);
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UsersCatalogController.this.searchField != null) {
                        // Clearing the field fires afterTextChanged, which resets the query, the
                        // server matches and the rows.
                        UsersCatalogController.this.searchField.setText("");
                    }
                }
            });
        }
        View.OnClickListener searchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no text, the search button only brings up the keyboard; a server request
                // needs text.
                if (query.length() == 0) {
                    BaseActivity.showKeyboard(activity, UsersCatalogController.this.searchField);
                } else {
                    startServerSearch();
                }
            }
        };
        if (searchButton != null) {
            searchButton.setOnClickListener(searchClick);
        }
        if (searchImage != null) {
            searchImage.setOnClickListener(searchClick);
        }
        if (globalSearchButton != null) {
            globalSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, GlobalSearchActivity.class);
                    // Type 0 and the current trimmed text are passed on; the text may be empty.
                    BundleUtils.putInt(intent, "global_search_type", 0);
                    BundleUtils.putString(intent, "global_search_string", query);
                    BaseActivity.startActivityLogged(activity, intent, "ucrc:global_search contacts text=" + query);
                }
            });
        }
        if (nothingCaption != null) {
            ViewUtils.setTextSize(nothingCaption, ScreenMetrics.getBaseTextSize());
        }

        // Order matters: the preloader is hidden first, reload builds the groups, and only then
        // can applyInitialState expand them and select the initial element.
        applyLoading(false);
        reload();
        applyInitialState();
    }

    // ---------------------------------------------------------------- lifecycle and messages

    /** Reads the users again when the screen comes back (the first start follows bindViews). */
    public void start() {
        // Skipped before the first stop, since bindViews has already loaded the users.
        if (stopped) {
            stopped = false;
            reload();
        }
    }

    /** Rows show the users' current state (names, contacts) again. */
    public void resume() {
        notifyAdapters();
    }

    /** A row menu left open goes with the screen. */
    public void pause() {
        ContextMenu.dismissAll();
    }

    /** A server search still running is dropped; the "Ещё" row asks again later. */
    public void stop() {
        stopped = true;
        RunningTasks.clear(SEARCH_TASK);
        // Bumping the generation makes the running request's answer be ignored on arrival;
        // serverHasMore and serverOffset are untouched, so "Ещё" asks for the same page again.
        if (serverLoading) {
            searchGeneration++;
            serverLoading = false;
            setBusy(false);
        }
    }

    /** Shows or hides the preloader (the screen's message 20). */
    public void applyLoading(boolean loading) {
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (preloaderImage != null) {
            if (loading) {
                BaseActivity.initPreloader(preloaderImage);
            } else {
                AnimatorRegistry.registerTarget(444, preloaderImage, false, TAG, activity);
            }
        }
    }

    /**
     * 3 (a user changed or arrived; opens the page asked for an unknown user) and 63 (contacts
     * changed) read the users again, 86 (an avatar loaded) redraws, 15 reports a failed adding.
     * Always false: the messages stay for others.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // Only changes with arg1 2 count here; arg2 is the element id, checked against the
                // user whose page was asked for before it was stored.
                if (msg.arg1 == 2) {
                    if (pendingInfoUserId > 0 && msg.arg2 == pendingInfoUserId) {
                        pendingInfoUserId = -1;
                        BaseActivity.showElementInfo(activity, ContactRepository.findElement(msg.arg2, 2));
                    }
                    scheduleReload();
                }
                break;
            case 63:
                scheduleReload();
                break;
            case 86:
                notifyAdapters();
                break;
            case 15:
                if (pendingAdd != null && pendingAdd.equals(msg.obj)) {
                    ContactEvent event = (ContactEvent) msg.obj;
                    pendingAdd = null;
                    if (event.resultCode != 0) {
                        String text = event.getMessage();
                        toast(text != null && text.length() > 0 ? text : activity.getString(R.string.users_catalog_add_failed));
                    }
                }
                break;
        }
        return false;
    }

    // ---------------------------------------------------------------- local users

    private void scheduleReload() {
        // Removing before posting folds a burst of change messages into one reload on the next
        // turn of the UI handler.
        activity.getUiHandler().removeCallbacks(reloadTask);
        activity.getUiHandler().post(reloadTask);
    }

    private void reload() {
        users.clear();
        // Element ids of type 2 with neither the deleted nor the hidden flag, ordered by name;
        // only those found as UserElement are kept, so every grouping lists users by name.
        Cursor c = CommandQueue.query("SELECT id FROM elements WHERE type = 2 AND (flags & ?) = 0 ORDER BY name",
                AttachmentBase.FLAG_DELETED | AttachmentBase.FLAG_HIDDEN);
        try {
            while (c.moveToNext()) {
                AttachmentBase user = ContactRepository.findElement(c.getInt(0), 2);
                if (user instanceof UserElement) {
                    users.add((UserElement) user);
                }
            }
        } finally {
            c.close();
        }
        // Items are made anew each reload, so rows show current names, status and contact state;
        // server items are kept apart and not rebuilt here.
        localItems.clear();
        localIds.clear();
        for (UserElement user : users) {
            ContactItem item = new ContactItem(user.getPublicId(), 0, user.getDisplayName(), user.getAvatarData(),
                    user.getStatus(), organisationOf(user), user.isInContacts(), false);
            localItems.put(user.getElementId(), item);
            localIds.put(item, user.getElementId());
        }
        rebuildGroups();
        rebuildSearchRows();
        showCurrent();
    }

    private static String organisationOf(UserElement user) {
        // The department's name wins; without a department the "company" property is used, and a
        // null name becomes an empty string.
        String name = user.department != null ? user.department.getDisplayName() : user.getProperty("company", "");
        return name == null ? "" : name.trim();
    }

    private boolean onlyNotInContacts() {
        return notInContactsBox != null && notInContactsBox.isChecked();
    }

    /** Both groupings of the users the filter lets through; the groups open before stay open. */
    private void rebuildGroups() {
        // Expansion is tracked by group position, and positions change with the rebuild, so the
        // open groups are recorded by title and collapsed before clearing.
        HashSet<String> openOrganisations = collapseAll(organisationListView, organisationGroups);
        HashSet<String> openLetters = collapseAll(letterListView, letterGroups);
        organisationGroups.clear();
        letterGroups.clear();
        HashMap<String, CatalogGroup> byOrganisation = new HashMap<>();
        HashMap<String, CatalogGroup> byLetter = new HashMap<>();
        String noOrganisation = activity.getString(R.string.users_catalog_no_organisation);
        for (UserElement user : users) {
            // With "not in contacts" checked, users already in contacts are left out of both
            // groupings.
            if (onlyNotInContacts() && user.isInContacts()) {
                continue;
            }
            ContactItem item = localItems.get(user.getElementId());
            String organisation = organisationOf(user);
            // Users without an organisation share one group titled by the no-organisation string.
            groupOf(byOrganisation, organisationGroups, organisation.length() > 0 ? organisation : noOrganisation).items.add(item);
            String name = user.getDisplayName() == null ? "" : user.getDisplayName().trim();
            // A name starting with a letter gives its upper-cased first letter, e.g. "ёлка" goes
            // to "Ё"; a digit, a sign or an empty name gives "#".
            String letter = name.length() > 0 && Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase(RU) : "#";
            groupOf(byLetter, letterGroups, letter).items.add(item);
        }
        final String last = noOrganisation;
        // The no-organisation group is forced last and the rest sorted by title; the letter list
        // does the same with "#". Within a group, users keep the name order of the query.
        Collections.sort(organisationGroups, (a, b) -> a.title.equals(last) ? 1 : b.title.equals(last) ? -1 : a.title.compareTo(b.title));
        Collections.sort(letterGroups, (a, b) -> a.title.equals("#") ? 1 : b.title.equals("#") ? -1 : a.title.compareTo(b.title));
        organisationAdapter.notifyDataSetChanged();
        letterAdapter.notifyDataSetChanged();
        // Groups reopen by title, so a group that was open stays open at its new position; groups
        // that vanished are simply not reopened.
        expandTitles(organisationListView, organisationGroups, openOrganisations);
        expandTitles(letterListView, letterGroups, openLetters);
    }

    /**
     * Returns the group for a title, creating it on first use; new groups are appended in order of
     * first appearance until the caller sorts them.
     */
    private CatalogGroup groupOf(HashMap<String, CatalogGroup> index, ArrayList<CatalogGroup> groups, String title) {
        CatalogGroup group = index.get(title);
        if (group == null) {
            group = new CatalogGroup(title);
            index.put(title, group);
            groups.add(group);
        }
        return group;
    }

    private static HashSet<String> collapseAll(ExpandableListView list, ArrayList<CatalogGroup> groups) {
        HashSet<String> open = new HashSet<>();
        if (list == null) {
            return open;
        }
        for (int g = 0; g < groups.size(); g++) {
            if (list.isGroupExpanded(g)) {
                open.add(groups.get(g).title);
                list.collapseGroup(g);
            }
        }
        return open;
    }

    private static void expandTitles(ExpandableListView list, ArrayList<CatalogGroup> groups, HashSet<String> titles) {
        if (list == null) {
            return;
        }
        for (int g = 0; g < groups.size(); g++) {
            if (titles.contains(groups.get(g).title)) {
                list.expandGroup(g);
            }
        }
    }

    /** The first groupsToShow groups open (all when it is negative); the initial element shown. */
    private void applyInitialState() {
        ExpandableListView[] lists = {organisationListView, letterListView};
        ArrayList<?>[] groupLists = {organisationGroups, letterGroups};
        for (int i = 0; i < lists.length; i++) {
            @SuppressWarnings("unchecked")
            ArrayList<CatalogGroup> groups = (ArrayList<CatalogGroup>) groupLists[i];
            ExpandableListView list = lists[i];
            if (list == null) {
                continue;
            }
            // A negative groupsToShow opens all groups; otherwise the first min(groupsToShow,
            // size) open, e.g. 2 with 5 groups opens the first two.
            int count = groupsToShow < 0 ? groups.size() : Math.min(groupsToShow, groups.size());
            for (int g = 0; g < count; g++) {
                list.expandGroup(g);
            }
            // Runs only from bindViews, so later reloads do not jump back to the initial element.
            if (initialElement != null) {
                showInitialElement(list, groups);
            }
        }
    }

    private void showInitialElement(ExpandableListView list, ArrayList<CatalogGroup> groups) {
        for (int g = 0; g < groups.size(); g++) {
            CatalogGroup group = groups.get(g);
            // A non-user element is matched by a group title equal to its display name and
            // selected as a group; a user is found by element id among the rows and selected as a
            // child.
            if (initialElement.getElementType() != 2) {
                if (group.title.equals(initialElement.getDisplayName())) {
                    list.expandGroup(g);
                    list.setSelectedGroup(g);
                    return;
                }
                continue;
            }
            for (int c = 0; c < group.items.size(); c++) {
                Integer id = localIds.get(group.items.get(c));
                if (id != null && id == initialElement.getElementId()) {
                    list.expandGroup(g);
                    list.setSelectedChild(g, c, true);
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- search

    private void onQueryChanged(String text) {
        if (clearImage != null) {
            // The clear icon follows the raw text, so spaces alone show it even though the trimmed
            // query stays empty.
            clearImage.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
        String q = text.trim();
        // Edits that change only leading or trailing spaces keep the results and any request in
        // flight.
        if (q.equals(query)) {
            return;
        }
        query = q;
        // A new text drops all server matches and restarts at offset 0; any non-empty text starts
        // with "Ещё" shown, since nothing has been asked yet.
        searchGeneration++;
        serverMatches.clear();
        serverIds.clear();
        serverOffset = 0;
        serverHasMore = q.length() > 0;
        // The in-flight request is abandoned rather than cancelled; the generation bump above
        // makes its answer be ignored.
        if (serverLoading) {
            serverLoading = false;
            setBusy(false);
        }
        rebuildSearchRows();
        showCurrent();
    }

    private static boolean matches(UserElement user, String lowerQuery) {
        // Name, status and organisation are joined by newlines, so a query without a newline
        // matches inside a single field only.
        String text = user.getDisplayName() + "\n" + user.getStatus() + "\n" + organisationOf(user);
        return text.toLowerCase(RU).contains(lowerQuery);
    }

    /** Local matches first, then the server's matches not shown yet, then "Ещё" while it has more. */
    private void rebuildSearchRows() {
        searchRows.clear();
        if (query.length() > 0) {
            String lowerQuery = query.toLowerCase(RU);
            HashSet<Integer> listed = new HashSet<>();
            for (UserElement user : users) {
                if (!matches(user, lowerQuery)) {
                    continue;
                }
                // Every local match is recorded, even one hidden by the filter, so its server copy
                // cannot show up in its place.
                listed.add(user.getElementId());
                if (!(onlyNotInContacts() && user.isInContacts())) {
                    searchRows.add(localItems.get(user.getElementId()));
                }
            }
            for (ContactItem item : serverMatches) {
                int id = serverIds.get(item);
                // A server match whose id is already listed, locally or by an earlier server item,
                // is skipped.
                if (!listed.add(id)) {
                    continue;
                }
                AttachmentBase local = ContactRepository.findElement(id, 2);
                // A match not stored locally as a user is marked external for the row adapter.
                item.isExternal = !(local instanceof UserElement);
                if (!(onlyNotInContacts() && isInContacts(item))) {
                    searchRows.add(item);
                }
            }
            if (serverHasMore) {
                searchRows.add(moreItem);
            }
        }
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
    }

    /** Asks the server's catalog for the next page of matches of the text. */
    private void startServerSearch() {
        BaseActivity.hideKeyboard(activity, searchField);
        // The keyboard is hidden even when nothing is sent: no text, a request already running, or
        // no further page.
        if (query.length() == 0 || serverLoading || !serverHasMore) {
            return;
        }
        // The text, offset and generation are captured now, so the worker and its answer refer to
        // this request even if the fields change meanwhile.
        final String text = query;
        final int offset = serverOffset;
        final int generation = searchGeneration;
        serverLoading = true;
        setBusy(true);
        RunningTasks.onTaskStart(SEARCH_TASK);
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
                    // Any failure, network or JSON, is only logged and leaves reply null, which
                    // the UI side reports as an unreachable server.
                    reply = new JSONObject(DataSync.post(ApiUrls.getUsersCatalogUrl(), request.toString()));
                } catch (Exception e) {
                    AppLog.warn(TAG, "users catalog search failed: " + e);
                }
                // The task ends on the worker thread, before the answer is posted to the UI
                // thread.
                RunningTasks.onTaskEnd(SEARCH_TASK);
                final JSONObject answer = reply;
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // A newer text or a stop raised the generation; the answer is dropped and
                        // the busy state is left to whoever changed it.
                        if (generation != searchGeneration) {
                            return;
                        }
                        serverLoading = false;
                        setBusy(false);
                        applyServerPage(answer, offset);
                    }
                });
            }
        }, "users-catalog-search").start();
    }

    private void applyServerPage(JSONObject reply, int offset) {
        // On failure, serverOffset and serverHasMore stay as they were, so "Ещё" can retry the
        // same page.
        if (reply == null) {
            toast(activity.getString(R.string.users_catalog_server_unreachable));
            return;
        }
        // An "error" text from the server is shown as is, and no matches or offset are taken from
        // that reply.
        String error = reply.optString("error", "");
        if (error.length() > 0) {
            toast(error);
            return;
        }
        JSONArray items = reply.optJSONArray("items");
        int count = items == null ? 0 : items.length();
        for (int i = 0; i < count; i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) {
                continue;
            }
            // Missing fields fall back to 0, an empty string or false, so a partial item still
            // becomes a row.
            ContactItem item = new ContactItem(o.optInt("public_id"), o.optInt("revision"), o.optString("name"),
                    o.optString("avatar_url"), o.optString("ex_status"), o.optString("company"),
                    o.optBoolean("in_contacts"), true);
            serverMatches.add(item);
            // The element id comes from "id", separate from "public_id", and is what idOf, the
            // menu and openInfo use.
            serverIds.put(item, o.optInt("id"));
        }
        // The next page starts after the items received, including skipped null entries: offset 20
        // with 20 items gives 40, and a short page of 7 gives 27.
        serverOffset = offset + count;
        // A missing "more" flag counts as no more pages, which removes the "Ещё" row.
        serverHasMore = reply.optBoolean("more", false);
        rebuildSearchRows();
        showCurrent();
    }

    /** The search list while there is text, else the grouping the check box chooses; the notice when it is empty. */
    private void showCurrent() {
        boolean searching = query.length() > 0;
        // Without the check box the screen groups by organisation, the box's own default.
        boolean byOrganisation = byOrganisationBox == null || byOrganisationBox.isChecked();
        setVisible(searchListView, searching);
        setVisible(organisationListView, !searching && byOrganisation);
        setVisible(letterListView, !searching && !byOrganisation);
        // In the groupings the notice depends on the group count, so it shows only when no group
        // at all exists.
        int rows = searching ? searchRows.size() : (byOrganisation ? organisationGroups.size() : letterGroups.size());
        if (nothingCaption != null) {
            nothingCaption.setText(searching ? R.string.users_catalog_nothing_found : R.string.users_catalog_empty);
        }
        setVisible(nothingLayout, rows == 0);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setBusy(boolean busy) {
        // The busy state goes out as change 20 for this screen, with 0 while a request runs and 1
        // when it ends.
        ContactChangeNotifier.notifyChange(20, 0, busy ? 0 : 1, activity.getScreenKey());
    }

    private void notifyAdapters() {
        if (organisationAdapter != null) {
            organisationAdapter.notifyDataSetChanged();
        }
        if (letterAdapter != null) {
            letterAdapter.notifyDataSetChanged();
        }
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
    }

    private void toast(String text) {
        // Answers can arrive after the activity has gone; the toast is then dropped.
        if (BaseActivity.isAlive(activity)) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    private CheckBox addFilter(LinearLayout layout, int textId, boolean checked) {
        if (layout == null) {
            return null;
        }
        CheckBox box = new CheckBox(activity);
        box.setText(textId);
        box.setChecked(checked);
        ViewUtils.applyTypeface(box);
        ViewUtils.setTextSize(box, ScreenMetrics.getSubtitleTextSize());
        // Either box rebuilds both groupings and the search rows, since the contacts filter
        // affects both and the organisation box chooses which grouping shows.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rebuildGroups();
                rebuildSearchRows();
                showCurrent();
            }
        });
        layout.addView(box);
        return box;
    }

    // ---------------------------------------------------------------- row actions

    private static ContactItem itemOf(View view) {
        Object tag = view != null ? view.getTag() : null;
        return tag instanceof ContactItem ? (ContactItem) tag : null;
    }

    /** The user id of a row, 0 for the "Ещё" row. */
    private int idOf(ContactItem item) {
        // Local ids are looked up first, then server ids; the "Ещё" row is in neither and gives 0,
        // which callers treat as no user.
        Integer id = localIds.get(item);
        if (id == null) {
            id = serverIds.get(item);
        }
        return id == null ? 0 : id;
    }

    private boolean isInContacts(ContactItem item) {
        AttachmentBase user = ContactRepository.findElement(idOf(item), 2);
        // A stored user's own state wins over the in_contacts flag the server sent with its match.
        return user instanceof UserElement ? ((UserElement) user).isInContacts() : item.inContacts;
    }

    private void createRowListeners() {
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactItem item = itemOf(v);
                if (item == null) {
                    return;
                }
                // A tap on "Ещё" asks for the next page; any other row opens the user's page.
                if (item.isMoreButton) {
                    startServerSearch();
                } else {
                    openInfo(item);
                }
            }
        };
        inContactsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactItem item = itemOf(v);
                if (item != null && !item.isMoreButton) {
                    addToContacts(item);
                }
            }
        };
        menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        };
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(v);
                return true;
            }
        };
    }

    /** The user's page; a user not stored here yet is fetched first and opened when it arrives. */
    private void openInfo(ContactItem item) {
        int id = idOf(item);
        // Rows without an id, such as "Ещё", open nothing.
        if (id <= 0) {
            return;
        }
        AttachmentBase user = ContactRepository.findElement(id, 2);
        if (user != null) {
            BaseActivity.showElementInfo(activity, user);
            return;
        }
        // Only the last requested user is remembered; message 3 for that id then opens the page.
        pendingInfoUserId = id;
        ContactActions.queue("element_info", null, "type", 2, "id", id);
    }

    private void addToContacts(ContactItem item) {
        final int id = idOf(item);
        // Nothing happens for rows without an id, for the signed-in user, or for users already in
        // contacts.
        if (id <= 0 || id == Session.getCurrentUserId() || isInContacts(item)) {
            return;
        }
        AttachmentBase stored = ContactRepository.findElement(id, 2);
        // A user not stored yet is passed on as a bare type 2 element with the row's name, and
        // then has no organisation to preselect.
        final AttachmentBase user = stored != null ? stored : new AttachmentBase(2, id, item.name);
        AttachmentBase organisation = user instanceof UserElement ? ((UserElement) user).department : null;
        AddToContactsDialog.show(activity, id, organisation, defaultGroup, new AddToContactsDialog.ResultListener() {
            @Override
            public void onResult(int addedOrMoved, AttachmentBase.ContactGroupItem group, String groupName) {
                // Only a result of 0 leads to adding; then an existing group is used, or a new
                // group when a non-empty name was typed.
                if (addedOrMoved != 0) {
                    return;
                }
                if (group != null) {
                    // The returned event is kept so that message 15 can be matched against this
                    // add.
                    pendingAdd = ContactActions.addToGroup(user, group, activity.getUiHandler(), activity.getScreenKey());
                } else if (groupName != null && groupName.length() > 0) {
                    pendingAdd = ContactActions.addToNewGroup(user, groupName, activity.getUiHandler(), activity.getScreenKey());
                }
            }
        }, 0);
    }

    private void showMenu(View anchor) {
        final ContactItem item = itemOf(anchor);
        if (item == null || item.isMoreButton) {
            return;
        }
        final int id = idOf(item);
        if (id <= 0) {
            return;
        }
        ArrayList<MenuItem2> menu = new ArrayList<>();
        menu.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", activity.getString(R.string.action_show_user_info),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInfo(item);
                    }
                }));
        // Messages and adding are offered only for other users, and adding only while the user is
        // not in contacts; the page item is always there.
        if (id != Session.getCurrentUserId()) {
            menu.add(new MenuItem2("@drawable;vmg_empty;vmg_new_messages", activity.getString(R.string.action_messages_name),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseActivity.openMessages(activity, id);
                        }
                    }));
            if (!isInContacts(item)) {
                menu.add(new MenuItem2("@drawable;vmg_empty;vmg_check_not_in_contacts",
                        activity.getString(R.string.users_catalog_add_to_contacts), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addToContacts(item);
                            }
                        }));
            }
        }
        Point size = activity.getScreenSize();
        // The menu is placed within the screen size minus the top and bottom insets of the
        // activity.
        ContextMenu.show(menu, activity, anchor, size.x, size.y, activity.getTopInset(), activity.getBottomInset(), false);
    }

    // ---------------------------------------------------------------- grouped lists

    /** A titled group of rows; its rows are drawn by a ContactListAdapter of their own. */
    private final class CatalogGroup {
        /**
         * The group's rows are drawn by their own ContactListAdapter over its items list, using
         * the same listeners and avatar cache as the search list.
         */
        final String title;
        final ArrayList<ContactItem> items = new ArrayList<>();
        final ContactListAdapter rows;

        CatalogGroup(String title) {
            this.title = title;
            this.rows = new ContactListAdapter(activity, items, avatarCache, menuClickListener, itemClickListener,
                    inContactsClickListener, longClickListener);
        }
    }

    private final class GroupAdapter extends BaseExpandableListAdapter {
        private final ArrayList<CatalogGroup> groups;

        GroupAdapter(ArrayList<CatalogGroup> groups) {
            this.groups = groups;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, and hasStableIds is false, so the list does not track groups
            // across rebuilds; rebuildGroups restores expansion by title instead.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView header;
            // A recycled header is reused as is; only new headers get padding, font, size and
            // colours.
            if (convertView instanceof TextView) {
                header = (TextView) convertView;
            } else {
                header = new TextView(activity);
                int padding = ViewUtils.dpToPx(8, activity);
                header.setPadding(ViewUtils.dpToPx(40, activity), padding, padding, padding);
                ViewUtils.applyCaptionTypeface(header);
                ViewUtils.setTextSize(header, ScreenMetrics.getBaseTextSize());
                header.setTextColor(Color.parseColor("#333333"));
                header.setBackgroundColor(Color.parseColor("#E4E7EC"));
            }
            CatalogGroup group = groups.get(groupPosition);
            // The title carries the group's row count, e.g. "А (3)" for three users.
            header.setText(group.title + " (" + group.items.size() + ")");
            return header;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Child rows are drawn by the group's own adapter at the child position, so they look
            // and behave like search list rows.
            return groups.get(groupPosition).rows.getView(childPosition, convertView, parent);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
