/*
 * Drives a screen that lists marks, with a type filter spinner, a reminder-status filter spinner,
 * an in-list text search with a position counter, and an empty-state panel. The host activity
 * passes in every view through bindViews, which then runs initViews to style the views and wire
 * their listeners; the host later calls onShow, handleMessage, onActivityResult and handleIntent.
 * Loading is done by three nested BaseTask classes. AllMarksTask rebuilds the whole list,
 * ChangedMarksTask merges only marks past the stored change stamp and mark id, and
 * FilterCountsTask refreshes only the spinner counters. The tasks write back into the screen's
 * shared marks list, its adapter and its two stored high-water marks, while search pages arrive as
 * handler messages and are accepted only when their request id matches the pending one.
 */
package app.panels;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.adapters.Mark;
import adapters.MarkAdapter;
import app.adapters.SpinnerItem;
import app.adapters.SpinnerItemAdapter;

import contacts.AttachmentBase;
import contacts.ContactRepository;

import callbacks.ElementCallback;

import database.CommandQueue;
import database.CommandTypes;

import app.marks.MarksHelper;

import text.StringUtils;

import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.AppLog;
import app.contacts.ui.BaseTask;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.CursorMapper;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.ListStyles;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.SearchLoader;
import app.contacts.ui.RunningTasks;
import app.contacts.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.GlobalSearchActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;

/**
 * All state lives in this instance, and the nested task classes reach it directly by reading and
 * writing its private fields, such as marks, lastChangeStamp, lastMarkId and the two filters.
 */
public class MarksListScreen implements View.OnClickListener {

    /**
     * The host activity supplies the UI handler for search messages, the screen key used to
     * register tasks, and the liveness check that each task runs before touching the views.
     */
    private BaseActivity activity;

    private LinearLayout rootLayout;
    private LinearLayout emptyLayout                   = null;
    private ListView listView;

    private ScrollView scrollView;

    private LinearLayout reminderLayout;

    private TextView noMarksDescription;

    private TextView gotItButton;

    private TextView emptyText;

    private TextView emptyTextAlt;
    private LinearLayout statusRow;
    private LinearLayout splitRow;
    private LinearLayout filterRow;
    private LinearLayout searchSpacer;

    private ImageView emptyIcon;

    private RelativeLayout contentLayout;

    private LinearLayout footerLayout;
    private LinearLayout searchPanel;
    private LinearLayout counterPanel;
    private LinearLayout closeSearchButton;

    private LinearLayout searchContainer;
    private EditText searchField;
    private ImageView globalSearchButton;
    private ImageView loadingIndicator;
    private ImageView unusedIcon;
    private ImageView nextMarkButton;
    private ImageView prevMarkButton;
    private TextView positionLabel;
    private LinearLayout typeFilterRow;
    private Spinner typeSpinner;
    private ImageView typeArrow;
    private LinearLayout searchToggle;
    private ImageView unusedArrow;
    private LinearLayout statusFilterRow;
    private Spinner statusSpinner;
    private ImageView statusArrow;
    private ImageView closeSearchButtonAlt;
    private LinearLayout progressLayout;
    private ImageView progressIcon;

    /**
     * The adapter is built over the marks list below, so any code that replaces that list's
     * contents must call notifyDataSetChanged on it afterwards.
     */
    private MarkAdapter marksAdapter;

    /**
     * Only one list instance exists: initViews creates it and shares it with the adapter. Loaders
     * clear and refill it in place rather than replacing it, so the adapter keeps reading the same
     * object.
     */
    private ArrayList<Mark> marks;
    /**
     * These are the highest change stamp and mark id seen by the last completed load.
     * ChangedMarksTask starts from them when it asks for newer rows, and -1 means nothing has been
     * loaded yet.
     */
    private int lastChangeStamp                = -1;
    private int lastMarkId                     = -1;
    /**
     * These account and folder ids are passed to the single-mark query in syncFilterWithMark and
     * start at -1.
     */
    private int folderFilterId                 = -1;
    private int accountFilterId                = -1;
    private int selectedMarkId                 = -1;
    private int selectedFolderId               = -1;

    private boolean dataLoaded                 = false;

    /**
     * Both values are spinner positions. typeFilter is translated through
     * MarksHelper.getRemindTypeAt before it reaches a query, while statusFilter is passed on as
     * is. Zero in either one means that filter is off, which is the test hasActiveFilter makes.
     */
    private int typeFilter                     = 0;
    private int statusFilter                   = 0;
    /**
     * These flags are raised around programmatic setSelection calls so that the matching spinner
     * listener skips that callback instead of applying the filter again and starting another
     * reload.
     */
    private boolean suppressTypeSelect         = false;
    private boolean suppressStatusSelect       = false;
    /**
     * When this is true, initViews preselects status filter 2, but only if at least one active
     * reminder exists.
     */
    private boolean showActiveOnStart          = false;

    private SpinnerItemAdapter typeAdapter;
    private ArrayList<SpinnerItem> typeItems;
    private SpinnerItemAdapter statusAdapter;
    private ArrayList<SpinnerItem> statusItems;

    /**
     * While the search panel is open, handleMessage ignores mark-change messages, so incremental
     * reloads cannot overwrite the search results being shown.
     */
    private boolean searchMode                 = false;
    /**
     * Holds the request id returned by SearchLoader.start; search messages carrying any other id
     * are dropped, and -1 means no search is outstanding.
     */
    private int pendingRequestId               = -1;
    /**
     * Index into marks that the search counter displays and navigateMark moves; -1 hides the
     * counter panel.
     */
    private int selectedPosition               = -1;

    /**
     * Created by the first non-empty runSearch and reused afterwards with a new query.
     */
    private SearchLoader searchTask             = null;
    private ElementCallback uiCallback;
    /**
     * Makes measureSearchPanel set the spacer height only on its first successful call.
     */
    private boolean headerMeasured             = false;

    /**
     * Only stores collaborators; the views arrive later through bindViews.
     */
    public MarksListScreen(
        BaseActivity activity,
        ElementCallback uiCallback,
        boolean showActiveOnStart
    ) {
        this.activity              = activity;
        this.uiCallback            = uiCallback;
        this.showActiveOnStart     = showActiveOnStart;
    }

    private boolean hasActiveFilter() {
        return typeFilter > 0 || statusFilter > 0;
    }

    /**
     * Both spinner listeners call this. A full reload runs only if the value really changed, so a
     * repeated callback for the same position does nothing.
     */
    private void applyFilter(int value, boolean isType) {
        if (setFilter(value, isType)) {
            reloadMarks(true);
        }
    }

    // Returns true when the stored filter value actually changed
    private boolean setFilter(int value, boolean isType) {
        if (isType) {
            if (typeFilter != value) {
                typeFilter = value;
                return true;
            }
        } else {
            if (statusFilter != value) {
                statusFilter = value;
                return true;
            }
        }
        return false;
    }

