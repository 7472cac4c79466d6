/*
 * Edits the home page settings and queues them for the server. bindViews must run first: it stores
 * the views, fills the application and start tab spinners and wires listeners. resume then runs
 * load once, filling the views from the homepage_* settings and taking a snapshot of all editable
 * values. Edits change the views and the links, textColor, backgroundUrl and newBackground fields,
 * and a comparison with the snapshot decides whether leaving asks to save. save validates the
 * input, builds a JSON payload, queues it and keeps its command id, and handleMessage matches the
 * server's answer to that id.
 */
package app.panels;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.adapters.StringSpinnerAdapter;
import app.contacts.ui.ActivityResultHelper;
import app.contacts.ui.AppLog;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import core.ContactEvent;
import database.CommandQueue;
import database.CommandTypes;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import storage.DataSync;

/**
 * The administrator's editor of the start (home) page (ActivityEditAdminStartpage): info text,
 * page name, platforms, whether the home page is used, its type (standard links page, a web
 * address, or an application), the start tab, the background picture, the text colour and the
 * links. The page is read from the server settings (homepage_*) and saved with the sync command
 * homepage_save; the server sends the new settings back. Leaving with changes asks to save them.
 */
public class EditAdminStartpageController {

    /**
     * Request code that ties the picker result in handleActivityResult to pickBackground.
     */
    private static final int REQUEST_PICK_BACKGROUND = 7301;
    /**
     * Parallel arrays: a picked index in COLOR_NAMES selects the same index in COLOR_VALUES, so
     * both must keep the same length and order.
     */
    private static final String[] COLOR_NAMES = {"Черный", "Белый", "Серый", "Синий", "Красный", "Зеленый"};
    private static final String[] COLOR_VALUES = {"#000000", "#FFFFFF", "#808080", "#1E88E5", "#E53935", "#43A047"};

    private Activity activity;
    private EditText infoEdit;
    private EditText pageNameEdit;
    private CheckBox androidCheckBox;
    private CheckBox iosCheckBox;
    private CheckBox useHomepageCheckBox;
    private RadioGroup typeGroup;
    private RadioButton standardRadio;
    private RadioButton urlRadio;
    private RadioButton applicationRadio;
    private LinearLayout urlLayout;
    private EditText urlEdit;
    private LinearLayout applicationLayout;
    private Spinner applicationSpinner;
    private Spinner startTabSpinner;
    private TextView backgroundBtnText;
    private LinearLayout backgroundCancelLayout;
    private TextView textColorBtnText;
    private LinearLayout linksLayout;
    /**
     * Sections shown or hidden together by whether the home page is used.
     */
    private View[] homepageParts;

    /**
     * One value per application spinner position: index 0 is empty for 'Не выбрано', the rest are
     * 'type:id', matching the titles row for row.
     */
    private final ArrayList<String> applicationKeys = new ArrayList<>();
    /**
     * Each link is {title, url}.
     */
    private final ArrayList<String[]> links = new ArrayList<>();
    private String textColor = COLOR_VALUES[0];
    private String backgroundUrl = "";
    /**
     * JPEG bytes of a background picked in this session, null when none; sent base64-encoded with
     * the next save.
     */
    private byte[] newBackground;
    /**
     * Snapshot of describeEdits taken at load or after the last queued save; any difference from
     * it counts as an unsaved change.
     */
    private String savedState;
    /**
     * Set once load has run, so resume does not overwrite edits and isModified stays false before
     * that.
     */
    private boolean loaded;
    /**
     * Id of the queued homepage_save whose answer is awaited, -1 when none.
     */
    private long pendingCommand = -1;

    public EditAdminStartpageController() {
    }

