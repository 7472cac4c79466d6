/*
 * A test screen for fonts: the user picks a system font by name, changes size and line spacing
 * with buttons or by typing, and a sample text field is restyled after each change. The current
 * values live in fontName, fontSize and lineSpacing. The text watchers, button handlers and font
 * picker change them, then call refreshFontViews to sync the name label and inputs, and
 * applyFontToSample to restyle the sample. Settings are read from IniPreferences section
 * "fonttests" on create, start and resume, and written back on pause and stop. Other buttons open
 * further screens or the update dialog, and in debug builds they can wipe the command queue.
 */
package ru.talvovan.app_288000025707;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import log.DebugLog;

import text.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.talvovan.app_288000025707.utils.ConfirmDialog;

import database.CommandQueue;

import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import util.DeviceInfo;
import app.contacts.ui.IniPreferences;
import ru.talvovan.app_288000025707.utils.UpdateChecker;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ViewUtils;
import app.contacts.ui.ResourceUtils;

public class FontTestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares one list; loadSystemFontNames clears and refills it on
     * every lookup and each time the picker opens, so its order is the iteration order of the
     * system font map.
     */
    private static List<String> fontNames = new ArrayList<>();

    private TextView currentFontNameView;
    private Button setFontButton;
    private Button setDefaultFontButton;
    private EditText fontSizeInput;
    private Button incSizeButton;
    private Button decSizeButton;
    private TextView lineSpacingCaption;
    private EditText lineSpacingInput;
    private Button incLineSpacingButton;
    private Button decLineSpacingButton;
    private Button updateButton;
    private EditText textInput;
    private LinearLayout updateLayout;
    private TextView dpiWidthView;

    /**
     * Null or a name missing from fontNames makes refreshFontViews take the name from the label's
     * current typeface; a fontSize of 0 or less makes it take the label's text size in sp.
     */
    private String fontName = null;
    private float fontSize = 0;
    private float lineSpacing = 0;

    /**
     * The suppress flags are set just before refreshFontViews writes an input; the watcher clears
     * the flag and skips that write, so a programmatic update does not parse and apply itself a
     * second time.
     */
    private boolean suppressSizeWatcher = false;
    private boolean suppressLineSpacingWatcher = false;
    /**
     * True when no line spacing was stored; the next refreshFontViews then reads the label's extra
     * spacing once and clears the flag.
     */
    private boolean lineSpacingPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_font_tests);

        currentFontNameView = (TextView) findViewById(R.id.activityFontTestCurrFontName);
        dpiWidthView = (TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);
        ViewUtils.applyTypeface(currentFontNameView);
        ViewUtils.applyTypeface(dpiWidthView);
        ViewUtils.applyTypeface(findViewById(R.id.activityFontTestFontNameCaption));
        ViewUtils.applyTypeface(findViewById(R.id.activityFontTestFontSizeCaption));
        fontSizeInput = (EditText) findViewById(R.id.activityFontTestFontSizeValue);
        ViewUtils.applyTypeface(fontSizeInput);
        setFontButton = (Button) findViewById(R.id.activityFontTestSetFontBtn);
        ViewUtils.styleButton(setFontButton);
        setDefaultFontButton = (Button) findViewById(R.id.activityFontTestSetDefFontBtn);
        ViewUtils.styleButton(setDefaultFontButton);
        incSizeButton = (Button) findViewById(R.id.activityFontTestIncSizeBtn);
        ViewUtils.styleButton(incSizeButton);
        decSizeButton = (Button) findViewById(R.id.activityFontTestDecSizeBtn);
        ViewUtils.styleButton(decSizeButton);

        lineSpacingCaption = (TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
        ViewUtils.applyTypeface(lineSpacingCaption);
        lineSpacingInput = (EditText) findViewById(R.id.activityFontTestLineSpacingValue);
        ViewUtils.styleButton(lineSpacingInput);
        incLineSpacingButton = (Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
        ViewUtils.styleButton(incLineSpacingButton);
        decLineSpacingButton = (Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
        ViewUtils.styleButton(decLineSpacingButton);

        Button vmgFontsButton = (Button) findViewById(R.id.activityFontTestVMG);
        ViewUtils.styleButton(vmgFontsButton);
        vmgFontsButton.setOnClickListener(this);

        Button iniContentsFontsButton = (Button) findViewById(R.id.activityFontTestINI);
        ViewUtils.styleButton(iniContentsFontsButton);
        iniContentsFontsButton.setOnClickListener(this);

        Button showDBButton = (Button) findViewById(R.id.activityFontTestShowDB);
        ViewUtils.styleButton(showDBButton);
        showDBButton.setOnClickListener(this);

        Button clearDBButton = (Button) findViewById(R.id.activityFontTestClearDB);
        ViewUtils.styleButton(clearDBButton);
        clearDBButton.setOnClickListener(this);
        // The wipe-database button exists only in debug builds.
        clearDBButton.setVisibility(DebugLog.isDebugBuild() ? View.VISIBLE : View.GONE);

        updateLayout = (LinearLayout) findViewById(R.id.activityFontTestUpdateLayout);
        updateButton = (Button) findViewById(R.id.activityFontTestUpdate);
        ViewUtils.styleButton(updateButton);
        // The update row stays hidden until updateUpdateLayoutVisibility finds a version
        // difference of zero or more.
        updateLayout.setVisibility(View.GONE);

        setFontButton.setOnClickListener(this);
        setDefaultFontButton.setOnClickListener(this);
        incSizeButton.setOnClickListener(this);
        decSizeButton.setOnClickListener(this);
        incLineSpacingButton.setOnClickListener(this);
        decLineSpacingButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        textInput = (EditText) findViewById(R.id.activityFontTestText);
        ViewUtils.styleButton(textInput);
        // The sample takes the incoming-message bubble background; the cast requires this resource
        // to be a nine-patch.
        NinePatchDrawable chatBackground = (NinePatchDrawable) ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
        DrawableUtils.setBackground(textInput, chatBackground);

        // Lets a long sample text scroll inside the field instead of growing it.
        textInput.setMovementMethod(new ScrollingMovementMethod());

        fontSizeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressSizeWatcher) {
                    suppressSizeWatcher = false;
                    return;
                }
                // A parse failure gives -1 and is treated like zero. For example, clearing the
                // field to type a new number turns it straight into 1.0, because
                // refreshFontViews(true) writes the value back with the watchers suppressed.
                fontSize = StringUtils.parseFloatOrDefault(s.toString(), -1f);
                // an unusable size is reset to 1 and written back to the input
                boolean invalidSize = fontSize <= 0;
                if (invalidSize) {
                    fontSize = 1;
                }
                refreshFontViews(invalidSize);
                applyFontToSample();
            }
        });

        lineSpacingInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressLineSpacingWatcher) {
                    suppressLineSpacingWatcher = false;
                    return;
                }
                // Unparsable text gives 0; there is no lower bound, so negative spacing is passed
                // on as typed.
                lineSpacing = StringUtils.parseFloatOrDefault(s.toString(), 0f);
                // False here, so the inputs keep the text being typed.
                refreshFontViews(false);
                applyFontToSample();
            }
        });

        // loadSettings fills the three fields and the inputs before the first styling and the
        // metrics line are drawn.
        loadSettings();
        applyFontToSample();
        updateDpiText();
    }

    private boolean hasFontName(String name) {
        return indexOfFontName(name) >= 0;
    }

    /**
     * A null name returns -1 without touching the list; otherwise the list is refilled and
     * searched with equals, so the match is exact and case-sensitive.
     */
    private int indexOfFontName(String name) {
        if (name != null) {
            loadSystemFontNames();
            return fontNames.indexOf(name);
        }
        return -1;
    }

    /**
     * Returns the key of the first map entry whose Typeface equals the given one. Several names
     * can map to equal typefaces, so the result is whichever the map yields first. It returns
     * "unknown" for a null face, when nothing matches, or when reflection fails.
     */
    private String findFontName(Typeface face) {
        String faceName = "unknown";
        if (face != null) {
            try {
                // the system font table is kept in a hidden static map of Typeface
                Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                // The field is private, so it is read through reflection. A missing field or
                // denied access lands in the catch, is logged, and leaves the name as "unknown".
                Field systemMapField = Typeface.class.getDeclaredField("sSystemFontMap");
                systemMapField.setAccessible(true);
                Map<String, Typeface> systemFontMap = (Map<String, Typeface>) systemMapField.get(tf);
                for (Map.Entry<String, Typeface> entry : systemFontMap.entrySet()) {
                    if (entry.getValue().equals(face)) {
                        faceName = entry.getKey();
                        break;
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return faceName;
    }

    /**
     * The list is cleared before reading, so after a failure it stays empty: lookups return -1 and
     * the picker shows no items.
     */
    private void loadSystemFontNames() {
        fontNames.clear();
        try {
            Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field systemMapField = Typeface.class.getDeclaredField("sSystemFontMap");
            systemMapField.setAccessible(true);
            Map<String, Typeface> systemFontMap = (Map<String, Typeface>) systemMapField.get(tf);
            for (Map.Entry<String, Typeface> entry : systemFontMap.entrySet()) {
                fontNames.add(entry.getKey());
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle(StringUtils.getString(this, R.string.action_font_tests));
        updateActionBar();
    }

    public void updateUpdateLayoutVisibility() {
        // A negative version difference hides the row. The null check covers a call before
        // onCreate has bound the layout.
        boolean isUpdateStateExists = UpdateChecker.getVersionDiff() >= 0;
        if (updateLayout != null) {
            updateLayout.setVisibility(isUpdateStateExists ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        // Only what 3 with arg1 7 re-checks the update row. Every message returns false here, so
        // it is reported as unhandled.
        if (msg.what == 3) {
            if (msg.arg1 == 7) {
                updateUpdateLayoutVisibility();
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                String resultItem = BundleUtils.getString(data, "chosen_item_fragment", "");
                String contactPrefix = "base_activity_";
                if (resultItem.startsWith(contactPrefix)) {
                    resultItem = resultItem.replace(contactPrefix, "");
                    if (resultItem.equals("font_test")) {
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The intent is set only by the three navigation cases and is started once after the
        // switch, tagged with the modifier string; the other cases act in place.
        Intent fontTestActivityNextInent = null;
        String startActivityModifier = null;
        EditText targetInput = null;
        switch (v.getId()) {
            case R.id.activityFontTestSetFontBtn:
                showFontPicker(this);
                break;

            case R.id.activityFontTestSetDefFontBtn:
                // Setting "unknown" makes refreshFontViews, which finds no such name in the list,
                // replace it with the name of the label's typeface. applyFontToSample then
                // recreates the sample's typeface from that name.
                ViewUtils.clearTypeface(textInput);
                fontName = "unknown";
                refreshFontViews(false);
                applyFontToSample();
                break;

            case R.id.activityFontTestIncSizeBtn:
                targetInput = fontSizeInput;
                if (targetInput != null) {
                    // The new size is not applied here: setText fires the size watcher, which
                    // parses the text and restyles the sample, e.g. 14.0 becomes 15.0.
                    fontSize++;
                    targetInput.setText(String.valueOf(fontSize));
                }
                break;

            case R.id.activityFontTestDecSizeBtn:
                targetInput = fontSizeInput;
                if (targetInput != null) {
                    // Decrements only while the size is above 1, so 2.0 steps to 1.0 and a further
                    // press does nothing.
                    if (fontSize > 1) {
                        fontSize--;
                        targetInput.setText(String.valueOf(fontSize));
                    }
                }
                break;

            case R.id.activityFontTestIncLineSpacingBtn:
                targetInput = lineSpacingInput;
                if (targetInput != null) {
                    // Steps of 0.1 are summed in float, so repeated presses can show rounding
                    // digits in the text; the watcher again does the applying.
                    lineSpacing += 0.1f;
                    targetInput.setText(String.valueOf(lineSpacing));
                }
                break;

            case R.id.activityFontTestDecLineSpacingBtn:
                targetInput = lineSpacingInput;
                if (targetInput != null) {
                    lineSpacing -= 0.1f;
                    targetInput.setText(String.valueOf(lineSpacing));
                }
                break;

            case R.id.activityFontTestUpdate:
                UpdateChecker.showUpdateDialog(this);
                break;

            case R.id.activityFontTestVMG:
                fontTestActivityNextInent = new Intent(this, VMGDemoActivity.class);
                startActivityModifier = "fta:vmg";
                break;

            case R.id.activityFontTestINI:
                fontTestActivityNextInent = new Intent(this, IniContentsActivity.class);
                startActivityModifier = "fta:ini";
                break;

            case R.id.activityFontTestShowDB:
                fontTestActivityNextInent = new Intent(this, AndroidDatabaseManager.class);
                startActivityModifier = "fta:db";
                break;

            case R.id.activityFontTestClearDB:
                // Only result 2 acts. It empties CommandQueue and then ends the whole process with
                // System.exit(0), so saveSettings in onPause or onStop does not run.
                ConfirmDialog.ConfirmDialogListener l = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog dlg, int startId) {
                        if (startId == 2) {
                            CommandQueue.clearAll();
                            System.exit(0);
                        }
                    }
                };
                DialogActivity.showDialog(FontTestActivity.this,
                        new ConfirmDialog("База данных", "Удалить все данные из базы данных?",
                                2, -3),
                        l,
                        false);

                break;
        }
        if (fontTestActivityNextInent != null) {
            BaseActivity.startActivityLogged(this, fontTestActivityNextInent, startActivityModifier);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDpiText();
    }

    /**
     * Builds one line from density and pixel size, e.g. DPI 480 on a 1080 by 1920 screen gives
     * "DPI=480, SD=…, w=1080 px, h=1920 px".
     */
    private void updateDpiText() {
        if (dpiWidthView != null) {
            String line1 = String.format("DPI=%s", String.valueOf(DeviceInfo.getDpi()));
            String line1Suffix = String.format(", SD=%s", String.valueOf(DeviceInfo.getScreenDensity()));
            Point lastScreenSize = getScreenSize();
            int deviceWidthPixels = lastScreenSize.x;
            int deviceHeightPixels = lastScreenSize.y;
            String line1PrefixAdd2 = String.format(", w=%d px, h=%d px", deviceWidthPixels, deviceHeightPixels);
            line1 += line1Suffix;
            line1 += line1PrefixAdd2;
            dpiWidthView.setText(line1);
        }
    }

    /**
     * First fills any unset value from the label view, then shows the name. Only when the argument
     * is true does it write size and spacing into both inputs, setting the suppress flags so the
     * watchers ignore those writes. The watchers pass false while the user is typing, except for
     * an invalid size.
     */
    private void refreshFontViews(boolean preserveInputs) {
        if (currentFontNameView != null) {
            if (!hasFontName(fontName)) {
                fontName = findFontName(currentFontNameView.getTypeface());
            }
            if (fontSize <= 0) {
                fontSize = ViewUtils.toSp(currentFontNameView.getTextSize(), this);
            }
            if (lineSpacingPending) {
                lineSpacingPending = false;
                // getLineSpacingExtra exists from API 16; on older versions the spacing keeps the
                // value parsed in loadSettings, which is 0.
                if (DebugLog.isSdkAtLeast(16)) {
                    lineSpacing = currentFontNameView.getLineSpacingExtra();
                }
            }
        }
        if (currentFontNameView != null) {
            currentFontNameView.setText(fontName);
        }
        if (fontSizeInput != null && preserveInputs == true) {
            suppressSizeWatcher = true;
            fontSizeInput.setText(String.valueOf(fontSize));
        }
        if (lineSpacingInput != null && preserveInputs == true) {
            suppressLineSpacingWatcher = true;
            lineSpacingInput.setText(String.valueOf(lineSpacing));
        }
    }

    private void loadSettings() {
        suppressSizeWatcher = true;
        fontName = IniPreferences.getString("fonttests", "fonttests_name", "", true);
        // An empty stored name becomes null, so refreshFontViews takes the name from the label.
        if (fontName.length() == 0) {
            fontName = null;
        }
        String storedSize = IniPreferences.getString("fonttests", "fonttests_spsize", "", true);
        // A missing or unparsable size gives -1, so refreshFontViews takes the label's size
        // instead.
        fontSize = StringUtils.parseFloatOrDefault(storedSize, -1f);
        String storedLineSpacing = IniPreferences.getString("fonttests", "fonttests_linespacingsize", "", true);
        // Spacing text that is empty or only whitespace marks it pending, to be read from the
        // label.
        lineSpacingPending = storedLineSpacing.trim().length() == 0;
        lineSpacing = StringUtils.parseFloatOrDefault(storedLineSpacing, 0f);
        // True writes the loaded values into both inputs with their watchers suppressed.
        refreshFontViews(true);
        // "Test text" is the sample when nothing is stored; the sample field has no watcher, so
        // this write changes no setting.
        String storedText = IniPreferences.getString("fonttests", "fonttests_text", "Test text", true);
        if (textInput != null) {
            textInput.setText(storedText);
        }
    }

    private void saveSettings() {
        // A null name is saved as an empty string, which loadSettings turns back into null.
        IniPreferences.putString("fonttests", "fonttests_name", StringUtils.orDefault(fontName, ""), true);
        IniPreferences.putFloat("fonttests", "fonttests_spsize", fontSize, true);
        IniPreferences.putFloat("fonttests", "fonttests_linespacingsize", lineSpacing, true);
        IniPreferences.putString("fonttests", "fonttests_text", textInput != null ? textInput.getText().toString() : "", true);
    }

    private void applyFontToSample() {
        if (textInput != null) {
            // Typeface.create with a null family name gives the default family, so an unset name
            // shows the default font.
            Typeface tf = Typeface.create(fontName, Typeface.NORMAL);
            textInput.setTypeface(tf);
            ViewUtils.setTextSize(textInput, fontSize);
            ViewUtils.setLineSpacing(textInput, lineSpacing);
        }
    }

    /**
     * Refills the list and preselects the current font; an index of -1 leaves no item checked. A
     * tap with index 0 or more sets the name and restyles the sample. The dialog is dismissed
     * either way, and any exception from dismiss is ignored. The cancel button only closes.
     */
    private void showFontPicker(Activity hosting) {
        AlertDialog.Builder builder = new AlertDialog.Builder(hosting);
        builder.setTitle("Выбрать шрифт");
        builder.setNegativeButton("Отмена", null);
        loadSystemFontNames();
        int initialIndex = indexOfFontName(fontName);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(hosting, android.R.layout.select_dialog_singlechoice, fontNames);
        builder.setSingleChoiceItems(adapter, initialIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    fontName = fontNames.get(which);
                    refreshFontViews(false);
                    applyFontToSample();
                }
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are reloaded on both start and resume, so returning to the screen restores what
        // onPause or onStop saved last.
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving happens on both pause and stop, so the latest values are stored even if the
        // screen is only partly covered.
        saveSettings();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveSettings();
    }

    @Override
    public String describeState() {
        return "FontTestActivity";
    }
}
