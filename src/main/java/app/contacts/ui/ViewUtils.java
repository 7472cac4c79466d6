package app.contacts.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.panels.ScreenMetrics;
import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * View helpers: unit conversion, the app's typefaces and text sizes (sizes come from
 * ScreenMetrics), view sizing and text measuring. A null Context means the application's.
 */
public final class ViewUtils {
    private static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface CAPTION = Typeface.create("sans-serif", Typeface.BOLD);
    private static final Typeface SECONDARY = Typeface.create("sans-serif-light", Typeface.NORMAL);

    private static DisplayMetrics metrics(Context context) {
        if (context == null) {
            context = ApplicationCustom.getAppContext();
        }
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context)));
    }

    public static float spToPx(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(context));
    }

    /** Pixels to sp, e.g. a TextView's getTextSize() back to the unit setTextSize takes. */
    public static float toSp(float px, Context context) {
        float scaledDensity = metrics(context).scaledDensity;
        return scaledDensity > 0 ? px / scaledDensity : px;
    }

    /** The app's regular typeface, on a TextView or on every TextView inside a layout. */
    public static void applyTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(REGULAR);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i));
            }
        }
    }

    /** The app's bold typeface for captions, titles and counters. */
    public static void applyCaptionTypeface(TextView textView) {
        if (textView != null) {
            textView.setTypeface(CAPTION);
        }
    }

    /** The app's light typeface for secondary lines (dates, parent names). */
    public static void applySecondaryTypeface(TextView textView) {
        if (textView != null) {
            textView.setTypeface(SECONDARY);
        }
    }

    /** Back to the system default typeface. */
    public static void clearTypeface(TextView textView) {
        if (textView != null) {
            textView.setTypeface(Typeface.DEFAULT);
        }
    }

    /** The app's typeface in the given style (Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
    public static void setTextStyle(TextView textView, int style) {
        if (textView != null) {
            textView.setTypeface(REGULAR, style);
        }
    }

    /** Buttons: the app's typeface, text as written (no all-caps). */
    public static void styleButton(TextView button) {
        if (button != null) {
            button.setTypeface(REGULAR);
            button.setAllCaps(false);
        }
    }

    /** A button as styleButton makes it, on the app's rounded button background when filled. */
    public static void styleButton(TextView button, Context context, boolean filled) {
        styleButton(button);
        if (button != null && filled) {
            if (context == null) {
                context = ApplicationCustom.getAppContext();
            }
            button.setBackground(context.getDrawable(ru.talvovan.app_288000025707.R.drawable.dialog_btn_rounded).mutate());
        }
    }

    /** Menu titles in the app's typeface and base text size. */
    public static void applyMenuStyle(Menu menu) {
        if (menu == null) {
            return;
        }
        int sizeSp = Math.round(ScreenMetrics.getBaseTextSize());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            CharSequence title = item.getTitle();
            if (title == null) {
                continue;
            }
            SpannableString styled = new SpannableString(title.toString());
            styled.setSpan(new TypefaceSpan("sans-serif"), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled.setSpan(new AbsoluteSizeSpan(sizeSp, true), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(styled);
            if (item.hasSubMenu()) {
                applyMenuStyle(item.getSubMenu());
            }
        }
    }

    /** Text size in sp. */
    public static void setTextSize(TextView textView, float sizeSp) {
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        }
    }

    public static void setTextSizePx(TextView textView, float sizePx) {
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }

    /** The base text size of the settings. */
    public static void applyTextSize(TextView textView) {
        setTextSize(textView, ScreenMetrics.getBaseTextSize());
    }

    /** Text size in pixels; with applyTypeface the app's typeface too. */
    public static void setTextSizeAndStyle(TextView textView, float sizePx, boolean applyTypeface) {
        setTextSizePx(textView, sizePx);
        if (applyTypeface) {
            applyTypeface(textView);
        }
    }

    public static void applyTypefaceAndSize(TextView textView, float sizeSp) {
        applyTypeface(textView);
        setTextSize(textView, sizeSp);
    }

    /** Size of list items in a dialog whose caption has the given size: five sixths, at least 1. */
    public static int scaleTextSize(int captionSize) {
        return Math.max(1, Math.round(captionSize * 5f / 6f));
    }

    /** Extra space between lines, in pixels. */
    public static void setLineSpacing(TextView textView, float extraPx) {
        if (textView != null) {
            textView.setLineSpacing(extraPx, 1f);
        }
    }

    /** The line spacing of the settings (ScreenMetrics.getLineSpacing, sp). */
    public static void applyLineSpacing(TextView textView) {
        if (textView != null) {
            setLineSpacing(textView, spToPx(ScreenMetrics.getLineSpacing(), textView.getContext()));
        }
    }

    /** Small side padding that keeps a badge's count off its rounded ends. */
    public static void applyBadgePadding(TextView textView) {
        if (textView != null) {
            int horizontal = dpToPx(4f, textView.getContext());
            textView.setPadding(horizontal, 0, horizontal, 0);
        }
    }

    public static void clearFontPadding(TextView textView) {
        if (textView != null) {
            textView.setIncludeFontPadding(false);
        }
    }

    public static void setText(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text != null ? text : "");
        }
    }

    public static void setTextColor(TextView textView, int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /** Fails at once when a layout lacks a view the screen relies on. */
    public static void checkNotNull(View view) {
        if (view == null) {
            throw new IllegalStateException("view not found in the layout");
        }
    }

    /** Fixed width and height in pixels; the view keeps its LayoutParams type. */
    public static void setViewSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    public static void refreshLayout(TextView textView) {
        if (textView != null) {
            textView.requestLayout();
            textView.invalidate();
        }
    }

    /** Lines the text takes when laid out at the given width. */
    public static int countLines(CharSequence text, TextPaint paint, int width) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build();
        return layout.getLineCount();
    }

    /** Width in whole pixels (rounded up) of the text's last line (the text after its last line break). */
    public static int measureLastLineWidth(CharSequence text, TextPaint paint) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        String s = text.toString();
        int lastBreak = s.lastIndexOf('\n');
        return (int) Math.ceil(paint.measureText(s, lastBreak + 1, s.length()));
    }
}
