/*
 * Shows every mark of the user on the main menu by reusing ElementMarksController. The constructor
 * passes -1, null or empty values for the element-specific arguments and seeds the two filters.
 * bindViews copies the views into the base class's fields, installs the grouped adapter and then
 * runs setupViews. showMarks lets the base class fill its list, then rebuilds the per-element
 * groups. updateEmptyState shows either the flat list or the grouped list.
 */
package app.panels;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import adapters.MarkAdapter;
import app.adapters.Mark;
import app.contacts.BaseFragment;
import app.contacts.ui.ViewUtils;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

/**
 * The main menu's marks tab: every mark of the user (no folders, no quick add panel) with the
 * flag, reminder and favourite filters, text search and the "no marks" hint of the element marks
 * tab (ElementMarksController). View mode 1 shows one list; any other mode groups the marks by element in
 * the expandable list.
 */
public class MarksController extends ElementMarksController {

    private final int viewMode;
    private LinearLayout groupedLayout;
    private ExpandableListView groupedList;
    /**
     * One inner list per element, in the order that element first appears among the rows; each
     * holds at least one mark.
     */
    private final ArrayList<ArrayList<Mark>> groups = new ArrayList<>();
    private GroupedAdapter groupedAdapter;

    public MarksController(BaseActivity activity, BaseFragment fragment, int viewMode, boolean showActiveReminders, int colorFilter,
            int reminderFilter) {
        super(activity, fragment, -1, -1, -1, null, -1, showActiveReminders, "", 0, null, null, null, null, null);
        this.viewMode = viewMode;
        // Negative filter values become 0: a colorFilter of -1 is stored as 0.
        this.typeFilter = Math.max(0, colorFilter);
        this.statusFilter = Math.max(0, reminderFilter);
    }

    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmAnimationLayout,
            TextView alarmCountText, LinearLayout searchLayout, ImageView globalSearchButton, LinearLayout searchEditLayout,
            EditText searchText, LinearLayout searchRunLayout, ImageView searchRunButton, ImageView searchProgress,
            LinearLayout searchNavigationLayout, TextView searchNavigationText, ImageView searchNextButton, ImageView searchPrevButton,
            LinearLayout searchCloseLayout, ImageView searchCloseButton, LinearLayout dropFiltersLayout, ImageView dropFiltersImage,
            LinearLayout filterLayout, LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
            LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout searchOpenLayout,
            ImageView searchOpenButton, LinearLayout listLayout, ListView listView, LinearLayout groupedLayout,
            ExpandableListView groupedList, LinearLayout noMarksLayout, LinearLayout noMarksReminderLayout,
            TextView noMarksReminderMessage, TextView noMarksReminderHideButton, TextView noMarksCaption,
            LinearLayout preloaderLayout, ImageView preloaderImage, LinearLayout favoriteLayout, ImageView favoriteImage) {
        this.alarmsLayout = alarmsLayout;
        this.alarmImage = alarmImage;
        this.alarmCaption = alarmCaption;
        this.alarmCountText = alarmCountText;
        this.alarmAnimationLayout = alarmAnimationLayout;
        this.searchLayout = searchLayout;
        this.globalSearchButton = globalSearchButton;
        this.searchText = searchText;
        this.searchRunLayout = searchRunLayout;
        this.searchRunButton = searchRunButton;
        this.searchProgress = searchProgress;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.searchNextButton = searchNextButton;
        this.searchPrevButton = searchPrevButton;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseButton = searchCloseButton;
        this.dropFiltersLayout = dropFiltersLayout;
        this.dropFiltersImage = dropFiltersImage;
        this.filterLayout = filterLayout;
        this.colorFilter = colorFilter;
        this.colorFilterImage = colorFilterImage;
        this.reminderFilter = reminderFilter;
        this.reminderFilterImage = reminderFilterImage;
        this.searchOpenLayout = searchOpenLayout;
        this.searchOpenButton = searchOpenButton;
        this.listLayout = listLayout;
        this.listView = listView;
        this.groupedLayout = groupedLayout;
        this.groupedList = groupedList;
        this.noMarksLayout = noMarksLayout;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksReminderMessage = noMarksReminderMessage;
        this.noMarksReminderHideButton = noMarksReminderHideButton;
        this.noMarksCaption = noMarksCaption;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        this.favoriteLayout = favoriteLayout;
        this.favoriteImage = favoriteImage;
        // Without a grouped list no adapter is made, and isGrouped stays false whatever the view
        // mode.
        if (groupedList != null) {
            groupedAdapter = new GroupedAdapter();
            groupedList.setAdapter(groupedAdapter);
        }
        // Called last, so it runs with every view field set.
        setupViews();
    }

    public int getMarksViewMode() {
        return viewMode;
    }

    public int getColorFilterValue() {
        return typeFilter;
    }

    public int getReminderFilterValue() {
        return statusFilter;
    }

    /**
     * Grouped display needs both a mode other than 1 and a grouped list view.
     */
    private boolean isGrouped() {
        return viewMode != 1 && groupedList != null;
    }

    @Override
    protected void showMarks(ArrayList<Mark> rows, int scrollToId) {
        super.showMarks(rows, scrollToId);
        groups.clear();
        // The key is "ownerType:ownerId" and LinkedHashMap keeps first-seen order. Rows owned by
        // A, B, A give the groups [A: m1, m3] and [B: m2].
        LinkedHashMap<String, ArrayList<Mark>> byElement = new LinkedHashMap<>();
        for (Mark m : rows) {
            String key = m.ownerType + ":" + m.ownerId;
            ArrayList<Mark> group = byElement.get(key);
            if (group == null) {
                group = new ArrayList<>();
                byElement.put(key, group);
            }
            group.add(m);
        }
        groups.addAll(byElement.values());
        // Groups are rebuilt even in list mode, so switching modes needs no extra load.
        if (groupedAdapter != null) {
            groupedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void updateEmptyState() {
        super.updateEmptyState();
        // No marks hides both layouts; otherwise exactly one of them is visible.
        boolean empty = marks.isEmpty();
        if (listLayout != null) {
            listLayout.setVisibility(!empty && !isGrouped() ? View.VISIBLE : View.GONE);
        }
        if (groupedLayout != null) {
            groupedLayout.setVisibility(!empty && isGrouped() ? View.VISIBLE : View.GONE);
        }
    }

    /** The marks grouped by the element they are on; a child row is drawn like a list row. */
    private class GroupedAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions, and hasStableIds is false, so ids are not kept across
            // reloads.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are the marks' own ids.
            return groups.get(groupPosition).get(childPosition).id;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a TextView.
            TextView title = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            ArrayList<Mark> group = groups.get(groupPosition);
            // The caption is the first mark's element text and the group size, e.g. "Name (3)".
            // get(0) is always present because a group is only created together with its first
            // mark.
            title.setText(String.format("%s (%d)", group.get(0).getElementText(), group.size()));
            int pad = ViewUtils.dpToPx(8f, activity);
            // Left padding is five times the others: 40 dp against 8 dp.
            title.setPadding(pad * 5, pad, pad, pad);
            title.setTextColor(Color.BLACK);
            ViewUtils.setTextSize(title, ScreenMetrics.getBaseTextSize());
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            return title;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View row = convertView;
            // A row is inflated again when the recycled view has no MarkAdapter holder.
            if (row == null || !(row.getTag() instanceof MarkAdapter.ViewHolder)) {
                row = BaseActivity.getInflater(activity).inflate(R.layout.one_mark_row_layout, parent, false);
                row.setTag(MarkAdapter.createHolder(row));
            }
            final Mark mark = groups.get(groupPosition).get(childPosition);
            // The same listener is passed for both click slots of fillViewForMark.
            View.OnClickListener open = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMark(activity, mark, -1, -1, "all_marks_grouped:click", null);
                }
            };
            // The group, not the whole list, is passed with its size, so the row's position counts
            // within its element.
            MarkAdapter.fillViewForMark(activity, mark, (MarkAdapter.ViewHolder) row.getTag(), childPosition,
                    groups.get(groupPosition).size(), groups.get(groupPosition), open, open, null, null, null, MarksController.this,
                    fragment, true, true);
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
