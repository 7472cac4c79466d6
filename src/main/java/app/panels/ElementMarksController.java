/*
 * Supplies the drawable specs, titles and ordering used for marks, and runs a marks list for one
 * element or, with no element set, for all marks. The host constructs the controller, binds its
 * views with initViews, which runs setupViews and the first load, and then forwards lifecycle
 * calls, back presses, handler messages, permission results and picker results to it. Every change
 * of folder, filter, search text or data goes through loadMarks, or runSearch while searching, and
 * ends in showMarks, which refreshes the highlight, the counters, the empty state and the host's
 * reload callback. The filter fields, folderId, searchMode and highlightId are shared state that
 * each load reads. The quick add fields collect a flag, a reminder, text and pictures until
 * sendMark turns them into a new mark and resets them.
 */
package app.panels;

import android.app.Activity;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import adapters.MarkAdapter;
import app.adapters.Mark;
import app.adapters.SpinnerItem;
import app.adapters.SpinnerItemAdapter;
import app.contacts.BaseFragment;
import app.contacts.ui.AttachmentsBuilder;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ContextMenu;
import app.contacts.ui.ImagePickerUtils;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.ListStyles;
import app.contacts.ui.ReminderDialog;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.marks.MarksHelper;
import callbacks.ElementCallback;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;
import database.CommandTypes;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.GlobalSearchActivity;
import ru.talvovan.app_288000025707.MarkEditActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.CameraUtils;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;
import ru.talvovan.app_288000025707.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025707.utils.FlowLayout;
import text.StringUtils;

/**
 * Marks helpers and the marks tab of an element's page.
 *
 * <p>Statics: the pictures and names of flag types and reminder states (drawable specs for
 * ResourceUtils.getNamedDrawable), the filter counters' pictures, the marks order, and the
 * starts of the mark editor (request 3113) and of an element's marks folder.
 *
 * <p>An instance runs the marks tab of one element (elementType, elementId): its folders (the
 * root, 0, lists the element's folders), colour/reminder/favourite filters, text search with a
 * hand-off to the global search, the quick add panel (flag, reminder, text, pictures) and the
 * row menu (edit, delete, go to folder). Marks come from the local marks table.
 */
public class ElementMarksController implements View.OnClickListener {

    /** Request code of the mark editor; its result carries mark_edit_increment_id_param. */
    public static final int REQUEST_EDIT_MARK = 3113;

    /**
     * Request code of the gallery picker. onActivityResult accepts only this code and the
     * camera's, so it must stay different from CameraUtils.REQUEST_TAKE_PHOTO and from
     * REQUEST_EDIT_MARK, or editor results would be read as pictures.
     */
    private static final int REQUEST_GALLERY = 114;

    // ---------------------------------------------------------------- statics

    /**
     * Drawable name of the flag of a type, the colours the chat rows draw (MessageListAdapter):
     * 1 blue, 2 black, 3 yellow, 4 red, 5 green, else none.
     */
    private static String flagName(int type) {
        // Any type outside 1 to 5, including 0 and negative values, falls to the no-flag picture,
        // so a filter position that maps to 0 still gets a valid picture.
        switch (type) {
            case 1:
                return "vmg_atton_blue";
            case 2:
                return "vmg_atton_black";
            case 3:
                return "vmg_atton_yellow";
            case 4:
                return "vmg_atton_red";
            case 5:
                return "vmg_atton_green";
            default:
                return "vmg_mark_flag_none";
        }
    }

    /** The flag picture of a type; small gives it at half size. */
    public static String getFlagIcon(int type, boolean small) {
        // The spec is the drawable prefix and the name joined by ';'; the small form only appends
        // a suffix to the name, e.g. type 4 small gives "@drawable;vmg_atton_red_scale=2f".
        return "@drawable;" + flagName(type) + (small ? "_scale=2f" : "");
    }

    public static String getFlagTitle(int type) {
        // Switches on the same cases as flagName, so a flag's title and its picture agree for
        // every type, and unknown types get the no-flag title.
        switch (type) {
            case 1:
                return "Синий";
            case 2:
                return "Чёрный";
            case 3:
                return "Жёлтый";
            case 4:
                return "Красный";
            case 5:
                return "Зелёный";
            default:
                return "Без флажка";
        }
    }

    /** Reminder picture: set (coloured clock), not set (empty clock; grey ring when not enabled). */
    public static String getReminderIcon(boolean set, boolean enabled) {
        // A set reminder shows the coloured clock whatever enabled says; enabled only chooses
        // between the two unset pictures.
        if (set) {
            return "@drawable;vmg_clock_color";
        }
        return enabled ? "@drawable;vmg_clock_empty" : "@drawable;vmg_alarm_inactive";
    }

    /** Flag-filter picture of a type; type 0 means every type (allForNone) or no flag. */
    public static String getTypeDescriptor(int type, boolean allForNone) {
        // Type 0 with allForNone builds a composite of the types at picker positions 1 to 5
        // through buildTypeDescriptor; every other case, including type 0 without the flag,
        // returns a single flag picture.
        if (type == 0 && allForNone) {
            ArrayList<Integer> all = new ArrayList<>();
            for (int i = 1; i < 6; i++) {
                all.add(MarksHelper.getRemindTypeAt(i));
            }
            return buildTypeDescriptor(all);
        }
        return getFlagIcon(type, false);
    }

    /** Flag-filter name of a type; 0 is "every mark". */
    public static String getTypeName(int type) {
        return type == 0 ? "Все пометки" : getFlagTitle(type);
    }

    /** A picture of the flags present in types (0 entries ignored), small flags in picker order. */
    public static String buildTypeDescriptor(ArrayList<Integer> types) {
        // Starts from an empty base picture and layers one scaled flag on it for each type that is
        // present.
        StringBuilder sb = new StringBuilder("@drawable;vmg_empty");
        int placed = 0;
        // Walks picker positions 1 to 5 instead of the given list, so the layering follows picker
        // order and a type listed twice adds its flag only once.
        for (int i = 1; i < 6; i++) {
            int type = MarksHelper.getRemindTypeAt(i);
            if (types == null || !types.contains(type)) {
                continue;
            }
            // Flags sit on a three-column grid by percentage offsets: the first flag placed gets
            // 0%/0%, the third 200%/0%, and the fourth wraps to 0%/100%. Locale.US keeps the
            // digits ASCII, and %% writes a literal percent sign.
            sb.append(';').append(flagName(type)).append(String.format(Locale.US, "_scale=3f*ALIGN=TL|offsetx=%d%%|offsety=%d%%",
                    (placed % 3) * 100, (placed / 3) * 100));
            placed++;
        }
        // When nothing was placed (a null or empty list, or only types outside the picker) the
        // plain no-flag picture is returned instead of the empty base.
        return placed == 0 ? getFlagIcon(0, false) : sb.toString();
    }

    /** Status-filter picture: a due reminder (2) in the list gives the alarm, a pending one (1) the clock. */
    public static String buildStatusDescriptor(ArrayList<Integer> states) {
        // A due entry wins over a pending one. A null list gives the empty clock, because the set
        // argument is then false.
        if (states != null && states.contains(2)) {
            return "@drawable;vmg_alarm";
        }
        return getReminderIcon(states != null && states.contains(1), true);
    }

    /** Marks order: folders first (by title), then the newest marks first (a mark keeps its place when edited). */
    public static class MarkComparator implements Comparator<Mark> {
        @Override
        public int compare(Mark a, Mark b) {
            // Folders sort before marks whatever their ids.
            if (a.isFolder != b.isFolder) {
                return a.isFolder ? -1 : 1;
            }
            if (a.isFolder) {
                // Folder titles compare case-insensitively, and a null title counts as empty, so
                // it sorts before any named folder.
                return StringUtils.orDefault(a.text, "").compareToIgnoreCase(StringUtils.orDefault(b.text, ""));
            }
            // Marks compare by local id in reverse order: ids 9 and 5 put 9 first. Editing keeps
            // the id, which is why an edited mark keeps its place.
            return Integer.compare(b.id, a.id);
        }
    }

