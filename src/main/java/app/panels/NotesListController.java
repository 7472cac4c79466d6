/*
 * Lists the notes screen's notes by desktop and sector. bind creates the five desktop tabs, wires
 * the list and the pager, then calls reload. reload queries the current desktop's rows, cuts them
 * into sectors of getSectorCapacity rows and rebuilds the sector chips. selectSector then copies
 * one sector into shown, which the list adapter reads, and keeps the pager, chips and dots in
 * step. The fields desktop and sector are shared by the tab listener, the pager callback, the
 * chips and the cards. Messages, configuration changes and resume all call reload, which does
 * nothing before bind.
 */
package app.panels;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import app.adapters.NoteRecord;
import app.contacts.ui.AppLog;
import app.contacts.ui.ViewUtils;
import app.sizes.SizeProvider;
import callbacks.ElementCallback;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;
import ru.talvovan.app_288000025707.R;
import text.StringUtils;

/**
 * The notes list controller of the notes screen. Tabs are the desktops: all notes, texts, links
 * and files, images, and the notes kept about contacts. A desktop's notes (by title) are cut into
 * sectors of as many rows as fit the screen: the vertical pager turns the sectors (a card per
 * sector, with dots and a row of sector buttons), the list shows the notes of the current one.
 * A tap opens a note (NoteClickListener) or the contact of a contact note (ElementCallback); a
 * long tap opens the note's own screen (NoteIdListener).
 */
public class NotesListController {

    /**
     * Receives a tap on a note row.
     */
    public interface NoteClickListener {
        void onNoteClick(NoteRecord note);
    }

    /**
     * Receives a long tap on a note row, with the note's id.
     */
    public interface NoteIdListener {
        void onNoteId(int noteId);
    }

    /** ElementCallback code: the element a contact note is kept about was chosen. */
    public static final int OPEN_NOTE_ELEMENT = 1;

    private static final String CONTACT_NOTES = "contact_notes";
    /**
     * The three arrays line up by index. A filter is appended to the notes query, and null marks
     * the contact desktop, which reads elements instead.
     */
    private static final String[] DESKTOP_TAGS = {"all_notes", "text_notes", "link_notes", "image_notes", CONTACT_NOTES};
    private static final String[] DESKTOP_TITLES = {"Все", "Тексты", "Ссылки и файлы", "Изображения", "О контактах"};
    private static final String[] DESKTOP_FILTERS = {"", " AND kind = 0", " AND kind IN (1, 2)", " AND kind = 3", null};

    /** One row: a note, or an element with the note kept about it. */
    private static final class Row {
        /**
         * Exactly one of note and element is set; color is filled only for notes.
         */
        NoteRecord note;
        AttachmentBase element;
        String title;
        String text;
        String color;
    }

    private final Activity activity;
    private final SizeProvider sizeProvider;
    private final NoteClickListener noteClickListener;
    private final NoteIdListener noteIdListener;
    private final ElementCallback elementCallback;

    private TabHost tabHost;
    private LinearLayout sectorTabs;
    private HorizontalScrollView sectorTabsScroll;
    private HorizontalScrollView desktopTabsScroll;
    private ViewPager2 pager;
    private LinearLayout dots;

    /**
     * Tag of the selected desktop; sector is an index into sectors.
     */
    private String desktop;
    private int sector = 0;
    /**
     * After reload this always holds at least one sector, possibly empty.
     */
    private final ArrayList<ArrayList<Row>> sectors = new ArrayList<>();
    /**
     * Copy of the current sector, read by the list adapter and by both tap handlers.
     */
    private final ArrayList<Row> shown = new ArrayList<>();
    private final RowAdapter listAdapter = new RowAdapter();
    private final SectorAdapter sectorAdapter = new SectorAdapter();

    public NotesListController(Activity activity, SizeProvider sizeProvider, NoteClickListener noteClickListener,
                      NoteIdListener noteIdListener, ElementCallback elementCallback) {
        this.activity = activity;
        this.sizeProvider = sizeProvider;
        this.noteClickListener = noteClickListener;
        this.noteIdListener = noteIdListener;
        this.elementCallback = elementCallback;
        this.desktop = DESKTOP_TAGS[0];
    }

