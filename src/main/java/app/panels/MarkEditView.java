/*
 * Runs the edit screen for one mark: its text, a remind type, an alarm time or code, a favorite
 * binding to a message, and image attachments, all tied to an element and a message. The
 * constructor stores ids and starting values, and bindViews hands over the widgets and runs
 * setupViews, which wires the listeners and seeds both spinners. While editing, the spinners' tags
 * hold the current remind type and alarm. buildState compares those tags and the editor text with
 * the remembered baseline fields, and trySave, saveThen and the save button use the result to
 * delete, skip or write through MarksHelper. Search offsets live in searchPositions, a list shared
 * with the editor widget; handleMessage reloads the stored row when the host passes it a message.
 */
package app.panels;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.Mark;
import app.adapters.SpinnerItem;
import app.adapters.SpinnerItemAdapter;

import database.CommandQueue;
import database.CommandTypes;

import contacts.AttachmentBase;
import contacts.ContactRepository;

import app.marks.FavoriteActions;
import app.marks.MarksHelper;
import app.marks.PinnedMessagesHelper;

import app.sizes.SizeProvider;

import app.text.KeyUtils;
import text.StringUtils;

import log.DebugLog;
import log.ImageDigest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.AppLog;
import app.contacts.ui.AttachmentsBuilder;
import app.contacts.ui.BitmapUtils;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ContextMenu;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ImagePickerUtils;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.ImageViewer;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.LinkMovementHelper;
import app.contacts.ui.ReminderDialog;
import app.contacts.ui.ReminderParser;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ViewUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.OneElementActivity;
import ru.talvovan.app_288000025707.OtherUserActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.WebAppUrlActivity;
import ru.talvovan.app_288000025707.utils.CameraUtils;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;
import ru.talvovan.app_288000025707.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025707.utils.FlowLayout;

public class MarkEditView implements View.OnClickListener {

    // flag
    private LinearLayout flagLayout;
    private ImageView flagIcon;
    private TextView flagText;
    private ImageView flagArrow;
    // reminder
    private LinearLayout reminderLayout;
    private ImageView reminderIcon;
    private TextView reminderText;
    private ImageView reminderArrow;
    // editor
    private EditTextWithKeyPrelistener contentEdit;
    private ScrollView contentScroll;

    private RelativeLayout searchBar = null;

    private Button cancelButton;
    private Button deleteButton;
    private Button saveButton;
    private LinearLayout alarmLayout;
    private ImageView alarmIcon;
    private TextView alarmText;
    private TextView alarmMenuAnchor;
    private TextView alarmTimeText;
    private ScrollView previewScroll;
    private FlowLayout previewFlow;
    private LinearLayout attachHint;
    private Spinner alarmSpinner;
    private Spinner remindSpinner;
    private EditText searchEdit;
    private LinearLayout searchLayout;
    private ImageView searchButton;
    private LinearLayout searchNav;
    private ImageView prevMatchButton;
    private ImageView nextMatchButton;
    private TextView matchCounter;
    private LinearLayout searchCloseLayout;
    private ImageView searchCloseIcon;
    private LinearLayout attachLayout;
    private ImageView attachIcon;
    private ImageView submitButton;
    private TextView attachText;
    private LinearLayout extraLayout;
    private LinearLayout favoriteLayout;
    private ImageView favoriteIcon;

    private BaseActivity activity;
    private LinearLayout sourceLayout;
    private TextView sourceText;
    // listeners
    private TextListener textListener;
    private FavoriteListener favoriteListener;
    private ReminderListener reminderListener;
    private ChangeListener changeListener;
    private ModifyListener modifyListener;
    private SizeProvider sizeProvider;
    /**
     * Negative (-1) while the mark has not been stored yet. trySave, saveThen, setRemindType and
     * the menu methods branch on this. The first save replaces it with the id that createMark
     * returns.
     */
    private int markId = -1;
    private TextView markLabel;
    private TextView markSubtitle;
    /**
     * This pair of ids is the key for MarksHelper.findByKey, the alarm-code calls and
     * updateFavorite, so every lookup of the linked message goes through these two values.
     */
    private int messageSerId = -1;
    private int messageNumId = -1;
    private int elementId = -1;
    private int elementType = -1;
    private int folderId = -1;
    /**
     * Stays null unless the constructor finds an element for both ids. Every MarksHelper write
     * receives it as it is.
     */
    private AttachmentBase owner = null;
    /**
     * The last saved or loaded remind type. The value being edited lives in remindSpinner's tag,
     * and buildState reports a change when the two differ.
     */
    private int remindType = 0;
    private int alarmTime = 0;    // <= 0 means not set
    /**
     * Used in place of alarmTime for a reminder given as a code rather than a single time. The
     * constructor sets it to null when ReminderParser rejects it.
     */
    private String alarmCode = null;
    /**
     * handleMessage compares this with the version column of the stored row (column 8), and a
     * larger stored value counts as a newer date.
     */
    private int originalAlarmTime = 0;
    /**
     * Baseline text for change detection. buildState compares it with collectText(false), and the
     * save paths and the reload dialog overwrite it after they write.
     */
    private String originalText = "";
    private boolean favorite = false;
    private int pendingId = -1;
    /**
     * Filled by setContentText: the body part of the stored text, and below it the part between
     * the attachments markers.
     */
    private String bodyText = "";
    private String attachmentsXml = "";
    /**
     * At most one filter popup is kept. showFilterPopup dismisses the current one before it builds
     * another.
     */
    private PopupWindow filterPopup = null;

    private ArrayList<SpinnerItem> remindTypeItems;
    private ArrayList<SpinnerItem> alarmItems;
    private SpinnerItemAdapter remindTypeAdapter;
    private SpinnerItemAdapter alarmAdapter;
    /**
     * Counts touches on remindSpinner. onItemSelected applies a selection only when this is
     * positive, so setSelection calls made in code do not save anything.
     */
    private int pendingSpinnerClicks = 0;
    private Runnable textSyncRunnable = null;
    private boolean initialScrollDone = false;
    /**
     * Keys are the picked Uris and values their content types. A key's presence blocks a second
     * preview of the same Uri, and collectAttachments reads the type from here when it compresses
     * the image.
     */
    private LinkedHashMap<Object, String> attachmentPreviews = new LinkedHashMap<>();
    private HashSet<String> loadedUrls = new HashSet<>();
    /**
     * URLs taken from the stored attachments. handleMessage refreshes a preview image only for a
     * URL in this set.
     */
    private HashSet<String> previewUrls = new HashSet<>();
    private int spareA = -1;
    private int spareB = -1;
    private int spareC = -1;
    private float[] spareFloats = {-1, -1, 0, 0};
    private PopupWindow spareWindow = null;
    private String spareText = "";
    private boolean editorOpen = false;
    /**
     * Gate for updateLabels, which returns at once until setLinkVisible(true) has been called.
     */
    private boolean linkVisible = false;
    private boolean spareFlag = false;
    // search
    private ArrayList<Integer> searchPositions = new ArrayList<>();
    private String searchQuery = "";
    /**
     * Index into searchPositions of the match shown in the counter. updateSearchNavigation
     * recomputes it from the scroll position.
     */
    private int currentMatch;
    private boolean searchVisible = false;
    private boolean spareBool = false;

    /**
     * Cached insets of the mark background. They are -1 until read, and updatePadding does its
     * work only while any of them is negative.
     */
    private int padTop = -1;
    private int padLeft = -1;
    private int padRight = -1;
    private int padBottom = -1;

    /**
     * Stores the ids, the starting values and the listeners without touching any view, so
     * bindViews must run before any method that uses widgets. The favorite flag comes from the
     * stored favorite or pinned state of the linked message and is not passed in. A negative
     * remind type or alarm time is clamped to 0, and a rejected alarm code becomes null.
     * buildState later compares the spinners against these normalised baselines.
     */
    public MarkEditView(BaseActivity activity, int markId, int messageSerId, int messageNumId, int elementId, int elementType,
                        int remindType, int alarmTime, String alarmCode, int originalAlarmTime, String originalText,
                        int folderId, TextListener textListener, FavoriteListener favoriteListener, ReminderListener reminderListener,
                        ChangeListener changeListener, ModifyListener modifyListener, SizeProvider sizeProvider) {

        this.activity = activity;

        this.markId          = markId;
        this.messageSerId    = messageSerId;
        this.messageNumId    = messageNumId;
        this.elementId       = elementId;
        this.elementType     = elementType;
        this.folderId        = folderId;
        this.remindType      = remindType;
        this.alarmTime       = alarmTime;
        this.alarmCode       = alarmCode;
        this.originalAlarmTime = originalAlarmTime;
        this.originalText    = originalText;
        this.favorite        = getFavoriteState() > 0;

        this.textListener          = textListener;
        this.favoriteListener      = favoriteListener;
        this.reminderListener      = reminderListener;
        this.changeListener        = changeListener;
        this.modifyListener        = modifyListener;
        this.sizeProvider          = sizeProvider;

        // The owner element is looked up only when both the id and the type are non-negative;
        // otherwise owner stays null.
        if (this.elementId >= 0 && this.elementType >= 0) {
            owner = ContactRepository.findElement(elementId, elementType);
        }

        if (this.remindType < 0) { this.remindType = 0; }
        if (this.alarmTime  < 0) { this.alarmTime = 0; }
        if (!ReminderParser.isValid(this.alarmCode)) { this.alarmCode = null; }
    }

    private void setEditable(boolean editable) {
    }