    /** Opens the mark in the editor (account: the mark's account, -1 any); search is found in its text. */
    public static void openMark(BaseActivity activity, Mark mark, int folderId, int accountId, String tag, String searchText) {
        // A null mark opens nothing. The result of startEditor is dropped, so a mark without a row
        // also opens nothing, without a message.
        if (mark == null) {
            return;
        }
        // startEditor takes the account before the folder. The shown folder is passed as the
        // fallback for a row that has no folder column.
        startEditor(activity, mark.id, accountId, folderId, searchText, tag);
    }

    /** Opens the mark of the element in the editor. */
    public static void editMark(BaseActivity activity, Mark mark, AttachmentBase element, String tag) {
        if (mark == null) {
            return;
        }
        // No account filter and no fallback folder (-1 for both), and no search text. The element
        // is appended to the tag only for the action log.
        startEditor(activity, mark.id, -1, -1, null, tag + (element != null ? " e=" + element : ""));
    }

    /** Opens the element's marks tab at the folder that holds the mark. */
    public static void openMarkFolder(BaseActivity activity, Mark mark) {
        if (mark == null || mark.attachment == null) {
            return;
        }
        // The folder is read from the table by local id instead of mark.folderId, so a mark moved
        // since the list was loaded opens at the folder it is in now.
        int folder = ContactRepository.queryInt("SELECT MRK_FOLDER_ID FROM marks WHERE MRK_INC_ID = ?", mark.id);
        BaseActivity.openFolder(activity, mark.attachment, folder, false);
    }

    private static int intColumn(Cursor c, String name, int def) {
        // Looked up by name because not every query returns this column. A missing column (index
        // -1) or a NULL value gives def, e.g. a row without MRK_FOLDER_ID gives the caller's
        // fallback folder.
        int i = c.getColumnIndex(name);
        return i >= 0 && !c.isNull(i) ? c.getInt(i) : def;
    }

    private static String stringColumn(Cursor c, String name) {
        // Same rule with "" as the fallback; it is used for the optional periodic alarm code.
        int i = c.getColumnIndex(name);
        return i >= 0 && !c.isNull(i) ? c.getString(i) : "";
    }

    /** Reads the mark's row and starts MarkEditActivity for result 3113; false when there is no such mark. */
    private static boolean startEditor(BaseActivity activity, int incId, int accountId, int defaultFolder, String searchText, String tag) {
        // A missing activity or a non-positive local id opens nothing and reports false.
        if (activity == null || incId <= 0) {
            return false;
        }
        Intent intent = new Intent(activity, MarkEditActivity.class);
        // Reads the row with the given account filter. The fixed column indexes below follow the
        // column order of selectMark, so any change to that query shifts every index here.
        Cursor c = CommandQueue.query(CommandTypes.MarksQueries.selectMark(incId, accountId, -1));
        try {
            // An empty result or a negative value in column 10 counts as no mark, and the editor
            // is not started. The finally block still closes the cursor on this early return.
            if (!c.moveToFirst() || c.getInt(10) < 0) {
                return false;
            }
            BundleUtils.putInt(intent, "mark_increment_id", incId);
            BundleUtils.putInt(intent, "mark_ser_id", c.getInt(0));
            BundleUtils.putInt(intent, "mark_num_id", c.getInt(1));
            // Built from columns 5 and 4, the mark's own owner, which is not always the element of
            // the tab that opened it.
            BundleUtils.putString(intent, "bundle_param_element", AttachmentBase.formatElementKey(c.getInt(5), c.getInt(4)));
            BundleUtils.putInt(intent, "mark_flag", c.getInt(11));
            BundleUtils.putInt(intent, "mark_reminder", c.getInt(12));
            BundleUtils.putString(intent, "mark_periodic_reminder", stringColumn(c, "MRK_ALARM_CODE"));
            BundleUtils.putInt(intent, "mark_date_modify", c.getInt(8));
            BundleUtils.putString(intent, "mark_text", c.isNull(13) ? "" : c.getString(13));
            // Without a folder column the caller's fallback is sent instead: the shown folder from
            // openMark, or -1 from editMark.
            BundleUtils.putInt(intent, "mark_folder_id", intColumn(c, "MRK_FOLDER_ID", defaultFolder));
        } finally {
            c.close();
        }
        // Search text is added only when it is non-empty, so outside search mode the editor gets
        // no text to find.
        if (searchText != null && searchText.length() > 0) {
            BundleUtils.putString(intent, "mark_search_text", searchText);
        }
        BaseActivity.logAction(String.format(Locale.US, "%s>openMark %d (%s)", activity.getScreenKey(), incId, tag));
        // Started from the activity with REQUEST_EDIT_MARK. This controller's own onActivityResult
        // ignores that code, so the activity has to handle the editor's result.
        activity.startActivityForResult(intent, REQUEST_EDIT_MARK);
        return true;
    }

    /** A marks row of the marks table as a list item. */
    static Mark markFromCursor(Cursor c) {
        // The owner is looked up in the repository from columns 4 and 5, once for every row read,
        // during both list loads and searches.
        AttachmentBase owner = ContactRepository.findElement(c.getInt(4), c.getInt(5));
        // NULL text becomes an empty string, and a row without MRK_FOLDER_ID is placed in the root
        // folder, 0.
        return new Mark(owner, c.getInt(2), c.isNull(13) ? "" : c.getString(13), c.getInt(11), c.getInt(12), c.getInt(10),
                c.getInt(7), c.getInt(8), intColumn(c, "MRK_FOLDER_ID", 0), c.getInt(14), false, false, c.getInt(0), c.getInt(1));
    }

    // ---------------------------------------------------------------- element marks tab

    /** Asks the host to request the storage permission (its request code comes back). */
    public interface PermissionRequester {
        /**
         * After asking, the host must pass the outcome to onRequestPermissionsResult with the code
         * given to the constructor. Otherwise the gallery is never opened.
         */
        void requestPermission();
    }

    /** The tab's counts changed (the host refreshes its tab caption). */
    public interface ReloadCallback {
        void onReload();
    }

    /**
     * Gives the width and height used to place the attach menu. Without a provider, the activity's
     * screen size is used.
     */
    public interface PointProvider {
        Point getPoint();
    }

    /** An element picture in a row was tapped. */
    public interface ElementSelectListener {
        void onElementSelected(int elementType, int elementId);
    }

    /**
     * Together with elementId this picks the element. A type of -1 or an id of 0 or below switches
     * the controller to all marks (see hasElement).
     */
    public int elementType;
    public int elementId;
    /** Folder shown: 0 (or below) the root. */
    public int folderId;

    protected final BaseActivity activity;
    protected final BaseFragment fragment;
    /**
     * Server key pair of a mark to reveal at start. It is read only when startIncrementId is not
     * positive.
     */
    private final DebugLog.IdPair startMark;
    /**
     * Local id of a mark to reveal at start. It is set to -1 once used, so only the first setup
     * reveals it.
     */
    private int startIncrementId;
    /**
     * Asks to start on the due-reminder filter. It takes effect only while countDue finds at least
     * one due mark.
     */
    private boolean tryOpenReminder;
    /**
     * Text to open the search with. It is applied at the end of setupViews, or at once by
     * setSearchString after start.
     */
    private String searchString;
    private final int permissionRequestCode;
    private final ElementCallback elementCallback;
    private final PermissionRequester permissionRequester;
    private final ReloadCallback reloadCallback;
    private final PointProvider pointProvider;
    private final ElementSelectListener elementSelectListener;

