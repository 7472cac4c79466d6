/*
 * Keeps a working copy of the settings in fields. The constructor reads every value from
 * IniPreferences, bindViews pushes the values into the widgets and installs listeners that change
 * only the fields, and onPause writes all the fields back in one pass. bindViews has to run before
 * any listener can fire, and nearly every step checks its view for null, so a layout may leave
 * rows out. The black list label is recounted from ActionUtils.blacklist on resume, on an activity
 * result and on message 153. The navigation rows call the three listener interfaces or start
 * BlacklistActivity.
 */
package app.panels;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Locale;

import app.adapters.StringSpinnerAdapter;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import database.CommandQueue;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.BlacklistActivity;
import ru.talvovan.app_288000025707.utils.ActionUtils;

/**
 * The app settings screen (ApplicationSettingsActivity). The values live in the user INI file,
 * section "App_Settings_Prefs_File": start_page (page key of the main menu tab the app opens on),
 * open_homepage and homepage_element ("type:id" of the organisation or community whose home page
 * opens), silent_mode with silent_start/silent_end ("HH:MM"), reminder_start_hour and
 * reminder_start_minute (the default reminder time ReminderDialog offers) and show_report_dialog.
 * They are read when the screen is built and written when it pauses. The rows open the black list,
 * the own page, the technical information and the about page.
 */
public class SettingsPresenter {

    /**
     * load and save both address this section, so each key written by save is read back from the
     * same place.
     */
    public static final String SECTION = "App_Settings_Prefs_File";

    /**
     * Host callbacks for the about, technical information and status rows; each may be null, and
     * then its click does nothing.
     */
    public interface OpenAboutListener {
        void onOpen();
    }

    public interface OpenTechInfoListener {
        void onOpen();
    }

    public interface OpenStatusListener {
        void onOpen();
    }

    /**
     * Parallel arrays: title i is shown in the spinner and key i is stored. bindStartPage walks
     * the keys' length and indexes the titles with it, so both arrays must keep the same length
     * and order; selecting position 1 stores "main:brandhomepage".
     */
    static final String[] START_PAGE_KEYS = {"main:contacts", "main:brandhomepage", "main:all_marks"};
    static final String[] START_PAGE_TITLES = {"Контакты", "Домашняя страница", "Пометки"};

    private final Activity activity;
    private final OpenAboutListener aboutListener;
    private final OpenTechInfoListener techInfoListener;
    private final OpenStatusListener statusListener;

    /**
     * Widgets kept from bindViews for later updates; null before it runs and wherever the layout
     * passed null.
     */
    private Spinner startPageSpinner;
    private CheckBox homePageCheckBox;
    private Spinner homePageSpinner;
    private LinearLayout homePageSpinnerLayout;
    private CheckBox silentModeCheckBox;
    private TextView[] silentModeTexts;
    private TextView silentStartText;
    private TextView silentEndText;
    private Spinner startTimeSpinner;
    private TextView blackListText;

    /**
     * Working values: the listeners change them, and they reach the INI file only through save.
     */
    private String startPage;
    private boolean openHomepage;
    private String homepageElement;
    /**
     * Parallel to the home page spinner's titles, as "type:id" keys; it stays empty when no
     * element qualifies, and then the spinner shows only a placeholder.
     */
    private final ArrayList<String> homepageKeys = new ArrayList<>();
    private boolean silentMode;
    private String silentStart;
    private String silentEnd;
    private int reminderHour;
    private int reminderMinute;
    private boolean showReportDialog;

    public SettingsPresenter(Activity activity, OpenAboutListener aboutListener, OpenTechInfoListener techInfoListener,
                             OpenStatusListener statusListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techInfoListener = techInfoListener;
        this.statusListener = statusListener;
        // Loading here means the fields hold the stored values before bindViews copies them into
        // the widgets.
        load();
    }

    /**
     * Defaults apply when a key is missing: the contacts page, no home page, silent mode off from
     * 23:00 to 08:00, reminders at 08:00, and the report dialog on.
     */
    private void load() {
        startPage = IniPreferences.getString(SECTION, "start_page", START_PAGE_KEYS[0], true);
        openHomepage = IniPreferences.getBoolean(SECTION, "open_homepage", false, true);
        homepageElement = IniPreferences.getString(SECTION, "homepage_element", "", true);
        silentMode = IniPreferences.getBoolean(SECTION, "silent_mode", false, true);
        silentStart = IniPreferences.getString(SECTION, "silent_start", "23:00", true);
        silentEnd = IniPreferences.getString(SECTION, "silent_end", "08:00", true);
        // Neither value is range-checked here; bindStartTime clamps the hour only for the spinner
        // position.
        reminderHour = IniPreferences.getInt(SECTION, "reminder_start_hour", 8, true);
        reminderMinute = IniPreferences.getInt(SECTION, "reminder_start_minute", 0, true);
        showReportDialog = IniPreferences.getBoolean(SECTION, "show_report_dialog", true, true);
    }

