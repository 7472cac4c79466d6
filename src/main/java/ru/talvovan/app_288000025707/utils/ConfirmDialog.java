package ru.talvovan.app_288000025707.utils;

import android.graphics.Color;

import java.util.HashMap;

/**
 * The data of a question dialog that DialogActivity.showDialog shows: caption, message, the
 * buttons given by their ids, and an optional "do not show again" checkbox bound to a
 * preference. The chosen button id (or -1 for cancel) goes to ConfirmDialogListener.onResult.
 */
public class ConfirmDialog {

    /** Answer of a dialog; result is the id of the pressed button, -1 for cancel or close. */
    public interface ConfirmDialogListener {
        void onResult(ConfirmDialog dialog, int result);
    }

    public final String caption;
    public final String message;

    private final HashMap<Integer, String> buttons = new HashMap<>();
    private boolean showCheckbox = false;
    private String preferenceGroup = null;
    private String preferenceKey = null;

    /** Each id gets its standard caption: 2 "Да", 0 "Ок", -1 "Отмена", -3 "Нет", -6 "Позже". */
    public ConfirmDialog(String caption, String message, int... buttonIds) {
        this.caption = caption;
        this.message = message;
        if (buttonIds != null) {
            for (int id : buttonIds) {
                buttons.put(id, getDefaultButtonText(id));
            }
        }
    }

    public static String getDefaultButtonText(int buttonId) {
        switch (buttonId) {
            case 2:
                return "Да";
            case 0:
                return "Ок";
            case -1:
                return "Отмена";
            case -3:
                return "Нет";
            case -6:
                return "Позже";
            default:
                return String.valueOf(buttonId);
        }
    }

    /** Background colour of a button: agreeing green, refusing red, neutral ones grey or blue. */
    public static int getButtonColor(int buttonId) {
        switch (buttonId) {
            case 2:
                return Color.parseColor("#43A047");
            case 0:
                return Color.parseColor("#1E88E5");
            case -3:
                return Color.parseColor("#E53935");
            case -6:
                return Color.parseColor("#546E7A");
            case -1:
            default:
                return Color.parseColor("#9E9E9E");
        }
    }

    /** Replaces the caption of a button; an id not given to the constructor adds that button. */
    public void setButtonText(int buttonId, String text) {
        buttons.put(buttonId, text);
    }

    /** Button id to caption. */
    public HashMap<Integer, String> getButtons() {
        return buttons;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    /** The checkbox is shown only when it was asked for and a preference to store it in is set. */
    public boolean hasDoNotShowAgain() {
        return showCheckbox && preferenceGroup != null && preferenceKey != null;
    }

    public void setPreferenceGroup(String preferenceGroup) {
        this.preferenceGroup = preferenceGroup;
    }

    public void setPreferenceKey(String preferenceKey) {
        this.preferenceKey = preferenceKey;
    }

    /** Preference section the checkbox writes to. */
    public String getIniSection() {
        return preferenceGroup;
    }

    /** Preference key the checkbox writes to. */
    public String getIniKey() {
        return preferenceKey;
    }
}