    protected LinearLayout alarmsLayout;
    protected ImageView alarmImage;
    protected TextView alarmCaption;
    protected TextView alarmCountText;
    protected RelativeLayout alarmAnimationLayout;
    protected LinearLayout filterLayout;
    protected LinearLayout dropFiltersLayout;
    protected ImageView dropFiltersImage;
    protected Spinner colorFilter;
    protected ImageView colorFilterImage;
    protected Spinner reminderFilter;
    protected ImageView reminderFilterImage;
    protected LinearLayout searchOpenLayout;
    protected ImageView searchOpenButton;
    protected LinearLayout searchLayout;
    protected ImageView globalSearchButton;
    protected EditText searchText;
    protected ImageView searchProgress;
    protected LinearLayout searchRunLayout;
    protected ImageView searchRunButton;
    protected LinearLayout searchNavigationLayout;
    protected TextView searchNavigationText;
    protected ImageView searchNextButton;
    protected ImageView searchPrevButton;
    protected LinearLayout searchCloseLayout;
    protected ImageView searchCloseButton;
    protected View noMarksLayout;
    protected LinearLayout noMarksReminderLayout;
    protected TextView noMarksReminderMessage;
    protected TextView noMarksReminderHideButton;
    protected TextView noMarksCaption;
    protected LinearLayout noMarksAddLayout;
    protected TextView noMarksAddText;
    protected LinearLayout listLayout;
    protected LinearLayout upFolderLayout;
    protected LinearLayout copyCutLayout;
    protected ListView listView;
    protected LinearLayout sendPanel;
    protected ImageButton flagButton;
    protected ImageButton reminderButton;
    protected EditTextWithKeyPrelistener markText;
    protected ImageView attachButton;
    protected LinearLayout sendLayout;
    protected ImageView sendButton;
    protected TextView sendReminderText;
    protected ScrollView attachmentsScroll;
    protected FlowLayout attachmentsPanel;
    protected ImageView addMarkImage;
    protected LinearLayout preloaderLayout;
    protected ImageView preloaderImage;
    protected LinearLayout favoriteLayout;
    protected ImageView favoriteImage;

    /**
     * Backing list shared with the adapter. showMarks clears and refills it in place, so the
     * adapter keeps its reference and only needs notifyDataSetChanged.
     */
    protected final ArrayList<Mark> marks = new ArrayList<>();
    protected MarkAdapter adapter;
    /** Flag filter: a position of the type picker (0 every type). */
    protected int typeFilter;
    /** Reminder filter: 0 all, 1 reminder set (ahead), 2 reminder due. */
    protected int statusFilter;
    protected boolean favoritesOnly;
    /**
     * While true, every reload runs the text search instead of the folder and filter query.
     */
    private boolean searchMode;
    /**
     * Index in marks of the current hit shown in the navigation, -1 when there are no hits.
     */
    private int searchPosition = -1;
    /** The mark shown highlighted (the one just opened, edited or added), -1 none. */
    private int highlightId = -1;
    /**
     * Raised while applyFilterViews sets the pickers, so their selection listeners skip the extra
     * reload.
     */
    private boolean suppressSelection;
    /**
     * Set at the end of setup. Setters, onResume, visibility changes and messages act only after
     * it is set, because before that the views may not be bound.
     */
    private boolean started;
    /**
     * Flag type picked in the quick panel, 0 for no flag; it is reset after each created mark.
     */
    private int newMarkType;
    /**
     * Reminder time for the new mark, 0 for none. setNewReminder is always called with either a
     * time or a code, never both.
     */
    private int newMarkReminder;
    private String newMarkAlarmCode;
    /**
     * Picked pictures keyed by Uri or Bitmap, each with its content type. Insertion order keeps
     * the previews in order, and a key picked twice is added once.
     */
    private final LinkedHashMap<Object, String> newMarkImages = new LinkedHashMap<>();

    public ElementMarksController(BaseActivity activity, BaseFragment fragment, int elementId, int elementType, int folderId,
            DebugLog.IdPair startMark, int startIncrementId, boolean tryOpenReminder, String searchString,
            int permissionRequestCode, ElementCallback elementCallback, PermissionRequester permissionRequester,
            ReloadCallback reloadCallback, PointProvider pointProvider, ElementSelectListener elementSelectListener) {
        // Only stores its arguments; nothing is queried or shown until initViews binds the views.
        this.activity = activity;
        this.fragment = fragment;
        this.elementId = elementId;
        this.elementType = elementType;
        this.folderId = folderId;
        this.startMark = startMark;
        this.startIncrementId = startIncrementId;
        this.tryOpenReminder = tryOpenReminder;
        this.searchString = searchString;
        this.permissionRequestCode = permissionRequestCode;
        this.elementCallback = elementCallback;
        this.permissionRequester = permissionRequester;
        this.reloadCallback = reloadCallback;
        this.pointProvider = pointProvider;
        this.elementSelectListener = elementSelectListener;
    }

    /** Whether the tab shows one element's marks (else every mark, without folders). */
    protected boolean hasElement() {
        // Without an element the queries get no element condition, and no folders, quick add
        // panel, add link or folder dialog are offered.
        return elementType != -1 && elementId > 0;
    }

    public AttachmentBase getElement() {
        // Looked up again on every call; the result is not kept.
        return hasElement() ? ContactRepository.findElement(elementId, elementType) : null;
    }

    public int getCurrentFolderId() {
        return folderId;
    }

    public void setTryOpenReminder(boolean tryOpenReminder) {
        this.tryOpenReminder = tryOpenReminder;
        // Before start the flag is only stored and setupViews applies it. After start it switches
        // to the due filter only when a due mark exists; false leaves the current filter as it is.
        if (tryOpenReminder && started && countDue() > 0) {
            setStatusFilter(2);
        }
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
        // After start only non-empty text opens the search. Null or empty text leaves the current
        // search state as it is.
        if (started && searchString != null && searchString.length() > 0) {
            openSearch(searchString);
        }
    }

