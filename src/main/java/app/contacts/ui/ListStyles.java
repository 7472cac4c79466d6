package app.contacts.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

/**
 * The app's list look: no edge glow or fading edges, a transparent cache colour, a little room
 * under the last row, and (with transparentSelector) no system highlight on pressed rows, which
 * then show their own states.
 */
public final class ListStyles {

    public static void apply(ListView list, Context context, boolean transparentSelector) {
        if (list == null) {
            return;
        }
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setVerticalFadingEdgeEnabled(false);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setClipToPadding(false);
        list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                ViewUtils.dpToPx(5f, context));
        if (transparentSelector) {
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