    /**
     * Reads the padding of the mark_bg nine-patch, taking absolute values of each side. It gives
     * contentScroll the left and right insets, with a fixed top of 1.25dp and bottom of 2.5dp.
     * Once all four insets are cached, later calls skip the whole block, including setPadding. The
     * cast needs mark_bg to be a nine-patch.
     */
    private void updatePadding() {
        if (activity == null) return;
        if (padTop < 0 || padLeft < 0 || padRight < 0 || padBottom < 0) {
            NinePatchDrawable backDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.drawable.mark_bg);
            Rect rect = new Rect();
            if (backDrawable.getPadding(rect)) {
                padTop = Math.abs(rect.top);
                padLeft = Math.abs(rect.left);
                padRight = Math.abs(rect.right);
                padBottom = Math.abs(rect.bottom);
            }
            if (contentScroll != null) {
                int top = ViewUtils.dpToPx(1.25f, activity);
                int bottom = ViewUtils.dpToPx(2.5f, activity);
                contentScroll.setPadding(padLeft, top, padRight, bottom);
            }
        }
    }

    /**
     * The source row is shown only when a mark key exists for the message pair and reports a link.
     * Its label is set only in that case.
     */
    private void updateSourceButton() {
        MarksHelper.MarkKey key = MarksHelper.findByKey(new DebugLog.IdPair(messageSerId, messageNumId));
        boolean visible = null != key ? key.hasLink() : false;
        if (visible) {
            if (null != sourceText) {
                sourceText.setText("Перейти к источнику");
            }
        }
        if (null != sourceLayout) {
            sourceLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used by the constructor, buildState and handleMessage as the stored truth, whereas the
     * favorite field holds the on-screen value.
     */
    private int getFavoriteState() {
        // -1 not applicable, 0 not favorite, 1 favorite
        boolean isApplicable = MarksHelper.isSupported(messageSerId, messageNumId, elementType, elementId);
        if (!isApplicable) {
            return -1;
        }
        int state = 0;
        MarksHelper.MarkKey key = MarksHelper.findByKey(new DebugLog.IdPair(messageSerId, messageNumId));
        if (null != key) {
            // Only the two listed key types are checked; any other type, or a missing key, leaves
            // the result at 0. The pinned check passes the constant 123 as it stands.
            switch (key.type) {
                case "feed_msgs": {
                    state = FavoriteActions.isFavorite(elementType, elementId, key.message.first, key.message.second) ? 1 : 0;
                    break;
                }
                case "msgs_with_user": {
                    state = PinnedMessagesHelper.isPinned(123, key.message.first, key.message.second) ? 1 : 0;
                    break;
                }
            }
        }
        return state;
    }

    private void takePhoto() {
        CameraUtils.takePhoto(activity, "MEAct", "Пометка");
    }

    /**
     * Request code 114 is the one resultType maps to a gallery result in onActivityResult.
     */
    private void pickGalleryImage() {
        CameraUtils.pickImage(activity, 114, "MEAct");
    }

    /**
     * Picks which match counts as current for the visible part of the editor, then updates the "N
     * of M" counter and both arrow buttons. getLocalVisibleRect gives the visible rectangle in the
     * editor's own coordinates, which shrinks as contentScroll scrolls. Lines are mapped to
     * character offsets so that the match positions can be compared with them.
     */
    private void updateSearchNavigation() {
        if (!searchVisible) return;
        if (contentEdit == null) return;
        // With no matches or no query, the navigation bar is hidden and the counter and arrows are
        // left as they were.
        if (searchPositions.size() == 0 || searchQuery == null || searchQuery.length() == 0) {
            searchNav.setVisibility(View.GONE);
            return;
        }
        Layout l = contentEdit.getLayout();
        if (l == null) return;

        Rect vis = new Rect();
        contentEdit.getLocalVisibleRect(vis);

        int firstLine = l.getLineForVertical(vis.top);
        int lastLine  = l.getLineForVertical(vis.bottom);

        // only fully visible lines count
        if (l.getLineTop(firstLine) < vis.top)    firstLine++;
        if (l.getLineBottom(lastLine) > vis.bottom) lastLine--;

        if (firstLine < 0 || lastLine < 0) return;

        int visStart = l.getLineStart(firstLine);
        int visEnd   = l.getLineEnd(lastLine);

        // The current match is kept while its offset is still inside the visible character range,
        // so scrolling within view does not move the counter.
        int current = -1;
        if (currentMatch >= 0 && currentMatch < searchPositions.size()) {
            int cur = searchPositions.get(currentMatch);
            if (cur >= visStart && cur <= visEnd) current = currentMatch;
        }

        // Positions are ascending. The loop stops at the first visible match, keeps overwriting
        // before with matches above the range, and records only the first match below it. Example:
        // positions 10, 200 and 500. A visible range of 150..400 picks index 1, a range of
        // 600..900 picks index 2 (the last above), and a range of 0..5 picks index 0 (the first
        // below).
        if (current < 0) {
            int inRange = -1;
            int before  = -1;
            int after   = -1;
            for (int i = 0; i < searchPositions.size(); i++) {
                int pos = searchPositions.get(i);
                if (pos >= visStart && pos <= visEnd) {
                    inRange = i; // first visible match
                    break;
                }
                if (pos < visStart) {
                    before = i; // last match above the visible range
                } else if (pos > visEnd && after < 0) {
                    after = i; // first match below the visible range
                }
            }
            if (inRange >= 0) current = inRange;
            else if (before >= 0) current = before;
            else current = after;
        }
        currentMatch = current;

        int total = searchPositions.size();
        // The counter is 1-based: with 5 matches and currentMatch 1, the text reads "2" then the
        // total "5". "?" is shown when no index was chosen.
        String t1 = (currentMatch >= 0) ? String.valueOf(currentMatch + 1) : "?";
        String t2 = String.valueOf(total);
        matchCounter.setText(String.format("%s из %s", t1, t2));
        ViewUtils.clearFontPadding(matchCounter);

        searchNav.setVisibility(View.VISIBLE);

        // Example: total 5 with currentMatch 4 gives hasBelow false and hasAbove true;
        // currentMatch 0 gives hasBelow true and hasAbove false.
        boolean hasBelow = currentMatch >= 0 && (total - currentMatch) > 1;
        boolean hasAbove = currentMatch > 0;

        // a single match outside the visible range: enable the button pointing to it
        if (!hasBelow && !hasAbove && searchPositions.size() == 1) {
            int pos = searchPositions.get(0);
            int dir = pos > visEnd ? 1 : (pos < visStart ? -1 : 0);
            hasBelow = (dir == 1);
            hasAbove = (dir == -1);
        }

        // newDrawable().mutate() gives each button its own drawable state. The "true"/"false" tag
        // is what the arrow click listeners in setupViews check before they step.
        if (nextMatchButton != null) {
            int res = hasBelow ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
            Drawable d = ResourceUtils.getDrawable(activity, res);
            if (d != null) {
                d = d.getConstantState().newDrawable().mutate();
                DrawableUtils.setBackground(nextMatchButton, d);
            }
            nextMatchButton.setTag(hasBelow ? "true" : "false");
        }

        if (prevMatchButton != null) {
            int res = hasAbove ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
            Drawable d = ResourceUtils.getDrawable(activity, res);
            if (d != null) {
                d = d.getConstantState().newDrawable().mutate();
                DrawableUtils.setBackground(prevMatchButton, d);
            }
            prevMatchButton.setTag(hasAbove ? "true" : "false");
        }
    }

    // Adds one remind type item to the filter popup container
    private void addFilterItem(Context ctx, LinearLayout container, int type) {
        if (container == null || ctx == null || !BaseActivity.isAlive(activity)) return;

        BaseActivity act = activity;
        View item = BaseActivity.getInflater(act).inflate(R.layout.mark_filter_item_layout, null, false);

        ImageView imgIcon     = (ImageView) item.findViewById(R.id.markFilterImg);
        ImageView imgAnimated = (ImageView) item.findViewById(R.id.markFilterAnimatedImg);
        TextView  txtText     = (TextView)  item.findViewById(R.id.markFilterText);
        LinearLayout totalLayout = (LinearLayout) item.findViewById(R.id.markFilterTotalLayout);

        // The icon and title come from ElementMarksController for the type, so each row matches
        // the entry in remindSpinner that has the same type.
        String iconName = ElementMarksController.getFlagIcon(type, false);
        Drawable icon = ResourceUtils.getNamedDrawable(iconName);
        imgIcon.setImageDrawable(icon);
        imgAnimated.setVisibility(View.GONE);

        ViewUtils.setTextSize(txtText, ScreenMetrics.getBaseTextSize() * 1.5f);
        txtText.setText(ElementMarksController.getFlagTitle(type));
        txtText.setPadding(0, 0, ViewUtils.dpToPx(5.0F, ctx), 0);

        totalLayout.setTag(String.valueOf(type));
        totalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                int t = (tag != null) ? StringUtils.parseInt(tag, 0) : 0;
                setRemindType(t, true);
                showFilterPopup(false);
            }
        });

        container.addView(item);
    }

    // true: can close right away; false: waiting for the user's answer
    private boolean trySave() {
        boolean isNew = markId < 0;
        MarkState s = buildState();
        if (s.state == -1) {
            // A new mark with nothing entered was never stored, so there is nothing to delete and
            // the screen can close.
            if (isNew) return true;
            ConfirmDialog confirmDialog = new ConfirmDialog("Пометка", "Не задано ни одно из полей, удалить заметку?", 2, -3);
            DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onResult(ConfirmDialog dialog, int result) {
                    if (result == 2) {
                        MarksHelper.deleteMark(owner, markId);
                    }
                    notifyChanged();
                }
            }, false);
            return false;
        }
        if (s.state != 1) {
            return true;
        }
        // New marks use "" here, so textSame is true only for stored marks whose editor text,
        // attachments prefix included, equals the baseline.
        String currContent = !isNew ? s.text : "";
        boolean textSame = !isNew && originalText.equals(currContent);
        if (textSame) {
            MarksHelper.updateMark(owner, markId, currContent, s.remindType, s.alarmTime);
            MarksHelper.setAlarmCode(owner, messageSerId, messageNumId, s.alarmCode);
            MarksHelper.updateFavorite(owner, messageSerId, messageNumId, favorite, null, null, null, null, null);
            // Both notifications run here, so returning false below keeps onSave and onBackPressed
            // from calling notifyChanged a second time.
            notifyModified();
            notifyChanged();
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog("Пометка", "Сохранить изменения в тексте пометки?", 2, -3, -1);
            DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onResult(ConfirmDialog dialog, int result) {
                    // Result -3 skips saving but still notifies, which closes the screen. Result 2
                    // saves and then notifies. Any other result returns without notifying, so the
                    // screen stays open.
                    if (result != -3) {
                        if (result != 2) return;
                        if (isNew) {
                            // A folder is attached to a new mark only when folderId is positive;
                            // otherwise createMark gets null.
                            AttachmentBase.Folder folder = (folderId > 0)
                                    ? (AttachmentBase.Folder) MarksHelper.getFolders().get(folderId)
                                    : null;
                            markId = MarksHelper.createMark(owner, collectText(true), s.remindType, s.alarmTime, folder, "", false, null, null, null);
                        } else {
                            MarksHelper.updateMark(owner, markId, collectText(true), s.remindType, s.alarmTime);
                            MarksHelper.setAlarmCode(owner, messageSerId, messageNumId, s.alarmCode);
                            MarksHelper.updateFavorite(owner, messageSerId, messageNumId, favorite, null, null, null, null, null);
                        }
                        notifyModified();
                    }
                    notifyChanged();
                }
            }, false);
        }
        return false;
    }

    /**
     * The spinner tag is updated first because getRemindType and buildState read the tag, not the
     * field. A user change on a new mark returns before the field is set, so the value stays only
     * in the tag until a save creates the mark. A user change on a stored mark is written at once
     * with null for the text and alarm, and the field is updated so buildState no longer sees it
     * as pending.
     */
    private void setRemindType(int type, boolean checkSpinner) {
        if (remindSpinner == null) return;
        if (type < 0) type = 0;
        remindSpinner.setTag(String.valueOf(type));
        int index = MarksHelper.getRemindIndex(type);
        remindSpinner.setSelection(index);

        boolean changed = (remindType != type);
        if (checkSpinner && markId < 0) return;
        remindType = type;

        if (checkSpinner && changed) {
            MarksHelper.updateMark(owner, markId, null, type, null);
            notifyModified();
        }
    }

    private void setFavorite(boolean favorite) {
        this.favorite = favorite;
        if (null != favoriteIcon) {
            String codeName = String.format("@drawable;vmg_favorites_star%s", favorite ? "" : "_standard");
            Drawable drawable = ResourceUtils.getNamedDrawable(codeName);
            favoriteIcon.setImageDrawable(drawable);
        }
        updateSourceButton();
    }

    /**
     * Replaces the alarm spinner's items with a single entry: "not set", the formatted time, or
     * the periodic label when only a code exists. The tag becomes the time in seconds as a decimal
     * string, or otherwise the code, which buildState and the reminder dialog parse back. Example:
     * a time of 5000 gives the tag "5000"; -1 with a null code gives a null tag. The alarm layout
     * is shown only for a time that is already past.
     */
    private void setAlarmTime(int _alarmTime, String _alarmCode, boolean checkSpinner) {
        if (alarmSpinner == null) return;
        boolean isValid = (_alarmTime > 0) || (_alarmCode != null);
        String spinnerTag = (_alarmTime > 0) ? String.valueOf(_alarmTime) : _alarmCode;
        alarmItems.clear();
        if (!isValid) {
            alarmItems.add(new SpinnerItem("Не установлен", ElementMarksController.getReminderIcon(false, false), false, ElementMarksController.getReminderIcon(false, false), false));
        } else {
            String formatAlarmTimeDate = (_alarmTime > 0) ? Mark.formatAlarm(_alarmTime, true) : "Периодически";
            alarmItems.add(new SpinnerItem(formatAlarmTimeDate, ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false));
        }
        if (alarmAdapter != null) {
            alarmAdapter.notifyDataSetChanged();
        }
        alarmSpinner.setTag(spinnerTag);
        boolean isPast = (_alarmTime > 0) && (_alarmTime <= System.currentTimeMillis() / 1000);
        setAlarmVisible(isPast);
        // The change test uses the raw argument before it is clamped, and the field then stores 0
        // for any non-positive time. With checkSpinner true, a change is written to the store and
        // reported at once.
        boolean changed = (alarmTime != _alarmTime) || !StringUtils.isSameText(alarmCode, _alarmCode);
        alarmTime = (_alarmTime > 0) ? _alarmTime : 0;
        alarmCode = _alarmCode;
        if (checkSpinner && changed) {
            MarksHelper.updateMark(owner, markId, null, null, alarmTime);
            MarksHelper.setAlarmCode(owner, messageSerId, messageNumId, alarmCode);
            notifyModified();
        }
    }

    /**
     * Any open popup is dismissed first, so false just closes it. When show is true and the flag
     * icon exists, the six rows are added in the fixed order 0, 1, 5, 2, 3, 4 and the popup drops
     * down below the flag icon. The popup also closes on an outside touch.
     */
    private void showFilterPopup(boolean show) {
        BaseActivity.dismissPopup(filterPopup);
        filterPopup = null;
        if (!show) return;

        if (flagIcon != null) {
            BaseActivity act = activity;

            LinearLayout container = new LinearLayout(act);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            addFilterItem(act, container, 0);
            addFilterItem(act, container, 1);
            addFilterItem(act, container, 5);
            addFilterItem(act, container, 2);
            addFilterItem(act, container, 3);
            addFilterItem(act, container, 4);

            int[] loc = new int[2];
            flagIcon.getLocationOnScreen(loc);

            int uws = View.MeasureSpec.UNSPECIFIED;
            flagIcon.measure(
                    View.MeasureSpec.makeMeasureSpec(0, uws),
                    View.MeasureSpec.makeMeasureSpec(0, uws));

            filterPopup = new PopupWindow(act);
            filterPopup.setContentView(container);
            filterPopup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, android.R.color.white));
            filterPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            filterPopup.setOutsideTouchable(true);

            filterPopup.showAsDropDown(flagIcon);
        }
    }

    private void toggleFavorite() {
        setFavorite(!favorite);
    }

    /**
     * Only stored marks are reported. A markId of 0 or below, a new mark included, sends nothing
     * to modifyListener.
     */
    private void notifyModified() {
        if (markId > 0) {
            AppLog.debug("MARKINCRID", "setModifyResult");
            if (null != modifyListener) {
                modifyListener.onModified(markId);
            }
        }
    }

    /**
     * Adds one menu item per label, with the item id equal to the label's index, so the id indexes
     * timeOffsets directly. Each offset's x is a Calendar field and |y| the amount added to now.
     */
    private void showAlarmMenu() {
        PopupMenu popup = new PopupMenu(activity, alarmMenuAnchor, Gravity.END);
        Menu menu = popup.getMenu();
        for (int i = 0; i < ReminderDialog.atTimeLabels.length; i++) {
            menu.add(0, i, 0, ReminderDialog.atTimeLabels[i]);
        }
        ViewUtils.applyMenuStyle(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item != null) {
                    int id = item.getItemId();
                    if ((0 <= id) && (id < ReminderDialog.timeOffsets.length)) {
                        Point offset = ReminderDialog.timeOffsets[id];
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        // a negative offset means "at the default start time"
                        boolean isToday = (offset.y < 0);
                        calendar.add(offset.x, Math.abs(offset.y));
                        if (isToday) {
                            calendar.set(Calendar.HOUR_OF_DAY, ReminderDialog.getDefaultStartHour());
                            calendar.set(Calendar.MINUTE, ReminderDialog.getDefaultStartMinute());
                        }
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // The time is stored as whole seconds, the unit used by the alarmTime
                        // field and the spinner tag. setAlarmTime with true saves it at once.
                        int alarmTime = (int) (calendar.getTimeInMillis() / 1000);
                        setAlarmTime(alarmTime, null, true);
                        return true;
                    }
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * True only when a key exists for the message pair and reports a link. The favorite click
     * handler uses this to choose between the binding dialogs and the info dialog.
     */
    private boolean isLinkedFavorite() {
        boolean result = false;
        MarksHelper.MarkKey key = MarksHelper.findByKey(new DebugLog.IdPair(messageSerId, messageNumId));
        if (null != key) {
            result = key.hasLink();
        }
        return result;
    }

    /**
     * Runs once from bindViews with every widget set. The remind and alarm spinners get their
     * adapters before setRemindType and setAlarmTime near the end, because both return early while
     * their spinner is null. The search text watcher is attached before setContentText loads the
     * stored text.
     */
    private void setupViews() {
        textSyncRunnable = new Runnable() {
            @Override
            public void run() {
                String actualText = collectText(false);
                if (!actualText.equals(originalText)) {
                    originalText = actualText;
                }
            }
        };

        updatePadding();
        ViewUtils.setTextSize(flagText, ScreenMetrics.getBaseTextSize() * 1.5F);
        flagArrow.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        ViewUtils.setTextSize(reminderText, ScreenMetrics.getBaseTextSize() * 1.5F);
        reminderArrow.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        configureEditor(contentEdit, false);
        DrawableUtils.setBackground(contentEdit, null);
        // search
        ViewUtils.applyTypeface(searchEdit);
        searchEdit.setSingleLine(true);
        // The editor gets the same list instance that search code here mutates, so highlighting
        // follows every update.
        contentEdit.setSearchPositions(searchPositions);
        // Back pressed while the keyboard is up clears the editor's search highlighting. Returning
        // false lets the key go on to normal handling.
        contentEdit.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener() {
            @Override
            public boolean onKeyPre(EditText view, int keyCode, KeyEvent event) {
                if (null != view) {
                    if ((view == contentEdit) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        if ((activity != null) && activity.keyboardVisible) {
                            contentEdit.resetSearch();
                        }
                    }
                }
                return false;
            }
        });
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                AppLog.info("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
            }
        });
        // Trims the edited text and then, only while a search with at least one match is active,
        // recomputes the matches. When the edit removes every match, the list is emptied, and
        // later edits do not search again until runSearch is called.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                StringUtils.trimEditable(s, true);
                if (searchQuery == null || searchQuery.length() == 0 || searchPositions == null || searchPositions.size() == 0 ||
                        contentEdit == null || s == null) {
                    return;
                }
                ArrayList<Integer> list = findMatches(searchQuery, s);
                contentEdit.setShowSelection(false);
                if (list.size() > 0) {
                    contentEdit.setSearchStr(searchQuery);
                    if (searchPositions != null) {
                        // Clear and addAll run under the list's lock so the editor never reads a
                        // half-filled list.
                        synchronized (searchPositions) {
                            searchPositions.clear();
                            searchPositions.addAll(list);
                        }
                    }
                    contentEdit.setShowSelection(true);
                } else {
                    synchronized (searchPositions) {
                        searchPositions.clear();
                    }
                }
                updateSearchNavigation();
            }
        });
        applyFontSize();
        // attach
        attachLayout.setVisibility(View.VISIBLE);
        View.OnClickListener tryGetSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(!searchVisible, null);
            }
        };
        // Opens a two-entry context menu: camera, or gallery. On API level JELLY_BEAN or later,
        // the gallery entry first checks READ_EXTERNAL_STORAGE and, when it is missing, requests
        // it with code 19. onRequestPermissionsResult checks that code and opens the gallery if
        // access is then granted.
        View.OnClickListener onClickListenerMessageAttach = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContextMenu.MenuItem2> items = new ArrayList<>();
                items.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_photo",
                        StringUtils.getString(R.string.action_camera_attach), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                }));
                items.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_picture",
                        StringUtils.getString(R.string.action_gallery_attach), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DebugLog.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                            boolean permissionGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                            if (!permissionGranted) {
                                AppLog.debug("OMRC", "need get permissions");
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                            } else {
                                pickGalleryImage();
                            }
                        }
                    }
                }));
                Point displaySize = activity.getScreenSize();
                ContextMenu.show(items, activity, v, displaySize.x, displaySize.y, activity.getTopInset(), activity.getBottomInset(), false);
            }
        };
        attachLayout.setOnClickListener(onClickListenerMessageAttach);
        attachIcon.setOnClickListener(onClickListenerMessageAttach);
        View.OnClickListener onClickListenerCloseLayout = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false, null);
            }
        };
        searchCloseIcon.setOnClickListener(onClickListenerCloseLayout);
        searchCloseLayout.setOnClickListener(onClickListenerCloseLayout);
        // The arrows act only when updateSearchNavigation tagged them "true". Previous steps with
        // false, meaning index - 1, and next steps with true, meaning index + 1.
        prevMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (tag != null && tag.equals("true")) {
                    stepMatch(false);
                }
            }
        });
        nextMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (tag != null && tag.equals("true")) {
                    stepMatch(true);
                }
            }
        });
        searchLayout.setVisibility(View.GONE);
        // The submit button hands textListener the search field's text, not the mark's text.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != textListener) {
                    textListener.onSubmit(searchEdit.getText().toString());
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch();
            }
        });
        contentScroll.setSmoothScrollingEnabled(true);
        contentScroll.setScrollbarFadingEnabled(false);
        // Each scroll recomputes the current match and the arrow states, because both depend on
        // the visible range.
        contentScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateSearchNavigation();
            }
        });
        flagLayout.setVisibility(View.GONE);
        reminderLayout.setVisibility(View.GONE);
        // previews
        previewScroll.setSmoothScrollingEnabled(true);
        previewScroll.setScrollbarFadingEnabled(false);
        // When the preview flow finishes measuring, the scroll that wraps it is resized to the
        // flow's height limit.
        previewFlow.setMeasuredListener(new FlowLayout.MeasuredListener() {
            @Override
            public void onMeasured(View view) {
                if ((null != view) && (view == previewFlow)) {
                    updateFlowHeight();
                }
            }
        });
        previewFlow.setVisibility(View.GONE);
        attachHint.setVisibility(View.GONE);
        ViewUtils.setTextSize(attachText, ScreenMetrics.getSmallTextSize());
        // Same camera/gallery menu as the attach icon, opened from the hint text.
        attachText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContextMenu.MenuItem2> items = new ArrayList<>();
                items.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_photo",
                        StringUtils.getString(R.string.action_camera_attach), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                }));
                items.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_picture",
                        StringUtils.getString(R.string.action_gallery_attach), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DebugLog.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                            boolean permissionGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                            if (!permissionGranted) {
                                AppLog.debug("OMRC", "need get permissions");
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                            } else {
                                pickGalleryImage();
                            }
                        }
                    }
                }));
                Point displaySize = activity.getScreenSize();
                ContextMenu.show(items, activity, v, displaySize.x, displaySize.y, activity.getTopInset(), activity.getBottomInset(), false);
            }
        });
        // alarm
        alarmText.setIncludeFontPadding(false);
        ViewUtils.clearFontPadding(alarmText);
        alarmMenuAnchor.setIncludeFontPadding(false);
        ViewUtils.clearFontPadding(alarmMenuAnchor);
        alarmTimeText.setIncludeFontPadding(false);
        ViewUtils.clearFontPadding(alarmTimeText);
        alarmLayout.setVisibility(View.GONE);
        // These two views, like the flag and reminder views below, go to onClick(View), which
        // dispatches on the view id.
        alarmMenuAnchor.setOnClickListener(this);
        alarmTimeText.setOnClickListener(this);
        extraLayout.setVisibility(View.GONE);
        // source
        updateSourceButton();
        if (null != sourceText) {
            sourceText.setIncludeFontPadding(false);
            ViewUtils.clearFontPadding(sourceText);
            // For a linked "feed_msgs" key, element type 2 opens the user screen and other types
            // open the element screen; type 10 is passed on as 4 in the element key. Both routes
            // pass the message ids so that the target can scroll to the message. A
            // "msgs_with_user" key always opens the user screen with an element key of type 2.
            // Without a linked key, a toast says the message was not found.
            sourceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarksHelper.MarkKey key = MarksHelper.findByKey(new DebugLog.IdPair(messageSerId, messageNumId));
                    if ((null != key) && (key.hasLink())) {
                        switch (key.type) {
                            case "feed_msgs": {
                                int elTp = elementType;
                                int elId = elementId;
                                boolean isUser = (elTp == 2);
                                Class targetActivity = isUser ? OtherUserActivity.class : OneElementActivity.class;
                                int targetEntityType = (elTp == 10) ? 4 : elTp;
                                Intent startIntent = new Intent(activity, targetActivity);
                                BundleUtils.putString(startIntent, "bundle_param_element", AttachmentBase.formatElementKey(targetEntityType, elId));
                                BundleUtils.putBoolean(startIntent, "from_default", true);
                                if (isUser) {
                                    BundleUtils.putString(startIntent, "user_activity", StringUtils.getString(activity, R.string.action_forum_with_user));
                                } else {
                                    BundleUtils.putString(startIntent, "one_element_start_fragment", StringUtils.getString(activity, R.string.action_element_forums));
                                }
                                BundleUtils.putInt(startIntent, "forum_msg_ser_id", key.message.first);
                                BundleUtils.putInt(startIntent, "forum_msg_num_id", key.message.second);
                                BundleUtils.putBoolean(startIntent, "scroll_to_msg_from_corresponding_mark", true);
                                BaseActivity.startActivityLogged(activity, startIntent, String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s",
                                        elementType, elementId, key.message.toString()));
                                break;
                            }
                            case "msgs_with_user": {
                                int elId = elementId;
                                Intent startIntent = new Intent(activity, OtherUserActivity.class);
                                BundleUtils.putString(startIntent, "bundle_param_element", AttachmentBase.formatElementKey(2, elId));
                                BundleUtils.putBoolean(startIntent, "from_default", true);
                                BundleUtils.putString(startIntent, "user_activity", StringUtils.getString(activity, R.string.action_messages_with_user));
                                BundleUtils.putString(startIntent, "msg_to_scroll_to_on_start", key.message.toString());
                                BundleUtils.putBoolean(startIntent, "scroll_to_msg_from_mark", true);
                                BaseActivity.startActivityLogged(activity, startIntent, String.format("favorite_mark:user_msgs > u=%d msg=%s",
                                        elId, key.message.toString()));
                                break;
                            }
                        }
                    } else {
                        Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Every part of the flag row opens the remind-type popup; every part of the reminder row
        // opens the reminder dialog (see onClick).
        flagLayout.setOnClickListener(this);
        flagIcon.setOnClickListener(this);
        flagText.setOnClickListener(this);
        flagArrow.setOnClickListener(this);
        reminderLayout.setOnClickListener(this);
        reminderIcon.setOnClickListener(this);
        reminderText.setOnClickListener(this);
        reminderArrow.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        setEditable(false);
        // remind type spinner
        remindTypeItems = new ArrayList<>();
        // Six entries are built from MarksHelper.getRemindTypeAt(0..5). Spinner position and
        // remind type are converted through MarksHelper in both directions, with getRemindIndex
        // going one way and getRemindTypeAt the other.
        for (int i = 0; i < 6; i++) {
            int remindTypeValue = MarksHelper.getRemindTypeAt(i);
            String icon = ElementMarksController.getFlagIcon(remindTypeValue, false);
            String title = ElementMarksController.getFlagTitle(remindTypeValue);
            remindTypeItems.add(new SpinnerItem(title, icon, false, icon, false));
        }
        remindTypeAdapter = new SpinnerItemAdapter(activity, remindTypeItems, activity);
        remindSpinner.setAdapter(remindTypeAdapter);
        remindSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // only selections that follow a touch are applied
                pendingSpinnerClicks++;
                return false;
            }
        });
        remindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Selections not preceded by a touch, such as setSelection from setRemindType, are
                // ignored. The counter is reset so that one touch applies at most one selection.
                if (pendingSpinnerClicks <= 0) return;
                pendingSpinnerClicks = 0;
                int type = MarksHelper.getRemindTypeAt(pos);
                setRemindType(type, true);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        remindSpinner.setVisibility(View.VISIBLE);
        // alarm spinner
        alarmItems = new ArrayList<>();
        alarmItems.add(new SpinnerItem("Не установлен", ElementMarksController.getReminderIcon(false, true), false, ElementMarksController.getReminderIcon(false, true), false));
        alarmItems.add(new SpinnerItem("Установлен", ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false));
        alarmItems.add(new SpinnerItem("Активен", ElementMarksController.getReminderIcon(true, true), true, ElementMarksController.getReminderIcon(true, true), true));
        alarmAdapter = new SpinnerItemAdapter(activity, alarmItems, activity);
        alarmSpinner.setAdapter(alarmAdapter);
        alarmSpinner.setVisibility(View.VISIBLE);
        // onTouch returns true for every event and the spinner is not clickable, so its dropdown
        // never opens. Instead, ACTION_UP opens the reminder dialog, seeded from the tag: a
        // positive number is a time, and anything else is passed as a code.
        alarmSpinner.setClickable(false);
        alarmSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String alarmTimeStr = getAlarmTag();
                    int alarmInt = StringUtils.parseInt(alarmTimeStr, 0);
                    int alarmTime2 = 0;
                    String alarmCode2 = alarmTimeStr;
                    if (alarmInt > 0) {
                        alarmTime2 = alarmInt;
                        alarmCode2 = null;
                    }
                    ReminderDialog.showReminderDialog(activity, alarmTime2, alarmCode2, true, new ReminderDialog.ReminderCallback() {
                        @Override
                        public void onResult(int type, int time, String code) {
                            // Result type 0 applies the chosen time or code and saves it; type 1
                            // clears the alarm. Any other type leaves it unchanged.
                            switch (type) {
                                case 0:
                                    setAlarmTime(time, code, true);
                                    break;
                                case 1:
                                    setAlarmTime(-1, null, true);
                                    break;
                            }
                        }
                    });
                }
                return true;
            }
        });
        // Both spinners get the taller of the two measured item heights and equal weight, so the
        // row stays level whichever spinner has the larger content.
        Point remindItemSize = SpinnerItemAdapter.measureItems(remindTypeItems, activity, true, activity);
        Point alarmItemSize = SpinnerItemAdapter.measureItems(alarmItems, activity, true, activity);
        int spinnerHeight = Math.max(remindItemSize.y, alarmItemSize.y);
        LinearLayout.LayoutParams remindParams = (LinearLayout.LayoutParams) remindSpinner.getLayoutParams();
        remindParams.height = spinnerHeight;
        remindParams.weight = 1;
        remindSpinner.setLayoutParams(remindParams);
        LinearLayout.LayoutParams alarmParams = (LinearLayout.LayoutParams) alarmSpinner.getLayoutParams();
        alarmParams.height = spinnerHeight;
        alarmParams.weight = 1;
        alarmSpinner.setLayoutParams(alarmParams);
        // Seeding with false updates the tags and fields without writing to the store or notifying
        // anyone.
        setRemindType(remindType, false);
        setAlarmTime(alarmTime, alarmCode, false);
        if (null != contentEdit) {
            // The stored text may begin with an attachments block; setContentText moves that block
            // into preview rows and puts only the body in the editor.
            setContentText(originalText, true);
            contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME "Done" closes the editor. Returning false keeps the default action
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeEditor(false);
                    }
                    return false;
                }
            });
        }
        contentEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                AppLog.info("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d",
                        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            }
        });
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // favorite
        setFavorite(favorite);
        // When the message is linked, the handler reads the current favorite or pinned state and
        // offers to remove or restore the binding. For any other key type it opens the key's link
        // in the web screen, or shows a toast when the link is blank. isFavorite stays false in
        // that branch, so the restore dialog follows. Without a link and while not favorite, it
        // only shows an info dialog; a favorite mark without a link gets no reaction.
        View.OnClickListener favoriteLayoutOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLinkedFavorite()) {
                    boolean isFavorite = false;
                    MarksHelper.MarkKey markKey = MarksHelper.findByKey(new DebugLog.IdPair(messageSerId, messageNumId));
                    if ((null != markKey) && (markKey.hasLink())) {
                        switch (markKey.type) {
                            case "feed_msgs": {
                                isFavorite = FavoriteActions.isFavorite(elementType, elementId, markKey.message.first, markKey.message.second);
                                break;
                            }
                            case "msgs_with_user": {
                                isFavorite = PinnedMessagesHelper.isPinned(123, markKey.message.first, markKey.message.second);
                                break;
                            }
                            default: {
                                String link = markKey.link;
                                if (StringUtils.isBlank(link)) {
                                    Toast.makeText(activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent = new Intent(activity, WebAppUrlActivity.class);
                                    BundleUtils.putString(intent, "web_app_title_param", "Ссылка к пометке");
                                    BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(link, ""));
                                    BundleUtils.putString(intent, "web_app_own_urls_param", "");
                                    BundleUtils.putString(intent, "web_app_element_ids_param", "");
                                    BaseActivity.startActivityLogged(activity, intent, "mark:goToUrl");
                                }
                                break;
                            }
                        }
                    }
                    ConfirmDialog confirmDialog;
                    BaseActivity currentActivity;
                    ConfirmDialog.ConfirmDialogListener confirmDialogListener;
                    if (isFavorite) {
                        confirmDialog = new ConfirmDialog(
                                "Пометка",
                                "Убрать привязанное сообщение из избранных?",
                                2, -3
                        );
                        currentActivity = activity;
                        confirmDialogListener = new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int selection) {
                                // The local star is flipped only after updateFavorite was called
                                // for a key that still has a link.
                                boolean isChanged = false;
                                if (selection == 2) {
                                    MarksHelper.MarkKey key = markKey;
                                    if ((null != key) && (key.hasLink())) {
                                        isChanged = true;
                                        MarksHelper.updateFavorite(owner, messageSerId, messageNumId, false, markKey.message, null, markKey.type, null, null);
                                    }
                                }
                                if (isChanged) {
                                    toggleFavorite();
                                }
                            }
                        };
                    } else {
                        confirmDialog = new ConfirmDialog(
                                "Пометка",
                                "Восстановить привязку к избранному?",
                                2, -3
                        );
                        currentActivity = activity;
                        confirmDialogListener = new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int selection) {
                                if (selection == 2) {
                                    MarksHelper.MarkKey key = markKey;
                                    if ((null != key) && (key.hasLink())) {
                                        MarksHelper.updateFavorite(owner, messageSerId, messageNumId, true, markKey.message, null, markKey.type, null, null);
                                        setFavorite(true);
                                    }
                                }
                            }
                        };
                    }
                    DialogActivity.showDialog(currentActivity, confirmDialog, confirmDialogListener, false);
                } else if (!favorite){
                    ConfirmDialog confirmDialog = new ConfirmDialog(
                            "Пометка",
                            "Нельзя восстановить привязку к избранному, ранее привязки не было.",
                            0
                    );
                    DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int selection) {
                        }
                    }, IniPreferences.getBoolean(SettingsPresenter.SECTION, "show_report_dialog", true, true));
                }
            }
        };
        if (null != favoriteLayout) {
            favoriteLayout.setOnClickListener(favoriteLayoutOnclickListener);
        }
        if (null != favoriteIcon) {
            favoriteIcon.setOnClickListener(favoriteLayoutOnclickListener);
        }
    }

    /**
     * Stores every widget and runs setupViews, so it must be called exactly once, before the UI
     * methods. setupViews uses most of these views without null checks. sourceLayout, sourceText,
     * favoriteLayout and favoriteIcon are checked before use, and searchBar is only stored.
     */
    public void bindViews(
            LinearLayout flagLayout,
            ImageView flagIcon,
            TextView flagText,
            ImageView flagArrow,
            LinearLayout reminderLayout,
            ImageView reminderIcon,
            TextView reminderText,
            ImageView reminderArrow,
            EditTextWithKeyPrelistener contentEdit,
            ScrollView contentScroll,
            Button cancelButton,
            Button deleteButton,
            Button saveButton,
            LinearLayout alarmLayout,
            ImageView alarmIcon,
            TextView alarmText,
            TextView alarmMenuAnchor,
            TextView alarmTimeText,
            ScrollView previewScroll,
            FlowLayout previewFlow,
            LinearLayout attachHint,
            Spinner alarmSpinner,
            Spinner remindSpinner,
            RelativeLayout searchBar,
            EditText searchEdit,
            LinearLayout searchLayout,
            ImageView searchButton,
            LinearLayout searchNav,
            ImageView prevMatchButton,
            ImageView nextMatchButton,
            TextView matchCounter,
            LinearLayout searchCloseLayout,
            ImageView searchCloseIcon,
            LinearLayout attachLayout,
            ImageView attachIcon,
            ImageView submitButton,
            TextView attachText,
            LinearLayout extraLayout,
            LinearLayout favoriteLayout,
            ImageView favoriteIcon,
            LinearLayout sourceLayout,
            TextView sourceText
    ) {
        this.flagLayout = flagLayout;
        this.flagIcon = flagIcon;
        this.flagText = flagText;
        this.flagArrow = flagArrow;
        this.reminderLayout = reminderLayout;
        this.reminderIcon = reminderIcon;
        this.reminderText = reminderText;
        this.reminderArrow = reminderArrow;
        this.contentEdit = contentEdit;
        this.contentScroll = contentScroll;
        this.cancelButton = cancelButton;
        this.deleteButton = deleteButton;
        this.saveButton = saveButton;
        this.alarmLayout = alarmLayout;
        this.alarmIcon = alarmIcon ;
        this.alarmText = alarmText;
        this.alarmMenuAnchor = alarmMenuAnchor;
        this.alarmTimeText = alarmTimeText;
        this.previewScroll = previewScroll;
        this.previewFlow = previewFlow;
        this.attachHint = attachHint;
        this.alarmSpinner = alarmSpinner;
        this.remindSpinner = remindSpinner;
        this.searchBar = searchBar;
        this.searchEdit = searchEdit;
        this.searchLayout = searchLayout;
        this.searchButton = searchButton;
        this.searchNav = searchNav;
        this.prevMatchButton = prevMatchButton;
        this.nextMatchButton = nextMatchButton;
        this.matchCounter = matchCounter;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseIcon = searchCloseIcon;
        this.attachLayout = attachLayout;
        this.attachIcon = attachIcon;
        this.submitButton = submitButton;
        this.attachText = attachText;
        this.extraLayout = extraLayout;
        this.favoriteLayout = favoriteLayout;
        this.favoriteIcon = favoriteIcon;
        this.sourceLayout = sourceLayout;
        this.sourceText = sourceText;

        setupViews();
    }

    /**
     * Only after setLinkVisible(true) does this fill the views passed to setLabels. The label gets
     * a " >" suffix when a mark exists for the message, and the subtitle shows the folder title.
     * The label, its LinearLayout parent and the subtitle all open the owner's marks list.
     */
    public void updateLabels() {
        if (!linkVisible) {
            return;
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.showMarks(activity, owner, false);
            }
        };
        if (markLabel != null) {
            String text = MarksHelper.hasMarkFor(messageSerId, messageNumId) ? String.format("%s >", "Пометка") : "Пометка";
            markLabel.setText(text);
            markLabel.setVisibility(View.VISIBLE);
            markLabel.setOnClickListener(onClickListener);
            ViewParent parent = markLabel.getParent();
            if ((null != parent) && (parent instanceof LinearLayout)) {
                ((LinearLayout) parent).setOnClickListener(onClickListener);
            }
        }
        if (markSubtitle != null) {
            String subTitle = Mark.getFolderTitle(owner, folderId);
            markSubtitle.setText(subTitle);
            markSubtitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // An empty folder title hides the subtitle instead of leaving a blank line. MIDDLE
            // ellipsis keeps both ends of a long title visible.
            markSubtitle.setVisibility(subTitle.length() > 0 ? View.VISIBLE : View.GONE);
            markSubtitle.setOnClickListener(onClickListener);
        }
    }

    /**
     * Caps the preview scroll at the flow's available height; when that value is 0 or the flow is
     * GONE, it wraps content instead. Example: a limit of 300 gives a height of 300, while a
     * hidden flow gives WRAP_CONTENT.
     */
    public void updateFlowHeight() {
        if ((previewFlow == null) || (previewScroll == null)) return;
        int maxAvailableHeight = previewFlow.getMaxAvailableHeight();
        if (previewFlow.getVisibility() == View.GONE) maxAvailableHeight = 0;
        previewScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (maxAvailableHeight > 0) ? maxAvailableHeight : LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    public void applyFontSize() {
        if (null != contentEdit) {
            ViewUtils.setTextStyle(contentEdit, ScreenMetrics.getFontStyle());
            // The base size is in sp and is converted to pixels so that setTextSizePx gets an
            // exact pixel value.
            float textSizePx = ViewUtils.spToPx(ScreenMetrics.getBaseTextSize(), activity);
            ViewUtils.setTextSizePx(contentEdit, textSizePx);
        }
    }

    /**
     * Finds every preview row whose tag is this URL and reloads each child ImageView tagged
     * "PREVIEW_IMG_TAG". It returns how many images were replaced. Rows tagged with a Uri never
     * match, because the tag must be an equal String.
     */
    public int setPreviewImages(String url) {
        if ((null == previewFlow) || (previewFlow.getChildCount() == 0) || (url == null) || (url.length() == 0)) {
            return 0;
        }
        int result = 0;
        int childrenCount = previewFlow.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            View view = previewFlow.getChildAt(i);
            if (null != view) {
                Object viewTag = view.getTag();
                boolean isTagged = (null != viewTag) && (viewTag instanceof String) && (((String) viewTag).equals(url));
                if (isTagged) {
                    if (view instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) view;
                        for (int j = 0; j < viewGroup.getChildCount(); j++) {
                            View child = viewGroup.getChildAt(j);
                            if ((null != child) && (null != child.getTag()) && (child.getTag().equals("PREVIEW_IMG_TAG"))) {
                                ImageView imageView = (ImageView) child;
                                imageView.setImageDrawable(loadPreviewDrawable(url));
                                result++;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public void closeEditor(boolean sync) {
    }

    public boolean isEditorOpen() {
        return editorOpen;
    }

    public void configureEditor(EditText editText, boolean fb) {
    }

    /**
     * Null on either side is compared as "", so null and "" count as the same text.
     */
    public boolean isTextChanged(String newText) {
        return !StringUtils.orDefault(originalText, "").equals(StringUtils.orDefault(newText, ""));
    }

    /**
     * Adds one preview row: a thumbnail and a delete icon. The row's tag is the URL, which is how
     * collectAttachments, buildAttachmentsXml and setPreviewImages tell URL rows from Uri rows.
     * The row height is the larger icon dimension plus 10dp of padding on each side. It returns
     * false only for an empty URL, a dead activity or a null drawable.
     */
    public boolean addUrlPreview(String url) {
        if ((null == url) || (url.length() == 0)) return false;
        final BaseActivity act = activity;
        if (!BaseActivity.isAlive(act)) return false;
        Drawable drawable = loadPreviewDrawable(url);
        if (null == drawable) {
            return false;
        }
        // The key index is the number of rows before this one is added. Example: with two rows
        // already present, the index is 2.
        final String previewKey = KeyUtils.withIndex(KeyUtils.build(null, elementType, elementId), previewFlow.getChildCount());
        int hugeSize = Math.max(ResourceUtils.getIconSize().height, ResourceUtils.getIconSize().width);
        int padPx = ViewUtils.dpToPx(10.0f, act);
        LinearLayout layout = new LinearLayout(act);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                hugeSize + 2 * padPx));
        layout.setTag(url);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padPx, padPx, padPx, padPx);
        final ImageView imageView = new ImageView(act);
        imageView.setImageDrawable(drawable);
        imageView.setTag("PREVIEW_IMG_TAG");
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((null != v)) {
                    ViewParent parent = v.getParent();
                    if ((null != parent) && (parent instanceof View)) {
                        ViewGroup parentViewGroup = (ViewGroup) parent;
                        // The viewer index is the row's position at click time, not when it was
                        // added, so it stays right after earlier rows are deleted.
                        int parentIndex = previewFlow.indexOfChild(parentViewGroup);
                        if (parentIndex >= 0) {
                            String sourceId = KeyUtils.build(null, elementType, elementId);
                            String viewerKey = KeyUtils.withIndex(sourceId, parentIndex);
                            ImageViewer.show(viewerKey, act, null, -1, -1, false);
                        }
                    }
                }
            }
        });
        ImageView deleteIcon = new ImageView(act);
        deleteIcon.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_talvovan_delete_email"));
        deleteIcon.setPadding(padPx, 0, 0, 0);
        deleteIcon.setTag(previewKey);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((null != v)) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(
                            "Пометка",
                            "Удалить изображение?",
                            2, -1
                    );
                    // Removal needs the user's confirmation (result 2). The flow is hidden again
                    // once its last row is gone.
                    DialogActivity.showDialog(act, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog confirmDialog, int selection) {
                            if (selection == 2) {
                                previewFlow.removeView(layout);
                                hidePreviewsIfEmpty();
                            }
                        }
                    }, false);
                }
            }
        });
        layout.addView(imageView);
        layout.addView(deleteIcon);
        if (null != previewFlow) {
            previewFlow.addView(layout);
            previewFlow.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Only Uri objects that are not yet in attachmentPreviews get a row; anything else returns
     * quietly. Any failure, including a stream that does not decode, ends in the catch block,
     * which logs the error and adds nothing.
     */
    public void addUriPreview(Object obj, String contentType) {
        if ((obj == null) || (contentType == null)) return;
        if (attachmentPreviews.containsKey(obj)) return;
        if (!(obj instanceof Uri)) {
            return;
        }
        final BaseActivity act = activity;
        if (!BaseActivity.isAlive(act)) {
            return;
        }
        try {
            Uri uri = (Uri) obj;
            ContentResolver contentResolver = act.getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) inputStream.close();
            int hugeSize = Math.max(ResourceUtils.getIconSize().height, ResourceUtils.getIconSize().width);
            int realHeight = bitmap.getHeight();
            int realWidth = bitmap.getWidth();
            // Scales down to fit a square of the icon size while keeping the aspect ratio, with
            // integer division. Example: 4000x3000 with a size of 200 becomes 200x150; 1000x2000
            // becomes 100x200.
            if (Math.max(realHeight, realWidth) > hugeSize) {
                int scaledHeight;
                int scaledWidth;
                if (realWidth > realHeight) {
                    scaledHeight = realHeight * hugeSize / realWidth;
                    scaledWidth = hugeSize;
                } else {
                    scaledWidth = realWidth * hugeSize / realHeight;
                    scaledHeight = hugeSize;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            }
            if (null != bitmap) {
                BitmapDrawable drawable = new BitmapDrawable(act.getResources(), bitmap);
                int padPx = ViewUtils.dpToPx(10.0f, act);
                LinearLayout layout = new LinearLayout(act);
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        hugeSize + 2 * padPx));
                // The Uri itself is the row tag; collectAttachments and buildAttachmentsXml treat
                // such rows as local images.
                layout.setTag(obj);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setPadding(padPx, padPx, padPx, padPx);
                final ImageView imageView = new ImageView(act);
                imageView.setImageDrawable(drawable);
                imageView.setTag("PREVIEW_IMG_TAG");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((null != v)) {
                            ViewParent parent = v.getParent();
                            if ((null != parent) && (parent instanceof View)) {
                                ViewGroup parentViewGroup = (ViewGroup) parent;
                                int parentIndex = previewFlow.indexOfChild(parentViewGroup);
                                if (parentIndex >= 0) {
                                    String sourceId = KeyUtils.build(null, elementType, elementId);
                                    String viewerKey = KeyUtils.withIndex(sourceId, parentIndex);
                                    ImageViewer.show(viewerKey, act, null, -1, -1, false);
                                }
                            }
                        }
                    }
                });
                ImageView deleteIcon = new ImageView(act);
                deleteIcon.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_talvovan_delete_email"));
                deleteIcon.setPadding(padPx, 0, 0, 0);
                deleteIcon.setTag(KeyUtils.withIndex(KeyUtils.build(null, elementType, elementId), previewFlow.getChildCount()));
                deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((null != v)) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(
                                    "Пометка",
                                    "Удалить изображение?",
                                    2, -1
                            );
                            DialogActivity.showDialog(act, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onResult(ConfirmDialog confirmDialog, int selection) {
                                    if (selection == 2) {
                                        // The Uri is also dropped from the map, so the same image
                                        // can be picked and added again.
                                        attachmentPreviews.remove(obj);
                                        previewFlow.removeView(layout);
                                        hidePreviewsIfEmpty();
                                    }
                                }
                            }, false);
                        }
                    }
                });
                layout.addView(imageView);
                layout.addView(deleteIcon);
                if (null != previewFlow) {
                    previewFlow.addView(layout);
                    previewFlow.setVisibility(View.VISIBLE);
                }
                // Recorded only after the row exists. collectAttachments skips a Uri row that has
                // no entry here.
                attachmentPreviews.put(obj, contentType);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.warn("OUMARKSF", String.format("error when adding preview for uri=%s type=%s", obj.toString(), contentType));
        }
    }

    /**
     * Marking the initial scroll as done stops scrollToTop and onVisibleChanged from scrolling
     * back over the jump to the first match.
     */
    public void startSearch(String word) {
        if ((null != word) && (word.length() > 0)) {
            initialScrollDone = true;
            setSearchMode(true, word);
        }
    }

    /**
     * Rebuilds every preview from scratch: it clears the rows, previewUrls and attachmentPreviews,
     * then takes each URL between [img] and [/img] markers until the tokenizer is finished. Only
     * URLs whose rows were added are recorded in previewUrls; with none added, the flow is hidden
     * and its scroll height reset.
     */
    public void setPreviewAttachments(String attachmentsXml) {
        if (null == previewFlow) return;
        previewFlow.removeAllViews();
        previewUrls.clear();
        attachmentPreviews.clear();
        int found = 0;
        if ((attachmentsXml != null) && (attachmentsXml.length() > 0)) {
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(attachmentsXml);
            while (!tokenizer.isFinished()) {
                tokenizer.nextToken("[img]");
                String url = tokenizer.nextToken("[/img]");
                boolean isAdded = addUrlPreview(url);
                if (isAdded) {
                    previewUrls.add(url);
                    found++;
                }
            }
        }
        if (found == 0) {
            previewFlow.setVisibility(View.GONE);
            updateFlowHeight();
        } else {
            previewFlow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Searches the editor text, ignoring case, for the search field's text and keeps the offsets.
     * With no matches, a toast is shown and the navigation bar hidden. Otherwise the keyboard is
     * hidden, highlighting turned on, and the view jumps to the first match. An empty field does
     * nothing.
     */
    public void runSearch() {
        String str = (searchEdit == null || searchEdit.getEditableText() == null)
                ? null
                : searchEdit.getEditableText().toString();
        if ((str == null) || (str.length() == 0)) return;
        contentEdit.setShowSelection(false);
        searchQuery = str;
        if (searchPositions != null) {
            synchronized (searchPositions) {
                searchPositions.clear();
                searchPositions.addAll(findMatches(searchQuery, contentEdit.getText()));
            }
        }
        if (searchPositions.size() == 0) {
            Toast.makeText(activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
            updateSearchNavigation();
        } else {
            BaseActivity.hideKeyboard(activity, contentEdit);
            contentEdit.setSearchStr(searchQuery);
            contentEdit.setShowSelection(true);
            jumpToMatch(0);
        }
    }

    /**
     * Scrolls contentScroll so that the line top returned for the match's offset is at the top of
     * the view. currentMatch is set before updateSearchNavigation so the "keep the current match
     * while visible" rule there picks this one.
     */
    public boolean jumpToMatch(int index) {
        if (searchPositions.size() == 0) return false;
        if ((index >= 0) && (index < searchPositions.size())) {
            int pos = -1;
            try {
                pos = searchPositions.get(index);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            if (pos < 0) return false;
            int lineTop = contentEdit.getLineTop(pos);
            if (lineTop < 0) return false;
            contentScroll.scrollTo(0, lineTop);
            currentMatch = index;
            updateSearchNavigation();
            return true;
        }
        return false;
    }

    // true: nothing to ask, onDone is not called; false: onDone runs after the user's answer
    public boolean saveThen(final Runnable onDone) {
        boolean isNew = markId < 0;
        MarkState s = buildState();
        if (s.state == -1) {
            if (isNew) return true;
            ConfirmDialog confirmDialog = new ConfirmDialog("Пометка", "Не задано ни одно из полей, удалить заметку?", 2, -3);
            DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onResult(ConfirmDialog dialog, int result) {
                    if (result == 2) {
                        MarksHelper.deleteMark(owner, markId);
                    }
                    if (onDone != null) onDone.run();
                }
            }, false);
            return false;
        }
        if (s.state != 1) {
            return true;
        }
        String currContent = !isNew ? s.text : "";
        boolean textSame = !isNew && originalText.equals(currContent);
        if (textSame) {
            MarksHelper.updateMark(owner, markId, currContent, s.remindType, s.alarmTime);
            MarksHelper.setAlarmCode(owner, messageSerId, messageNumId, s.alarmCode);
            MarksHelper.updateFavorite(owner, messageSerId, messageNumId, favorite, null, null, null, null, null);
            return true;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog("Пометка", "Сохранить изменения в тексте пометки?", 2, -3, -1);
        DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onResult(ConfirmDialog dialog, int result) {
                if (result != -3) {
                    if (result != 2) return;
                    if (isNew) {
                        AttachmentBase.Folder folder = (folderId > 0)
                                ? (AttachmentBase.Folder) MarksHelper.getFolders().get(folderId) : null;
                        String text = collectText(true);
                        markId = MarksHelper.createMark(owner, text,
                                s.remindType, s.alarmTime, folder, "", false, null, null, null);
                        originalText = text;
                        remindType = s.remindType;
                        alarmTime = s.alarmTime;
                        favorite = false;
                    } else {
                        String text = collectText(true);
                        MarksHelper.updateMark(owner, markId, text,
                                s.remindType, s.alarmTime);
                        MarksHelper.setAlarmCode(owner, messageSerId, messageNumId, s.alarmCode);
                        MarksHelper.updateFavorite(owner, messageSerId, messageNumId, favorite, null, null, null, null, null);
                        originalText = text;
                        remindType = s.remindType;
                        alarmTime = s.alarmTime;
                    }
                    alarmCode = s.alarmCode;
                }
                if (onDone != null) onDone.run();
            }
        }, false);
        return false;
    }

    /**
     * goToTop true means the next match (index + 1). Example: with 3 matches and currentMatch 2,
     * true gives 3, which is out of range, so it returns false. With a single match it jumps back
     * to it again.
     */
    public boolean stepMatch(boolean goToTop) {
        if ((currentMatch < 0) || (searchPositions.size() == 0)) return false;
        int targetMatch = currentMatch;
        if (searchPositions.size() != 1) {
            targetMatch = goToTop ? targetMatch + 1 : targetMatch - 1;
            if ((targetMatch < 0) || (targetMatch >= searchPositions.size())) return false;
        }
        return jumpToMatch(targetMatch);
    }

    /**
     * Compares the edited values (spinner tags, editor text with the attachments prefix, stored
     * favorite state) with the baseline fields. A positive number in the alarm tag is read as a
     * time, and any other tag as a code. Example: remind type 0, no tag, empty text and not
     * favorite give -1. Any difference from the baselines gives 1, and otherwise 0.
     */
    public MarkState buildState() {
        int _remindType    = getRemindType();
        String alarmIdent = getAlarmTag();
        String text = collectText(false);
        // The favorite state is read from the store and compared with the on-screen flag, so a
        // star toggle that has not been written yet counts as a change.
        boolean _favorite = getFavoriteState() > 0;
        int inlineTime    = StringUtils.parseInt(alarmIdent, 0);
        String inlineCode = inlineTime > 0 ? null : alarmIdent;

        int state = 0;
        if (_remindType == 0
                && inlineTime == 0
                && inlineCode == null
                && text.equals("")
                && !_favorite) {
            state = -1;
        } else if ((_remindType != remindType)
                || (inlineTime != alarmTime)
                || !StringUtils.isSameText(inlineCode, alarmCode)
                || !text.equals(originalText)
                || (favorite != _favorite)) {
            state = 1;
        }
        return new MarkState(state, _remindType, inlineTime, inlineCode, text);
    }

    public void setLinkVisible(boolean visible) {
        linkVisible = visible;
    }

    /**
     * Reports the message pair with the fixed type value 3 and the alarm time, where a negative
     * time is sent as 0.
     */
    public void notifyFavoriteChanged() {
        if (null != favoriteListener) {
            long alarmTimeToPost = ((alarmTime < 0) ? 0L : alarmTime);
            favoriteListener.onFavoriteChanged(messageSerId, messageNumId, 3, alarmTimeToPost);
        }
    }

    public void notifyReminderChanged() {
        if (reminderListener != null) {
            reminderListener.onReminderChanged();
        }
    }

    public void notifyChanged() {
        if (null != changeListener) {
            changeListener.onChanged();
        }
    }

    /**
     * Returns the attachment description only when the pair matches this mark's element type and
     * id; otherwise null.
     */
    public String getAttachmentsFor(DebugLog.IdPair id) {
        if ((id == null) || (id.first != elementType) || id.second != elementId) return null;
        return buildAttachmentsXml();
    }

    /**
     * Every menu entry is off for a new mark. Folder and owner entries need a folder or an owner;
     * the image and delete entries are always on for stored marks. The ids match getMenuTitle and
     * onMenuItemSelected.
     */
    public boolean isMenuEnabled(int id) {
        if (markId < 0) return false;
        switch (id) {
            case 10022: return (folderId > 0);
            case 10023: return (owner != null);
            case 10024:
            case 10025: return true;
            default: return false;
        }
    }

    public void setContentText(String fullText, boolean resetSearch) {
        if (contentEdit == null) return;

        // an optional [attachments]...[/attachments] block precedes the body text
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(StringUtils.orDefault(fullText, ""));
        String attachments = "";
        if (fullText != null && fullText.startsWith("[attachments]")) {
            tokenizer.nextToken("[attachments]");
            attachments = tokenizer.nextToken("[/attachments]");
        }
        // Whatever follows the attachments block, or the whole text when there is none, becomes
        // the editor body.
        String body = tokenizer.remainder();
        bodyText       = body;
        attachmentsXml = attachments;
        spareText = "";

        // Setting the body, loading the previews, trimming, and then resetting the editor's search
        // state leave the screen showing the stored value with no stale highlighting.
        contentEdit.setText(body);
        setPreviewAttachments(attachments);
        contentEdit.setMovementMethod(LinkMovementHelper.create(activity, null));
        contentEdit.setLinkTextColor(Color.parseColor("#002880"));
        StringUtils.trimEditable(contentEdit.getText(), true);
        contentEdit.resetSearch();
        if (attachHint != null) {
            attachHint.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same ids and the same rule as isMenuEnabled: null for a new mark or an unknown id.
     */
    public String getMenuTitle(int id) {
        if (markId < 0) return null;
        return switch (id) {
            case 10022 -> "В папку пометки";
            case 10023 -> "Пометки к " + (owner != null ? owner.getDisplayName() : "элементу");
            case 10024 -> "Добавить изображение";
            case 10025 -> "Удалить пометку";
            default -> null;
        };
    }

    /**
     * Shows the alarm row and icon for a past alarm, or hides them. When shown, a registerTarget
     * result of 0 or more makes the icon visible, and a positive result also sets the clock
     * drawable. When hidden, a result of 0 resets the icon's pivot and rotation.
     */
    public void setAlarmVisible(boolean visible) {
        if ((alarmLayout == null) && (null == alarmIcon)) return;
        if (visible)
        {
            int res = AnimatorRegistry.registerTarget(111, alarmIcon, true, "oneMarkAlarm", activity);
            if (res >= 0){
                if (res > 0) {
                    alarmIcon.setImageDrawable(ResourceUtils.getNamedDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                }
                alarmIcon.setVisibility(View.VISIBLE);
                BaseActivity.animateShow(alarmIcon);
            }
        }
        else
        {
            int res = AnimatorRegistry.registerTarget(111, alarmIcon, false, "oneMarkAlarm", activity);
            if (res == 0){
                alarmIcon.setPivotX(0.0f);
                alarmIcon.setPivotY(0.0f);
                alarmIcon.setRotation(0.0f);
            }
            alarmIcon.setVisibility(View.GONE);
        }

        alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles message codes 64, 65/67 and 86. Code 64 reloads the stored row and offers to replace
     * the on-screen values. Codes 65 and 67 refresh the remind type, alarm and favorite without
     * asking. Code 86 refreshes a preview image for a known URL. Every other case returns false.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 64: {
                String newAlarmCode = null;
                String newText = "";
                int newVersion    = -1;
                int newRemindType = 0;
                int newAlarmTime  = 0;
                boolean found     = false;
                boolean deleted   = false;
                Cursor c = null;
                try {
                    c = CommandQueue.query(CommandTypes.MarksQueries.selectMark(markId, -1, -1));
                    if (c != null && c.moveToFirst()) {
                        // a row that fails to read part-way still counts as found
                        found         = true;
                        // Column indexes as used here: 0 and 1 feed the alarm code, 8 is the
                        // version, 10 is negative for a deleted row, 11 is the remind type, 12 the
                        // alarm time and 13 the text.
                        newAlarmCode  = MarksHelper.getAlarmCode(c.getInt(0), c.getInt(1));
                        newVersion    = c.getInt(8);
                        newRemindType = c.getInt(11);
                        newAlarmTime  = c.getInt(12);
                        newText       = c.getString(13);
                        deleted       = (c.getInt(10) < 0);
                    }
                } catch (Exception e) {
                    // keep what was read so far
                } finally {
                    if (c != null) c.close();
                }

                // A missing row, or one marked deleted, shows a toast and changes nothing on
                // screen.
                if (!found || deleted) {
                    AppLog.warn("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s", markId, String.valueOf(found), String.valueOf(deleted)));
                    Toast.makeText(activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
                    return false;
                }

                // The dialog appears only when both the version and the text differ. Example: a
                // baseline of 7 against a stored version of 8 with different text asks; version 8
                // with the same text does nothing.
                boolean isNewDate = newVersion > originalAlarmTime;
                boolean isNewText = isTextChanged(newText);
                if (isNewDate && isNewText) {
                    String updateDetailsDate = isNewDate ? String.format("old=%d -> new=%d", originalAlarmTime, newVersion) : "";
                    String updateDetailsText = isNewText ? String.format("old=\"%s\" -> new=\"%s\"", StringUtils.orDefault(originalText, "(null)"), StringUtils.orDefault(newText, "(null)")) : "";
                    AppLog.debug("OMRC", String.format("mark inc_id=%d changed date=%s text=%s", markId, updateDetailsDate, updateDetailsText));
                    ConfirmDialog confirmDialog = new ConfirmDialog
                            (
                                    "Пометка",
                                    "Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!",
                                    2, -1
                            );
                    final int remindTypeValue = newRemindType;
                    final int alarmTimeValue = newAlarmTime;
                    final String alarmCodeValue = newAlarmCode;
                    final String textValue = newText;
                    final int versionValue = newVersion;
                    DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog confirmDialog, int selection) {
                            if (selection == 2) {
                                setSearchMode(false, null);
                                setRemindType(remindTypeValue, false);
                                setAlarmTime(alarmTimeValue, alarmCodeValue, false);
                                setContentText(textValue, false);
                                // The baseline fields are set after the setters so buildState
                                // treats the reloaded values as unchanged.
                                remindType = remindTypeValue;
                                alarmTime = alarmTimeValue;
                                alarmCode = alarmCodeValue;
                                originalAlarmTime = versionValue;
                                originalText = textValue;
                            }
                        }
                    }, false);
                }
                break;
            }
            case 65:
            case 67: {
                Cursor c = null;
                try {
                    c = CommandQueue.query(CommandTypes.MarksQueries.selectMark(markId, -1, -1));
                    if (c != null && c.moveToFirst()) {
                        // The setters run with false, so a refresh from the store is not written
                        // back.
                        int remindTypeValue = c.getInt(11);
                        int alarmTimeValue  = c.getInt(12);
                        setRemindType(remindTypeValue, false);
                        setAlarmTime(alarmTimeValue, MarksHelper.getAlarmCode(messageSerId, messageNumId), false);
                        setFavorite(getFavoriteState() > 0);
                    }
                } catch (Exception e) {
                    // keep the current state
                } finally {
                    if (c != null) c.close();
                }
                updateLabels();
                break;
            }
            case 86: {
                // Returns true only when at least one preview image was replaced for a URL taken
                // from the stored attachments.
                if (msg.obj instanceof String) {
                    String url = (String) msg.obj;
                    if (previewUrls.contains(url)) {
                        return setPreviewImages(url) > 0;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ignores results that resultType does not map to a positive type. A camera result sets the
     * JPEG-only flag. collect receives results, data and the value 12. A non-empty error message
     * is shown as a toast and nothing is added; otherwise each collected entry goes to
     * addUriPreview, which skips Uris already shown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int resultType = resultType(requestCode, resultCode);
        if (resultType <= 0) return;
        LinkedHashMap<Object, String> results = new LinkedHashMap<Object, String>();
        boolean jpegOnly = (resultType == 2);
        String error = ImagePickerUtils.getErrorMessage(ImagePickerUtils.collect(activity, results, data, jpegOnly, 12));
        if (error.length() > 0) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        for (Map.Entry<Object, String> entry : results.entrySet()) {
            addUriPreview(entry.getKey(), entry.getValue());
        }
    }

    /**
     * trySave notifies on its own in every path that returns false, so notifyChanged is called
     * here only for the immediate-close cases.
     */
    public void onSave() {
        if (trySave()) {
            notifyChanged();
        }
    }

    /**
     * Every call clears the query, the matches and the highlighting first, so turning search on
     * starts empty. After 100 ms, an active search either runs for the given word, with the cursor
     * at its end, or focuses the field and shows the keyboard; turning search off hides the
     * keyboard. Posting with a delay puts this after the visibility change.
     */
    public void setSearchMode(boolean enabled, String word) {
        searchVisible = enabled;
        if (contentEdit != null) {
            contentEdit.setShowSelection(false);
            contentEdit.setSearchStr(null);
        }
        searchQuery = "";
        searchPositions.clear();
        updateSearchNavigation();

        if (searchNav != null) searchNav.setVisibility(View.GONE);

        if (searchLayout != null) {
            if (searchVisible) {
                if (searchEdit != null) {
                    if ((word != null && word.length() != 0)){
                        searchEdit.setText(word);
                    } else {
                        searchEdit.setText("");
                    }
                }
            }
            searchLayout.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
            searchLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchEdit != null) {
                        if (searchVisible) {
                            if (word != null && word.length() != 0){
                                searchEdit.setSelection(word.length());
                                runSearch();
                            } else {
                                searchEdit.requestFocus();
                                BaseActivity.showKeyboard(activity, searchEdit);
                            }
                        } else {
                            BaseActivity.hideKeyboard(activity, searchEdit);
                        }
                    }
                }
            }, 100L);
        }
    }

    public void onBackPressed() {
        if (isEditorOpen()) {
            closeEditor(false);
        } else {
            if (trySave()) {
                notifyChanged();
            }
        }
    }

    public void onWindowVisibilityChanged(int visibility) {
    }

    public void onPanelStateChanged(int state) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Code 19 is the request made by the gallery entries. Permission is checked again instead of
     * reading grantResults, and if it is granted the gallery opens; otherwise a toast is shown.
     */
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        AppLog.debug("MEAct", "onRequestPermissionsResult");
        if (requestCode == 19) {
            AppLog.debug("OUMF", "onRequestPermissionsResult code is ok");
            if (DebugLog.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                boolean granted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    pickGalleryImage();
                } else {
                    AppLog.info("OUMF", "onRequestPermissionsResult ! permission denied !");
                    Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Clears stale touch counts and reapplies the font. setAlarmTime runs again with the current
     * clock, so an alarm that passed while paused shows the alarm row on resume.
     */
    public void onResume() {
        pendingSpinnerClicks = 0;
        applyFontSize();
        setAlarmTime(alarmTime, alarmCode, false);
    }

    /**
     * Scrolls to the top on the next frame, but only while the first scroll has not happened, so a
     * search jump is not undone.
     */
    public void scrollToTop() {
        pendingSpinnerClicks = 0;
        if (!initialScrollDone && contentScroll != null) {
            contentScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (contentScroll != null) contentScroll.scrollTo(0, 0);
                }
            });
        }
    }

    /**
     * Waits for the activity to be ready and then for the editor's next frame, so the scroll lands
     * after layout. It then scrolls to the top and records that the first scroll is done.
     */
    public void onVisibleChanged(boolean visible) {
        if (visible && !initialScrollDone) {
            BaseActivity.runWhenReady(activity, new Runnable() {
                @Override
                public void run() {
                    if (contentEdit != null && contentScroll != null) {
                        contentEdit.post(new Runnable() {
                            @Override
                            public void run() {
                                if (contentScroll != null) {
                                    contentScroll.scrollTo(0, 0);
                                    initialScrollDone = true;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Receives the search field's text when the submit button is pressed.
     */
    public interface TextListener {
        void onSubmit(String text);
    }

    /**
     * notifyFavoriteChanged passes the value 3 as elementType and the alarm time in seconds, never
     * negative.
     */
    public interface FavoriteListener {
        void onFavoriteChanged(int contactSerId, int contactId, int elementType, long alarmTimeSec);
    }

    public interface ReminderListener {
        void onReminderChanged();
    }

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Called only with a positive id, that is, for stored marks.
     */
    public interface ModifyListener {
        void onModified(int markId);
    }

    /**
     * Arrow-form cases do not fall through, so a case whose condition fails ends at return false.
     * The image entry reuses the attach icon's click and its menu. The delete entry returns true
     * as soon as the confirmation dialog is shown; the delete runs only on result 2.
     */
    public boolean onMenuItemSelected(int id) {
        if (markId < 0) return false;
        switch (id) {
            case 10022 -> {
                if (folderId > 0) {
                    BaseActivity.openFolder(activity, owner, folderId, false);
                    return true;
                }
            }
            case 10023 -> {
                if (owner != null) {
                    BaseActivity.showMarks(activity, owner, false);
                    return true;
                }
            }
            case 10024 -> {
                if (attachIcon != null) {
                    attachIcon.performClick();
                    return true;
                }
            }
            case 10025 -> {
                ConfirmDialog dlg = new ConfirmDialog("Пометка", "Удалить пометку?", 2, -1);
                DialogActivity.showDialog(activity, dlg, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog d, int ok) {
                        if (ok == 2) {
                            MarksHelper.deleteMark(owner, markId);
                            notifyReminderChanged();
                        }
                    }
                }, false);
                return true;
            }
        }
        return false;
    }

    // Builds the attachment list; with isRealAttachmentForSave local images are compressed and given server file names
    public String collectAttachments(boolean isRealAttachmentForSave) {
        if (null == previewFlow) return "";
        if (previewFlow.getChildCount() == 0) return "";
        int childCount = previewFlow.getChildCount();
        int currentMarkId = markId;
        ContentResolver contentResolver = null;
        AttachmentsBuilder builder = AttachmentsBuilder.create();
        int imgTag = 0;
        for (int i = 0; i < childCount; i++) {
            View view = previewFlow.getChildAt(i);
            if (null == view) {
                continue;
            }
            Object viewTag = view.getTag();
            if (viewTag == null)
            {
                continue;
            }
            if (viewTag instanceof String)
            {
                String url = (String) viewTag;
                builder.add(url, url);
                continue;
            }
            if (!(viewTag instanceof Uri))
            {
                continue;
            }
            if (!isRealAttachmentForSave)
            {
                String uriStr = ((Uri) viewTag).toString();
                builder.add(uriStr, uriStr);
                continue;
            }

            // A Uri row without a recorded content type is left out of the saved list.
            String contentType = attachmentPreviews.get(viewTag);
            if (contentType == null) continue;
            if (contentResolver == null) {
                contentResolver = activity.getContentResolver();
            }
            Uri img = (Uri) viewTag;
            String contentTypeFiltered = "";
            try (InputStream stream = contentResolver.openInputStream(img)) {
                // The format follows the content type. Example: "image/png" gives PNG,
                // "image/jpeg" gives JPEG, and a bare "image/" leaves the extension empty, which
                // becomes "jpg" and JPEG.
                String ext = contentType.replace("image/", "");
                if (ext.length() == 0) {
                    ext = "jpg";
                }
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                if (ext.toLowerCase().contains("png")) {
                    format = Bitmap.CompressFormat.PNG;
                }
                contentTypeFiltered = contentType;
                // The stream is compressed with the value 1600 and the chosen format before
                // hashing, so the hash and the saved file describe the same bytes.
                InputStream compress = ImageUtils.compress(stream, 1600, format);
                String realRndServerPath = "MARKS";
                ImageDigest imageDigest = new ImageDigest();
                try {
                    imageDigest.setStream(compress);
                    imageDigest.setQuality(0);
                    String localUrl = BitmapUtils.buildFileName(
                        realRndServerPath,
                        elementType,
                        elementId,
                        currentMarkId,
                        imgTag,
                        contentTypeFiltered,
                        imageDigest.getHash()
                    );
                    // The digest consumed the stream, so reset rewinds it and save receives the
                    // whole image. A stream that cannot be reset ends in the catch block, which
                    // leaves this image out.
                    compress.reset();
                    BitmapUtils.save(compress, localUrl);
                    // Incremented only after a successful save, so file-name numbers stay
                    // consecutive across the images that were saved.
                    imgTag++;
                    builder.add(localUrl, localUrl);
                }
                catch (Exception ex)
                {
                    AppLog.logException(ex);
                    AppLog.warn("MEA", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s", img.getPath(), ext, StringUtils.orDefault(contentTypeFiltered, "(null)")));
                }
                finally
                {
                    if (compress != null) compress.close();
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                AppLog.warn("MEA", String.format("getattachments except processing image obj=%s content=%s", viewTag.toString(), StringUtils.orDefault(contentTypeFiltered, "(null)")));
            }
        }
        return builder.hasItems() ? builder.build() : "";
    }

    /**
     * Dispatches on the view id. Flag ids open the remind-type popup, and reminder ids open the
     * reminder dialog seeded from the alarm tag. The alarm buttons and delete return without
     * notifying. Cancel, and save when it does not stop early, fall through to
     * notifyReminderChanged.
     */
    @Override
    public void onClick(View v) {
        if (null == v) return;
        switch (v.getId())
        {
            case R.id.activityMarkEditMarkFlagColor:
            case R.id.activityMarkEditMarkFlagDropdownImg:
            case R.id.activityMarkEditMarkFlagLayout:
            case R.id.activityMarkEditMarkFlagText:
            {
                showFilterPopup(true);
                return;
            }
            case R.id.activityMarkEditMarkReminder:
            case R.id.activityMarkEditMarkReminderDropdownImg:
            case R.id.activityMarkEditMarkReminderLayout:
            case R.id.activityMarkEditMarkReminderText:
            {
                String alarmTimeStr = getAlarmTag();
                int alarmInt = StringUtils.parseInt(alarmTimeStr, 0);
                int alarmTime2 = 0;
                String alarmCode2 = null;
                if (alarmInt > 0){
                    alarmTime2 = alarmInt;
                } else {
                    alarmCode2 = alarmTimeStr;
                }
                ReminderDialog.showReminderDialog(activity, alarmTime2, alarmCode2, true, new ReminderDialog.ReminderCallback() {
                    @Override
                    public void onResult(int type, int time, String code) {
                        switch (type) {
                            case 0:
                                setAlarmTime(time, code, true);
                                break;
                            case 1:
                                setAlarmTime(-1, null, true);
                                break;
                        }
                    }
                });
                return;
            }
            case R.id.activityMarkEditBtnCancel:
            {
                break;
            }
            case R.id.activityMarkEditBtnSave: {
                MarkState s = buildState();
                // Refuses to save a mark with nothing set and shows a toast asking for text, a
                // color or a reminder date.
                if (s.state == -1) {
                    Toast.makeText(activity,
                            "Надо задать текст, цвет или дату напоминания",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // State 1 creates the mark when markId is negative, otherwise updates it, then
                // writes the alarm code and favorite. State 0 writes nothing but still reaches
                // notifyReminderChanged.
                if (s.state != 0) {
                    if (s.state != 1) return;
                    if (markId < 0) markId = MarksHelper.createMark(owner, collectText(true), s.remindType, s.alarmTime, (folderId > 0)
                            ? (AttachmentBase.Folder) MarksHelper.getFolders().get(folderId) : null, s.alarmCode, false, null, null, null); else
                    MarksHelper.updateMark(owner, markId, collectText(true),
                            s.remindType, s.alarmTime);
                    MarksHelper.setAlarmCode(owner, messageSerId, messageNumId, s.alarmCode);
                    MarksHelper.updateFavorite(owner, messageSerId, messageNumId, favorite, null, null, null, null, null);
                    notifyModified();
                    // Resetting the baselines makes the next buildState report 0, so a second
                    // press does not write again.
                    originalText = s.text;
                    remindType = s.remindType;
                    alarmTime = s.alarmTime;
                    alarmCode = s.alarmCode;
                }
                break;
            }
            case R.id.activityMarkEditMarkAlarmProlongBtn:
            {
                // Without permission for exact alarms, the system settings screen for this package
                // opens instead of the menu.
                if (!ReminderDialog.canScheduleExactAlarms(activity))
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
                    BaseActivity.startActivityLogged(activity, intent, "activityMarkEditMarkAlarmProlongBtn");
                    return;
                }
                showAlarmMenu();
                return;
            }
            case R.id.activityMarkEditMarkAlarmCancelBtn:
            {
                // Clears the alarm and writes it at once.
                setAlarmTime(-1, null, true);
                return;
            }
            case R.id.activityMarkEditBtnDelete:
            {
                ConfirmDialog confirmDialog = new ConfirmDialog(
                        "Пометка",
                        "Удалить пометку?",
                        2, -1
                );
                DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog confirmDialog, int selection) {
                        if (selection == 2) {
                            MarksHelper.deleteMark(owner, markId);
                            notifyReminderChanged();
                        }
                    }
                }, false);
                return;
            }
            default:
                return;
        }
        notifyReminderChanged();
    }

    /**
     * Parses the remind spinner's tag, the edited value. A missing tag, an unparsable tag or a
     * negative value gives 0.
     */
    public int getRemindType() {
        int temp = 0;
        if (remindSpinner != null) {
            String s = (String) remindSpinner.getTag();
            if (s != null) {
                temp = StringUtils.parseInt(s, 0);
            }
        }
        return (temp >= 0) ? temp : 0;
    }

    /**
     * Returns the alarm spinner's tag: time seconds as a decimal string, an alarm code, or null.
     */
    public String getAlarmTag() {
        if (alarmSpinner != null) {
            Object tag = alarmSpinner.getTag();
            return (tag != null && tag instanceof String) ? (String) tag : null;
        }
        return null;
    }

    /**
     * Lists each row with a String or Uri tag as a numbered pair of elements, then a count.
     * Example: one URL row A and one Uri row B give
     * <img_url_0>A</img_url_0><img_url_type_0>url</img_url_type_0><img_url_1>B</img_url_1><img_url_type_1>uri</img_url_type_1><img_count>2</img_count>.
     * With no rows it returns "".
     */
    public String buildAttachmentsXml() {
        if (null == previewFlow) return "";
        if (previewFlow.getChildCount() == 0) return "";
        int isImageCount = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < previewFlow.getChildCount(); i++) {
            View view = previewFlow.getChildAt(i);
            String urlString = null;
            String urlSource = null;
            if (null != view) {
                Object tag = view.getTag();
                if (tag instanceof String) {
                    urlString = (String) tag;
                    urlSource = "url";
                } else if (tag instanceof Uri) {
                    urlString = tag.toString();
                    urlSource = "uri";
                }
            }
            if ((null != urlString) && (null != urlSource)) {
                final String IMG_URL_N = String.format("img_url_%d", isImageCount);
                sb.append(String.format("<%s>%s</%s>", IMG_URL_N, urlString, IMG_URL_N));
                final String IMG_URL_TYPE_N = String.format("img_url_type_%d", isImageCount);
                sb.append(String.format("<%s>%s</%s>", IMG_URL_TYPE_N, urlSource, IMG_URL_TYPE_N));
                isImageCount++;
            }
        }
        final String IMG_COUNT = "img_count";
        sb.append(String.format("<%s>%d</%s>", IMG_COUNT, isImageCount, IMG_COUNT));
        return sb.toString();
    }

    /**
     * Puts the attachments list in front of the editor text. false keeps local images as Uri
     * strings, and true compresses and saves them. Without an editor, the baseline text is
     * returned.
     */
    public String collectText(boolean isRealAttachments) {
        String baseText = originalText;
        if (contentEdit == null) return baseText;
        return collectAttachments(isRealAttachments) + StringUtils.orDefault(contentEdit.getText().toString(), "");
    }

    public Drawable loadPreviewDrawable(String attachmentUrl) {
        if ((attachmentUrl == null) || (attachmentUrl.length() == 0)) return null;
        int hugeSize = Math.max(ResourceUtils.getIconSize().height, ResourceUtils.getIconSize().width);
        // When the URL does not decode yet, a loading placeholder is used, so the row appears now
        // and setPreviewImages can swap in the real image later.
        Bitmap bitmap = BitmapUtils.decode(null, attachmentUrl);
        if (bitmap == null) {
            bitmap = BitmapUtils.toBitmap(ResourceUtils.getNamedDrawable("@drawable;vmg_empty;vmg_ic_img_loading"), "vmg_ic_img_loading", true);
        }
        int realHeight = bitmap.getHeight();
        int realWidth = bitmap.getWidth();
        // Same fit-in-square scaling as addUriPreview. Example: 300x600 with a size of 150 becomes
        // 75x150.
        if (Math.max(realHeight, realWidth) > hugeSize) {
            int scaledHeight;
            int scaledWidth;
            if (realWidth > realHeight) {
                scaledHeight = realHeight * hugeSize / realWidth;
                scaledWidth = hugeSize;
            } else {
                scaledWidth = realWidth * hugeSize / realHeight;
                scaledHeight = hugeSize;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }
        if (null != bitmap) {
            return new BitmapDrawable(activity.getResources(), bitmap);
        }
        return null;
    }

    /**
     * Matching ignores case and does not overlap, because the next search starts one query length
     * after each hit. Example: "aa" in "AAAA" gives 0 and 2. An empty query or null text gives an
     * empty list.
     */
    public ArrayList<Integer> findMatches(String query, Editable editable) {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        if (query == null || query.length() == 0 || editable == null) return positions;
        String query2 = query.toLowerCase();
        String text = null;
        try {
            text = editable.toString().toLowerCase();
        } catch (Exception e) {
        }
        if (text == null) return positions;
        int idx = text.indexOf(query2);
        int queryLength = query2.length();
        while (idx >= 0) {
            positions.add(idx);
            idx = text.indexOf(query2, idx + queryLength);
        }
        return positions;
    }

    // 1: gallery pick, 2: camera shot, -1: nothing to handle
    public int resultType(int requestCode, int resultCode) {
        // Any result other than RESULT_OK gives -1 whatever the request code.
        if (resultCode != Activity.RESULT_OK) return -1;
        if (requestCode == 114) return 1;
        if (requestCode == CameraUtils.REQUEST_TAKE_PHOTO) return 2;
        return -1;
    }

    /**
     * Hides the flow and resets its scroll height only when no preview rows are left.
     */
    public void hidePreviewsIfEmpty() {
        if ((null == previewFlow) || (previewFlow.getChildCount() > 0)) return;
        previewFlow.setVisibility(View.GONE);
        updateFlowHeight();
    }

    /**
     * Stores the views that updateLabels fills; either may be null, and updateLabels checks each
     * one.
     */
    public void setLabels(TextView markLabel, TextView markSubtitle) {
        this.markLabel = markLabel;
        this.markSubtitle = markSubtitle;
    }

    // state: -1 nothing set, 0 unchanged, 1 changed
    public static class MarkState {
        /**
         * The fields are package-private and read directly by the save paths in this class.
         * alarmTime and alarmCode come from the alarm tag, and only one of them is set.
         */
        int state;
        int remindType;
        int alarmTime;
        String alarmCode;
        String text;
        public MarkState(int state, int remindType, int alarmTime, String alarmCode, String text) {
            this.state = state;
            this.remindType = remindType;
            this.alarmTime = alarmTime;
            this.alarmCode = alarmCode;
            this.text = text;
        }
    }

}