    public void bind(TabHost tabHost, LinearLayout tabs, HorizontalScrollView tabScroll, ListView list,
                     HorizontalScrollView bar, ViewPager2 viewPager, LinearLayout sectorsLayout, LinearLayout dotsLayout) {
        this.tabHost = tabHost;
        this.sectorTabs = tabs;
        this.sectorTabsScroll = tabScroll;
        this.desktopTabsScroll = bar;
        this.pager = viewPager;
        this.dots = dotsLayout;

        // setup() is needed before addTab on a TabHost outside a TabActivity.
        tabHost.setup();
        for (int i = 0; i < DESKTOP_TAGS.length; i++) {
            // Tab content is an empty View; the list and the pager live outside the tabs.
            tabHost.addTab(tabHost.newTabSpec(DESKTOP_TAGS[i]).setIndicator(DESKTOP_TITLES[i])
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return new View(NotesListController.this.activity);
                        }
                    }));
        }
        // Selected before the listener is set, so this does not reload; bind reloads once at its
        // end.
        tabHost.setCurrentTabByTag(desktop);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // A new desktop starts at its first sector.
                desktop = tabId;
                sector = 0;
                reload();
            }
        });

        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRow(position);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Contact rows have no note, so a long tap on them returns false and is not
                // consumed.
                Row row = position < shown.size() ? shown.get(position) : null;
                if (row == null || row.note == null || noteIdListener == null) {
                    return false;
                }
                noteIdListener.onNoteId(row.note.noteId);
                return true;
            }
        });

        viewPager.setAdapter(sectorAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // selectSector moves the pager only when it differs, so this callback and that
                // move do not loop.
                if (position != sector) {
                    selectSector(position);
                }
            }
        });
        if (sectorsLayout != null) {
            sectorsLayout.setBackgroundColor(Color.WHITE);
        }
        reload();
    }

    /** Change messages: notes (3 with type -10, NoteEvents.NOTES_CHANGED) and contacts (3, 63). */
    public boolean onMessage(Message msg) {
        // Message 3 with arg1 -10 reloads any desktop; other 3 messages and 63 reload only the
        // contact desktop. The result is always false, leaving the message to other handlers.
        switch (msg.what) {
            case 3:
                if (msg.arg1 == -10 || CONTACT_NOTES.equals(desktop)) {
                    reload();
                }
                break;
            case 63:
                if (CONTACT_NOTES.equals(desktop)) {
                    reload();
                }
                break;
            case NoteEvents.NOTES_CHANGED:
                reload();
                break;
            default:
                break;
        }
        return false;
    }

    /** A new screen size changes how many rows a sector holds. */
    public void onConfigChanged(Configuration newConfig) {
        // newConfig is not read; reload recomputes the capacity from the current size.
        reload();
    }

    public void onResume() {
        reload();
    }

    /** The desktop's rows again, cut into sectors; the current sector is kept where it still exists. */
    private void reload() {
        // tabHost is set only by bind, so earlier calls do nothing.
        if (tabHost == null) {
            return;
        }
        ArrayList<Row> rows = loadRows(desktop);
        int capacity = getSectorCapacity();
        sectors.clear();
        // Each sector copies its subList range. With 25 rows and capacity 10 the sectors hold 10,
        // 10 and 5 rows.
        for (int i = 0; i < rows.size(); i += capacity) {
            sectors.add(new ArrayList<>(rows.subList(i, Math.min(rows.size(), i + capacity))));
        }
        // An empty desktop still gets one empty sector, shown as the card "Заметок нет" and the
        // chip "1".
        if (sectors.isEmpty()) {
            sectors.add(new ArrayList<Row>());
        }
        sectorAdapter.notifyDataSetChanged();
        buildSectorTabs();
        // The old sector is kept unless it no longer exists: sector 3 with two sectors left
        // becomes 1.
        selectSector(Math.min(sector, sectors.size() - 1));
        int tab = indexOf(desktop);
        // The scroll is posted so the tab's position is read after layout.
        if (desktopTabsScroll != null && tab >= 0 && tabHost.getTabWidget() != null
                && tab < tabHost.getTabWidget().getTabCount()) {
            final View tabView = tabHost.getTabWidget().getChildTabViewAt(tab);
            desktopTabsScroll.post(new Runnable() {
                @Override
                public void run() {
                    desktopTabsScroll.smoothScrollTo(tabView.getLeft(), 0);
                }
            });
        }
    }

    private void selectSector(int index) {
        // Negative indexes become 0; an index past the last sector leaves the list empty.
        sector = Math.max(0, index);
        shown.clear();
        if (sector < sectors.size()) {
            shown.addAll(sectors.get(sector));
        }
        listAdapter.notifyDataSetChanged();
        // The pager jumps without animation, and only when it shows another page.
        if (pager != null && pager.getCurrentItem() != sector) {
            pager.setCurrentItem(sector, false);
        }
        if (sectorTabs != null) {
            for (int i = 0; i < sectorTabs.getChildCount(); i++) {
                TextView chip = (TextView) sectorTabs.getChildAt(i);
                // Only the current chip gets the light blue background, and the strip scrolls to
                // it after layout.
                chip.setBackgroundColor(i == sector ? Color.parseColor("#C8E0FF") : Color.TRANSPARENT);
                if (i == sector && sectorTabsScroll != null) {
                    final View target = chip;
                    sectorTabsScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            sectorTabsScroll.smoothScrollTo(target.getLeft(), 0);
                        }
                    });
                }
            }
        }
        if (dots != null) {
            dots.removeAllViews();
            // Dots appear only with more than one sector; the filled one marks the current sector.
            for (int i = 0; sectors.size() > 1 && i < sectors.size(); i++) {
                TextView dot = new TextView(activity);
                dot.setText(i == sector ? "●" : "○");
                dot.setPadding(ViewUtils.dpToPx(3f, activity), 0, ViewUtils.dpToPx(3f, activity), 0);
                dots.addView(dot);
            }
        }
    }

    private void buildSectorTabs() {
        if (sectorTabs == null) {
            return;
        }
        sectorTabs.removeAllViews();
        int pad = ViewUtils.dpToPx(8f, activity);
        for (int i = 0; i < sectors.size(); i++) {
            TextView chip = new TextView(activity);
            chip.setText(getSectorRange(sectors.get(i), i));
            chip.setTextColor(Color.BLACK);
            chip.setPadding(pad, pad / 2, pad, pad / 2);
            ViewUtils.applyTypeface(chip);
            final int index = i;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSector(index);
                }
            });
            sectorTabs.addView(chip);
        }
    }

    private void openRow(int position) {
        Row row = position < shown.size() ? shown.get(position) : null;
        if (row == null) {
            return;
        }
        // Note rows go to noteClickListener; contact rows go to elementCallback with
        // OPEN_NOTE_ELEMENT.
        if (row.note != null) {
            if (noteClickListener != null) {
                noteClickListener.onNoteClick(row.note);
            }
        } else if (row.element != null && elementCallback != null) {
            elementCallback.onElementChanged(row.element, OPEN_NOTE_ELEMENT);
        }
    }

    /** As many list rows (48 dp) as fit the list, which shares the lower part of the screen with the pager. */
    private int getSectorCapacity() {
        // Capacity is 40% of the height divided by a 48 dp row, at least 3. At 2000 px high and
        // 144 px rows: 800 / 144 = 5. Without a size the height is 0, giving 3.
        Point size = sizeProvider != null ? sizeProvider.getSize() : null;
        int height = size != null ? size.y : 0;
        int rowHeight = ViewUtils.dpToPx(48f, activity);
        return Math.max(3, (int) (height * 0.4f) / Math.max(1, rowHeight));
    }

    private ArrayList<Row> loadRows(String desktop) {
        ArrayList<Row> rows = new ArrayList<>();
        int index = indexOf(desktop);
        Cursor cursor = null;
        try {
            // Notes desktops read undeleted notes, sorted by title ignoring case, with note_id
            // breaking ties.
            if (index >= 0 && DESKTOP_FILTERS[index] != null) {
                cursor = CommandQueue.query("SELECT note_id, kind, value, title, content, bg_color FROM notes WHERE deleted = 0"
                        + DESKTOP_FILTERS[index] + " ORDER BY title COLLATE NOCASE, note_id");
                while (cursor != null && cursor.moveToNext()) {
                    Row row = new Row();
                    row.note = new NoteRecord(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
                    // An empty title shows "Без названия" in the row, the chip range and the
                    // sector card.
                    row.title = StringUtils.isEmpty(row.note.title) ? "Без названия" : row.note.title;
                    // A note that NoteRecord.isOpenable accepts shows its value; any other shows
                    // the first line of its unescaped content.
                    row.text = NoteRecord.isOpenable(row.note.kind, row.note.value)
                            ? row.note.value : firstLine(StringUtils.unescape(cursor.getString(4)));
                    row.color = cursor.getString(5);
                    rows.add(row);
                }
            } else if (index >= 0) {
                // The contact desktop reads elements with a non-empty note and flag bit 1 clear,
                // sorted by name. Elements that findElement (id first, then type) cannot find are
                // skipped.
                cursor = CommandQueue.query("SELECT type, id, note FROM elements WHERE note IS NOT NULL AND note != ''"
                        + " AND (flags & 1) = 0 ORDER BY name COLLATE NOCASE");
                while (cursor != null && cursor.moveToNext()) {
                    AttachmentBase element = ContactRepository.findElement(cursor.getInt(1), cursor.getInt(0));
                    if (element == null) {
                        continue;
                    }
                    Row row = new Row();
                    row.element = element;
                    row.title = element.getDisplayName();
                    row.text = firstLine(cursor.getString(2));
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /** The first letters of a sector's first and last titles ("А – К"), or its number. */
    private static String getSectorRange(List<Row> rows, int index) {
        // An empty sector is labelled with its 1-based number.
        if (rows.isEmpty()) {
            return String.valueOf(index + 1);
        }
        String first = initial(rows.get(0).title);
        String last = initial(rows.get(rows.size() - 1).title);
        // Titles "Apple" to "Kiwi" give "A – K"; when both initials match, only one is shown.
        return first.equals(last) ? first : first + " – " + last;
    }

    private static String initial(String title) {
        String t = StringUtils.trim(title);
        // A null or blank title gives "?".
        return t == null || t.length() == 0 ? "?" : t.substring(0, 1).toUpperCase();
    }

    private static String firstLine(String text) {
        String t = text == null ? "" : text.trim();
        int eol = t.indexOf('\n');
        t = eol >= 0 ? t.substring(0, eol) : t;
        // Only text before the first newline is kept, then cut at 80 characters with "…": a
        // 100-character line shows 80 and the ellipsis.
        return t.length() > 80 ? t.substring(0, 80) + "…" : t;
    }

    private static int indexOf(String tag) {
        for (int i = 0; i < DESKTOP_TAGS.length; i++) {
            if (DESKTOP_TAGS[i].equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    /** Rows of the current sector. */
    private final class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions within the current sector.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.note_list_item_layout, parent, false);
            Row row = shown.get(position);
            TextView title = (TextView) view.findViewById(R.id.noteListItemTitle);
            TextView text = (TextView) view.findViewById(R.id.noteListItemText);
            title.setText(row.title);
            ViewUtils.applyCaptionTypeface(title);
            text.setText(row.text);
            ViewUtils.applySecondaryTypeface(text);
            // A missing colour leaves white; an unparsable one is logged and also leaves white.
            // The background is set every time, so a recycled row does not keep the old colour.
            int color = Color.WHITE;
            try {
                if (!StringUtils.isEmpty(row.color)) {
                    color = Color.parseColor(row.color);
                }
            } catch (IllegalArgumentException e) {
                AppLog.warn("NOTES", "bad note colour " + row.color);
            }
            view.setBackgroundColor(color);
            return view;
        }
    }

    /** A card per sector: its number, title range and the titles it holds. */
    private final class SectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.note_sector_page_layout, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ArrayList<Row> rows = sectors.get(position);
            TextView title = (TextView) holder.itemView.findViewById(R.id.noteSectorPageTitle);
            TextView range = (TextView) holder.itemView.findViewById(R.id.noteSectorPageRange);
            TextView notes = (TextView) holder.itemView.findViewById(R.id.noteSectorPageNotes);
            // E.g. "Сектор 2 из 5", counted from 1.
            title.setText(String.format("Сектор %d из %d", position + 1, sectors.size()));
            ViewUtils.applyCaptionTypeface(title);
            range.setText(rows.isEmpty() ? "" : getSectorRange(rows, position));
            StringBuilder list = new StringBuilder();
            for (Row row : rows) {
                list.append(list.length() > 0 ? "\n" : "").append(row.title);
            }
            notes.setText(rows.isEmpty() ? "Заметок нет" : list.toString());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a card selects its sector by the position captured when the card
                    // was bound.
                    selectSector(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return sectors.size();
        }
    }
}
