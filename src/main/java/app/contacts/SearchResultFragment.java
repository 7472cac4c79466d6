/*
 * Runs a query of the chosen kind in a background SearchLoader and fills the list from the
 * messages it posts back. search() cancels any previous loader, clears the rows and starts a new
 * load tagged with a fresh requestId. onSearchMessage appends rows only for that id, so late pages
 * of a cancelled search are dropped. The mapper is built at search time and captures the filters
 * in force then; changing them takes a new search. saveFilters and readState share the same bundle
 * keys.
 */
package app.contacts;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.adapters.ForumMessage;
import app.contacts.ui.BundleUtils;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import app.contacts.ui.CursorMapper;
import app.contacts.ui.SearchLoader;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import text.StringUtils;

/**
 * One page of the global search: looks for the query in the local database — element names (0),
 * chat messages (1), forum and channel messages (2) or marks (3) — and lists what it found; a tap
 * opens the element, chat, feed or marks it came from. The elements page can keep to the user's
 * contacts (the checkbox). A default element ("type:id") keeps the search to that element. An empty
 * query searches nothing and asks for a text.
 */
public class SearchResultFragment extends BaseFragment {

    /**
     * This value is stored in checkboxString while the box is checked; any other value means no
     * contacts filter.
     */
    public static final String CHECKBOX_IN_CONTACTS = "in_contacts";

    private static final int PAGE_SIZE = 50;

    /** 0 elements, 1 messages, 2 forums, 3 marks. */
    public int searchType = -1;

    /**
     * Holds the last query passed to search(); getSearchString prefers the live text field once it
     * exists.
     */
    private String searchString = "";
    private String checkboxString = "";
    /**
     * This is the starting value until readState parses a key. The mapper limits rows only when
     * AttachmentBase.isValidRef accepts the pair.
     */
    private DebugLog.IdPair defaultElement = new DebugLog.IdPair(-1, -1);

    private EditText queryField;
    private CheckBox checkbox;
    private TextView caption;
    private final ArrayList<Row> rows = new ArrayList<>();
    private RowsAdapter adapter;
    private SearchLoader loader;
    /**
     * Set to -1 while no load runs; any message carrying a different id is stale.
     */
    private int requestId = -1;
    /**
     * The handler uses the main looper, so rows and the adapter are changed only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return onSearchMessage(msg);
        }
    });

    /** One result: what to show and what a tap opens. */
    private static class Row {
        String title;
        String text;
        long time;
        int targetType;
        int targetId;
        /**
         * Stays -1 unless a mark row has a positive folder id.
         */
        int folderId = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result_fragment_layout, container, false);
        // readState ignores a null bundle and keeps the field defaults.
        readState(orDefaultArgs(savedInstanceState));

        queryField = (EditText) view.findViewById(R.id.searchResultQuery);
        checkbox = (CheckBox) view.findViewById(R.id.searchResultCheckbox);
        caption = (TextView) view.findViewById(R.id.searchResultCaption);
        ListView list = (ListView) view.findViewById(R.id.searchResultList);