    /**
     * Keeps only the views read or changed later; captions, icons and layouts used once are styled
     * here. Any view may be null, and each use checks for it. The spinners are filled here so that
     * load can select entries in them.
     */
    public void bindViews(Activity activity, ScrollView scrollView, LinearLayout totalLayout, LinearLayout editLayout,
                          ImageView appIconImg, TextView infoCaptionText, LinearLayout infoLayout, EditText infoEdit,
                          LinearLayout pageNameLayout, TextView pageNameCaptionText, LinearLayout pageNameEditLayout,
                          EditText pageNameEdit, LinearLayout availableLayout, CheckBox availableForAndroidCheckBox,
                          CheckBox availableForIOSCheckBox, CheckBox useHomepageCheckBox, LinearLayout homepageTypeLayout,
                          TextView homepageTypeCaptionText, RadioGroup homepageTypeRadioGroup, RadioButton standardRadioButton,
                          RadioButton urlRadioButton, LinearLayout urlLayout, TextView urlCaptionText, LinearLayout urlEditLayout,
                          EditText urlEdit, RadioButton applicationRadioButton, LinearLayout applicationLayout,
                          TextView applicationCaptionText, LinearLayout applicationSpinnerLayout, Spinner applicationSpinner,
                          ImageView applicationSpinnerImg, LinearLayout startTabLayout, TextView startTabCaptionText,
                          LinearLayout startTabSpinnerLayout, Spinner startTabSpinner, ImageView startTabSpinnerImg,
                          LinearLayout backgroundImageLayout, TextView backgroundImageCaptionText,
                          LinearLayout backgroundImageBtnLayout, TextView backgroundImageBtnText,
                          LinearLayout backgroundImageCancelBtnLayout, ImageView backgroundImageCancelBtnImg,
                          LinearLayout textColorLayout, TextView textColorCaptionText, LinearLayout textColorBtnLayout,
                          TextView textColorBtnText, LinearLayout linksLayout, LinearLayout linkLayout,
                          LinearLayout addLinkBtnLayout, TextView addLinkBtnText) {
        this.activity = activity;
        this.infoEdit = infoEdit;
        this.pageNameEdit = pageNameEdit;
        this.androidCheckBox = availableForAndroidCheckBox;
        this.iosCheckBox = availableForIOSCheckBox;
        this.useHomepageCheckBox = useHomepageCheckBox;
        this.typeGroup = homepageTypeRadioGroup;
        this.standardRadio = standardRadioButton;
        this.urlRadio = urlRadioButton;
        this.applicationRadio = applicationRadioButton;
        this.urlLayout = urlLayout;
        this.urlEdit = urlEdit;
        this.applicationLayout = applicationLayout;
        this.applicationSpinner = applicationSpinner;
        this.startTabSpinner = startTabSpinner;
        this.backgroundBtnText = backgroundImageBtnText;
        this.backgroundCancelLayout = backgroundImageCancelBtnLayout;
        this.textColorBtnText = textColorBtnText;
        this.linksLayout = linksLayout;
        this.homepageParts = new View[]{homepageTypeLayout, startTabLayout, backgroundImageLayout, textColorLayout, linksLayout, linkLayout};

        ViewUtils.applyTypeface(totalLayout);
        for (TextView caption : new TextView[]{infoCaptionText, pageNameCaptionText, homepageTypeCaptionText, urlCaptionText,
                applicationCaptionText, startTabCaptionText, backgroundImageCaptionText, textColorCaptionText}) {
            if (caption != null) {
                ViewUtils.applyCaptionTypeface(caption);
            }
        }
        if (appIconImg != null) {
            appIconImg.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.talvovan_about));
        }
        for (ImageView arrow : new ImageView[]{applicationSpinnerImg, startTabSpinnerImg}) {
            if (arrow != null) {
                arrow.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_arrow_drop_down"));
            }
        }
        openSpinnerOnClick(applicationSpinnerImg, applicationSpinner);
        openSpinnerOnClick(startTabSpinnerImg, startTabSpinner);
        if (backgroundImageCancelBtnImg != null) {
            backgroundImageCancelBtnImg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_app_close"));
        }

        fillApplications();
        if (startTabSpinner != null) {
            ArrayList<String> tabs = new ArrayList<>();
            // Titles are added in START_PAGE_TITLES order, so a spinner position maps to the same
            // index in START_PAGE_KEYS (see selectedTab).
            for (String title : SettingsPresenter.START_PAGE_TITLES) {
                tabs.add(title);
            }
            startTabSpinner.setAdapter(new StringSpinnerAdapter(activity, tabs));
        }
        if (useHomepageCheckBox != null) {
            useHomepageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    applyVisibility();
                }
            });
        }
        if (typeGroup != null) {
            typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    applyVisibility();
                }
            });
        }
        setClick(backgroundImageBtnLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackground();
            }
        });
        setClick(backgroundImageCancelBtnLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing drops both the picked picture and the stored address; save then sends
                // an empty background_url and no background_data.
                newBackground = null;
                backgroundUrl = "";
                showBackground();
            }
        });
        setClick(textColorBtnLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor();
            }
        });
        setClick(addLinkBtnLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 opens the dialog for a new link.
                editLink(-1);
            }
        });
    }

    /** The services (element type 6) a home page of the application type can show. */
    private void fillApplications() {
        ArrayList<String> titles = new ArrayList<>();
        applicationKeys.clear();
        applicationKeys.add("");
        titles.add("Не выбрано");
        // Offers only elements of type 6 whose flags have bit 1 clear, sorted by name.
        Cursor c = CommandQueue.query("SELECT type, id, name FROM elements WHERE type = 6 AND (flags & 1) = 0 ORDER BY name");
        try {
            while (c.moveToNext()) {
                applicationKeys.add(c.getInt(0) + ":" + c.getInt(1));
                // A null name shows as an empty row, so titles and keys keep the same size.
                titles.add(c.isNull(2) ? "" : c.getString(2));
            }
        } finally {
            c.close();
        }
        if (applicationSpinner != null) {
            applicationSpinner.setAdapter(new StringSpinnerAdapter(activity, titles));
        }
    }

    /** Fills the views from the server settings (once; later resumes keep the edits). */
    private void load() {
        // Missing settings fall back to the defaults given here: both platforms on, the home page
        // unused, type standard.
        ViewUtils.setText(infoEdit, DataSync.getSetting("homepage_info", ""));
        ViewUtils.setText(pageNameEdit, DataSync.getSetting("homepage_name", ""));
        setChecked(androidCheckBox, "1".equals(DataSync.getSetting("homepage_android", "1")));
        setChecked(iosCheckBox, "1".equals(DataSync.getSetting("homepage_ios", "1")));
        setChecked(useHomepageCheckBox, "1".equals(DataSync.getSetting("homepage_enabled", "0")));
        String type = DataSync.getSetting("homepage_type", "standard");
        setChecked(urlRadio, type.equals("url"));
        setChecked(applicationRadio, type.equals("application"));
        // Any type other than url or application, including unknown values, selects the standard
        // radio.
        setChecked(standardRadio, !type.equals("url") && !type.equals("application"));
        ViewUtils.setText(urlEdit, DataSync.getSetting("homepage_app_url", ""));
        if (applicationSpinner != null) {
            // indexOf gives -1 for a stored key not among the loaded applications, and Math.max
            // turns that into position 0, 'Не выбрано'.
            applicationSpinner.setSelection(Math.max(0, applicationKeys.indexOf(DataSync.getSetting("homepage_app", ""))));
        }
        if (startTabSpinner != null) {
            String tab = DataSync.getSetting("homepage_start_tab", SettingsPresenter.START_PAGE_KEYS[0]);
            int index = 0;
            // An unknown stored key keeps index 0, the first start tab.
            for (int i = 0; i < SettingsPresenter.START_PAGE_KEYS.length; i++) {
                if (SettingsPresenter.START_PAGE_KEYS[i].equals(tab)) {
                    index = i;
                }
            }
            startTabSpinner.setSelection(index);
        }
        backgroundUrl = DataSync.getSetting("homepage_background_url", "");
        // A stored background is known only by its address; newBackground holds only a picture
        // picked in this session.
        newBackground = null;
        textColor = DataSync.getSetting("homepage_text_color", COLOR_VALUES[0]);
        links.clear();
        try {
            // Stored as a JSON array of objects with title and url, and missing fields become
            // empty strings. On bad JSON the links parsed before the error stay and the rest are
            // dropped.
            JSONArray array = new JSONArray(DataSync.getSetting("homepage_links", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject link = array.getJSONObject(i);
                links.add(new String[]{link.optString("title", ""), link.optString("url", "")});
            }
        } catch (Exception e) {
            AppLog.warn("STARTPAGE", "bad homepage_links: " + e.getMessage());
        }
        showBackground();
        showColor();
        showLinks();
        applyVisibility();
        // Taken after every view is filled, so the loaded values themselves never count as a
        // change.
        savedState = describeEdits();
        loaded = true;
    }

    public void resume() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Re-applies visibility and rebuilds the link rows made in code.
     */
    public void onConfigurationChanged() {
        applyVisibility();
        showLinks();
    }

    /** The type parts show only while the home page is used; the URL or application part by type. */
    private void applyVisibility() {
        // With no checkbox bound, the home page parts are shown.
        boolean used = useHomepageCheckBox == null || useHomepageCheckBox.isChecked();
        for (View part : homepageParts) {
            if (part != null) {
                part.setVisibility(used ? View.VISIBLE : View.GONE);
            }
        }
        // urlLayout and applicationLayout are not in homepageParts, so they follow only the radio
        // choice.
        String type = getType();
        if (urlLayout != null) {
            urlLayout.setVisibility(type.equals("url") ? View.VISIBLE : View.GONE);
        }
        if (applicationLayout != null) {
            applicationLayout.setVisibility(type.equals("application") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Standard is also the result when no radio is bound or checked.
     */
    private String getType() {
        if (urlRadio != null && urlRadio.isChecked()) {
            return "url";
        }
        if (applicationRadio != null && applicationRadio.isChecked()) {
            return "application";
        }
        return "standard";
    }

    private void showBackground() {
        boolean has = newBackground != null || backgroundUrl.length() > 0;
        // Label example: nothing stored and nothing picked gives 'Выбрать изображение'; a stored
        // address gives 'Заменить изображение'; a new pick takes precedence over both.
        ViewUtils.setText(backgroundBtnText, newBackground != null ? "Выбрано новое изображение" : has ? "Заменить изображение" : "Выбрать изображение");
        if (backgroundCancelLayout != null) {
            backgroundCancelLayout.setVisibility(has ? View.VISIBLE : View.GONE);
        }
    }

    private void showColor() {
        if (textColorBtnText == null) {
            return;
        }
        String name = textColor;
        for (int i = 0; i < COLOR_VALUES.length; i++) {
            // A value outside the list, e.g. '#123456' from the server, is shown by its own text.
            if (COLOR_VALUES[i].equalsIgnoreCase(textColor)) {
                name = COLOR_NAMES[i];
            }
        }
        textColorBtnText.setText(name);
        try {
            textColorBtnText.setTextColor(Color.parseColor(textColor));
        } catch (IllegalArgumentException e) {
            textColorBtnText.setTextColor(Color.BLACK);
        }
    }

    /** One row per link: its title and address, a tap edits it, the cross removes it. */
    private void showLinks() {
        if (linksLayout == null) {
            return;
        }
        // All rows are rebuilt, so each row's captured index matches its position in links.
        linksLayout.removeAllViews();
        for (int i = 0; i < links.size(); i++) {
            final int index = i;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView text = new TextView(activity);
            text.setText(links.get(i)[0] + "\n" + links.get(i)[1]);
            ViewUtils.applyTypeface(text);
            text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editLink(index);
                }
            });
            TextView remove = new TextView(activity);
            remove.setText("✕");
            int pad = ViewUtils.dpToPx(10f, activity);
            remove.setPadding(pad, pad, pad, pad);
            remove.setContentDescription("Удалить ссылку");
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing shifts later links down; rebuilding right after keeps the captured
                    // indexes valid.
                    links.remove(index);
                    showLinks();
                }
            });
            row.addView(text);
            row.addView(remove);
            linksLayout.addView(row);
        }
    }

    /** Adds (index -1) or changes a link; both a title and an address are needed. */
    private void editLink(final int index) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(activity);
        title.setHint("Название");
        final EditText url = new EditText(activity);
        url.setHint("Адрес (https://…)");
        if (index >= 0) {
            title.setText(links.get(index)[0]);
            url.setText(links.get(index)[1]);
        }
        form.addView(title);
        form.addView(url);
        new AlertDialog.Builder(activity)
                .setTitle(index >= 0 ? "Ссылка" : "Новая ссылка")
                .setView(form)
                .setPositiveButton("Готово", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String t = title.getText().toString().trim();
                        String u = url.getText().toString().trim();
                        // After trimming, both fields must be non-empty; otherwise a toast is
                        // shown and links stay as they were.
                        if (t.length() == 0 || u.length() == 0) {
                            Toast.makeText(activity, "Укажите название и адрес ссылки", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (index >= 0) {
                            links.set(index, new String[]{t, u});
                        } else {
                            links.add(new String[]{t, u});
                        }
                        showLinks();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void pickColor() {
        new AlertDialog.Builder(activity)
                .setTitle("Цвет текста")
                .setItems(COLOR_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in COLOR_NAMES.
                        textColor = COLOR_VALUES[which];
                        showColor();
                    }
                })
                .show();
    }

    private void pickBackground() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // If the chooser cannot be started, the error is logged and reported by a toast.
            activity.startActivityForResult(Intent.createChooser(intent, "Фоновое изображение"), REQUEST_PICK_BACKGROUND);
        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(activity, "Нет приложения для выбора изображения", Toast.LENGTH_SHORT).show();
        }
    }

    /** The chosen picture is read at once, shrunk to at most 1280 px and sent with the next save. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request, a cancelled pick or a result without a URI is ignored.
        if (requestCode != REQUEST_PICK_BACKGROUND || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new java.io.IOException("no stream for " + uri);
            }
            try {
                // ImageUtils.compress is given a 1280 limit and JPEG; its output is copied into
                // memory in 8 KB chunks until read returns 0 or -1.
                InputStream jpeg = ImageUtils.compress(in, 1280, Bitmap.CompressFormat.JPEG);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = jpeg.read(chunk)) > 0) {
                    out.write(chunk, 0, n);
                }
                newBackground = out.toByteArray();
            } finally {
                // The source stream is closed whether or not compression succeeds.
                in.close();
            }
        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(activity, "Не удалось прочитать изображение", Toast.LENGTH_SHORT).show();
        }
        showBackground();
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityResultHelper.handlePermissionsResult(requestCode, permissions, grantResults, activity);
    }

    /** Everything the user can change, to tell whether anything was changed. */
    private String describeEdits() {
        // Fields are joined with '|', and the three checkboxes are written as three digits:
        // Android and home page on with iOS off gives '101'. A new picture adds '+new' after the
        // address, so picking one counts as a change even when the address is the same.
        return text(infoEdit) + "|" + text(pageNameEdit) + "|" + checked(androidCheckBox) + checked(iosCheckBox)
                + checked(useHomepageCheckBox) + "|" + getType() + "|" + text(urlEdit) + "|" + selectedApplication() + "|"
                + selectedTab() + "|" + backgroundUrl + (newBackground != null ? "+new" : "") + "|" + textColor + "|"
                + linksJson();
    }

    private boolean isModified() {
        // False before load, so leaving a screen that was never loaded does not ask to save.
        return loaded && !describeEdits().equals(savedState);
    }

    private String selectedApplication() {
        int pos = applicationSpinner != null ? applicationSpinner.getSelectedItemPosition() : 0;
        // Position 0 ('Не выбрано') and any position outside the keys give an empty key.
        return pos > 0 && pos < applicationKeys.size() ? applicationKeys.get(pos) : "";
    }

    private String selectedTab() {
        int pos = startTabSpinner != null ? startTabSpinner.getSelectedItemPosition() : 0;
        // The position is clamped into START_PAGE_KEYS: -1, when nothing is selected, reads as
        // index 0, and a position that is too high reads as the last key.
        return SettingsPresenter.START_PAGE_KEYS[Math.max(0, Math.min(SettingsPresenter.START_PAGE_KEYS.length - 1, pos))];
    }

    private String linksJson() {
        JSONArray array = new JSONArray();
        try {
            for (String[] link : links) {
                // Links keep their list order; the same text feeds both the change check and the
                // saved payload.
                array.put(new JSONObject().put("title", link[0]).put("url", link[1]));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return array.toString();
    }

    /** Queues homepage_save; returns false (and says why) when the page is not complete. */
    private boolean save() {
        String type = getType();
        String url = text(urlEdit).trim();
        // The checks apply only when the home page is used; an unused page is saved even with an
        // empty URL or no application.
        if (checked(useHomepageCheckBox) == 1) {
            if (type.equals("url") && !(url.startsWith("http://") || url.startsWith("https://"))) {
                Toast.makeText(activity, "Укажите адрес страницы (http:// или https://)", Toast.LENGTH_LONG).show();
                return false;
            }
            if (type.equals("application") && selectedApplication().length() == 0) {
                Toast.makeText(activity, "Выберите приложение", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        try {
            // info is sent as typed and name is trimmed; links goes as the JSON text from
            // linksJson, a string rather than a nested array.
            JSONObject p = new JSONObject()
                    .put("info", text(infoEdit))
                    .put("name", text(pageNameEdit).trim())
                    .put("android", checked(androidCheckBox))
                    .put("ios", checked(iosCheckBox))
                    .put("enabled", checked(useHomepageCheckBox))
                    .put("type", type)
                    .put("app_url", url)
                    .put("app", selectedApplication())
                    .put("start_tab", selectedTab())
                    .put("text_color", textColor)
                    .put("links", linksJson())
                    .put("background_url", backgroundUrl);
            if (newBackground != null) {
                // The picked JPEG is sent inline as one line of base64, next to the old
                // background_url.
                p.put("background_data", Base64.encodeToString(newBackground, Base64.NO_WRAP));
            }
            // The command id is kept so handleMessage can match the server's answer; the UI
            // handler is passed only when the activity is a BaseActivity.
            pendingCommand = CommandQueue.enqueue(CommandTypes.Command.create("homepage_save", p),
                    activity instanceof BaseActivity ? ((BaseActivity) activity).getUiHandler() : null);
            DataSync.requestSync();
        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(activity, "Не удалось сохранить домашнюю страницу", Toast.LENGTH_LONG).show();
            return false;
        }
        // The new snapshot marks the current edits as saved, so going back no longer asks.
        // newBackground stays set, and its '+new' matches the new snapshot.
        savedState = describeEdits();
        Toast.makeText(activity, "Домашняя страница сохраняется", Toast.LENGTH_SHORT).show();
        return true;
    }

    /** With changes asks to save them (the screen closes after either answer) and returns true. */
    public boolean handleBackPressed() {
        // False means there is nothing to ask: no changes, or the activity is already finishing.
        if (!isModified() || activity.isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Домашняя страница")
                .setMessage("Сохранить изменения?")
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When save refuses (bad URL, no application, JSON error), the screen
                        // stays open with the edits so they can be corrected.
                        if (save()) {
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton("Не сохранять", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNeutralButton("Отмена", null)
                .show();
        // True means the dialog has taken over the back press.
        return true;
    }

    /**
     * The toolbar back icon takes the same path; without changes it closes the screen directly.
     */
    public void onBackIconClick() {
        if (!handleBackPressed()) {
            activity.finish();
        }
    }

    /** 15: the server's answer to homepage_save (an error is shown; the new settings come with the sync). */
    public boolean handleMessage(Message msg) {
        // Only the answer whose command id equals pendingCommand is taken; other messages 15 pass
        // through.
        if (msg != null && msg.what == 15 && msg.obj instanceof ContactEvent
                && ((ContactEvent) msg.obj).getCommandId() == pendingCommand) {
            ContactEvent event = (ContactEvent) msg.obj;
            pendingCommand = -1;
            // A non-zero resultCode is shown with the server's message unless the screen is
            // closing. Success shows nothing, because the updated homepage_* settings arrive
            // through the sync.
            if (event.resultCode != 0 && activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, "Домашняя страница не сохранена: " + event.getMessage(), Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    private static String text(EditText edit) {
        // A null edit reads as empty text.
        return edit != null ? edit.getText().toString() : "";
    }

    private static int checked(CheckBox box) {
        // 1 or 0, the form used both in the payload and in describeEdits.
        return box != null && box.isChecked() ? 1 : 0;
    }

    private static void setChecked(CompoundButton button, boolean value) {
        if (button != null) {
            button.setChecked(value);
        }
    }

    private static void setClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private static void openSpinnerOnClick(View arrow, final Spinner spinner) {
        // Lets the drop-down arrow open the spinner's list, the same as a tap on the spinner.
        if (arrow != null && spinner != null) {
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spinner.performClick();
                }
            });
        }
    }
}
