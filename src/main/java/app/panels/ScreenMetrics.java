package app.panels;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Locale;

import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * The app's text-size and header-colour settings. Sizes are in sp and kept in the
 * "screen_metrics" preferences; a size never set falls back to its default, which grows with the
 * display (smallest width 360 dp gives the plain default, wider screens up to 1.5 times).
 * An instance is the controller of the font adjustment screen (FontAdjustmentActivity): it edits
 * the sizes of one kind of list (0 contacts, 1 messages, 2 marks) on a preview and saves them here.
 */
public final class ScreenMetrics {
    private static final String PREFS_NAME = "screen_metrics";

    /** Asked to close the font adjustment screen (after saving or discarding). */
    public interface CloseListener {
        void onClose();
    }

    /** One edited value: a stored key, its bounds and step, its input and the preview texts it sizes. */
    private static final class Setting {
        final String key;
        final boolean spacing;
        final float min, max, step;
        final TextView[] previews;
        float value, saved;
        EditText input;
        boolean suppressWatcher;

        Setting(String key, boolean spacing, float value, EditText input, TextView... previews) {
            this.key = key;
            this.spacing = spacing;
            this.min = spacing ? 0f : 8f;
            this.max = spacing ? 20f : 40f;
            this.step = spacing ? 0.5f : 1f;
            this.value = value;
            this.saved = value;
            this.input = input;
            this.previews = previews;
        }
    }

    private Activity activity;
    private int type;
    private CloseListener closeListener;
    private final ArrayList<Setting> settings = new ArrayList<>();
    private boolean started;

    public ScreenMetrics(Activity activity, int type, CloseListener closeListener) {
        this.activity = activity;
        this.type = type;
        this.closeListener = closeListener;
    }

    public String getActionBarTitle() {
        switch (type) {
            case 1:
                return "Шрифт сообщений";
            case 2:
                return "Шрифт пометок";
            default:
                return "Шрифт контактов";
        }
    }