        queryField.setText(searchString);
        queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter counts only on key down, so a single key press starts one search, not two.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboard();
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // Only the elements page (type 0) shows the checkbox.
        checkbox.setVisibility(searchType == 0 ? View.VISIBLE : View.GONE);
        // The box is checked before its listener is attached, so restoring the state does not
        // start a second search.
        checkbox.setChecked(CHECKBOX_IN_CONTACTS.equals(checkboxString));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkboxString = isChecked ? CHECKBOX_IN_CONTACTS : "";
                // The search reruns with the text currently typed, not the last searched text.
                search(getSearchString());
            }
        });

        adapter = new RowsAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position >= 0 && position < rows.size())
                    open(rows.get(position));
            }
        });

        // The first search runs here; an empty query only shows the prompt.
        search(searchString);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps the loader from working for a view that is gone.
        if (loader != null)
            loader.cancel();
        super.onDestroyView();
    }

    /** New arguments for a page already made (GlobalSearchController.launchFragment): search again. */
    @Override
    protected void applySavedState(Bundle savedState) {
        if (savedState == null)
            return;
        readState(savedState);
        // Before onCreateView the views do not exist, so the state is only stored.
        if (queryField != null) {
            queryField.setText(searchString);
            checkbox.setChecked(CHECKBOX_IN_CONTACTS.equals(checkboxString));
            search(searchString);
        }
    }

    @Override
    public void saveFilters(Bundle outState) {
        outState.putInt("search_fragment_type", searchType);
        outState.putString("search_fragment_search_string", getSearchString());
        outState.putString("search_fragment_checkbox_string", checkboxString);
        // The element is saved only when valid, as the string readState parses back with
        // parseElementKey.
        if (AttachmentBase.isValidRef(defaultElement))
            outState.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElement.toString());
    }

    @Override
    public String describeSelf() {
        // Locale.ROOT keeps the number format independent of the user's locale.
        return String.format(Locale.ROOT, "SearchResultFragment>%d", searchType);
    }

    /** The query typed in the page. */
    public String getSearchString() {
        return queryField != null ? queryField.getText().toString() : searchString;
    }

    /** The elements page's filter ("in_contacts" or ""); other pages have none and give defaultResult. */
    public String getCheckboxString(String defaultResult) {
        return searchType == 0 ? checkboxString : defaultResult;
    }

    private void readState(Bundle args) {
        if (args == null)
            return;
        // A negative searchType (not set yet) falls back to 0; otherwise the current type stays
        // when the key is absent.
        searchType = BundleUtils.getInt(args, "search_fragment_type", searchType < 0 ? 0 : searchType);
        searchString = BundleUtils.getString(args, "search_fragment_search_string", searchString);
        checkboxString = BundleUtils.getString(args, "search_fragment_checkbox_string", checkboxString);
        String element = BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", null);
        // Without the key the previous defaultElement stays.
        if (element != null)
            defaultElement = AttachmentBase.parseElementKey(element);
    }

    // ---------------------------------------------------------------- search

    private void search(String query) {
        searchString = query != null ? query : "";
        if (loader != null)
            loader.cancel();
        // The id is reset before the rows are cleared, so pages still queued from the old load no
        // longer match.
        requestId = -1;
        rows.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // Whitespace-only text counts as empty: "  " trims to length 0, which shows the prompt and
        // starts no loader.
        if (searchString.trim().length() == 0) {
            setCaption("Введите текст для поиска");
            return;
        }
        setCaption("Поиск…");
        String[] query2 = baseQuery(searchType);
        // The loader gets the trimmed text, while the mapper's needle is also lowercased.
        loader = new SearchLoader(searchString.trim(), query2[0], query2[1], handler, PAGE_SIZE, 0, mapper(searchType));
        requestId = loader.start();
    }

    private boolean onSearchMessage(Message msg) {
        // Returning false hands other message kinds on to the Handler's own handling.
        if (msg.what != SearchLoader.MSG_PAGE && msg.what != SearchLoader.MSG_DONE)
            return false;
        // A stale message is consumed but changes nothing.
        if (msg.arg1 != requestId)
            return true;
        if (msg.obj instanceof List) {
            for (Object o : (List<?>) msg.obj) {
                if (o instanceof Row)
                    rows.add((Row) o);
            }
        }
        if (msg.what == SearchLoader.MSG_DONE) {
            requestId = -1;
            // For example, 3 rows give "Найдено: 3".
            setCaption(rows.isEmpty() ? "Ничего не найдено" : String.format(Locale.getDefault(), "Найдено: %d", rows.size()));
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return true;
    }

    private void setCaption(String text) {
        if (caption != null)
            caption.setText(text);
    }

    /** The base query of a search type and the column the text is looked for in. */
    private static String[] baseQuery(int type) {
        switch (type) {
            case 1:
                return new String[]{"SELECT m.time, m.text, m.chat_id, e.name AS chat_name FROM messages m"
                        + " LEFT JOIN elements e ON e.type = 2 AND e.id = m.chat_id"
                        + " WHERE m.mtype = 0 AND m.deleted = 0 ORDER BY m.time DESC", "text"};
            case 2:
                // IFNULL keeps a null title or text from making the whole search_text null, so the
                // other part can still match.
                return new String[]{"SELECT f.time, f.title, f.text, f.forum_id,"
                        + " f.forum_type AS feed_type,"
                        + " (SELECT e.name FROM elements e WHERE e.type = f.forum_type AND e.id = f.forum_id) AS feed_name,"
                        + " IFNULL(f.title, '') || ' ' || IFNULL(f.text, '') AS search_text"
                        + " FROM forum_messages f WHERE f.deleted = 0 ORDER BY f.time DESC", "search_text"};
            case 3:
                return new String[]{"SELECT k.MRK_TEXT, k.MRK_ATT_TYPE, k.MRK_ATT_ID, k.MRK_FOLDER_ID, k.MRK_REMIND, e.name"
                        + " FROM marks k LEFT JOIN elements e ON e.type = k.MRK_ATT_TYPE AND e.id = k.MRK_ATT_ID"
                        + " WHERE k.MRK_STATUS >= 0 ORDER BY k.MRK_STAMP DESC", "MRK_TEXT"};
            default:
                // The filter excludes any element with flag bit 1 or bit 4 set.
                return new String[]{"SELECT type, id, name, ex_status, flags, parent_type, parent_id FROM elements"
                        + " WHERE type > 0 AND (flags & 5) = 0 ORDER BY name", "name"};
        }
    }

    /** Maps a matching row to a Row, or to null when the page's filters leave it out or a message shows no match. */
    private CursorMapper mapper(final int type) {
        // The limit and filters are read once, so later changes affect only the next search.
        final DebugLog.IdPair limit = defaultElement;
        final boolean limited = AttachmentBase.isValidRef(limit);
        final boolean onlyContacts = type == 0 && CHECKBOX_IN_CONTACTS.equals(checkboxString);
        // Lowercased with the same locale as the row text it is compared with.
        final String needle = searchString.trim().toLowerCase(Locale.getDefault());
        return new CursorMapper() {
            @Override
            public Object mapRow(Cursor c) {
                Row row = new Row();
                switch (type) {
                    case 1:
                        row.targetType = 2;
                        row.targetId = c.getInt(2);
                        // A chat row passes the limit only when the default element is type 2 with
                        // this chat id.
                        if (limited && (limit.first != 2 || limit.second != row.targetId))
                            return null;
                        row.title = c.isNull(3) ? "Переписка" : c.getString(3);
                        row.text = shownText(c.getString(1));
                        row.time = DebugLog.toLocalTime(c.getLong(0));
                        // The match is checked again on the shown text. A message whose hit lay
                        // only in its quote block or markup is dropped here.
                        return row.text.toLowerCase(Locale.getDefault()).contains(needle) ? row : null;
                    case 2:
                        row.targetId = c.getInt(3);
                        // A null feed type becomes -1.
                        row.targetType = c.isNull(4) ? -1 : c.getInt(4);
                        if (limited && (limit.first != row.targetType || limit.second != row.targetId))
                            return null;
                        row.title = c.isNull(5) ? "Канал" : c.getString(5);
                        String title = StringUtils.orDefault(c.getString(1), "");
                        // For example, title "News" and text "hi" give "News: hi"; an empty title
                        // shows only the text.
                        row.text = title.length() > 0 ? title + ": " + shownText(c.getString(2)) : shownText(c.getString(2));
                        row.time = DebugLog.toLocalTime(c.getLong(0));
                        return row.text.toLowerCase(Locale.getDefault()).contains(needle) ? row : null;
                    case 3:
                        row.targetType = c.getInt(1);
                        row.targetId = c.getInt(2);
                        if (limited && (limit.first != row.targetType || limit.second != row.targetId))
                            return null;
                        // A folder id of 0 or below becomes -1.
                        row.folderId = c.getInt(3) > 0 ? c.getInt(3) : -1;
                        row.title = c.isNull(5) ? "Пометка" : c.getString(5);
                        row.text = c.getString(0);
                        // The reminder time is used as stored, without the toLocalTime conversion
                        // the message rows get.
                        row.time = c.getLong(4);
                        // Mark rows are kept without a needle check here.
                        return row;
                    default:
                        // With the contacts filter on, only elements with flag bit 8 set pass.
                        if (onlyContacts && (c.getInt(4) & 8) == 0)
                            return null;
                        // The limit compares parent_type and parent_id, so it keeps the elements
                        // under the default element.
                        if (limited && (limit.first != c.getInt(5) || limit.second != c.getInt(6)))
                            return null;
                        row.targetType = c.getInt(0);
                        row.targetId = c.getInt(1);
                        row.title = c.getString(2);
                        row.text = c.getString(3);
                        return row;
                }
            }
        };
    }

    /** A message text as the chat and feed rows show it: no quote or files block, markup as plain text. */
    private static String shownText(String text) {
        return StringUtils.buildSpannable(ForumMessage.getTextBody(text), 0, null, 0, 0, null, null, -1, null, false).toString();
    }

    private void open(Row row) {
        BaseActivity activity = getMainActivity();
        // Rows with a non-positive id open nothing.
        if (activity == null || row.targetId <= 0)
            return;
        // The page's searchType chooses the screen; the row supplies only the ids.
        switch (searchType) {
            case 1:
                BaseActivity.openMessages(activity, row.targetId);
                break;
            case 2:
                BaseActivity.openChannel(activity, ContactRepository.findElement(row.targetId, row.targetType));
                break;
            case 3:
                BaseActivity.openFolder(activity, ContactRepository.findElement(row.targetId, row.targetType), row.folderId, false);
                break;
            default:
                BaseActivity.openElement(activity, row.targetId, row.targetType);
                break;
        }
    }

    private class RowsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused; only a missing one is inflated.
            View view = convertView != null ? convertView
                    : BaseActivity.getInflater(parent.getContext()).inflate(R.layout.search_result_item_layout, parent, false);
            Row row = rows.get(position);
            ((TextView) view.findViewById(R.id.searchResultItemTitle)).setText(StringUtils.orDefault(row.title, ""));
            ((TextView) view.findViewById(R.id.searchResultItemText)).setText(StringUtils.orDefault(row.text, ""));
            TextView date = (TextView) view.findViewById(R.id.searchResultItemDate);
            // A time of 0 or less hides the date field instead of showing an empty date.
            date.setText(row.time > 0 ? StringUtils.formatDateTime(row.time) : "");
            date.setVisibility(row.time > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
