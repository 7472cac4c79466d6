/*
 * Runs a single-note screen: it shows a stored note as text with clickable links, switches to
 * in-place editing when the text is tapped, and on save writes the changed text to the local
 * database and queues a change command for it. Each note also has a flag and a reminder time, kept
 * in two parameter maps keyed by the note id and shown through spinners, a popup list and a
 * reminder dialog. A reminder whose time has passed shows an alarm row that can be cancelled. The
 * constructor loads the note, and initViews must then hand over every view; it runs setupViews,
 * which ends with refresh. After that, handleMessage, which the owner feeds from the UI handler,
 * re-reads the settings and rebinds the text when note or setting events arrive.
 */
package app.panels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.MovementMethod;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapters.Mark;
import app.adapters.NoteRecord;
import app.adapters.SpinnerItem;
import app.adapters.SpinnerItemAdapter;

import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.DelayedRunner;
import app.contacts.ui.LinkMovementHelper;
import app.contacts.ui.ReminderDialog;
import app.contacts.ui.ReminderScheduler;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import callbacks.ElementCallback;

import database.CommandQueue;
import database.CommandTypes;

import log.ActionCodes;
import core.ContactEvent;
import log.DebugLog;
import log.Session;

import contacts.AttachmentBase;
import contacts.ContactRepository;

import storage.DataSync;
import params.ParamStore;

import text.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.EditTextWithKeyPrelistener;

/**
 * Acts as the single click listener for the flag row, the reminder row and the cancel-alarm
 * button; setupViews registers each of those views.
 */
public class NoteEditorPanel implements View.OnClickListener {
    private BaseActivity activity;
    private Handler handler;
    private ElementCallback callback;
    private EditTextWithKeyPrelistener noteText;
    private ScrollView scrollView;
    private LinearLayout colorLayout;
    private TextView tipView;
    private LinearLayout flagLayout;
    private ImageView flagIcon;
    private TextView flagText;
    private ImageView flagArrow;
    private LinearLayout reminderLayout;
    private ImageView reminderIcon;
    private TextView reminderText;
    private ImageView reminderArrow;
    private LinearLayout alarmLayout;
    private ImageView alarmIcon;
    private TextView cancelAlarmButton;
    private Spinner reminderSpinner;
    private Spinner flagSpinner;
    private ArrayList<SpinnerItem> flagItems;
    private ArrayList<SpinnerItem> reminderItems;
    private SpinnerItemAdapter flagAdapter;
    private SpinnerItemAdapter reminderAdapter;

    private int noteId = 0;
    /**
     * Null until loadNote finds the note. Once found it is cached and never fetched again, so
     * later refreshes reuse this object.
     */
    private AttachmentBase.Note note = null;
    private boolean dirty = false;
    private boolean suppressed = false;
    /**
     * Both stores are keyed by the note id as a string. An empty value means no flag, or no
     * reminder, for that note.
     */
    private ParamStore.ParamMap flagStore;
    private ParamStore.ParamMap reminderStore;
    /**
     * Only one flag popup exists at a time; showFlagPopup dismisses the current one before it
     * builds another.
     */
    private PopupWindow flagPopup = null;
    private RelativeLayout contentLayout = null;
    /**
     * Counts touches on the flag spinner since the last accepted selection. Only a selection that
     * follows a touch is applied, so calls to setSelection from code do not run setFlag again.
     */
    private int spinnerTouchCount = 0;
    private int savedFlag = 0;
    /**
     * Passed to StringUtils.buildSpannable each time the note text is formatted.
     */
    private HashSet<String> linkSet = new HashSet();
    /**
     * Set after the first scroll to the top; from then on scrollToTop does nothing.
     */
    private boolean scrollReset = false;
    /**
     * Cursor range to restore when editing starts. It stays -1 until a tap or bindNote sets it,
     * and clampPosition keeps it inside the text before it is applied.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * Character offset under the last touch-down, or -1 once it has been used.
     */
    private int touchOffset = -1;
    /**
     * Filled on each touch-down: raw screen x, raw screen y, the text view's scrollY, then the
     * character offset as a float. The click listener reads only slot 3.
     */
    private float[] touchPosition = new float[]{-1.0F, -1.0F, 0.0F, 0.0F};
    private boolean selectionMode = false;

    /**
     * Loads the note at once, but no views exist until initViews runs, so no UI work can happen
     * here.
     */
    public NoteEditorPanel(BaseActivity activity, int noteId, ElementCallback callback) {
        this.activity = activity;
        this.noteId = noteId;
        this.handler = activity.getUiHandler();
        this.callback = callback;
        this.loadNote();
    }

