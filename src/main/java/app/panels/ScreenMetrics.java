package app.panels;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * The app's text-size and header-colour settings. Sizes are in sp and kept in the
 * "screen_metrics" preferences; a size never set falls back to its default, which grows with the
 * display (smallest width 360 dp gives the plain default, wider screens up to 1.5 times).
 */
public final class ScreenMetrics {
    private static final String PREFS_NAME = "screen_metrics";

    private ScreenMetrics() {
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
        return getPrefs().getInt("title_color", Color.BLACK);
    }

    public static int getSubtitleColor() {
        return getPrefs().getInt("subtitle_color", Color.GRAY);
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
