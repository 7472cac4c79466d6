package app.contacts.ui;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Puts drawables on views: backgrounds (nine-patches keep their padding) and the text cursor.
 */
public final class DrawableUtils {

    /** Sets the background; null removes it. */
    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /** The text cursor drawable; null gives a cursor in the text colour. */
    public static void setCursorDrawable(TextView textView, Drawable drawable) {
        if (textView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (drawable != null) {
                textView.setTextCursorDrawable(drawable);
            } else {
                textView.setTextCursorDrawable(0);
            }
            return;
        }
        if (drawable == null) {
            try {
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.setInt(textView, 0);
            } catch (Exception ignored) {
                // older TextView without the field keeps its cursor
            }
        }
    }
}