    public void initViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmAnimationLayout,
            TextView alarmCountText, LinearLayout baseLayout, LinearLayout filterLayout, LinearLayout dropFiltersLayout,
            ImageView dropFiltersImage, LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
            LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout searchOpenLayout,
            ImageView searchOpenButton, LinearLayout searchLayout, ImageView globalSearchButton, LinearLayout searchEditLayout,
            EditText searchText, ImageView searchProgress, LinearLayout searchRunLayout, ImageView searchRunButton,
            LinearLayout searchNavigationLayout, TextView searchNavigationText, ImageView searchNextButton, ImageView searchPrevButton,
            LinearLayout searchCloseLayout, ImageView searchCloseButton, ScrollView noMarksScroll, LinearLayout noMarksTotalLayout,
            LinearLayout noMarksCaptionTopLayout, LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage,
            TextView noMarksReminderHideButton, TextView noMarksCaption, LinearLayout noMarksAddLayout, TextView noMarksAddText,
            LinearLayout noMarksBottomLayout, TextView noMarksCaptionInvisible, LinearLayout listLayout, LinearLayout upFolderLayout,
            LinearLayout copyCutLayout, ListView listView, LinearLayout sendPanel, Spinner anchorSpinner, ImageButton flagButton,
            ImageButton reminderButton, LinearLayout markTextLayout, EditTextWithKeyPrelistener markText, ImageView attachButton,
            LinearLayout sendLayout, ImageView sendButton, TextView sendReminderText, ScrollView attachmentsScroll,
            FlowLayout attachmentsPanel, View unused, ImageView addMarkImage, LinearLayout preloaderLayout, ImageView preloaderImage,
            LinearLayout favoriteLayout, ImageView favoriteImage) {
        // Any of these views may be null. hide, show and listen skip null views, and the other
        // uses check for null too, so a layout can leave views out.
        this.alarmsLayout = alarmsLayout;
        this.alarmImage = alarmImage;
        this.alarmCaption = alarmCaption;
        this.alarmCountText = alarmCountText;
        this.alarmAnimationLayout = alarmAnimationLayout;
        this.filterLayout = filterLayout;
        this.dropFiltersLayout = dropFiltersLayout;
        this.dropFiltersImage = dropFiltersImage;
        this.colorFilter = colorFilter;
        this.colorFilterImage = colorFilterImage;
        this.reminderFilter = reminderFilter;
        this.reminderFilterImage = reminderFilterImage;
        this.searchOpenLayout = searchOpenLayout;
        this.searchOpenButton = searchOpenButton;
        this.searchLayout = searchLayout;
        this.globalSearchButton = globalSearchButton;
        this.searchText = searchText;
        this.searchProgress = searchProgress;
        this.searchRunLayout = searchRunLayout;
        this.searchRunButton = searchRunButton;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.searchNextButton = searchNextButton;
        this.searchPrevButton = searchPrevButton;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseButton = searchCloseButton;
        this.noMarksLayout = noMarksScroll;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksReminderMessage = noMarksReminderMessage;
        this.noMarksReminderHideButton = noMarksReminderHideButton;
        this.noMarksCaption = noMarksCaption;
        this.noMarksAddLayout = noMarksAddLayout;
        this.noMarksAddText = noMarksAddText;
        this.listLayout = listLayout;
        this.upFolderLayout = upFolderLayout;
        this.copyCutLayout = copyCutLayout;
        this.listView = listView;
        this.sendPanel = sendPanel;
        this.flagButton = flagButton;
        this.reminderButton = reminderButton;
        this.markText = markText;
        this.attachButton = attachButton;
        this.sendLayout = sendLayout;
        this.sendButton = sendButton;
        this.sendReminderText = sendReminderText;
        this.attachmentsScroll = attachmentsScroll;
        this.attachmentsPanel = attachmentsPanel;
        this.addMarkImage = addMarkImage;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        this.favoriteLayout = favoriteLayout;
        this.favoriteImage = favoriteImage;
        hide(anchorSpinner);
        hide(noMarksCaptionInvisible);
        // setupViews runs the first load, so initViews must come after construction and after
        // every view it takes is ready.
        setupViews();
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private static void listen(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /** Sets the views up once they are bound and shows the marks. */
    protected void setupViews() {
        // The preloader starts hidden; loadMarks shows it only while a query runs.
        hide(preloaderLayout);
        BaseActivity.initPreloader(preloaderImage);
        hide(copyCutLayout);
        hide(searchProgress);
        // The search bar stays hidden until openSearch shows it and hides the filters in its
        // place.
        show(searchLayout, false);
        if (listView != null) {
            ListStyles.apply(listView, activity, true);
            listView.setDivider(null);
            // The adapter shares marks and uses this controller as the click listener of the row
            // menu buttons. The first action handles a tap on the row, the second a tap on the
            // row's element picture.
            adapter = new MarkAdapter(activity, marks, this, new MarkAdapter.MarkActionListener() {
                @Override
                public void onAction(Mark mark) {
                    openRow(mark);
                }
            }, new MarkAdapter.MarkActionListener() {
                @Override
                public void onAction(Mark mark) {
                    selectElement(mark);
                }
            }, null, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press is routed to onClick with the row's own menu button, so it
                    // opens the same menu with the Mark taken from that button's tag.
                    View menu = view != null ? view.findViewById(R.id.oneMarkMenuBtn) : null;
                    if (menu != null) {
                        ElementMarksController.this.onClick(menu);
                    }
                    return true;
                }
            }, null, fragment, true);
            listView.setAdapter(adapter);
        }
        // Pickers, search and panel listeners are wired before the first load, which then sets the
        // pickers through applyFilterViews while suppressSelection is raised.
        setupFilters();
        setupSearch();
        setupSendPanel();
        listen(alarmsLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the alarms strip switches to the due filter and reloads.
                setStatusFilter(2);
            }
        });
        listen(upFolderLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up row goes straight to the root, because folders are listed only at the
                // root, so they are never nested.
                openFolder(0);
            }
        });
        if (noMarksReminderMessage != null) {
            noMarksReminderMessage.setText(StringUtils.getString(activity, R.string.no_marks_description_text));
        }
        if (noMarksReminderHideButton != null) {
            noMarksReminderHideButton.setText("Я понял, больше не показывать");
            noMarksReminderHideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(noMarksReminderLayout);
                    // Stored as "hide"; updateEmptyState reads this value and shows the hint only
                    // while it is still "show".
                    IniPreferences.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
                }
            });
        }
        if (noMarksAddText != null) {
            noMarksAddText.setText("Добавить пометку");
        }
        listen(noMarksAddLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendPanel();
            }
        });
        if (elementCallback != null && getElement() != null) {
            // Tells the host which element is shown before the first load.
            elementCallback.onElementChanged(getElement(), 3);
        }
        // Raised before the load, so any reload started from here on is no longer ignored.
        started = true;
        if (tryOpenReminder && countDue() > 0) {
            // Set directly instead of through setStatusFilter, which would reload before the start
            // mark is handled.
            statusFilter = 2;
        }
        applyFilterViews();
        int start = findStartMark();
        // A start mark replaces the plain reload: changeFiltersForMarkToBeVisible loads the list
        // itself with the mark highlighted. On the first setup marks is still empty, so it reads
        // the mark's row and, when the mark exists, clears the filters and moves to its folder.
        if (start > 0) {
            startIncrementId = -1;
            changeFiltersForMarkToBeVisible(start);
        } else {
            reload();
        }
        // The search opens after the load and replaces the list with its hits.
        if (searchString != null && searchString.length() > 0) {
            openSearch(searchString);
        }
    }

    private void setupFilters() {
        if (colorFilter != null) {
            ArrayList<SpinnerItem> items = new ArrayList<>();
            // Six positions, 0 to 5. The selected position becomes typeFilter, and loadMarks maps
            // it back to a type with getRemindTypeAt.
            for (int i = 0; i < 6; i++) {
                int type = MarksHelper.getRemindTypeAt(i);
                String icon = getTypeDescriptor(type, true);
                items.add(new SpinnerItem(getTypeName(type), icon, false, icon, false));
            }
            colorFilter.setAdapter(new SpinnerItemAdapter(activity, items, activity));
            colorFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores changes made by applyFilterViews and reselection of the current
                    // position, so each real change reloads exactly once.
                    if (!suppressSelection && position != typeFilter) {
                        typeFilter = position;
                        applyFilterViews();
                        reload();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        if (reminderFilter != null) {
            ArrayList<SpinnerItem> items = new ArrayList<>();
            // The three items sit at positions 0, 1 and 2, matching the statusFilter values, so
            // the position is stored as is.
            items.add(new SpinnerItem("Все", getReminderIcon(false, true), false, getReminderIcon(false, true), false));
            items.add(new SpinnerItem("Установлен", getReminderIcon(true, true), false, getReminderIcon(true, true), false));
            items.add(new SpinnerItem("Активен", getReminderIcon(true, true), true, getReminderIcon(true, true), true));
            reminderFilter.setAdapter(new SpinnerItemAdapter(activity, items, activity));
            reminderFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!suppressSelection && position != statusFilter) {
                        statusFilter = position;
                        applyFilterViews();
                        reload();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        listen(colorFilterImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the filter picture opens the picker's drop-down list.
                if (colorFilter != null) {
                    colorFilter.performClick();
                }
            }
        });
        listen(reminderFilterImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reminderFilter != null) {
                    reminderFilter.performClick();
                }
            }
        });
        // Both the drop-filters area and its image clear all three filters and reload.
        View.OnClickListener drop = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilters();
            }
        };
        listen(dropFiltersLayout, drop);
        listen(dropFiltersImage, drop);
        if (dropFiltersImage != null) {
            dropFiltersImage.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_app_close"));
        }
        View.OnClickListener favorites = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourites filter, updates the star picture and reloads.
                favoritesOnly = !favoritesOnly;
                applyFilterViews();
                reload();
            }
        };
        listen(favoriteLayout, favorites);
        listen(favoriteImage, favorites);
    }

    /** Shows the filter values in the pickers (without reloading) and the drop-filters button. */
    protected void applyFilterViews() {
        // The finally block lowers the flag even if setting a selection throws, so the listeners
        // do not stay muted.
        suppressSelection = true;
        try {
            // A value beyond the picker's items leaves the picker unchanged, but the value is
            // still used in the query.
            if (colorFilter != null && colorFilter.getAdapter() != null && typeFilter < colorFilter.getAdapter().getCount()) {
                colorFilter.setSelection(typeFilter, false);
            }
            if (reminderFilter != null && reminderFilter.getAdapter() != null && statusFilter < reminderFilter.getAdapter().getCount()) {
                reminderFilter.setSelection(statusFilter, false);
            }
        } finally {
            suppressSelection = false;
        }
        if (favoriteImage != null) {
            favoriteImage.setImageDrawable(ResourceUtils.getNamedDrawable(favoritesOnly
                    ? "@drawable;vmg_marks_favorite_star_enabled" : "@drawable;vmg_marks_favorite_star"));
        }
        show(dropFiltersLayout, hasActiveFilter());
    }

    protected boolean hasActiveFilter() {
        // Any one of the three counts. An active filter also turns off folder view in loadMarks,
        // so matches come from all folders.
        return typeFilter > 0 || statusFilter > 0 || favoritesOnly;
    }

    public void clearFilters() {
        typeFilter = 0;
        statusFilter = 0;
        favoritesOnly = false;
        applyFilterViews();
        reload();
    }

    private void setStatusFilter(int status) {
        statusFilter = status;
        applyFilterViews();
        reload();
    }

    // ---------------------------------------------------------------- loading

    private String elementCondition(ArrayList<Object> args) {
        StringBuilder where = new StringBuilder();
        // Appends the element's two parameters in the same order as the placeholders. Callers add
        // their own parameters afterwards, because binding is by position.
        if (hasElement()) {
            where.append(" AND MRK_ATT_TYPE = ? AND MRK_ATT_ID = ?");
            args.add(elementType);
            args.add(elementId);
        }
        return where.toString();
    }

    /** Marks due now (reminder passed) of the element, or of every element. */
    protected int countDue() {
        ArrayList<Object> args = new ArrayList<>();
        String where = elementCondition(args);
        // Reminder times are compared in whole seconds, so the current time is divided by 1000.
        args.add(System.currentTimeMillis() / 1000L);
        // Rows with a negative status and marks without a reminder are left out. A reminder at or
        // before now counts, e.g. MRK_REMIND 1000 with the current time 1000 is due.
        return ContactRepository.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_STATUS >= 0 AND MRK_REMIND > 0" + where
                + " AND MRK_REMIND <= ?", args.toArray());
    }

    /** Reads the marks of the shown folder (or every folder while a filter is on) again. */
    public void reload() {
        loadMarks(-1);
    }

    protected void loadMarks(int scrollToId) {
        // While searching the search runs instead, and scrollToId is dropped.
        if (searchMode) {
            runSearch();
            return;
        }
        show(preloaderLayout, true);
        ArrayList<Mark> rows = new ArrayList<>();
        // Folders are used only for an element with no filter on; otherwise the list is flat
        // across all folders.
        boolean inFolders = hasElement() && !hasActiveFilter();
        // A negative folder id is treated as the root, 0.
        int shownFolder = folderId > 0 ? folderId : 0;
        if (inFolders && shownFolder == 0) {
            // Only the root lists the element's folders, sorted by title in SQL. Each folder_id
            // becomes a row that holds its title and id.
            Cursor f = CommandQueue.query("SELECT folder_id, title FROM mark_folders WHERE type = ? AND id = ? ORDER BY title",
                    elementType, elementId);
            try {
                while (f.moveToNext()) {
                    rows.add(new Mark(getElement(), f.getInt(0), f.isNull(1) ? "" : f.getString(1), 0, 0, 0, 0, 0, f.getInt(0), 0,
                            false, true, 0, 0));
                }
            } finally {
                f.close();
            }
        }
        ArrayList<Object> args = new ArrayList<>();
        // The base query is wrapped in a subquery with "WHERE 1 = 1", so each condition below can
        // be appended as a plain " AND ...".
        StringBuilder sql = new StringBuilder("SELECT * FROM (").append(CommandTypes.MarksQueries.selectMarks(-1, -1,
                MarksHelper.getRemindTypeAt(typeFilter), statusFilter, true)).append(") WHERE 1 = 1");
        // Element parameters are bound before the folder parameter, in the order their
        // placeholders appear.
        sql.append(elementCondition(args));
        if (inFolders) {
            sql.append(" AND MRK_FOLDER_ID = ?");
            args.add(shownFolder);
        }
        if (favoritesOnly) {
            sql.append(" AND MRK_FAVORITE = 1");
        }
        ArrayList<Mark> found = new ArrayList<>();
        Cursor c = CommandQueue.query(sql.toString(), args.toArray());
        try {
            while (c.moveToNext()) {
                found.add(markFromCursor(c));
            }
        } finally {
            c.close();
        }
        // Only the marks are sorted. The folder rows were added earlier, so they stay first in
        // their SQL order.
        java.util.Collections.sort(found, new MarkComparator());
        rows.addAll(found);
        showMarks(rows, scrollToId);
        // The up row shows only inside a folder in folder view.
        show(upFolderLayout, inFolders && shownFolder > 0);
        show(preloaderLayout, false);
    }

    /**
     * Puts the rows in the list, scrolls to scrollToId (which becomes the highlighted mark), and
     * updates the counters and the empty state.
     */
    protected void showMarks(ArrayList<Mark> rows, int scrollToId) {
        marks.clear();
        marks.addAll(rows);
        // A positive id replaces the highlight. With -1 the previous highlight is kept, so after
        // sendMark loads id 42, later reloads still highlight 42 but do not scroll.
        if (scrollToId > 0) {
            highlightId = scrollToId;
        }
        int target = -1;
        // Only a non-folder row with the highlighted id is flagged. The list scrolls only when
        // that id was also asked for in this call.
        for (int i = 0; i < marks.size(); i++) {
            Mark m = marks.get(i);
            m.isUpdated = !m.isFolder && m.id == highlightId;
            if (m.isUpdated && m.id == scrollToId) {
                target = i;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (target >= 0 && listView != null) {
            listView.setSelection(target);
        }
        // Counters, empty state and the host callback are refreshed on every load, search
        // included.
        updateAlarms();
        updateEmptyState();
        if (reloadCallback != null) {
            reloadCallback.onReload();
        }
    }

    private void updateAlarms() {
        int due = countDue();
        show(alarmsLayout, due > 0);
        // With no due mark the strip is hidden and its views are left as they are.
        if (due <= 0) {
            return;
        }
        if (alarmCaption != null) {
            alarmCaption.setText("Сработавшие напоминания");
        }
        if (alarmCountText != null) {
            alarmCountText.setText(String.valueOf(due));
            // the count stands on a badge, as in the contacts' alarm strip
            alarmCountText.setTextColor(BaseActivity.badgeTextColor);
            app.contacts.ui.DrawableUtils.setBackground(alarmAnimationLayout, new drawables.BadgeDrawables.SolidBadge(BaseActivity.badgeColor));
            BaseActivity.resizeBadge(alarmAnimationLayout, alarmCountText, false);
        }
        if (alarmImage != null) {
            alarmImage.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_clock_color"));
        }
    }

    protected void updateEmptyState() {
        boolean empty = marks.isEmpty();
        // The list area stays visible when it is empty inside a folder that has the up row, so the
        // user can still go back up.
        show(listLayout, !empty || (upFolderLayout != null && folderId > 0));
        show(listView, !empty);
        show(noMarksLayout, empty);
        if (!empty) {
            return;
        }
        // Outside search, an empty result under a filter makes the caption a link that clears all
        // filters. Otherwise its listener is removed.
        boolean resetHint = hasActiveFilter() && !searchMode;
        if (noMarksCaption != null) {
            noMarksCaption.setText(resetHint ? "Нет пометок\r\n(сбросить фильтры)" : "Нет пометок");
            noMarksCaption.setOnClickListener(resetHint ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFilters();
                }
            } : null);
        }
        // The hint needs the preference still set to "show" and a total mark count of zero, not
        // only an empty folder.
        boolean showHint = IniPreferences.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true).equals("show")
                && CommandTypes.MarksQueries.countMarks() == 0;
        show(noMarksReminderLayout, showHint);
        // The add link is shown only when a mark can be added to an element.
        show(noMarksAddLayout, hasElement());
    }

    /** Shows the folder (0 the root). */
    public void openFolder(int folder) {
        // Filters are kept. While one is active, loadMarks ignores the folder until the filters
        // are cleared.
        folderId = folder;
        reload();
    }

    /**
     * Makes the mark visible after an edit: drops the filters (and moves to its folder) when they
     * hide it, then shows it highlighted.
     */
    public void changeFiltersForMarkToBeVisible(int markId) {
        if (markId <= 0) {
            return;
        }
        boolean visible = false;
        // Visible means the mark is already among the loaded rows, not matched by the current
        // query.
        for (Mark m : marks) {
            if (!m.isFolder && m.id == markId) {
                visible = true;
            }
        }
        if (!visible) {
            Cursor c = CommandQueue.query(CommandTypes.MarksQueries.selectMark(markId, -1, -1));
            try {
                // Only a row that exists with a non-negative column 10 changes the state: all
                // filters are cleared and the list moves to the mark's folder, or to the root when
                // the row has no folder column.
                if (c.moveToFirst() && c.getInt(10) >= 0) {
                    typeFilter = 0;
                    statusFilter = 0;
                    favoritesOnly = false;
                    folderId = intColumn(c, "MRK_FOLDER_ID", 0);
                    applyFilterViews();
                }
            } finally {
                c.close();
            }
        }
        // closeSearch reloads on its own. The load after it then highlights the mark and scrolls
        // to it.
        if (searchMode) {
            closeSearch();
        }
        loadMarks(markId);
    }

    // ---------------------------------------------------------------- rows

    private void openRow(Mark mark) {
        if (mark == null) {
            return;
        }
        // A folder row opens that folder in place.
        if (mark.isFolder) {
            openFolder(mark.folderId);
            return;
        }
        // The search text goes to the editor only while searching.
        openMark(activity, mark, folderId, -1, "element_marks:click", searchMode && searchText != null
                ? searchText.getText().toString() : null);
    }

    private void selectElement(Mark mark) {
        if (mark == null) {
            return;
        }
        // The folder picture opens the folder like the row does. A mark's picture reports its
        // owner to the host.
        if (mark.isFolder) {
            openFolder(mark.folderId);
        } else if (elementSelectListener != null) {
            elementSelectListener.onElementSelected(mark.ownerType, mark.ownerId);
        }
    }

    /** Row menu button (its tag is the row's Mark): edit, delete after confirmation, go to folder. */
    @Override
    public void onClick(View view) {
        final Mark mark = view != null && view.getTag() instanceof Mark ? (Mark) view.getTag() : null;
        // Rows without a Mark tag, and rows marked isMore, get no menu.
        if (mark == null || mark.isMore) {
            return;
        }
        if (mark.isFolder) {
            openFolder(mark.folderId);
            return;
        }
        PopupMenu popup = new PopupMenu(activity, view, Gravity.END);
        popup.getMenuInflater().inflate(R.menu.one_mark_menu, popup.getMenu());
        ViewUtils.applyMenuStyle(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_mark_change) {
                    editMark(activity, mark, mark.attachment, "element_marks_popup:change");
                } else if (id == R.id.action_mark_delete) {
                    DialogActivity.showDialog(activity, new ConfirmDialog("Пометка", "Удалить пометку?", 2, -1),
                            new ConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onResult(ConfirmDialog dialog, int which) {
                                    // Only the result code 2, the same value given to the dialog,
                                    // deletes. The list is then read again.
                                    if (which == 2) {
                                        MarksHelper.deleteMark(mark.attachment, mark.id);
                                        reload();
                                    }
                                }
                            }, false);
                } else if (id == R.id.action_mark_go_to_folder) {
                    // For a mark of this element the move happens in place: filters are cleared
                    // only when one is active, then its folder is loaded with the mark
                    // highlighted.
                    if (hasElement() && mark.ownerType == elementType && mark.ownerId == elementId) {
                        if (hasActiveFilter()) {
                            typeFilter = 0;
                            statusFilter = 0;
                            favoritesOnly = false;
                            applyFilterViews();
                        }
                        folderId = mark.folderId;
                        loadMarks(mark.id);
                    } else {
                        // A mark of another element opens that element's marks tab at the folder
                        // that holds the mark.
                        openMarkFolder(activity, mark);
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    // ---------------------------------------------------------------- search

    private void setupSearch() {
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null text opens the search empty and shows the keyboard.
                openSearch(null);
            }
        };
        listen(searchOpenLayout, open);
        listen(searchOpenButton, open);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        };
        listen(searchCloseLayout, close);
        listen(searchCloseButton, close);
        View.OnClickListener run = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch();
            }
        };
        listen(searchRunLayout, run);
        listen(searchRunButton, run);
        listen(globalSearchButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current text, which can be empty, to the global search screen.
                String text = searchText != null ? searchText.getText().toString() : "";
                Intent intent = new Intent(activity, GlobalSearchActivity.class);
                BundleUtils.putInt(intent, "global_search_type", 3);
                BundleUtils.putString(intent, "global_search_string", text);
                BaseActivity.startActivityLogged(activity, intent, "element_marks:global_search text=" + text);
            }
        });
        listen(searchNextButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepSearch(1);
            }
        });
        listen(searchPrevButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepSearch(-1);
            }
        });
        if (searchText != null) {
            searchText.setSingleLine(true);
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit reruns the search while searching; outside search mode edits do
                    // nothing.
                    if (searchMode) {
                        runSearch();
                    }
                }
            });
        }
    }

    public void openSearch(String text) {
        // searchMode is set before setText, so the text watcher already runs the search. The
        // explicit runSearch below covers a layout that has no search field.
        searchMode = true;
        show(searchLayout, true);
        show(filterLayout, false);
        if (searchText != null) {
            searchText.setText(text != null ? text : "");
            // The keyboard opens only when the user opened the search. Text handed in by the host
            // fills the field without it.
            if (text == null) {
                BaseActivity.showKeyboard(activity, searchText);
            }
        }
        runSearch();
    }

    public void closeSearch() {
        // Closing twice does nothing, so the extra reload is skipped.
        if (!searchMode) {
            return;
        }
        searchMode = false;
        show(searchLayout, false);
        show(filterLayout, true);
        BaseActivity.hideKeyboard(activity, searchText);
        // Reloads the folder and filter list that was replaced by the hits.
        reload();
    }

    /** Lists the marks (of the element, any folder) whose text contains the search text. */
    private void runSearch() {
        // The text is trimmed and lower-cased with the default locale, the same as each mark's
        // text below. An empty query gives no hits.
        String query = searchText != null ? searchText.getText().toString().trim().toLowerCase(Locale.getDefault()) : "";
        ArrayList<Mark> found = new ArrayList<>();
        if (query.length() > 0) {
            ArrayList<Object> args = new ArrayList<>();
            String where = elementCondition(args);
            // Reads all marks with a non-negative status for the element, from every folder and
            // with no filters. The substring match happens in Java, not in SQL.
            Cursor c = CommandQueue.query("SELECT * FROM marks WHERE MRK_STATUS >= 0" + where, args.toArray());
            try {
                while (c.moveToNext()) {
                    String text = c.isNull(13) ? "" : c.getString(13);
                    if (text.toLowerCase(Locale.getDefault()).contains(query)) {
                        found.add(markFromCursor(c));
                    }
                }
            } finally {
                c.close();
            }
            java.util.Collections.sort(found, new MarkComparator());
        }
        // The first hit becomes current, or -1 when there are none.
        searchPosition = found.isEmpty() ? -1 : 0;
        // The hits span all folders, so the up row is hidden.
        show(upFolderLayout, false);
        // Passing -1 keeps the old highlight and does not scroll.
        showMarks(found, -1);
        updateSearchNavigation();
    }

    private void stepSearch(int delta) {
        int target = searchPosition + delta;
        // Steps stop at either end: with 5 hits at index 4, next does nothing, and at index 0
        // previous does nothing.
        if (searchPosition < 0 || target < 0 || target >= marks.size()) {
            return;
        }
        searchPosition = target;
        if (listView != null) {
            listView.setSelection(target);
        }
        updateSearchNavigation();
    }

    private void updateSearchNavigation() {
        boolean any = searchMode && searchPosition >= 0 && !marks.isEmpty();
        show(searchNavigationLayout, any);
        if (!any) {
            return;
        }
        if (searchNavigationText != null) {
            // Shows the position counted from 1: index 2 of 5 hits reads "3 из 5".
            searchNavigationText.setText(String.format(Locale.getDefault(), "%d из %d", searchPosition + 1, marks.size()));
        }
        // Next is drawn active while a later hit exists; previous is drawn active after the first
        // hit.
        setNavigationIcon(searchNextButton, searchPosition < marks.size() - 1, R.drawable.vmg_search_round_down,
                R.drawable.vmg_search_round_down_dark);
        setNavigationIcon(searchPrevButton, searchPosition > 0, R.drawable.vmg_search_round_up, R.drawable.vmg_search_round_up_dark);
    }

    private void setNavigationIcon(ImageView button, boolean enabled, int on, int off) {
        if (button != null) {
            button.setImageDrawable(ResourceUtils.getDrawable(activity, enabled ? on : off));
        }
    }

    // ---------------------------------------------------------------- quick add panel

    private void setupSendPanel() {
        // The panel and its add button exist only for an element; without one nothing else is
        // wired.
        boolean canAdd = hasElement();
        show(sendPanel, canAdd);
        show(addMarkImage, canAdd);
        if (!canAdd) {
            return;
        }
        if (addMarkImage != null) {
            addMarkImage.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_greeen_plus"));
        }
        listen(addMarkImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendPanel();
            }
        });
        listen(flagButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFlagMenu(v);
            }
        });
        listen(reminderButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderDialog.showReminderDialog(activity, newMarkReminder, newMarkAlarmCode, true, new ReminderDialog.ReminderCallback() {
                    @Override
                    public void onResult(int absent, int time, String code) {
                        // A result of 0 takes a positive time, or else the periodic code. A result
                        // of 1 clears the reminder, and any other value leaves it as it is.
                        if (absent == 0) {
                            setNewReminder(time > 0 ? time : 0, time > 0 ? null : code);
                        } else if (absent == 1) {
                            setNewReminder(0, null);
                        }
                    }
                });
            }
        });
        listen(attachButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu(v);
            }
        });
        View.OnClickListener send = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMark();
            }
        };
        listen(sendLayout, send);
        listen(sendButton, send);
        if (attachButton != null) {
            attachButton.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_context_menu_take_picture"));
        }
        hide(attachmentsScroll);
        // The panel starts with no flag and no reminder, and its buttons are drawn to match.
        setNewType(0);
        setNewReminder(0, null);
    }

    private void showSendPanel() {
        show(sendPanel, true);
        if (markText != null) {
            markText.requestFocus();
            BaseActivity.showKeyboard(activity, markText);
        }
    }

    private void setNewType(int type) {
        newMarkType = type;
        if (flagButton != null) {
            flagButton.setImageDrawable(ResourceUtils.getNamedDrawable(getFlagIcon(type, false)));
        }
    }

    private void setNewReminder(int time, String code) {
        newMarkReminder = time;
        newMarkAlarmCode = code;
        if (reminderButton != null) {
            // The clock is drawn set when either a time or a periodic code is present.
            reminderButton.setImageDrawable(ResourceUtils.getNamedDrawable(getReminderIcon(time > 0 || code != null, true)));
        }
        if (sendReminderText != null) {
            // A timed reminder shows its formatted time, a code shows the periodic label, and the
            // line is hidden when neither is set.
            sendReminderText.setText(time > 0 ? "Напоминание: " + Mark.formatAlarm(time, true) : code != null ? "Напоминание: периодически" : "");
            show(sendReminderText, time > 0 || code != null);
        }
    }

    private void showFlagMenu(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor, Gravity.START);
        Menu menu = popup.getMenu();
        for (int i = 0; i < 6; i++) {
            // Each item's id is the type itself, so the selected id is stored as the new flag type
            // directly.
            menu.add(0, MarksHelper.getRemindTypeAt(i), i, getFlagTitle(MarksHelper.getRemindTypeAt(i)));
        }
        ViewUtils.applyMenuStyle(menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setNewType(item.getItemId());
                return true;
            }
        });
        popup.show();
    }

    private void showAttachMenu(View anchor) {
        ArrayList<ContextMenu.MenuItem2> items = new ArrayList<>();
        items.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_photo",
                StringUtils.getString(activity, R.string.action_camera_attach), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPicker(Intent.createChooser(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "Пометка"), CameraUtils.REQUEST_TAKE_PHOTO);
                    }
                }));
        items.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_picture",
                StringUtils.getString(activity, R.string.action_gallery_attach), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without the read permission, and only when a requester exists, the host
                        // asks for it first. Without a requester the gallery opens at once.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED && permissionRequester != null) {
                            permissionRequester.requestPermission();
                        } else {
                            pickGallery();
                        }
                    }
                }));
        // The menu is placed within the host's size when a provider exists, otherwise within the
        // screen size.
        Point size = pointProvider != null ? pointProvider.getPoint() : activity.getScreenSize();
        ContextMenu.show(items, activity, anchor, size.x, size.y, activity.getTopInset(), activity.getBottomInset(), false);
    }

    private void pickGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Several pictures can be chosen at once; onActivityResult collects them all.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startPicker(Intent.createChooser(intent, "Выберите изображение"), REQUEST_GALLERY);
    }

    /** Started by the tab's fragment, so the result comes back through its onActivityResult. */
    private void startPicker(Intent intent, int requestCode) {
        try {
            // A fragment that is still added starts the picker, so the result comes to that
            // fragment. Otherwise the activity starts it.
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (RuntimeException e) {
            Toast.makeText(activity, "Нет приложения для выбора изображения", Toast.LENGTH_LONG).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes other than the one given to the constructor belong to other requests and are
        // ignored.
        if (requestCode != permissionRequestCode) {
            return;
        }
        // Only a granted first result opens the gallery; a denial or an empty result shows a
        // toast.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickGallery();
        } else {
            Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
        }
    }

    /** Pictures picked for the new mark (camera or gallery). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful camera and gallery results are handled here. The editor's 3113 and every
        // other code return at once.
        if (resultCode != Activity.RESULT_OK || (requestCode != CameraUtils.REQUEST_TAKE_PHOTO && requestCode != REQUEST_GALLERY)) {
            return;
        }
        LinkedHashMap<Object, String> results = new LinkedHashMap<>();
        // The room left out of twelve is passed to the collector, e.g. 9 pictures already picked
        // leaves 3.
        String error = ImagePickerUtils.getErrorMessage(ImagePickerUtils.collect(activity, results, data, requestCode == CameraUtils.REQUEST_TAKE_PHOTO,
                12 - newMarkImages.size()));
        // Any error message stops the whole batch, so none of the collected pictures are added.
        if (error.length() > 0) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        for (Map.Entry<Object, String> e : results.entrySet()) {
            addPreview(e.getKey(), e.getValue());
        }
    }

    private void addPreview(final Object key, String contentType) {
        // A key already added is skipped, and so is every picture when there is no panel to show
        // it in.
        if (attachmentsPanel == null || newMarkImages.containsKey(key)) {
            return;
        }
        newMarkImages.put(key, contentType);
        final ImageView image = new ImageView(activity);
        // Previews are square, with the side taken from the icon width.
        int side = ResourceUtils.getIconSize().width;
        image.setLayoutParams(new ViewGroup.LayoutParams(side, side));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (key instanceof Uri) {
            image.setImageURI((Uri) key);
        } else if (key instanceof android.graphics.Bitmap) {
            image.setImageBitmap((android.graphics.Bitmap) key);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogActivity.showDialog(activity, new ConfirmDialog("Пометка", "Удалить изображение?", 2, -1),
                        new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int which) {
                                // The picture is removed from both the map and the panel. The
                                // scroll area hides when the last one goes.
                                if (which == 2) {
                                    newMarkImages.remove(key);
                                    attachmentsPanel.removeView(image);
                                    show(attachmentsScroll, !newMarkImages.isEmpty());
                                }
                            }
                        }, false);
            }
        });
        attachmentsPanel.addView(image);
        show(attachmentsScroll, true);
        show(attachmentsPanel, true);
    }

    /** Creates the mark typed in the quick panel in the shown folder. */
    private void sendMark() {
        String text = markText != null ? markText.getText().toString().trim() : "";
        // A mark needs at least one of text, flag, reminder time, periodic code or picture.
        if (text.length() == 0 && newMarkType == 0 && newMarkReminder == 0 && newMarkAlarmCode == null && newMarkImages.isEmpty()) {
            Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
            return;
        }
        AttachmentsBuilder pictures = AttachmentsBuilder.create();
        for (Object key : newMarkImages.keySet()) {
            // Each picture key is passed as its string form.
            pictures.add(String.valueOf(key), null);
        }
        // Inside a folder the mark goes into it, looked up by id; at the root no folder is passed.
        AttachmentBase.Folder folder = folderId > 0 ? MarksHelper.getFolders().get(folderId) : null;
        // The attachments block built from the pictures is put before the typed text in the stored
        // text.
        int id = MarksHelper.createMark(getElement(), pictures.build() + text, newMarkType, newMarkReminder, folder,
                newMarkAlarmCode != null ? newMarkAlarmCode : "", false, null, null, null);
        // On failure the panel keeps its text, flag, reminder and pictures, so the user can try
        // again.
        if (id <= 0) {
            Toast.makeText(activity, "Не удалось создать пометку", Toast.LENGTH_LONG).show();
            return;
        }
        if (markText != null) {
            markText.setText("");
        }
        newMarkImages.clear();
        if (attachmentsPanel != null) {
            attachmentsPanel.removeAllViews();
        }
        hide(attachmentsScroll);
        setNewType(0);
        setNewReminder(0, null);
        BaseActivity.hideKeyboard(activity, markText);
        // Loads the list with the new mark highlighted and scrolled to; while searching the search
        // runs instead.
        loadMarks(id);
    }

    // ---------------------------------------------------------------- folders

    /** Asks for a title and creates a marks folder of the element. */
    public void showCreateFolderDialog() {
        // Folders belong to an element, and the dialog needs a live activity.
        if (!hasElement() || !BaseActivity.isAlive(activity)) {
            return;
        }
        final EditText title = new EditText(activity);
        title.setSingleLine(true);
        title.setHint("Название папки");
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("Новая папка пометок")
                .setView(title)
                .setPositiveButton("Создать", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The title is trimmed, so a blank title creates nothing.
                        createFolder(title.getText().toString().trim());
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Creates the folder; returns its id, -1 for an empty title. */
    public int createFolder(String title) {
        if (title == null || title.length() == 0) {
            return -1;
        }
        // The new row id from the insert is returned as an int. The reload shows the new folder
        // when the root is shown.
        int id = (int) CommandQueue.insert("INSERT INTO mark_folders (title, type, id) VALUES (?, ?, ?)", title, elementType, elementId);
        reload();
        return id;
    }

    // ---------------------------------------------------------------- host calls

    public void onStart() {
    }

    public void onStop() {
        // Hides the keyboard that the quick panel may have opened.
        BaseActivity.hideKeyboard(activity, markText);
    }

    public void onPause() {
    }

    /** Back on screen: the marks may have changed meanwhile. */
    public void onResume() {
        // The marks may have changed while away, e.g. in the editor, so the list is read again.
        if (started) {
            reload();
        }
    }

    public void onVisibilityChanged(boolean visible) {
        // Only the due counter is refreshed when the tab becomes visible; the list is not
        // reloaded.
        if (visible && started) {
            updateAlarms();
        }
    }

    /** Back closes the search, then leaves a folder; true when it did one of them. */
    public boolean handleBackPressed() {
        // Back first closes the search, then goes from a folder to the root, and only then goes to
        // the host.
        if (searchMode) {
            closeSearch();
            return true;
        }
        if (hasElement() && folderId > 0) {
            openFolder(0);
            return true;
        }
        return false;
    }

    /** Marks changed (64, 65, 67) or a reminder came due (60): the list is read again. Never consumes the message. */
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        // Messages are ignored until setup has finished. Returning false lets other handlers see
        // the message too.
        if ((msg.what == 60 || msg.what == 64 || msg.what == 65 || msg.what == 67) && started) {
            reload();
        }
        return false;
    }

    /** The local id of the start mark (by its id, else by its own key), -1 when there is none. */
    private int findStartMark() {
        // A local id given by the host wins over the server key pair.
        if (startIncrementId > 0) {
            return startIncrementId;
        }
        if (startMark == null) {
            return -1;
        }
        // Matches the server key pair among rows with a non-negative status and takes the newest
        // local id when several match.
        Cursor c = CommandQueue.query("SELECT MRK_INC_ID FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATUS >= 0"
                + " ORDER BY MRK_INC_ID DESC LIMIT 1", startMark.first, startMark.second);
        try {
            // No matching row gives -1, and setupViews then does a plain reload.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