    /**
     * Writes all nine keys on every call, changed or not. The reminder hour and minute go out as
     * decimal text, so 8 becomes "8".
     */
    private void save() {
        IniPreferences.putString(SECTION, "start_page", startPage, true);
        IniPreferences.putBoolean(SECTION, "open_homepage", openHomepage, true);
        IniPreferences.putString(SECTION, "homepage_element", homepageElement, true);
        IniPreferences.putBoolean(SECTION, "silent_mode", silentMode, true);
        IniPreferences.putString(SECTION, "silent_start", silentStart, true);
        IniPreferences.putString(SECTION, "silent_end", silentEnd, true);
        IniPreferences.putString(SECTION, "reminder_start_hour", String.valueOf(reminderHour), true);
        IniPreferences.putString(SECTION, "reminder_start_minute", String.valueOf(reminderMinute), true);
        IniPreferences.putBoolean(SECTION, "show_report_dialog", showReportDialog, true);
    }

    /**
     * Keeps the views that later updates need, styles the captions and arrows, fills each group
     * from the fields, and wires the row clicks. It ends by setting the black list label once.
     */
    public void bindViews(LinearLayout totalLayout, TextView myInformationCaption, TextView appElementSettingsLinkCaption,
                          Spinner startPageSpinner, TextView startPageCaption, LinearLayout homePageTotalLayout,
                          CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox, TextView silentModeCaption,
                          TextView silentModeTextAbout, TextView silentModeTextBefore, TextView silentModeStart,
                          TextView silentModeTextBetween, TextView silentModeEnd, TextView startTimeText, Spinner startTimeSpinner,
                          ImageView startTimeSpinnerImg, LinearLayout accountLayout, LinearLayout techLayout, ImageView accountImg,
                          ImageView techImg, ImageView aboutImg, TextView accountText, TextView techText, TextView aboutText,
                          ImageView startPageSpinnerImg, LinearLayout startPageSpinnerLayout, CheckBox showReportDialogCheckBox,
                          TextView showReportDialogText, ScrollView scrollView, Spinner homePageSpinner, ImageView homePageSpinnerImg,
                          LinearLayout homePageSpinnerLayout, LinearLayout blackListLayout, ImageView blackListImg, TextView blackListText) {
        this.startPageSpinner = startPageSpinner;
        this.homePageCheckBox = homePageCheckBox;
        this.homePageSpinner = homePageSpinner;
        this.homePageSpinnerLayout = homePageSpinnerLayout;
        this.silentModeCheckBox = silentModeCheckBox;
        // The five views of the silent mode row are enabled and dimmed together by showSilentMode;
        // the start and end views are also kept on their own, for their text and clicks.
        this.silentModeTexts = new TextView[]{silentModeTextAbout, silentModeTextBefore, silentModeStart, silentModeTextBetween, silentModeEnd};
        this.silentStartText = silentModeStart;
        this.silentEndText = silentModeEnd;
        this.startTimeSpinner = startTimeSpinner;
        this.blackListText = blackListText;

        ViewUtils.applyTypeface(totalLayout);
        for (TextView caption : new TextView[]{myInformationCaption, startPageCaption, startTimeText}) {
            if (caption != null) {
                ViewUtils.applyCaptionTypeface(caption);
            }
        }
        for (ImageView arrow : new ImageView[]{startPageSpinnerImg, homePageSpinnerImg, startTimeSpinnerImg}) {
            if (arrow != null) {
                arrow.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_arrow_drop_down"));
            }
        }
        // Tapping an arrow opens its spinner, but only while that spinner is enabled, so the home
        // page arrow does nothing when there are no pages.
        openSpinnerOnClick(startPageSpinnerImg, startPageSpinner);
        openSpinnerOnClick(homePageSpinnerImg, homePageSpinner);
        openSpinnerOnClick(startTimeSpinnerImg, startTimeSpinner);
        setIcon(blackListImg, "@drawable;vmg_context_menu_black_list");
        setIcon(techImg, "@drawable;vmg_context_menu_info");
        setIcon(aboutImg, "@drawable;vmg_new_info");

        // These run after the view fields are assigned, because each one reads those fields.
        bindStartPage();
        bindHomePage();
        bindSilentMode();
        bindStartTime();

        if (showReportDialogCheckBox != null) {
            // The box is checked before the listener is attached, so the initial state does not
            // pass through the listener.
            showReportDialogCheckBox.setChecked(showReportDialog);
            showReportDialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showReportDialog = isChecked;
                }
            });
        }
        // Tapping a caption toggles its box. toggle goes through setChecked, so the box's own
        // listener runs and the field and visibility follow just as for a direct tap.
        toggleOnClick(showReportDialogText, showReportDialogCheckBox);
        toggleOnClick(homePageCaption, homePageCheckBox);
        toggleOnClick(silentModeCaption, silentModeCheckBox);

        // The account row and the settings link caption share this listener and both open the
        // status page.
        View.OnClickListener openStatus = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statusListener != null) {
                    statusListener.onOpen();
                }
            }
        };
        setClick(accountLayout, openStatus);
        setClick(appElementSettingsLinkCaption, openStatus);
        setClick(techLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (techInfoListener != null) {
                    techInfoListener.onOpen();
                }
            }
        });
        View.OnClickListener openAbout = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aboutListener != null) {
                    aboutListener.onOpen();
                }
            }
        };
        setClick(aboutImg, openAbout);
        setClick(aboutText, openAbout);
        // The label is not refreshed here; onActivityResult and onResume recount the black list
        // when this screen returns.
        setClick(blackListLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.startActivityLogged(activity, new Intent(activity, BlacklistActivity.class), "asa:blacklist");
            }
        });
        refreshBlackList();
    }

    /**
     * Marks the spinner position of the stored key. A stored key that matches none of the keys
     * leaves position 0 (contacts) showing.
     */
    private void bindStartPage() {
        if (startPageSpinner == null) {
            return;
        }
        ArrayList<String> titles = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < START_PAGE_KEYS.length; i++) {
            titles.add(START_PAGE_TITLES[i]);
            if (START_PAGE_KEYS[i].equals(startPage)) {
                selected = i;
            }
        }
        startPageSpinner.setAdapter(new StringSpinnerAdapter(activity, titles));
        startPageSpinner.setSelection(selected, false);
        startPageSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            void onSelected(int position) {
                // The position maps straight back into START_PAGE_KEYS, because the titles were
                // added in the same order.
                startPage = START_PAGE_KEYS[position];
            }
        });
    }

    /** The organisations (1) and communities (3) whose home page can open at start. */
    private void bindHomePage() {
        ArrayList<String> titles = new ArrayList<>();
        homepageKeys.clear();
        // Rows with the lowest bit of flags set are left out. Ordering by name here fixes the
        // order of both titles and keys.
        Cursor c = CommandQueue.query("SELECT type, id, name FROM elements WHERE type IN (1, 3) AND (flags & 1) = 0 ORDER BY name");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Builds the same form that homepage_element stores: type 3 with id 42 gives
                    // "3:42".
                    homepageKeys.add(c.getInt(0) + ":" + c.getInt(1));
                    // A null name still adds an empty title, so titles and homepageKeys stay index
                    // for index.
                    titles.add(c.isNull(2) ? "" : c.getString(2));
                }
            } finally {
                c.close();
            }
        }
        if (homePageSpinner != null) {
            if (titles.isEmpty()) {
                // The placeholder goes only into titles. homepageKeys stays empty, so the spinner
                // is disabled and the listener's size check ignores position 0.
                titles.add("Нет доступных страниц");
            }
            homePageSpinner.setAdapter(new StringSpinnerAdapter(activity, titles));
            homePageSpinner.setEnabled(!homepageKeys.isEmpty());
            // When the stored element is not in the list (it was removed, or it is still the empty
            // default), the first entry is chosen and written into the field, so the next save
            // stores it even if the box stays unchecked. For example, a stored "1:7" that is
            // missing from a list starting with "3:42" becomes "3:42".
            int selected = homepageKeys.indexOf(homepageElement);
            if (selected < 0 && !homepageKeys.isEmpty()) {
                selected = 0;
                homepageElement = homepageKeys.get(0);
            }
            // The selection is -1 only when the list is empty, and max turns it into the
            // placeholder's position 0.
            homePageSpinner.setSelection(Math.max(0, selected), false);
            homePageSpinner.setOnItemSelectedListener(new Selection() {
                @Override
                void onSelected(int position) {
                    // Keeps the placeholder's position from indexing the empty key list.
                    if (position < homepageKeys.size()) {
                        homepageElement = homepageKeys.get(position);
                    }
                }
            });
        }
        if (homePageCheckBox != null) {
            homePageCheckBox.setChecked(openHomepage);
            homePageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    openHomepage = isChecked;
                    showHomePageChoice();
                }
            });
        }
        // Sets the first visibility of the spinner row to match the stored flag.
        showHomePageChoice();
    }

    /**
     * The spinner row shows only while the box is checked; its selection is kept while the row is
     * hidden.
     */
    private void showHomePageChoice() {
        if (homePageSpinnerLayout != null) {
            homePageSpinnerLayout.setVisibility(openHomepage ? View.VISIBLE : View.GONE);
        }
    }

    private void bindSilentMode() {
        if (silentModeCheckBox != null) {
            silentModeCheckBox.setChecked(silentMode);
            silentModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    silentMode = isChecked;
                    showSilentMode();
                }
            });
        }
        // The time texts are always clickable, but pickTime opens nothing while silent mode is
        // off.
        if (silentStartText != null) {
            silentStartText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(true);
                }
            });
        }
        if (silentEndText != null) {
            silentEndText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(false);
                }
            });
        }
        showSilentMode();
    }

    /**
     * Needs silentModeTexts, which bindViews assigns, so it is called only after that. When silent
     * mode is off, the five views are disabled and faded to alpha 0.4; the times are shown either
     * way.
     */
    private void showSilentMode() {
        ViewUtils.setText(silentStartText, silentStart);
        ViewUtils.setText(silentEndText, silentEnd);
        for (TextView text : silentModeTexts) {
            if (text != null) {
                text.setEnabled(silentMode);
                text.setAlpha(silentMode ? 1f : 0.4f);
            }
        }
    }

    private void pickTime(final boolean start) {
        // A dialog is not opened for an activity that is finishing.
        if (!silentMode || activity.isFinishing()) {
            return;
        }
        String value = start ? silentStart : silentEnd;
        // The dialog starts at the stored time; an unreadable value starts it at 00:00.
        int hour = parseTimePart(value, 0);
        int minute = parseTimePart(value, 1);
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                // Produces zero-padded 24-hour text: 7 and 5 give "07:05". Locale.US keeps the
                // digits ASCII, so parseTimePart can read them back.
                String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minuteOfHour);
                if (start) {
                    silentStart = time;
                } else {
                    silentEnd = time;
                }
                showSilentMode();
            }
        }, hour, minute, true).show();
    }

    /** Part 0 (hours) or 1 (minutes) of "HH:MM"; 0 when unreadable. */
    private static int parseTimePart(String time, int part) {
        // "23:00" splits into "23" and "00", giving 23 for part 0. "8" has one part and gives 0,
        // and so does null. The numbers are not range-checked, so "25:99" gives 25 and 99.
        String[] parts = time != null ? time.split(":") : new String[0];
        try {
            return parts.length == 2 ? Integer.parseInt(parts[part].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whole hours of the day for the default reminder time (minutes are kept when the hour is kept). */
    private void bindStartTime() {
        if (startTimeSpinner == null) {
            return;
        }
        ArrayList<String> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            // Only the entry for the stored hour shows the stored minute: with hour 8 and minute
            // 30, position 8 reads "08:30" and every other entry reads "HH:00".
            hours.add(String.format(Locale.US, "%02d:%02d", h, h == reminderHour ? reminderMinute : 0));
        }
        startTimeSpinner.setAdapter(new StringSpinnerAdapter(activity, hours));
        // Position equals hour, so a stored hour outside 0..23 is clamped for display only; the
        // field is unchanged until the user selects an entry.
        startTimeSpinner.setSelection(Math.max(0, Math.min(23, reminderHour)), false);
        startTimeSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            void onSelected(int position) {
                // Choosing another hour resets the minute to 0, while selecting the current hour
                // again keeps the stored minutes.
                if (position != reminderHour) {
                    reminderHour = position;
                    reminderMinute = 0;
                }
            }
        });
    }

    private void refreshBlackList() {
        if (blackListText != null) {
            int count = ActionUtils.blacklist.size();
            // Three entries give "Черный список (3)" ("black list"); an empty list shows the label
            // without a number.
            blackListText.setText(count > 0 ? String.format(Locale.US, "Черный список (%d)", count) : "Черный список");
        }
    }

    /** 153: the black list changed. Nothing is consumed. */
    public boolean handleMessage(Message msg) {
        if (msg != null && msg.what == 153) {
            refreshBlackList();
        }
        return false;
    }

    /** Back from a screen this one opened (the black list): its count may have changed. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshBlackList();
    }

    /**
     * Settings are written only here, so until the screen pauses the INI file keeps the old
     * values.
     */
    public void onPause() {
        save();
    }

    public void onResume() {
        refreshBlackList();
    }

    private void setIcon(ImageView image, String spec) {
        if (image != null) {
            image.setImageDrawable(ResourceUtils.getNamedDrawable(spec));
        }
    }

    private static void setClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * performClick opens the spinner's drop-down just as a tap on the spinner itself would.
     */
    private static void openSpinnerOnClick(View arrow, final Spinner spinner) {
        if (arrow != null && spinner != null) {
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (spinner.isEnabled()) {
                        spinner.performClick();
                    }
                }
            });
        }
    }

    private static void toggleOnClick(View caption, final CheckBox checkBox) {
        if (caption != null && checkBox != null) {
            caption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
        }
    }

    /**
     * Forwards only the position to onSelected. onNothingSelected is empty, so the fields keep
     * their last value.
     */
    private abstract static class Selection implements AdapterView.OnItemSelectedListener {
        abstract void onSelected(int position);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