    // Drops the filters if the edited mark no longer matches them, then reloads and scrolls to it
    private void syncFilterWithMark(int markId) {
        if (statusFilter == 0 && typeFilter == 0) {
            return;
        }
        if (markId < 0) {
            return;
        }
        int markType         = -1;
        int markStatus       = -1;
        boolean foundMark    = false;
        Cursor cursor        = null;
        try {
            // The mark's type comes from column 11, and its status is derived from the reminder
            // time in column 12 on the same scale as statusFilter: 0 when there is no reminder, 2
            // when the time is at or before now in epoch seconds, and 1 when it is still ahead.
            // For example, a reminder set 60 seconds in the past yields 2.
            cursor = CommandQueue.query(CommandTypes.MarksQueries.selectMark(markId, accountFilterId, folderFilterId));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                foundMark  = true;
                markType   = cursor.getInt(11);
                int reminderTime = cursor.getInt(12);
                if (reminderTime <= 0) {
                    markStatus = 0;
                } else {
                    if (reminderTime <= System.currentTimeMillis() / 1000L) {
                        markStatus = 2;
                    } else {
                        markStatus = 1;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // If the mark cannot be read, the filters stay as they are.
        if (!foundMark) {
            return;
        }
        // The filters are reset only if an active filter excludes the mark. With typeFilter 3, the
        // mark's type must equal MarksHelper.getRemindTypeAt(3); with statusFilter 2, its derived
        // status must be 2.
        boolean needsReset   = (typeFilter > 0 && markType != MarksHelper.getRemindTypeAt(typeFilter)) || (statusFilter > 0 && markStatus != statusFilter);
        if (needsReset) {
            typeFilter             = 0;
            statusFilter           = 0;
            // The spinners are moved under the suppress flags so their listeners do not start
            // reloads of their own; the single loadMarks call below then reloads the list and
            // scrolls to the mark.
            suppressTypeSelect     = true;
            try {
                typeSpinner.setSelection(0);
            } finally {
                suppressTypeSelect = false;
            }
            suppressStatusSelect   = true;
            try {
                statusSpinner.setSelection(statusFilter);
            } finally {
                suppressStatusSelect = false;
            }
            loadMarks(true, markId);
        }
    }

    /**
     * Both filters are reset first, and each spinner is moved only if its own value changed, so a
     * single reload runs even when both filters were set.
     */
    private void clearFilters() {
        boolean typeChanged      = setFilter(0, true);
        boolean statusChanged    = setFilter(0, false);
        boolean changed          = typeChanged || statusChanged;
        if (changed) {
            if (typeChanged) {
                suppressTypeSelect = true;
                try {
                    typeSpinner.setSelection(0);
                } finally {
                    suppressTypeSelect = false;
                }
            }
            if (statusChanged) {
                suppressStatusSelect = true;
                try {
                    statusSpinner.setSelection(0);
                } finally {
                    suppressStatusSelect = false;
                }
            }
            reloadMarks(true);
        }
    }

    /**
     * Returns the typed query only while the search panel is visible and null otherwise; this
     * value is passed to openMark when a mark is tapped.
     */
    private String getSearchText() {
        if (searchPanel == null) {
            return null;
        }
        if (searchPanel.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (searchField == null) {
            return null;
        }
        if (searchField == null) {
            return null;
        }
        Editable text    = searchField.getEditableText();
        if (text == null) {
            return null;
        }
        return text.toString();
    }

    /**
     * Called from bindViews after every view field has been set. Most views are used here without
     * null checks, so bindViews must receive real views. This method also creates the marks list
     * and its adapter, so no load can run before it.
     */
    private void initViews() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
        BaseActivity.initPreloader(progressIcon);
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }
        setTintedBackground(typeFilterRow, R.drawable.mark_filter);
        setTintedBackground(typeArrow, R.drawable.vmg_contact_group_down);
        setTintedBackground(statusFilterRow, R.drawable.mark_filter);
        setTintedBackground(statusArrow, R.drawable.vmg_contact_group_down);
        searchPanel.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorSearchPanel));
        setTintedBackground(prevMarkButton, R.drawable.vmg_search_round_down);
        setTintedBackground(nextMarkButton, R.drawable.vmg_search_round_up);
        ViewUtils.applyTypeface(noMarksDescription);
        ViewUtils.applyTypeface(gotItButton);
        ViewUtils.applyTypeface(emptyText);
        ViewUtils.applyTypeface(emptyTextAlt);
        ViewUtils.applyTypeface(searchField);
        searchField.setSingleLine(true);
        // The adapter below is built over this exact list object, and every loader later refills
        // it in place.
        marks = new ArrayList<Mark>();
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.setDivider(null);
        listView.setScrollbarFadingEnabled(false);
        ListStyles.apply(listView, activity, true);
        notifyUiChanged();
        // The menu button in each row and the row's long press share this listener. The Mark comes
        // from the view's tag, and clicks on views without a tag are ignored.
        final View.OnClickListener markMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (view == null) {
                    return;
                }
                final Mark mark              = (Mark) view.getTag();
                if (mark == null) {
                    return;
                }
                final PopupMenu popupMenu = new PopupMenu(activity, view, 3);
                popupMenu.getMenuInflater().inflate(R.menu.one_mark_menu, popupMenu.getMenu());
                ViewUtils.applyMenuStyle(popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem == null) {
                            return true;
                        }
                        int id                   = menuItem.getItemId();
                        if (id == R.id.action_mark_change) {
                            ElementMarksController.editMark(activity, mark, mark.attachment, "all_marks_popup:change");
                        } else if (id == R.id.action_mark_delete) {
                            // Deletion waits for the confirmation dialog. Only a result of 2
                            // deletes the mark, and the deletion is followed by an incremental
                            // reload.
                            ConfirmDialog dialog    = new ConfirmDialog("Пометка", "Удалить пометку?", 2, -1);
                            DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onResult(ConfirmDialog source, int which) {
                                    if (which == 2) {
                                        if (mark == null) {
                                            AppLog.error("AORC", "MarksSubscriber.uiRemoveMark no markItem", null);
                                            return;
                                        }
                                        MarksHelper.deleteMark(mark.attachment, mark.id);
                                        // An incremental reload picks up the deletion instead of
                                        // rebuilding the whole list.
                                        refreshChangedMarks();
                                    }
                                }
                            }, false);
                        } else if (id == R.id.action_mark_go_to_folder) {
                            ElementMarksController.openMarkFolder(activity, mark);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        };
        marksAdapter = new MarkAdapter(
            activity,
            marks,
            markMenuListener,
            new MarkAdapter.MarkActionListener() {
                @Override
                public void onAction(final Mark mark) {
                    if (mark == null) {
                        return;
                    }
                    // A tap opens the mark only when its attachment exists and reports
                    // non-negative folder and account ids; marks without an attachment keep -1 and
                    // are ignored.
                    int folderId             = -1;
                    int accountId            = -1;
                    if (mark.attachment != null) {
                        folderId           = mark.attachment.getFolderId();
                        accountId          = mark.attachment.getAccountId();
                    }
                    if (folderId < 0 || accountId < 0) {
                        return;
                    }
                    ElementMarksController.openMark(activity, mark, folderId, accountId, "all_marks:click", getSearchText());
                }
            },
            null,
            null,
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (view == null) {
                        return false;
                    }
                    // Finds the row's menu button and reuses the menu listener with it, so the
                    // popup anchors to that button and reads the Mark from its tag. The long press
                    // is consumed even when no button is found.
                    ImageView menuItem   = null;
                    try {
                        menuItem = (ImageView) view.findViewById(R.id.oneMarkMenuBtn);
                    } catch (Exception e) {
                        menuItem = null;
                    }
                    if (menuItem != null) {
                        markMenuListener.onClick(menuItem);
                    }
                    return true;
                }
            },
            null,
            activity,
            true
        );
        listView.setAdapter(marksAdapter);
        scrollView.setVisibility(View.GONE);
        ViewUtils.styleButton(gotItButton, activity, true);
        noMarksDescription.setText(StringUtils.getString(activity, R.string.no_marks_description_text));
        gotItButton.setText("Я понял, больше не показывать");
        emptyText.setText("Нет пометок");
        statusRow.setVisibility(View.GONE);
        filterRow.setVisibility(View.GONE);
        splitRow.setWeightSum(2);
        float textScale            = ScreenMetrics.getBaseTextSize();
        ViewUtils.setTextSize(noMarksDescription, textScale);
        ViewUtils.setTextSize(gotItButton, textScale);
        ViewUtils.applyTextSize(noMarksDescription);
        ViewUtils.applyTextSize(emptyText);
        ViewUtils.applyTypeface(emptyText);
        ViewUtils.applyTextSize(emptyTextAlt);
        ViewUtils.applyTypeface(emptyTextAlt);
        ViewUtils.applyTextSize(gotItButton);
        gotItButton.setTypeface(gotItButton.getTypeface(), Typeface.BOLD);
        gotItButton.setTextColor(Color.parseColor("#FFFFFF"));
        emptyText.setTextColor(Color.parseColor("#000000"));
        noMarksDescription.setTextColor(Color.parseColor("#000000"));
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the reminder immediately and stores "hide"; because updateEmptyState later
                // compares this preference with "show", the reminder stays hidden on later calls.
                reminderLayout.setVisibility(View.GONE);
                IniPreferences.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }
        });
        emptyIcon.setVisibility(View.GONE);
        footerLayout.setBackgroundColor(Color.TRANSPARENT);
        footerLayout.setVisibility(View.GONE);
        typeItems                  = new ArrayList<SpinnerItem>();
        // Builds one spinner item for each position from 0 to 5. A spinner position therefore maps
        // to a mark type through MarksHelper.getRemindTypeAt, which is the same mapping the tasks
        // use when they turn typeFilter into a query value.
        for (int i = 0; i < 6; i++) {
            int kind                 = MarksHelper.getRemindTypeAt(i);
            String title             = ElementMarksController.getTypeDescriptor(kind, true);
            typeItems.add(new SpinnerItem(ElementMarksController.getTypeName(kind), title, false, title, false));
        }
        typeArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeSpinner.performClick();
            }
        });
        typeAdapter               = new SpinnerItemAdapter(activity, typeItems, activity);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A raised suppress flag swallows exactly one callback and then clears itself.
                if (suppressTypeSelect) {
                    suppressTypeSelect = false;
                    return;
                }
                applyFilter(position, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        statusItems               = new ArrayList<SpinnerItem>();
        // Item positions 0, 1 and 2 are the status filter values themselves: statusFilter is
        // passed unchanged to the queries and compared with the status derived in
        // syncFilterWithMark.
        statusItems.add(new SpinnerItem("Все", ElementMarksController.getReminderIcon(false, true), false, ElementMarksController.getReminderIcon(false, true), false));
        statusItems.add(new SpinnerItem("Установлен", ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false));
        statusItems.add(new SpinnerItem("Активен", ElementMarksController.getReminderIcon(true, true), true, ElementMarksController.getReminderIcon(true, true), true));
        statusArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusSpinner.performClick();
            }
        });
        statusAdapter             = new SpinnerItemAdapter(activity, statusItems, activity);
        statusSpinner.setAdapter(statusAdapter);
        // The filter field is set directly, before the listener is attached. When the spinner
        // later reports position 2, applyFilter therefore sees no change and does not reload a
        // second time.
        if (showActiveOnStart) {
            int activeCount   = AttachmentBase.countActiveReminders();
            if (activeCount > 0) {
                statusSpinner.setSelection(2, false);
                statusFilter           = 2;
            }
        }
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (suppressStatusSelect) {
                    suppressStatusSelect = false;
                    return;
                }
                applyFilter(position, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        globalSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent            = new Intent(activity, GlobalSearchActivity.class);
                // Passes the current field text, or an empty string, to the global search screen
                // together with search type 3.
                String searchText              = StringUtils.orDefault(searchField.getText().toString(), "");
                BundleUtils.putInt(searchIntent, "global_search_type", 3);
                BundleUtils.putString(searchIntent, "global_search_string", searchText);
                BaseActivity.startActivityLogged(activity, searchIntent, "aorc:global_search marks text=" + searchText);
            }
        });
        searchPanel.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        searchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearch();
            }
        });
        // Every text change runs the search again; clearing the text cancels it and can bring back
        // the full list.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                runSearch();
            }
        });
        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.showKeyboard(activity, searchField);
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same search explicitly and consumes the
                // event, while other editor actions are passed on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    runSearch();
                    return true;
                }
                return false;
            }
        });
        // Both close controls share a single listener that leaves search mode.
        View.OnClickListener closeSearchListener                    = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSearchPanel();
            }
        };
        closeSearchButton.setOnClickListener(closeSearchListener);
        closeSearchButtonAlt.setOnClickListener(closeSearchListener);
        // This button calls navigateMark(true), which moves toward index 0, while the other button
        // moves toward the end of the list.
        nextMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateMark(true);
            }
        });
        prevMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateMark(false);
            }
        });
    }

    /**
     * Writes the descriptor strings built by the tasks into the first item of each spinner list
     * and refreshes that spinner's adapter. A null string leaves the corresponding spinner
     * untouched.
     */
    private void updateCounters(String typeCounts, String statusCounts) {
        if (typeItems != null && typeItems.size() > 0 && typeCounts != null) {
            SpinnerItem allMarksItem      = typeItems.get(0);
            allMarksItem.active        = false;
            allMarksItem.descriptor    = typeCounts;
            if (typeAdapter != null) {
                typeAdapter.notifyDataSetChanged();
            }
        }
        if (statusItems != null && statusItems.size() > 0 && statusCounts != null) {
            SpinnerItem statusItem    = statusItems.get(0);
            statusItem.descriptor      = statusCounts;
            statusItem.active          = false;
            if (statusAdapter != null) {
                statusAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only an empty list triggers the extra countMarks query, which tells apart having no marks at
     * all from having marks that the filters hide.
     */
    private void updateEmptyState() {
        boolean emptyList    = marks == null || marks.size() == 0;
        boolean hasAnyMarks  = false;
        if (emptyList) {
            hasAnyMarks = CommandTypes.MarksQueries.countMarks() > 0;
        }
        // Example: the filtered list is empty, three marks are stored and status filter 2 is
        // active, so the hint is true and the text becomes tappable and offers a filter reset.
        // With no marks stored, the hint is false and the click listener is removed.
        boolean filterResetHint   = emptyList && hasAnyMarks && hasActiveFilter();
        String emptyTextValue       = filterResetHint ? "Нет пометок\r\n(сбросить фильтры)" : "Нет пометок";
        if (emptyText != null) {
            emptyText.setText(emptyTextValue);
            emptyText.setOnClickListener(filterResetHint ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked again at click time, because the filters may have been cleared since
                    // the listener was set.
                    if (hasActiveFilter()) {
                        clearFilters();
                    }
                }
            } : null);
        }
        if (emptyTextAlt != null) {
            emptyTextAlt.setText(emptyTextValue);
        }
        if (emptyLayout != null) {
            // emptyLayout is shown when the list has items and hidden when it is empty, while
            // scrollView below does the opposite.
            emptyLayout.setVisibility(emptyList ? View.GONE : View.VISIBLE);
        }
        if (searchSpacer != null) {
            // The spacer is hidden in search mode and whenever the reset hint is shown; in every
            // other case it is visible.
            if (searchMode) {
                searchSpacer.setVisibility(View.GONE);
            } else if (!emptyList) {
                searchSpacer.setVisibility(View.VISIBLE);
            } else {
                searchSpacer.setVisibility(filterResetHint ? View.GONE : View.VISIBLE);
            }
        }
        if (scrollView != null) {
            scrollView.setVisibility(emptyList ? View.VISIBLE : View.GONE);
            if (emptyList && reminderLayout != null) {
                // The reminder appears only when the stored preference is still "show" and no
                // marks exist at all.
                String showReminderValue = IniPreferences.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true);
                boolean showReminder      = showReminderValue.equals("show");
                if (!showReminder || hasAnyMarks) {
                    reminderLayout.setVisibility(View.GONE);
                } else {
                    reminderLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The Runnable runs immediately on the calling thread; it is the task that moves the query
     * work off that thread.
     */
    private void refreshChangedMarks() {
        Runnable task             = new Runnable() {
            @Override
            public void run() {
                ChangedMarksTask changedTask   = new ChangedMarksTask(MarksListScreen.this);
                changedTask.execute();
            }
        };
        task.run();
    }

    private void reloadMarks(final boolean force) {
        loadMarks(force, -1);
    }

    /**
     * scrollTo is a mark id, not a list position, and the -1 passed by reloadMarks means no
     * scrolling. Each call starts a new AllMarksTask, which takes a snapshot of the current
     * filters and high-water marks in its constructor.
     */
    private void loadMarks(final boolean force, int scrollTo) {
        Runnable task             = new Runnable() {
            @Override
            public void run() {
                AllMarksTask loadingTask     = new AllMarksTask(MarksListScreen.this, force, scrollTo);
                loadingTask.execute();
            }
        };
        task.run();
    }

    /**
     * Searches the current list for the id in a linear scan. An id of 0 or less, an empty list, or
     * an id that is not in the list leaves the scroll position unchanged.
     */
    private void scrollToMark(int markId) {
        if (markId <= 0) {
            return;
        }
        if (marks.size() == 0) {
            return;
        }
        int targetPosition          = -1;
        for (int i = 0; i < marks.size(); i++) {
            Mark mark    = marks.get(i);
            if (mark != null && mark.id == markId) {
                targetPosition = i;
                break;
            }
        }
        if (targetPosition < 0) {
            return;
        }
        if (listView != null) {
            listView.setSelection(targetPosition);
        }
    }

    /**
     * Builds the background from the drawable's constant state and mutates that new copy, so later
     * changes to this view's background do not spread to other views that use the same resource.
     * Null views and missing resources are skipped.
     */
    private void setTintedBackground(View view, int drawableId) {
        if (view == null) {
            return;
        }
        Drawable drawable                    = ResourceUtils.getDrawable(activity, drawableId);
        if (drawable == null) {
            return;
        }
        DrawableUtils.setBackground(view, drawable.getConstantState().newDrawable().mutate());
    }

    /**
     * Returns true only for search messages that belong to the current request; mark-change
     * messages trigger a refresh but still return false.
     */
    public boolean handleMessage(Message msg) {
        boolean handled          = false;
        int what                 = msg.what;
        // 64, 65, 67: marks changed; MSG_PAGE, MSG_DONE: search results (MSG_DONE also ends the search)
        if (what == 64 || what == 65 || what == 67) {
            if (!searchMode) {
                refreshChangedMarks();
            }
        } else if (what == SearchLoader.MSG_PAGE || what == SearchLoader.MSG_DONE) {
            int requestId    = msg.arg1;
            // Pages from an earlier or cancelled request carry a different id and are ignored, so
            // a slow old search cannot overwrite newer results.
            if (requestId != pendingRequestId) {
                return handled;
            }
            if (what == SearchLoader.MSG_DONE) {
                setSearchProgress(false);
            }
            // An arg2 value greater than zero marks a page to merge with the rows already shown,
            // while zero makes the loaded rows replace the list.
            int totalCount       = msg.arg2;
            boolean isMore       = totalCount > 0;
            boolean noMatches    = !isMore;
            // Only Mark objects are kept from the page. Any other entries, including nulls from
            // the row mapper, are skipped and not counted.
            if (msg.obj != null && msg.obj instanceof ArrayList) {
                final ArrayList results      = new ArrayList();
                int loadedCount              = 0;
                ArrayList<Object> rows       = (ArrayList<Object>) msg.obj;
                for (int i = 0; i < rows.size(); i++) {
                    Object row     = rows.get(i);
                    if (row instanceof Mark) {
                        Mark mark               = (Mark) row;
                        results.add(mark);
                        loadedCount++;
                    }
                }
                // When merging, existing marks not found among the new rows, as judged by Mark's
                // equals, are kept and placed in front, and the combined list is then sorted.
                // Example: if [A, B] is shown and the page holds [B, C], preserved is [A] and
                // results is [A, B, C] before sorting.
                if (isMore && marks != null && marks.size() > 0) {
                    ArrayList preserved          = new ArrayList();
                    preserved.addAll(marks);
                    for (int i = 0; i < results.size(); i++) {
                        Mark mark         = (Mark) results.get(i);
                        if (preserved.contains(mark)) {
                            preserved.remove(mark);
                        }
                    }
                    results.addAll(0, preserved);
                }
                // A page with no Mark rows leaves the list as it is. When arg2 is zero, the
                // counter selection starts at the first position.
                if (loadedCount > 0) {
                    if (noMatches) {
                        selectedPosition = 0;
                    }
                    Collections.sort(results, new ElementMarksController.MarkComparator());
                    // Because marks is shared with the adapter, the list is replaced and the
                    // adapter notified on the UI thread.
                    Runnable updateTask               = new Runnable() {
                        @Override
                        public void run() {
                            marks.clear();
                            marks.addAll(results);
                            if (marksAdapter != null) {
                                marksAdapter.notifyDataSetChanged();
                            }
                        }
                    };
                    BaseActivity.runOnUi(activity, updateTask);
                }
            }
            updateNavigation();
            handled    = true;
        }
        return handled;
    }

    /**
     * A null result intent is reported as handled without looking at the request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled          = false;
        if (data == null) {
            handled = true;
            return handled;
        }
        // Request 10 counts as handled only for the fragment "base_activity_attention_on".
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            String itemFragment      = BundleUtils.getString(data, "chosen_item_fragment", "");
            if (itemFragment.startsWith("base_activity_")) {
                String menuType      = itemFragment.replace("base_activity_", "");
                if (menuType.equals("attention_on")) {
                    handled = true;
                }
            }
        } else if (requestCode == ElementMarksController.REQUEST_EDIT_MARK && resultCode == Activity.RESULT_OK) {
            // The mark editor's result carries the edited mark id. Only positive ids reach
            // syncFilterWithMark.
            int markId                = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            if (markId > 0) {
                syncFilterWithMark(markId);
                handled = true;
            }
        }
        return handled;
    }

    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // When marks_try_open_reminder is set and at least one active reminder exists, position 2
        // is selected without suppressing the listener. Status filter 2 then goes through
        // applyFilter and the list reloads. The counters are refreshed in every case.
        boolean tryOpenReminder    = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
        if (tryOpenReminder && statusSpinner != null) {
            int activeCount   = AttachmentBase.countActiveReminders();
            if (activeCount > 0) {
                int activeStatus           = 2;
                statusSpinner.setSelection(activeStatus);
            }
        }
        Runnable task    = new Runnable() {
            @Override
            public void run() {
                FilterCountsTask countsTask    = new FilterCountsTask(MarksListScreen.this);
                countsTask.execute();
            }
        };
        // The counter task is started immediately from the calling thread, and only the task's own
        // background work leaves that thread.
        task.run();
    }

    /** Reminder mode lists only the marks whose reminder is due (status filter 2); off lists all. */
    public void setReminderMode(boolean reminderMode) {
        if (statusSpinner != null) {
            statusSpinner.setSelection(reminderMode ? 2 : 0);
        }
    }

    /**
     * Besides clearing the flag, this goes through setSearchMode(false), which also cancels any
     * search, restores the list and hides the keyboard.
     */
    public void resetSearch() {
        searchMode = false;
        closeSearchPanel();
    }

    /**
     * Outside search mode, a full reload runs each time the screen is shown. In search mode,
     * setSearchMode(true) opens the panel again, which clears the query and the current selection.
     */
    public void onShow() {
        measureSearchPanel();
        if (!searchMode) {
            boolean reloadAll          = true;
            reloadMarks(reloadAll);
        } else {
            setSearchMode(searchMode);
        }
    }

    /**
     * Needs both progress views to be bound. The icon's animation is started or stopped through
     * AnimatorRegistry under one fixed key, and the layout's visibility follows the flag.
     */
    public void setLoading(boolean isLoading) {
        if (progressLayout == null) {
            return;
        }
        if (progressIcon == null) {
            return;
        }
        int type                         = 444;
        ImageView view                   = progressIcon;
        if (isLoading) {
            AnimatorRegistry.registerTarget(type, view, true, "aorc.load->show", activity);
        } else {
            AnimatorRegistry.registerTarget(type, view, false, "aorc.load->hide", activity);
        }
        progressLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public void onHide() {
    }

    public void exitSearchMode() {
        searchMode = false;
    }

    /**
     * Returns whether a request id was pending or a search task exists, which tells callers a full
     * reload is needed to restore the normal list. Because the task object is kept for reuse, the
     * result is true after any earlier search.
     */
    public boolean cancelSearch(boolean clearList) {
        boolean hadPending     = pendingRequestId >= 0 || searchTask != null;
        pendingRequestId       = -1;
        selectedPosition       = -1;
        setSearchProgress(false);
        if (searchTask != null) {
            searchTask.cancel();
        }
        // The list is cleared on the UI thread because the adapter reads it there.
        if (clearList && marksAdapter != null) {
            Runnable clearTask           = new Runnable() {
                @Override
                public void run() {
                    marks.clear();
                    if (marksAdapter != null) {
                        marksAdapter.notifyDataSetChanged();
                    }
                }
            };
            BaseActivity.runOnUi(activity, clearTask);
        }
        return hadPending;
    }

    public void closeSearchPanel() {
        setSearchMode(false);
    }

    /**
     * Must be called with every view before any other method that touches the views, and it ends
     * by running initViews.
     */
    public void bindViews(
        LinearLayout rootView,
        LinearLayout emptyLayout,
        ListView list,
        ScrollView scroll,
        LinearLayout reminder,
        TextView reminderText,
        TextView reminderButton,
        TextView emptyText,
        TextView emptyTextAlt,
        LinearLayout statusRow,
        LinearLayout splitRow,
        LinearLayout filterRow,
        LinearLayout spacerView,
        ImageView emptyIconView,
        RelativeLayout contentLayoutView,
        LinearLayout footerLayoutView,
        LinearLayout searchPanelView,
        LinearLayout counterPanelView,
        LinearLayout closeSearchButtonView,
        ImageView closeSearchButtonAltView,
        LinearLayout searchContainerView,
        EditText searchInputView,
        ImageView searchButtonView,
        ImageView loadingIndicatorView,
        ImageView unusedIconView,
        ImageView nextMarkButtonView,
        ImageView prevMarkButtonView,
        TextView positionLabelView,
        LinearLayout typeFilterRowView,
        Spinner typeSpinnerView,
        ImageView typeArrowView,
        LinearLayout searchToggleView,
        ImageView unusedArrowView,
        LinearLayout statusFilterRowView,
        Spinner statusSpinnerView,
        ImageView statusArrowView,
        LinearLayout progressLayoutView,
        ImageView progressIconView
    ) {
        this.rootLayout               = rootView;
        this.emptyLayout              = emptyLayout;
        this.listView                 = list;
        this.scrollView               = scroll;
        this.reminderLayout           = reminder;
        this.noMarksDescription       = reminderText;
        this.gotItButton              = reminderButton;
        this.emptyText                = emptyText;
        this.emptyTextAlt             = emptyTextAlt;
        this.statusRow                = statusRow;
        this.splitRow                 = splitRow;
        this.filterRow                = filterRow;
        this.searchSpacer             = spacerView;
        this.emptyIcon                = emptyIconView;
        this.contentLayout            = contentLayoutView;
        this.footerLayout             = footerLayoutView;
        this.searchPanel              = searchPanelView;
        this.counterPanel             = counterPanelView;
        this.closeSearchButton        = closeSearchButtonView;
        this.closeSearchButtonAlt     = closeSearchButtonAltView;
        this.searchContainer          = searchContainerView;
        this.searchField              = searchInputView;
        this.globalSearchButton       = searchButtonView;
        this.loadingIndicator         = loadingIndicatorView;
        this.unusedIcon               = unusedIconView;
        this.nextMarkButton           = nextMarkButtonView;
        this.prevMarkButton           = prevMarkButtonView;
        this.positionLabel            = positionLabelView;
        this.typeFilterRow            = typeFilterRowView;
        this.typeSpinner              = typeSpinnerView;
        this.typeArrow                = typeArrowView;
        this.searchToggle             = searchToggleView;
        this.unusedArrow              = unusedArrowView;
        this.statusFilterRow          = statusFilterRowView;
        this.statusSpinner            = statusSpinnerView;
        this.statusArrow              = statusArrowView;
        this.progressLayout           = progressLayoutView;
        this.progressIcon             = progressIconView;
        initViews();
    }

    // Sizes the spacer to the search panel's height, once
    public void measureSearchPanel() {
        if (searchPanel == null) {
            return;
        }
        if (searchSpacer == null) {
            return;
        }
        if (false == headerMeasured) {
            int widthSpec          = LinearLayout.LayoutParams.WRAP_CONTENT;
            int heightSpec         = LinearLayout.LayoutParams.WRAP_CONTENT;
            searchPanel.measure(widthSpec, heightSpec);
            // The measured height becomes the spacer's height at full width. setSearchMode also
            // calls this method, so the spacer is sized before the panel is first shown.
            int panelHeight        = searchPanel.getMeasuredHeight();
            int width              = LinearLayout.LayoutParams.MATCH_PARENT;
            LinearLayout.LayoutParams layoutParams   = new LinearLayout.LayoutParams(width, panelHeight);
            searchSpacer.setLayoutParams(layoutParams);
            headerMeasured = true;
        }
    }

    /**
     * Shows "N из M" with N counted from 1, so selectedPosition 2 among five marks gives "3 из 5".
     * The counter panel is hidden when there is no selection or no marks.
     */
    public void updateNavigation() {
        if (searchPanel == null) {
            return;
        }
        boolean hasSelection           = selectedPosition >= 0;
        if (marks.size() > 0 && hasSelection) {
            String currentLabel              = String.valueOf(selectedPosition + 1);
            String totalLabel                = String.valueOf(marks.size());
            positionLabel.setText(String.format("%s из %s", currentLabel, totalLabel));
            ViewUtils.applyCaptionTypeface(positionLabel);
            counterPanel.setVisibility(View.VISIBLE);
            // hasNext needs at least one mark after the selection: at position 4 of 5, 5 - 4 = 1,
            // so it is false and prevMarkButton gets the dark variant. hasPrev is false only at
            // position 0.
            boolean hasNext                  = selectedPosition >= 0 && marks.size() - selectedPosition > 1;
            boolean hasPrev                  = selectedPosition > 0;
            if (prevMarkButton != null) {
                // prevMarkButton steps toward the end of the list, so its down drawable depends on
                // hasNext; nextMarkButton steps toward index 0, so its up drawable depends on
                // hasPrev.
                int downId   = hasNext ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable downDrawable                  = ResourceUtils.getDrawable(activity, downId);
                if (downDrawable != null) {
                    Drawable downMutable         = downDrawable.getConstantState().newDrawable().mutate();
                    DrawableUtils.setBackground(prevMarkButton, downMutable);
                }
            }
            if (nextMarkButton != null) {
                int upId         = hasPrev ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable upDrawable                = ResourceUtils.getDrawable(activity, upId);
                if (upDrawable != null) {
                    Drawable upMutable             = upDrawable.getConstantState().newDrawable().mutate();
                    DrawableUtils.setBackground(nextMarkButton, upMutable);
                }
            }
        } else {
            counterPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Reports to the owner with a null element and code 3, and does nothing when no callback was
     * given.
     */
    public void notifyUiChanged() {
        if (uiCallback == null) {
            return;
        }
        uiCallback.onElementChanged(null, 3);
    }

    /**
     * backward means toward index 0. The method returns true once a move has been posted, but the
     * list selection and selectedPosition change later, inside the posted runnable, so a second
     * quick call still starts from the old position. Example: at position 0, a backward step gives
     * -1 and returns false.
     */
    public boolean navigateMark(boolean backward) {
        boolean moved                    = false;
        int size                         = marks.size();
        if (selectedPosition < 0 || size == 0) {
            return moved;
        }
        int target                       = selectedPosition;
        if (backward) {
            target--;
        } else {
            target++;
        }
        if (target < 0 || target >= size) {
            return moved;
        }
        final int targetPosition         = target;
        if (listView == null) {
            return moved;
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView == null) {
                    return;
                }
                listView.setSelection(targetPosition);
                selectedPosition = targetPosition;
                updateNavigation();
            }
        });
        moved = true;
        return moved;
    }

    /**
     * Every switch, whether on or off, resets the request id, counter selection, progress spinner
     * and query text. Clearing the text fires the TextWatcher, so runSearch runs once with an
     * empty query during this call.
     */
    public void setSearchMode(boolean enabled) {
        if (searchPanel == null) {
            return;
        }
        measureSearchPanel();
        searchMode         = enabled;
        pendingRequestId   = -1;
        selectedPosition   = -1;
        setSearchProgress(false);
        if (searchField != null) {
            searchField.setText("");
        }
        searchPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // When opening, the spacer is hidden and the keyboard is shown 100 ms later through a post
        // on the panel, after the visibility change has been made.
        if (searchMode) {
            if (searchSpacer != null) {
                searchSpacer.setVisibility(View.GONE);
            }
            searchPanel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchField == null) {
                        return;
                    }
                    BaseActivity.showKeyboard(activity, searchField);
                }
            }, 100);
            updateNavigation();
            return;
        }
        // When closing, a full reload restores the normal list if a search was pending; otherwise
        // the empty state is recomputed for the current list.
        boolean cancelledSearch = cancelSearch(false);
        if (cancelledSearch) {
            boolean reloadAll              = true;
            reloadMarks(reloadAll);
        } else {
            updateEmptyState();
        }
        BaseActivity.hideKeyboard(activity, searchField);
    }

    public void setSearchProgress(boolean show) {
        if (loadingIndicator == null) {
            return;
        }
        if (show) {
            // Spins the indicator around its own center once every 2000 ms. A repeat count of -1
            // equals Animation.INFINITE, so it keeps turning until clearAnimation is called.
            RotateAnimation rotateAnimation                 = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            long durationMs                    = 2000;
            rotateAnimation.setDuration(durationMs);
            int repeatCount                 = -1;
            rotateAnimation.setRepeatCount(repeatCount);
            loadingIndicator.setAnimation(rotateAnimation);
            loadingIndicator.setVisibility(View.VISIBLE);
        } else {
            loadingIndicator.clearAnimation();
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    public void openSearch() {
        setSearchMode(true);
    }

    /**
     * An empty query cancels the search, reloads the full list if anything was pending, and
     * refreshes the counter.
     */
    public void runSearch() {
        String rawQuery            = null;
        if (searchField != null) {
            Editable editable                = searchField.getEditableText();
            if (editable != null) {
                rawQuery       = editable.toString();
            }
        }
        if (rawQuery == null || rawQuery.length() == 0) {
            boolean cancelledSearch        = cancelSearch(false);
            if (cancelledSearch) {
                boolean reloadAll              = true;
                reloadMarks(reloadAll);
            }
            updateNavigation();
            return;
        }
        // A new query first cancels the previous one and clears the visible list, so its results
        // start from an empty list.
        cancelSearch(true);
        if (searchTask == null) {
            int folderFilter    = -1;
            int accountFilter          = -1;
            int attachmentFilter       = -1;
            int markFilter             = -1;
            boolean includeReminder    = true;
            // The base query covers all marks with no folder, account, attachment or mark
            // restriction. SearchLoader matches the typed text against the MRK_TEXT field and
            // loads pages of 10 rows.
            String queryBase                   = CommandTypes.MarksQueries.selectMarks(
                folderFilter,
                accountFilter,
                attachmentFilter,
                markFilter,
                includeReminder
            );
            String fieldName             = "MRK_TEXT";
            int pageSize                 = 10;
            int initialOffset            = -1;
            // Builds a Mark for each search row and looks up its attachment through
            // ContactRepository. A null cursor maps to null, which handleMessage skips.
            CursorMapper mapper                     = new CursorMapper() {
                @Override
                public Object mapRow(Cursor cursor) {
                    if (cursor != null) {
                        int rowId                = cursor.getInt(0);
                        int body              = cursor.getInt(1);
                        int markId                  = cursor.getInt(2);
                        int category                = cursor.getInt(7);
                        int markType                  = cursor.getInt(4);
                        int attachId             = cursor.getInt(5);
                        int reminderSec           = cursor.getInt(8);
                        int state             = cursor.getInt(10);
                        int nextMarkId                   = cursor.getInt(11);
                        int createdAt               = cursor.getInt(12);
                        String text       = cursor.getString(13);
                        int typeValue             = cursor.getInt(14);
                        AttachmentBase item = ContactRepository.findElement(
                            markType,
                            attachId
                        );
                        int folderId               = -1;
                        Mark mark                    = new Mark(
                            item,
                            markId,
                            text,
                            nextMarkId,
                            createdAt,
                            state,
                            category,
                            reminderSec,
                            folderId,
                            typeValue,
                            false,
                            false,
                            rowId,
                            body
                        );
                        return mark;
                    }
                    return null;
                }
            };
            searchTask = new SearchLoader(
                rawQuery,
                queryBase,
                fieldName,
                activity.getUiHandler(),
                pageSize,
                initialOffset,
                mapper
            );
        } else {
            searchTask.setQuery(rawQuery);
        }
        // The returned id becomes the pending id, so handleMessage accepts only messages that come
        // from this start.
        pendingRequestId    = searchTask.start();
        setSearchProgress(true);
    }

    /**
     * Rebuilds the whole list for the filters captured at construction. doInBackground queries all
     * matching marks, tracks the highest change stamp and mark id, sorts the marks and builds the
     * counter descriptors, and onPostExecute copies all of it into the screen. Filter changes made
     * after construction do not affect a running task.
     */
    public static class AllMarksTask extends BaseTask {

        private MarksListScreen screen;
        private int maxChangeStamp             = -1;
        private int maxMarkId                = -1;
        private int typeFilter;
        private int statusFilter;
        private int cancelled;
        /**
         * Holds the host activity's screen key, used to register the task with RunningTasks; it
         * stays null when there is no activity.
         */
        private String logTag                  = null;

        private ArrayList<Mark> allMarks = new ArrayList<Mark>();
        private String typeIds;
        private String statusIds;
        private boolean fullReload               = false;
        private int scrollTarget;

        public AllMarksTask(MarksListScreen screen, boolean fullReload, int scrollTarget) {
            this.screen        = screen;
            this.maxChangeStamp            = screen.lastChangeStamp;
            this.maxMarkId           = screen.lastMarkId;
            // Translated from the spinner position to the stored type value that the query
            // expects.
            this.typeFilter        = MarksHelper.getRemindTypeAt(screen.typeFilter);
            this.statusFilter      = screen.statusFilter;
            this.fullReload        = fullReload;
            this.scrollTarget      = scrollTarget;
            if (screen != null) {
                if (screen.activity != null) {
                    logTag             = screen.activity.getScreenKey();
                }
            }
        }

        /**
         * Collects a leading 0 followed by every positive value from column 0 of the mark-types
         * query, stopping early if cancelled. ElementMarksController then turns that list into the
         * type spinner's descriptor.
         */
        private String buildTypeIds() {
            ArrayList<Integer> ids          = new ArrayList<Integer>();
            ids.add(0);
            Cursor cursor   = null;
            try {
                cursor = CommandQueue.query(CommandTypes.MarksQueries.selectMarkTypes());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int count      = cursor.getInt(0);
                        if (count > 0) {
                            ids.add(count);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ElementMarksController.buildTypeDescriptor(ids);
        }

        /**
         * For each reminder row with a positive time in column 1, a time at or before now adds 2.
         * A later time adds 1, plus 2 when the column 0 value is positive and not after now.
         * Example with now at 1000: a row with time 900 adds 2, and a row with time 1500 and
         * column 0 at 800 adds 1 and then 2.
         */
        private String buildStatusIds() {
            ArrayList<Integer> ids           = new ArrayList<Integer>();
            ids.add(0);
            Cursor cursor   = null;
            try {
                cursor = CommandQueue.query(CommandTypes.MarksQueries.selectReminders());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int createdAt           = cursor.getInt(0);
                        int reminderTime           = cursor.getInt(1);
                        if (reminderTime > 0) {
                            int nowSeconds           = (int) (System.currentTimeMillis() / 1000L);
                            if (reminderTime <= nowSeconds) {
                                ids.add(2);
                            } else {
                                ids.add(1);
                                if (createdAt > 0 && createdAt <= nowSeconds) {
                                    ids.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ElementMarksController.buildStatusDescriptor(ids);
        }

        /**
         * Publishes the new high-water marks so that the next ChangedMarksTask starts from them.
         */
        private void applyIds() {
            if (screen == null) {
                return;
            }
            screen.lastChangeStamp         = maxChangeStamp;
            screen.lastMarkId        = maxMarkId;
        }

        @Override
        protected void onPreExecute() {
            // Registers the task under the activity's screen key until onPostExecute ends the
            // registration.
            cancelled          = 0;
            RunningTasks.onTaskStart(logTag);
            String message             = "AORC";
            AppLog.debug(message, toString() + " onPreExecute");
        }

        @Override
        public boolean isActivityAlive() {
            return screen != null && BaseActivity.isAlive(screen.activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (false == isActivityAlive()) {
                return null;
            }
            if (cancelled > 0) {
                return null;
            }
            // The high-water marks start from -1 here rather than from the values copied from the
            // screen, so a full reload recomputes them only from the rows it returns.
            allMarks.clear();
            maxChangeStamp             = -1;
            maxMarkId                = -1;
            String query = CommandTypes.MarksQueries.selectMarks(-1, -1, typeFilter, statusFilter, true);
            Cursor cursor            = null;
            try {
                cursor = CommandQueue.query(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int rowId          = cursor.getInt(0);
                        int parentId       = cursor.getInt(1);
                        int attachType       = cursor.getInt(5);
                        int attachId         = cursor.getInt(4);
                        int markId            = cursor.getInt(2);
                        int categoryId             = cursor.getInt(7);
                        int timestamp = cursor.getInt(8);
                        int statusCode             = cursor.getInt(10);
                        int markType   = cursor.getInt(11);
                        int reminderTime           = cursor.getInt(12);
                        String title      = cursor.getString(13);
                        int typeValue            = cursor.getInt(14);
                        // Example: rows with stamps 5, 9 and 7 and ids 12, 3 and 20 leave
                        // maxChangeStamp at 9 and maxMarkId at 20.
                        if (timestamp > maxChangeStamp) {
                            maxChangeStamp            = timestamp;
                        }
                        if (markId > maxMarkId) {
                            maxMarkId       = markId;
                        }
                        AttachmentBase item             = ContactRepository.findElement(
                            attachId,
                            attachType
                        );
                        Mark mark                = new Mark(
                            item,
                            markId,
                            title,
                            markType,
                            reminderTime,
                            statusCode,
                            categoryId,
                            timestamp,
                            -1,
                            typeValue,
                            false,
                            false,
                            rowId,
                            parentId
                        );
                        allMarks.add(mark);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (cancelled > 0) {
                return null;
            }
            // Sorted here in the background, with the same comparator that the search results use.
            Collections.sort(allMarks, new ElementMarksController.MarkComparator());
            if (cancelled > 0) {
                return null;
            }
            typeIds    = buildTypeIds();
            statusIds       = buildStatusIds();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // A cancelled run empties its results and resets its high-water marks to -1 before
                // they are applied to the screen.
                if (cancelled > 0) {
                    reset();
                }
                if (false == isActivityAlive()) {
                    return;
                }
                applyIds();
                // Only the full reload notifies the adapter and scrolls to scrollTarget; the other
                // branch refills the list and updates the empty state and counters.
                if (fullReload) {
                    screen.marks.clear();
                    screen.marks.addAll(allMarks);
                    if (screen.marksAdapter != null) {
                        screen.marksAdapter.notifyDataSetChanged();
                    }
                    screen.updateEmptyState();
                    screen.updateCounters(typeIds, statusIds);
                    screen.scrollToMark(scrollTarget);
                } else {
                    screen.marks.clear();
                    screen.marks.addAll(allMarks);
                    screen.updateEmptyState();
                    screen.updateCounters(typeIds, statusIds);
                }
            } finally {
                // Ends the task's registration even when the activity is gone.
                RunningTasks.onTaskEnd(logTag);
            }
        }

        private void reset() {
            maxChangeStamp    = -1;
            maxMarkId           = -1;
            allMarks.clear();
        }
    }

    /**
     * Performs an incremental update. It starts from a copy of the screen's current list, asks for
     * rows based on the stored change stamp and mark id, adds new marks, updates or drops known
     * ones, and hands the merged list back.
     */
    public static class ChangedMarksTask extends BaseTask {

        private MarksListScreen screen;
        private int maxChangeStamp             = -1;
        private int maxMarkId                = -1;
        private int typeFilter;
        private int statusFilter;
        private int cancelled;
        private String logTag                  = null;

        private ArrayList<Mark> changedMarks = new ArrayList<>();
        private String typeIds;
        private String statusIds;

        public ChangedMarksTask(MarksListScreen screen) {
            this.screen        = screen;
            this.maxChangeStamp            = screen.lastChangeStamp;
            this.maxMarkId           = screen.lastMarkId;
            this.typeFilter        = MarksHelper.getRemindTypeAt(screen.typeFilter);
            this.statusFilter      = screen.statusFilter;
            // The list is copied at construction, so the rows fetched in the background are merged
            // into the list as it was when the task was created.
            changedMarks.addAll(screen.marks);
            if (screen != null) {
                if (screen.activity != null) {
                    logTag             = screen.activity.getScreenKey();
                }
            }
        }

        private void reset() {
            maxChangeStamp    = -1;
            maxMarkId           = -1;
            changedMarks.clear();
        }

        private String buildTypeIds() {
            ArrayList<Integer> ids          = new ArrayList<Integer>();
            ids.add(0);
            Cursor cursor   = null;
            try {
                cursor = CommandQueue.query(CommandTypes.MarksQueries.selectMarkTypes());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int count      = cursor.getInt(0);
                        if (count > 0) {
                            ids.add(count);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ElementMarksController.buildTypeDescriptor(ids);
        }

        private String buildStatusIds() {
            ArrayList<Integer> ids           = new ArrayList<Integer>();
            ids.add(0);
            Cursor cursor   = null;
            try {
                cursor = CommandQueue.query(CommandTypes.MarksQueries.selectReminders());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int createdAt           = cursor.getInt(0);
                        int reminderTime           = cursor.getInt(1);
                        if (reminderTime > 0) {
                            int nowSeconds           = (int) (System.currentTimeMillis() / 1000L);
                            if (reminderTime <= nowSeconds) {
                                ids.add(2);
                            } else {
                                ids.add(1);
                                if (createdAt > 0 && createdAt <= nowSeconds) {
                                    ids.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ElementMarksController.buildStatusDescriptor(ids);
        }

        private void applyResults() {
            if (screen == null) {
                return;
            }
            screen.lastChangeStamp         = maxChangeStamp;
            screen.lastMarkId        = maxMarkId;
        }

        @Override
        protected void onPreExecute() {
            cancelled          = 0;
            RunningTasks.onTaskStart(logTag);
            String message             = "AORC";
            AppLog.debug(message, toString() + " onPreExecute");
        }

        @Override
        public boolean isActivityAlive() {
            return screen != null && BaseActivity.isAlive(screen.activity);
        }

        // Merges marks changed since the last known stamp and id into the current list
        @Override
        protected Void doInBackground(Void... voids) {
            if (false == isActivityAlive()) {
                return null;
            }
            if (cancelled > 0) {
                return null;
            }
            int newestStamp              = -1;
            int newestMarkId             = -1;
            // Passes the stored stamp and id together with false, whereas AllMarksTask passes -1,
            // -1 and true.
            String query = CommandTypes.MarksQueries.selectMarks(maxChangeStamp, maxMarkId, typeFilter, statusFilter, false);
            Cursor cursor            = null;
            try {
                cursor = CommandQueue.query(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            return null;
                        }
                        int rowId          = cursor.getInt(0);
                        int parentId       = cursor.getInt(1);
                        int attachType          = cursor.getInt(5);
                        int attachId         = cursor.getInt(4);
                        int markId         = cursor.getInt(2);
                        int categoryId             = cursor.getInt(7);
                        int timestamp = cursor.getInt(8);
                        int statusCode             = cursor.getInt(10);
                        int markType   = cursor.getInt(11);
                        int reminderTime           = cursor.getInt(12);
                        String title      = cursor.getString(13);
                        int typeValue            = cursor.getInt(14);
                        if (timestamp > newestStamp) {
                            newestStamp            = timestamp;
                        }
                        if (markId > newestMarkId) {
                            newestMarkId             = markId;
                        }
                        // A mark id above the stored maximum is treated as new; any other id is
                        // looked up in the copied list.
                        boolean isNewMark              = markId > maxMarkId;
                        if (cancelled > 0) {
                            return null;
                        }
                        // A status of -1 or less means removal: a new mark with that status is
                        // never added, and a known mark with it is dropped from the list.
                        if (isNewMark && statusCode <= -1) {
                            continue;
                        }
                        if (isNewMark) {
                            AttachmentBase item             = ContactRepository.findElement(
                                attachId,
                                attachType
                            );
                            Mark mark                = new Mark(
                                item,
                                markId,
                                title,
                                markType,
                                reminderTime,
                                statusCode,
                                categoryId,
                                timestamp,
                                -1,
                                typeValue,
                                false,
                                false,
                                rowId,
                                parentId
                            );
                            changedMarks.add(mark);
                        } else {
                            Mark targetMark              = findMark(markId);
                            if (cancelled > 0) {
                                return null;
                            }
                            if (targetMark != null) {
                                if (statusCode <= -1) {
                                    changedMarks.remove(targetMark);
                                } else {
                                    // Known marks are updated in place and keep their attachment,
                                    // row id and parent id; the sort below may move them.
                                    targetMark.category       = categoryId;
                                    targetMark.changeStamp    = timestamp;
                                    targetMark.state          = statusCode;
                                    targetMark.type           = markType;
                                    targetMark.reminderTime   = reminderTime;
                                    targetMark.text           = title;
                                    targetMark.typeValue      = typeValue;
                                }
                            } else {
                                // A changed id that is missing from the copied list is only logged
                                // and is not added.
                                String message               = "ALLMARKS";
                                String errorMsg              = "!!! not found changed mark with id=" + String.valueOf(markId);
                                AppLog.warn(message, errorMsg);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (cancelled > 0) {
                return null;
            }
            // The high-water marks only grow. Example: with a stored value of 20, a newest id of
            // 18 keeps 20, while a newest id of 25 raises it to 25.
            if (newestMarkId > maxMarkId) {
                maxMarkId = newestMarkId;
            }
            if (newestStamp > maxChangeStamp) {
                maxChangeStamp = newestStamp;
            }
            Collections.sort(changedMarks, new ElementMarksController.MarkComparator());
            if (cancelled > 0) {
                return null;
            }
            typeIds    = buildTypeIds();
            statusIds       = buildStatusIds();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (cancelled > 0) {
                    reset();
                }
                if (false == isActivityAlive()) {
                    return;
                }
                // The merged list replaces the screen's list, the adapter is notified, and the
                // empty state and counters are redrawn.
                applyResults();
                screen.marks.clear();
                screen.marks.addAll(changedMarks);
                if (screen.marksAdapter != null) {
                    screen.marksAdapter.notifyDataSetChanged();
                }
                screen.updateEmptyState();
                screen.updateCounters(typeIds, statusIds);
            } finally {
                RunningTasks.onTaskEnd(logTag);
            }
        }

        /**
         * Searches the working copy in a linear scan. It returns null for a negative id, skips
         * null entries, and returns null whenever cancelled is positive.
         */
        public Mark findMark(int id) {
            if (cancelled > 0) {
                return null;
            }
            if (id < 0) {
                return null;
            }
            for (int i = 0; i < changedMarks.size(); i++) {
                if (cancelled > 0) {
                    return null;
                }
                Mark currentMark            = changedMarks.get(i);
                if (currentMark == null) {
                    continue;
                }
                if (currentMark.id == id) {
                    return currentMark;
                }
            }
            return null;
        }
    }

    /**
     * Refreshes only the two counter descriptors, with no cancel checks. The task is registered
     * with RunningTasks from onPreExecute until onPostExecute ends.
     */
    public static class FilterCountsTask extends BaseTask {

        private MarksListScreen screen;
        private String typeCounts;
        private String statusCounts;

        public FilterCountsTask(MarksListScreen screen) {
            this.screen = screen;
        }

        private String buildTypeCounts() {
            ArrayList<Integer> counts       = new ArrayList<Integer>();
            counts.add(0);
            Cursor cursor   = null;
            try {
                cursor = CommandQueue.query(CommandTypes.MarksQueries.selectMarkTypes());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int count = cursor.getInt(0);
                        if (count > 0) {
                            counts.add(count);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ElementMarksController.buildTypeDescriptor(counts);
        }

        /**
         * Counts follow the same rule as AllMarksTask.buildStatusIds: 2 for a reminder that is
         * due, and 1 for a future one plus 2 when the first column is positive and not after now.
         */
        private String buildStatusCounts() {
            ArrayList<Integer> counts           = new ArrayList<Integer>();
            counts.add(0);
            Cursor cursor   = null;
            try {
                cursor = CommandQueue.query(CommandTypes.MarksQueries.selectReminders());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int createdAt               = cursor.getInt(0);
                        int reminderTime               = cursor.getInt(1);
                        if (reminderTime > 0) {
                            int nowSeconds               = (int) (System.currentTimeMillis() / 1000L);
                            if (reminderTime <= nowSeconds) {
                                counts.add(2);
                            } else {
                                counts.add(1);
                                if (createdAt > 0 && createdAt <= nowSeconds) {
                                    counts.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ElementMarksController.buildStatusDescriptor(counts);
        }

        @Override
        protected void onPreExecute() {
            // Registers the task object itself, whereas the list tasks register a screen key
            // string.
            RunningTasks.onTaskStart(this);
        }

        @Override
        public boolean isActivityAlive() {
            return screen != null && BaseActivity.isAlive(screen.activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (false == isActivityAlive()) {
                return null;
            }
            typeCounts = buildTypeCounts();
            statusCounts    = buildStatusCounts();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Counters are written only while the activity is alive, so results for a closed
                // screen are dropped.
                if (isActivityAlive()) {
                    screen.updateCounters(typeCounts, statusCounts);
                }
            } finally {
                RunningTasks.onTaskEnd(this);
            }
        }
    }

    /**
     * Required by View.OnClickListener. The screen's click handling goes through the listeners set
     * in initViews.
     */
    @Override
    public void onClick(View v) {
    }
}