    /**
     * Binds the views of the screen's kind (the others are null): contacts (user, organisation and
     * group names), messages (text, date, line spacing) or marks (text, line spacing; the marks
     * screen passes its text-size and spacing buttons in the message slots).
     */
    public void bindViews(LinearLayout contactsMain, TextView userName, TextView orgName, TextView groupName, ImageView groupImg,
                          Button userDec, Button userInc, Button orgDec, Button orgInc, Button groupDec, Button groupInc,
                          LinearLayout messagesMain, LinearLayout msgLayout, TextView msgText, TextView msgDate,
                          Button textDec, Button textInc, Button dateDec, Button dateInc, Button lineSpDec, Button lineSpInc,
                          LinearLayout marksMain, TextView marksText, Button save, View unused,
                          EditText contactUserValue, EditText contactOrgValue, EditText contactGroupValue,
                          EditText msgTextValue, EditText msgDateValue, EditText msgLineSpValue,
                          EditText marksTextValue, EditText marksLineSpValue) {
        settings.clear();
        switch (type) {
            case 0:
                bind(new Setting("text_size_contact_name", false, getPrimaryTextSize(), contactUserValue, userName), userDec, userInc);
                bind(new Setting("text_size_contact_org", false, getSecondaryTextSize(), contactOrgValue, orgName), orgDec, orgInc);
                bind(new Setting("text_size_group_name", false, getGroupTextSize(), contactGroupValue, groupName), groupDec, groupInc);
                if (groupImg != null) // the group's arrow, as the contact list draws an open group
                    groupImg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_contact_group_down"));
                break;
            case 1:
                bind(new Setting("text_size_base", false, getBaseTextSize(), msgTextValue, msgText), textDec, textInc);
                bind(new Setting("text_size_title", false, getTitleTextSize(), msgDateValue, msgDate), dateDec, dateInc);
                bind(new Setting("line_spacing", true, getLineSpacing(), msgLineSpValue, msgText), lineSpDec, lineSpInc);
                break;
            case 2:
                bind(new Setting("text_size_base", false, getBaseTextSize(), marksTextValue, marksText), textDec, textInc);
                bind(new Setting("line_spacing", true, getLineSpacing(), marksLineSpValue, marksText), lineSpDec, lineSpInc);
                break;
        }
        if (save != null) {
            ViewUtils.styleButton(save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
    }

    private void bind(final Setting setting, Button dec, Button inc) {
        settings.add(setting);
        if (dec != null) {
            ViewUtils.styleButton(dec);
            dec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    change(setting, setting.value - setting.step, true);
                }
            });
        }
        if (inc != null) {
            ViewUtils.styleButton(inc);
            inc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    change(setting, setting.value + setting.step, true);
                }
            });
        }
        if (setting.input != null) {
            ViewUtils.applyTypeface(setting.input);
            setting.input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (setting.suppressWatcher) {
                        return;
                    }
                    try {
                        float typed = Float.parseFloat(s.toString().trim().replace(',', '.'));
                        if (typed >= setting.min && typed <= setting.max) {
                            change(setting, typed, false);
                        }
                    } catch (NumberFormatException e) {
                        // an unfinished number keeps the last value
                    }
                }
            });
        }
    }

    /** Shows the values on the preview; the first start also writes them into the inputs. */
    public void start() {
        for (Setting setting : settings) {
            if (!started) {
                showValue(setting);
            }
            applyPreview(setting);
        }
        started = true;
    }

    private void change(Setting setting, float value, boolean showInInput) {
        setting.value = Math.max(setting.min, Math.min(setting.max, Math.round(value * 10f) / 10f));
        if (showInInput) {
            showValue(setting);
        }
        applyPreview(setting);
    }

    private void showValue(Setting setting) {
        if (setting.input == null) {
            return;
        }
        float v = setting.value;
        setting.suppressWatcher = true;
        setting.input.setText(v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.1f", v));
        setting.suppressWatcher = false;
    }

    private void applyPreview(Setting setting) {
        for (TextView preview : setting.previews) {
            if (preview == null) {
                continue;
            }
            if (setting.spacing) {
                ViewUtils.setLineSpacing(preview, ViewUtils.spToPx(setting.value, activity));
            } else {
                ViewUtils.setTextSize(preview, setting.value);
            }
        }
    }

    private boolean isModified() {
        for (Setting setting : settings) {
            if (setting.value != setting.saved) {
                return true;
            }
        }
        return false;
    }

    /** Stores the values, then closes the screen. */
    private void save() {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Setting setting : settings) {
            editor.putFloat(setting.key, setting.value);
            setting.saved = setting.value;
        }
        editor.apply();
        if (activity != null) {
            Toast.makeText(activity, "Размер шрифта сохранен", Toast.LENGTH_SHORT).show();
        }
        close();
    }

    private void close() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    /** With unsaved changes asks whether to save them and keeps the screen open meanwhile. */
    public boolean consumeBackPress() {
        if (!isModified() || activity == null || activity.isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle(getActionBarTitle())
                .setMessage("Сохранить изменения?")
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                })
                .setNegativeButton("Не сохранять", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                })
                .setNeutralButton("Отмена", null)
                .show();
        return true;
    }

    /** Normal text: list rows, messages text, marks, buttons. */
    public static float getBaseTextSize() {
        return getSize("text_size_base", 16f);
    }

    /** Header title (the name in an element's or user's action bar). */
    public static float getTitleTextSize() {
        return getSize("text_size_title", 18f);
    }

    /** Header second line (status under the title). */
    public static float getSubtitleTextSize() {
        return getSize("text_size_subtitle", 14f);
    }

    /** Contact and application names in lists. */
    public static float getPrimaryTextSize() {
        return getSize("text_size_contact_name", 17f);
    }

    /** Organisation / parent names under a contact or application name. */
    public static float getSecondaryTextSize() {
        return getSize("text_size_contact_org", 14f);
    }

    /** Contact group names in the contact list. */
    public static float getGroupTextSize() {
        return getSize("text_size_group_name", 17f);
    }

    /** Small captions (element names under marks). */
    public static float getSmallTextSize() {
        return getSize("text_size_small", 12f);
    }

    /** Counters on badges and panels. */
    public static float getCountTextSize() {
        return getSize("text_size_count", 14f);
    }

    /** Text of form screens (registration, community name, invitations). */
    public static float getFormTextSize() {
        return getSize("text_size_form", 16f);
    }

    /** Extra space between message lines, in sp. */
    public static float getLineSpacing() {
        return getPrefs().getFloat("line_spacing", 0f);
    }

    /** Typeface style of edited text (Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
    public static int getFontStyle() {
        return getPrefs().getInt("font_style", Typeface.NORMAL);
    }

    public static int getTitleColor() {
        return getPrefs().getInt("title_color", Color.WHITE);
    }

    public static int getSubtitleColor() {
        return getPrefs().getInt("subtitle_color", Color.LTGRAY);
    }

    private static float getSize(String key, float defaultSp) {
        return getPrefs().getFloat(key, defaultSp * getDisplayFactor());
    }

    /** 1 on a 360 dp wide phone, up to 1.5 on tablets, down to 0.85 on small screens. */
    private static float getDisplayFactor() {
        Context context = ApplicationCustom.getAppContext();
        if (context == null) {
            return 1f;
        }
        Configuration configuration = context.getResources().getConfiguration();
        int smallestWidthDp = configuration.smallestScreenWidthDp;
        if (smallestWidthDp <= 0) {
            return 1f;
        }
        float factor = smallestWidthDp / 360f;
        return Math.max(0.85f, Math.min(1.5f, factor));
    }

    private static SharedPreferences getPrefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