    /**
     * Requires a loaded note for its text format; the only caller, saveIfChanged, checks this
     * first.
     */
    private String getEditorText() {
        return StringUtils.formatForStorage(this.noteText.getText().toString(), this.note.getTextFormat());
    }

    private String getPlainText() {
        return StringUtils.toPlainText(this.noteText.getText());
    }

    /**
     * Runs once from initViews, after every view field is set. The two parameter maps must be open
     * before the closing refresh, because loadSettings returns -1 for both settings while they are
     * null.
     */
    private void setupViews() {
        this.flagStore = ParamStore.open(ActionCodes.code(3, 65));
        this.reminderStore = ParamStore.open(ActionCodes.code(3, 67));
        int padding = ViewUtils.dpToPx(5.0F, this.activity);
        // The right padding is 5 pixels less than the left, so the scroll bar sits closer to the
        // edge.
        this.contentLayout.setPadding(padding, 0, padding - 5, padding);
        this.loadNote();
        ViewUtils.applyTypeface(this.noteText);
        // The text starts read-only. touchOffset is still -1 here, so this call leaves the saved
        // selection alone.
        this.setEditable(this.noteText, false);
        DrawableUtils.setCursorDrawable(this.noteText, null);
        this.scrollView.setSmoothScrollingEnabled(true);
        this.scrollView.setScrollbarFadingEnabled(false);
        this.noteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Runs only on the first tap. It places the caret at the offset the touch listener
                // stored, for example offset 12 gives selection 12..12, then enters editing mode.
                // Later taps in editing mode are handled by the EditText itself.
                if (!NoteEditorPanel.this.isSelectionMode()) {
                    int offset = (int)NoteEditorPanel.this.touchPosition[3];
                    if (offset >= 0) {
                        NoteEditorPanel.this.selectionStart = offset;
                        NoteEditorPanel.this.selectionEnd = offset;
                    }

                    NoteEditorPanel.this.setTextSelectionMode(true);
                    NoteEditorPanel.this.noteText.requestFocus();
                    BaseActivity.showKeyboard(NoteEditorPanel.this.activity, NoteEditorPanel.this.noteText);
                }

            }
        });
        this.noteText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Action 0 is ACTION_DOWN. The listener returns false, so the click listener and
                // the view's own touch handling still run.
                if (event.getAction() == 0) {
                    NoteEditorPanel.this.touchPosition[0] = event.getRawX();
                    NoteEditorPanel.this.touchPosition[1] = event.getRawY();
                    NoteEditorPanel.this.touchPosition[2] = (float)NoteEditorPanel.this.noteText.getScrollY();
                    NoteEditorPanel.this.touchOffset = NoteEditorPanel.this.noteText.getOffsetForPosition(event.getX(), event.getY());
                    NoteEditorPanel.this.touchPosition[3] = (float)NoteEditorPanel.this.touchOffset;
                }

                return false;
            }
        });
        this.noteText.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener() {
            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event) {
                // Key code 4 is the Back key. It leaves editing mode and reports the key as
                // handled, even when editing mode is already off.
                if (editText != null && editText == NoteEditorPanel.this.noteText && keyCode == 4) {
                    NoteEditorPanel.this.setTextSelectionMode(false);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // An image span touched by an edit is removed together with all of its text.
        this.noteText.addTextChangedListener(new TextWatcher() {
            // Spans are collected before the change and deleted after it, because the text cannot
            // be edited from inside beforeTextChanged. The list is copied and cleared before its
            // spans are handled.
            private final ArrayList<ImageSpan> spans = new ArrayList();

            public void afterTextChanged(Editable editable) {
                Editable editableText = NoteEditorPanel.this.noteText.getEditableText();

                ArrayList<ImageSpan> pending = new ArrayList(this.spans);
                this.spans.clear();

                // Deleting text here fires this watcher again. The earlier copy-and-clear lets
                // spans collected during that nested change go into the fresh list without
                // disturbing this loop.
                for (ImageSpan span : pending) {
                    int spanStart = editableText.getSpanStart(span);
                    int spanEnd = editableText.getSpanEnd(span);
                    editableText.removeSpan(span);
                    // A span whose text is already gone has equal ends; only the span object is
                    // removed then.
                    if (spanStart != spanEnd) {
                        editableText.delete(spanStart, spanEnd);
                    }
                }
            }

            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                // Only changes that remove or replace characters (count > 0) can hit an image
                // span; pure inserts are skipped.
                if (count > 0) {
                    int end = count + start;
                    Spanned editableText = NoteEditorPanel.this.noteText.getEditableText();

                    for (ImageSpan span : editableText.getSpans(start, end, ImageSpan.class)) {
                        int spanStart = editableText.getSpanStart(span);
                        int spanEnd = editableText.getSpanEnd(span);
                        // getSpans also returns spans that only touch the range. For example,
                        // deleting 5..6 next to a span at 3..5 fails spanEnd > start (5 > 5), so
                        // that image is kept.
                        if (spanStart < end && spanEnd > start) {
                            this.spans.add(span);
                        }
                    }
                }

            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });
        // Both labels use 1.5 times the base text size, to match the flag popup items built in
        // addFlagItem.
        ViewUtils.setTextSize(this.flagText, ScreenMetrics.getBaseTextSize() * 1.5F);
        this.flagArrow.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        ViewUtils.setTextSize(this.reminderText, ScreenMetrics.getBaseTextSize() * 1.5F);
        this.reminderArrow.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        // Value 8 is GONE: the flag, reminder and alarm rows start hidden, and only
        // setAlarmVisible shows the alarm row again here.
        this.flagLayout.setVisibility(8);
        this.reminderLayout.setVisibility(8);
        this.alarmLayout.setVisibility(8);
        this.flagLayout.setOnClickListener(this);
        this.flagIcon.setOnClickListener(this);
        this.flagText.setOnClickListener(this);
        this.flagArrow.setOnClickListener(this);
        this.reminderLayout.setOnClickListener(this);
        this.reminderIcon.setOnClickListener(this);
        this.reminderText.setOnClickListener(this);
        this.reminderArrow.setOnClickListener(this);
        this.cancelAlarmButton.setOnClickListener(this);
        ViewUtils.styleButton(this.cancelAlarmButton);
        this.flagItems = new ArrayList();

        // Builds one item for each flag value 0 to 4, in the same order as the spinner positions
        // that setFlag selects.
        for(int flag = 0; flag < 5; ++flag) {
            this.flagItems.add(new SpinnerItem(ElementMarksController.getFlagTitle(flag), ElementMarksController.getFlagIcon(flag, false), false, ElementMarksController.getFlagIcon(flag, false), false));
        }

        this.flagAdapter = new SpinnerItemAdapter(this.activity, this.flagItems, this.activity);
        this.flagSpinner.setAdapter(this.flagAdapter);
        this.flagSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                ++NoteEditorPanel.this.spinnerTouchCount;
                return false;
            }
        });
        this.flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The counter is reset before setFlag runs, so the setSelection inside setFlag
                // cannot pass this check again.
                if (NoteEditorPanel.this.spinnerTouchCount > 0) {
                    NoteEditorPanel.this.spinnerTouchCount = 0;
                    NoteEditorPanel.this.setFlag(position);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.flagSpinner.setVisibility(0);
        this.reminderItems = new ArrayList();
        // These three items only serve the height measurement below; the first setReminder call
        // replaces them with one item for the current state.
        this.reminderItems.add(new SpinnerItem("Не установлен", ElementMarksController.getReminderIcon(false, true), false, ElementMarksController.getReminderIcon(false, true), false));
        this.reminderItems.add(new SpinnerItem("Установлен", ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false));
        this.reminderItems.add(new SpinnerItem("Активен", ElementMarksController.getReminderIcon(true, true), true, ElementMarksController.getReminderIcon(true, true), true));
        this.reminderAdapter = new SpinnerItemAdapter(this.activity, this.reminderItems, this.activity);
        this.reminderSpinner.setAdapter(this.reminderAdapter);
        this.reminderSpinner.setVisibility(0);
        // The touch listener returns true for every event, so the spinner's own dropdown never
        // opens. Lifting the finger (action 1, ACTION_UP) opens the reminder dialog, which starts
        // from the current reminder tag.
        this.reminderSpinner.setClickable(false);
        this.reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == 1) {
                    ReminderDialog.showReminderDialog(NoteEditorPanel.this.activity, NoteEditorPanel.this.getReminderPosition(), (String)null, false, new ReminderDialog.ReminderCallback() {
                        public void onResult(int action, int time, String text) {
                            // Action 0 sets the time returned by the dialog, and action 1 clears
                            // the reminder with -1. Any other action leaves the reminder
                            // unchanged.
                            switch(action) {
                                case 0:
                                    NoteEditorPanel.this.setReminder(time);
                                    break;
                                case 1:
                                    NoteEditorPanel.this.setReminder(-1);
                            }

                        }
                    });
                }

                return true;
            }
        });
        Point flagSize = SpinnerItemAdapter.measureItems(this.flagItems, this.activity, true, this.activity);
        Point reminderSize = SpinnerItemAdapter.measureItems(this.reminderItems, this.activity, true, this.activity);
        // Both spinners get the taller of the two measured heights, so the flag and reminder rows
        // line up.
        int height = Math.max(flagSize.y, reminderSize.y);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.flagSpinner.getLayoutParams();
        layoutParams.height = height;
        this.flagSpinner.setLayoutParams(layoutParams);
        layoutParams = (LinearLayout.LayoutParams)this.reminderSpinner.getLayoutParams();
        layoutParams.height = height;
        this.reminderSpinner.setLayoutParams(layoutParams);
        // Fills both spinners from the stores and puts the caret at the end of the text for the
        // first edit.
        this.refresh(true);
    }

    /**
     * Needs initViews to have run, because it writes to noteText without a null check.
     */
    private void bindNote(boolean moveCursorToEnd) {
        if (this.tipView != null) {
            this.tipView.setVisibility(8);
        }

        this.loadNote();
        if (this.colorLayout != null && this.note != null) {
            String color = this.note.getBackgroundColor();
            // An empty color leaves the background as it is. Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse.
            if (color.length() > 0) {
                this.colorLayout.setBackgroundColor(Color.parseColor(color));
            }
        }

        if (this.note != null) {
            this.noteText.setText(this.getFormattedText(this.noteText));
            noteText.setLinksClickable(true);
            // In editing mode the movement method is removed, so taps place the cursor instead of
            // opening links.
            if (isSelectionMode()) {
                noteText.setLinksClickable(false);
                noteText.setMovementMethod(null);
            } else {
                noteText.setMovementMethod(LinkMovementHelper.create(this.activity, null));
            }

            noteText.setLinkTextColor(Color.parseColor("#002880"));
            if (moveCursorToEnd) {
                // Only stores the range; setEditable applies it when editing starts. For a
                // 40-character text both ends become 40.
                this.selectionStart = this.selectionEnd = this.noteText.getText().length();
                return;
            }
        } else {
            this.noteText.setText("Не задан id заметки");
        }

    }

    /**
     * Reads the reminder first, then the flag. Each setter writes its value back to its store, and
     * setReminder also reschedules reminders, so every load rewrites both entries.
     */
    private void loadSettings() {
        int reminderTime = -1;
        if (this.reminderStore != null) {
            // A missing or unparsable entry gives 0, which setReminder treats as no reminder. The
            // local-time conversion applies only to positive values.
            reminderTime = StringUtils.parseInt(this.reminderStore.getString(String.valueOf(this.noteId), ""), 0);
            if (reminderTime > 0) {
                reminderTime = (int)DebugLog.toLocalTime(reminderTime);
            }
        }

        this.setReminder(reminderTime);
        int flag = -1;
        if (this.flagStore != null) {
            String stored = this.flagStore.getString(String.valueOf(this.noteId), "");
            // Only the first ';'-separated token is parsed; an empty entry gives -1, which means
            // no flag.
            flag = StringUtils.parseInt(new StringUtils.Tokenizer(stored).nextToken(";"), -1);
        }

        this.setFlag(flag);
    }

    /**
     * Compares the stored text with the editor's plain text. It writes only when they differ and
     * returns whether it did.
     */
    private boolean saveIfChanged() {
        boolean changed = false;
        if (this.note != null) {
            String plainText = this.getPlainText();
            changed = !this.getNoteContent().equals(plainText);
            if (changed) {
                String editorText = this.getEditorText();
                int remoteId = this.note.getRemoteId();
                // The command's time is the current seconds minus a fixed constant.
                int time = Session.nowSeconds() - 1262304000;
                int type;
                // A note of type 13 sends change type 1; every other note type sends 3.
                if (this.note.getType() == 13) {
                    type = 1;
                } else {
                    type = 3;
                }

                AttachmentBase.Note savedNote = this.note;
                // A non-zero syncState makes getNoteContent return stored text without unescaping
                // it, so the plain text is stored until the server's version replaces it.
                savedNote.syncState = 1;
                savedNote.content = editorText;
                // The database row gets the plain text while the in-memory note holds the
                // formatted editor text; together with sync_state 1, getNoteContent then compares
                // against the stored plain text on the next save.
                CommandQueue.update("UPDATE notes SET content = ?, sync_state = 1 WHERE note_id = ?", plainText, this.noteId);
                // The command is queued with this panel's handler, which is also the only handler
                // whose events handleMessage turns into a toast.
                CommandQueue.enqueue(CommandTypes.NoteChangeCommand.create(remoteId, time, type, 1, plainText.length(), editorText, plainText), this.handler);
            }
        }

        return changed;
    }

    /**
     * A negative flag selects spinner position 0 and stores an empty string. For example, -1 gives
     * position 0, stored value "" and tag "-1", while 2 gives position 2, stored "2" and tag "2".
     */
    private void setFlag(int flag) {
        if (this.flagSpinner != null) {
            String stored = "";
            int position = flag;
            if (flag < 0) {
                position = 0;
            }

            if (flag >= 0) {
                stored = String.valueOf(flag);
            }

            this.flagSpinner.setTag(String.valueOf(flag));
            this.flagSpinner.setSelection(position);
            if (this.flagStore != null) {
                this.flagStore.beginEdit();
                this.flagStore.putString(String.valueOf(this.noteId), stored);
                this.flagStore.commit();
            }
        }

    }

    /**
     * Zero or negative means no reminder. The value is written to the store in stored-time form,
     * reminders are rescheduled, and the alarm row is shown only if the time has already passed.
     */
    private void setReminder(int reminderTime) {
        if (this.reminderSpinner != null) {
            boolean isSet;
            if (reminderTime > 0) {
                isSet = true;
            } else {
                isSet = false;
            }

            String stored = "";
            if (reminderTime > 0) {
                stored = String.valueOf(DebugLog.toStoredTime(reminderTime));
            }

            // The spinner always holds exactly one item, either the formatted alarm time or the
            // not-set entry, so position 0 always shows the current state.
            this.reminderItems.clear();
            if (isSet) {
                this.reminderItems.add(new SpinnerItem(Mark.formatAlarm(reminderTime, true), ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false));
            } else {
                this.reminderItems.add(new SpinnerItem("Не установлен", ElementMarksController.getReminderIcon(false, false), false, ElementMarksController.getReminderIcon(false, false), false));
            }

            if (this.reminderAdapter != null) {
                this.reminderAdapter.notifyDataSetChanged();
            }

            // The tag holds the time in seconds, or 0; getReminderPosition reads it back as the
            // dialog's starting value.
            this.reminderSpinner.setTag(String.valueOf(reminderTime > 0 ? reminderTime : 0));
            if (this.reminderStore != null) {
                this.reminderStore.beginEdit();
                this.reminderStore.putString(String.valueOf(this.noteId), stored);
                this.reminderStore.commit();
                ReminderScheduler.schedule(this.activity);
            }

            boolean due;
            // Due means a positive time at or before now in epoch seconds. For example, a time of
            // 100 with now at 200 shows the alarm row; a time of 300 hides it.
            if (reminderTime > 0 && reminderTime <= (int)(System.currentTimeMillis() / 1000L)) {
                due = true;
            } else {
                due = false;
            }

            this.setAlarmVisible(due);
        }

    }

    /**
     * The alarm row's visibility always follows the argument. The icon inside is shown only when
     * registration returns 0 or more, gets a clock drawable when it returns more than 0, and has
     * its rotation reset when hiding returns exactly 0.
     */
    private void setAlarmVisible(boolean visible) {
        if (this.alarmLayout != null && this.alarmIcon != null) {
            if (visible) {
                int result = AnimatorRegistry.registerTarget(111, this.alarmIcon, true, "oneNoteAlarm", this.activity);
                if (result >= 0) {
                    if (result > 0) {
                        this.alarmIcon.setImageDrawable(ResourceUtils.getNamedDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                    }

                    BaseActivity.animateShow(this.alarmIcon);
                    this.alarmIcon.setVisibility(0);
                }
            } else {
                int result = AnimatorRegistry.registerTarget(111, this.alarmIcon, false, "oneNoteAlarm", this.activity);
                if (result == 0) {
                    this.alarmIcon.setPivotX(0.0F);
                    this.alarmIcon.setPivotY(0.0F);
                    this.alarmIcon.setRotation(0.0F);
                }

                this.alarmIcon.setVisibility(8);
            }

            int visibility;
            if (visible) {
                visibility = 0;
            } else {
                visibility = 8;
            }

            this.alarmLayout.setVisibility(visibility);
        }

    }

    /**
     * Always closes any open popup first. A call with true then builds a vertical list of the five
     * flags and drops it below the flag icon; touching outside it closes it.
     */
    private void showFlagPopup(boolean show) {
        BaseActivity.dismissPopup(this.flagPopup);
        this.flagPopup = null;
        if (show) {
            if (this.flagIcon != null) {
                BaseActivity context = this.activity;
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(1);
                layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(-2, -2));
                this.addFlagItem(context, layout, 0);
                this.addFlagItem(context, layout, 1);
                this.addFlagItem(context, layout, 2);
                this.addFlagItem(context, layout, 3);
                this.addFlagItem(context, layout, 4);
                int[] location = new int[2];
                this.flagIcon.getLocationOnScreen(location);
                this.flagIcon.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                this.flagPopup = new PopupWindow(context);
                this.flagPopup.setContentView(layout);
                this.flagPopup.setBackgroundDrawable(ResourceUtils.getDrawable(context, android.R.color.white));
                this.flagPopup.setWidth(-2);
                this.flagPopup.setHeight(-2);
                this.flagPopup.setOutsideTouchable(true);
                this.flagPopup.showAsDropDown(this.flagIcon);
            }
        }
    }

    /**
     * Each row carries its flag number as a string tag. Clicking a row parses the tag (0 if
     * missing or unparsable), sets that flag and closes the popup.
     */
    private void addFlagItem(Context context, LinearLayout layout, int flag) {
        if (layout != null && context != null) {
            View itemView = BaseActivity.getInflater(context).inflate(R.layout.mark_filter_item_layout, null, false);
            ImageView image = (ImageView)itemView.findViewById(R.id.markFilterImg);
            ImageView animatedImage = (ImageView)itemView.findViewById(R.id.markFilterAnimatedImg);
            TextView text = (TextView)itemView.findViewById(R.id.markFilterText);
            LinearLayout totalLayout = (LinearLayout)itemView.findViewById(R.id.markFilterTotalLayout);
            image.setImageDrawable(ResourceUtils.getNamedDrawable(ElementMarksController.getFlagIcon(flag, false)));
            animatedImage.setVisibility(8);
            ViewUtils.setTextSize(text, ScreenMetrics.getBaseTextSize() * 1.5F);
            text.setText(ElementMarksController.getFlagTitle(flag));
            text.setPadding(0, 0, ViewUtils.dpToPx(5.0F, context), 0);
            totalLayout.setTag(String.valueOf(flag));
            totalLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String tag = (String)view.getTag();
                    int selectedFlag;
                    if (tag != null) {
                        selectedFlag = StringUtils.parseInt(tag, 0);
                    } else {
                        selectedFlag = 0;
                    }

                    NoteEditorPanel.this.setFlag(selectedFlag);
                    NoteEditorPanel.this.showFlagPopup(false);
                }
            });
            layout.addView(itemView);
        }

    }

    /**
     * Returns the reminder spinner's tag, which setReminder sets to the reminder time or 0.
     * Negative or missing values become 0.
     */
    private int getReminderPosition() {
        int position = 0;
        int tagValue = position;
        if (this.reminderSpinner != null) {
            tagValue = StringUtils.getTagId(this.reminderSpinner, 0);
        }

        if (tagValue >= 0) {
            position = tagValue;
        }

        return position;
    }

    /**
     * Returns the stored note text. It is unescaped only when the note is loaded and has syncState
     * 0; with no note loaded the raw text comes back.
     */
    public String getNoteContent() {
        String stored = NoteRecord.getNoteText(this.noteId);
        String content = stored;
        if (this.note != null) {
            content = stored;
            if (this.note.syncState == 0) {
                content = StringUtils.unescape(stored);
            }
        }

        return content;
    }

    /**
     * Builds styled text at the view's own text size and paint, so measurement matches the view
     * that will show it.
     */
    public CharSequence getFormattedText(TextView view) {
        return StringUtils.buildSpannable(this.getNoteContent(), view.getTextSize(), this.linkSet, 0, 0, null, null, -1, view.getPaint(), true);
    }

    /**
     * Must be called once, after the constructor and before refresh or handleMessage, since
     * setupViews and bindNote use these views without null checks.
     */
    public void initViews(EditTextWithKeyPrelistener noteText, ScrollView scrollView, LinearLayout colorLayout, TextView tipView, LinearLayout flagLayout, ImageView flagIcon, TextView flagText, ImageView flagArrow, LinearLayout reminderLayout, ImageView reminderIcon, TextView reminderText, ImageView reminderArrow, LinearLayout alarmLayout, ImageView alarmIcon, TextView cancelAlarmButton, RelativeLayout contentLayout, Spinner reminderSpinner, Spinner flagSpinner) {
        this.noteText = noteText;
        this.scrollView = scrollView;
        this.colorLayout = colorLayout;
        this.tipView = tipView;
        this.flagLayout = flagLayout;
        this.flagIcon = flagIcon;
        this.flagText = flagText;
        this.flagArrow = flagArrow;
        this.reminderLayout = reminderLayout;
        this.reminderIcon = reminderIcon;
        this.reminderText = reminderText;
        this.reminderArrow = reminderArrow;
        this.alarmLayout = alarmLayout;
        this.alarmIcon = alarmIcon;
        this.cancelAlarmButton = cancelAlarmButton;
        this.contentLayout = contentLayout;
        this.reminderSpinner = reminderSpinner;
        this.flagSpinner = flagSpinner;
        this.setupViews();
    }

    /**
     * Fetches only while nothing is cached and the id is positive; an id of 0 keeps note null, and
     * bindNote then shows an error text.
     */
    public void loadNote() {
        if (this.note == null && this.noteId > 0) {
            this.note = (AttachmentBase.Note)ContactRepository.findElement(this.noteId, -10);
        }

    }

    /**
     * When the note is marked deleted the activity is asked to finish, but settings and text are
     * still bound in this call.
     */
    public void refresh(boolean moveCursorToEnd) {
        this.loadNote();
        if (this.note != null && this.note.isDeleted() && this.activity != null) {
            this.activity.finish();
        }

        this.loadSettings();
        this.bindNote(moveCursorToEnd);
    }

    /**
     * Keeps a cursor position inside the current text. For example, with a 10-character text, -1
     * becomes 0, 15 becomes 10 and 7 stays 7.
     */
    public int clampPosition(int position) {
        int clamped;
        if (position < 0) {
            clamped = 0;
        } else {
            clamped = position;
            if (position > this.noteText.getText().toString().length()) {
                clamped = this.noteText.getText().toString().length();
            }
        }

        return clamped;
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * Enabling posts the selection so it applies after focus and layout settle, using the clamped
     * start as a caret with equal ends. Disabling instead keeps any pending touch offset as the
     * next caret and clears it, so it is used once.
     */
    public void setEditable(final EditText editText, boolean editable) {
        if (editText != null) {
            editText.setCursorVisible(editable);
            editText.setFocusable(editable);
            editText.setFocusableInTouchMode(editable);
            editText.setClickable(editable);
            if (editable) {
                editText.post(new Runnable() {
                    public void run() {
                        if (editText != null) {
                            NoteEditorPanel.this.selectionStart = NoteEditorPanel.this.clampPosition(NoteEditorPanel.this.selectionStart);
                            NoteEditorPanel.this.selectionEnd = NoteEditorPanel.this.selectionStart;
                            editText.setSelection(NoteEditorPanel.this.selectionStart, NoteEditorPanel.this.selectionEnd);
                        }

                    }
                });
            } else if (this.touchOffset >= 0) {
                this.selectionStart = this.clampPosition(this.touchOffset);
                this.selectionEnd = this.selectionStart;
                this.touchOffset = -1;
            }
        }

    }

    /**
     * A sync is requested only when saveIfChanged actually wrote something.
     */
    public void saveNote() {
        if (this.saveIfChanged()) {
            DataSync.requestSync();
        }

    }

    /**
     * The flag changes right away while the view changes are posted, so a second tap arriving
     * before they run already sees editing mode.
     */
    public void setTextSelectionMode(boolean enabled) {
        if (this.noteText != null) {
            if (enabled) {
                this.noteText.post(new Runnable() {
                    public void run() {
                        if (NoteEditorPanel.this.noteText != null) {
                            NoteEditorPanel.this.touchOffset = -1;
                            NoteEditorPanel.this.noteText.setLinksClickable(false);
                            NoteEditorPanel.this.noteText.setMovementMethod((MovementMethod)null);
                            NoteEditorPanel.this.noteText.setLinkTextColor(Color.parseColor("#002880"));
                            NoteEditorPanel.this.noteText.setTextIsSelectable(true);
                            NoteEditorPanel.this.setEditable(NoteEditorPanel.this.noteText, true);
                            NoteEditorPanel.this.noteText.requestFocus();
                            BaseActivity.showKeyboard(NoteEditorPanel.this.activity, NoteEditorPanel.this.noteText);
                        }

                    }
                });
            } else {
                this.noteText.post(new Runnable() {
                    public void run() {
                        if (NoteEditorPanel.this.noteText != null) {
                            NoteEditorPanel.this.noteText.setLinksClickable(true);
                            NoteEditorPanel.this.noteText.setMovementMethod(LinkMovementHelper.create(NoteEditorPanel.this.activity, null));
                            NoteEditorPanel.this.noteText.setLinkTextColor(Color.parseColor("#002880"));
                            NoteEditorPanel.this.setEditable(NoteEditorPanel.this.noteText, false);
                            NoteEditorPanel.this.noteText.setTextIsSelectable(false);
                            BaseActivity.hideKeyboard(NoteEditorPanel.this.activity, NoteEditorPanel.this.noteText);
                        }

                    }
                });
            }
        }

        this.selectionMode = enabled;
    }

    /**
     * Matches the clicked view by id: the cancel button clears the reminder, any flag view opens
     * the flag popup, and any reminder view opens the same dialog as the reminder spinner.
     */
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.oneNoteActivityCancelAlarmBtn:
            this.setReminder(-1);
            break;
        case R.id.oneNoteActivityFlagDropdown:
        case R.id.oneNoteActivityFlagImage:
        case R.id.oneNoteActivityFlagLayout:
        case R.id.oneNoteActivityFlagText:
            this.showFlagPopup(true);
            break;
        case R.id.oneNoteActivityReminderDropdown:
        case R.id.oneNoteActivityReminderImage:
        case R.id.oneNoteActivityReminderLayout:
        case R.id.oneNoteActivityReminderText:
            ReminderDialog.showReminderDialog(this.activity, this.getReminderPosition(), (String)null, false, new ReminderDialog.ReminderCallback() {
                public void onResult(int action, int time, String text) {
                    switch(action) {
                    case 0:
                        NoteEditorPanel.this.setReminder(time);
                        break;
                    case 1:
                        NoteEditorPanel.this.setReminder(-1);
                    }

                }
            });
        }

    }

    /**
     * Reports the cached note, which may be null, to the callback with -1 as its second argument.
     */
    public void notifyChanged() {
        if (this.callback != null) {
            this.callback.onElementChanged(this.note, -1);
        }

    }

    /**
     * Returns true only after showing a save-result toast; every other case returns false so other
     * handlers still see the message.
     */
    public boolean handleMessage(Message message) {
        switch(message.what) {
        case 3:
            break;
        // Only events created for this panel's handler produce a toast; result code 0 shows a
        // success text and anything else shows an error with the event's message. Other events
        // fall through to the -10 check below.
        case 15:
            Object obj = message.obj;
            if (obj instanceof ContactEvent && ((ContactEvent)obj).getHandler() == this.handler) {
                ContactEvent event = (ContactEvent)message.obj;
                Toast toast;
                if (event.resultCode == 0) {
                    toast = Toast.makeText(this.activity, "заметка сохранена на сервере", 0);
                } else {
                    toast = Toast.makeText(this.activity, "ошибка. " + event.getMessage(), 0);
                }

                toast.show();
                return true;
            }
            break;
        case 66:
            // Arguments 65, 66 and 67 schedule a refresh after 400 ms; every arg1 value then
            // reaches the default and returns false.
            switch(message.arg1) {
            case 65:
            case 66:
            case 67:
                DelayedRunner.schedule(NoteEvents.REFRESH, 400);
            default:
                return false;
            }
        case 67:
        case 68:
        case NoteEvents.NOTES_CHANGED:
            this.refresh(false);
            return false;
        default:
            return false;
        }

        // Reached only for what 3 and for unclaimed what 15 messages; an arg1 of -10 schedules a
        // delayed refresh.
        if (message.arg1 == -10) {
            DelayedRunner.schedule(NoteEvents.REFRESH, 400);
        }

        return false;
    }

    /**
     * Sets the action bar title only once the note has loaded.
     */
    public void openNoteScreen() {
        if (this.activity != null && this.note != null) {
            this.activity.setActionBarTitle("Заметка");
            this.activity.updateActionBar();
        }

    }

    public void save() {
        this.saveNote();
    }

    /**
     * Clearing the touch count keeps an earlier touch from letting refresh's own flag selection
     * run setFlag again.
     */
    public void reload() {
        this.spinnerTouchCount = 0;
        this.refresh(true);
    }

    /**
     * Scrolls to the top only on the first call with true. It waits for the activity, then posts
     * to the text view so the scroll runs after layout.
     */
    public void scrollToTop(boolean shown) {
        if (shown && !this.scrollReset) {
            BaseActivity.runWhenReady(this.activity, new Runnable() {
                public void run() {
                    if (NoteEditorPanel.this.noteText != null && NoteEditorPanel.this.scrollView != null) {
                        NoteEditorPanel.this.noteText.post(new Runnable() {
                            public void run() {
                                if (NoteEditorPanel.this.scrollView != null) {
                                    NoteEditorPanel.this.scrollView.scrollTo(0, 0);
                                    NoteEditorPanel.this.scrollReset = true;
                                }

                            }
                        });
                    }

                }
            });
        }

    }
}
