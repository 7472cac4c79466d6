/*
 * Lays out a status text with an expand toggle. It measures the text with no line limit, in the
 * width left beside the button, to count its lines. Text longer than COLLAPSED_LINES is
 * expandable. When not shown expanded, the text is cut to COLLAPSED_LINES, the button is hidden
 * when there is nothing to expand, the arrow is rotated to show the state, and the scroll view
 * height is capped. The caller keeps the expanded flag and passes it in on each call. The result
 * reports what was actually drawn, for the caller to store.
 */
package app.contacts.ui;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows an element's live status text above its messages: hidden without text, a few lines with an
 * expand button when it is long, and at most maxHeight tall (scrolling) when expanded.
 */
public final class LiveStatusHelper {

    private static final int COLLAPSED_LINES = 3;

    /** expanded: the state drawn; forceCollapsed: the text fits, so there is nothing to expand. */
    public static class LiveStatusResult {
        public final boolean expanded;
        public final boolean forceCollapsed;

        public LiveStatusResult(boolean expanded, boolean forceCollapsed) {
            this.expanded = expanded;
            this.forceCollapsed = forceCollapsed;
        }
    }

    public static LiveStatusResult updateStatusViews(ScrollView scrollView, LinearLayout statusLayout, TextView statusText,
            RelativeLayout buttonLayout, ImageView buttonImage, SpannableStringBuilder text, boolean visible, int width,
            int maxHeight, int buttonSizePx, boolean expanded, View.OnClickListener toggleListener) {
        boolean hasText = visible && text != null && text.length() > 0;
        if (statusLayout != null) {
            statusLayout.setVisibility(hasText ? View.VISIBLE : View.GONE);
        }
        if (!hasText || statusText == null) {
            // No text, or no text view to fill, reports (false, true), so the caller's flag resets
            // to collapsed.
            return new LiveStatusResult(false, true);
        }
        // The line limit is lifted before measuring, so a limit left by an earlier collapsed call
        // does not cap the line count.
        statusText.setMaxLines(Integer.MAX_VALUE);
        statusText.setText(text);
        // A width smaller than the button is clamped to 1 pixel, so the measure spec is never zero
        // or negative.
        int available = Math.max(1, width - buttonSizePx);
        statusText.measure(View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A zero line count is treated as one line.
        int lines = statusText.getLineCount() > 0 ? statusText.getLineCount() : 1;
        boolean expandable = lines > COLLAPSED_LINES;
        // A request to expand text that fits on three lines is ignored.
        boolean shownExpanded = expandable && expanded;
        if (!shownExpanded) {
            statusText.setMaxLines(COLLAPSED_LINES);
        }
        if (buttonLayout != null) {
            buttonLayout.setVisibility(expandable ? View.VISIBLE : View.GONE);
            buttonLayout.setOnClickListener(expandable ? toggleListener : null);
        }
        if (buttonImage != null) {
            ViewGroup.LayoutParams lp = buttonImage.getLayoutParams();
            if (lp != null) {
                lp.width = buttonSizePx;
                lp.height = buttonSizePx;
                buttonImage.setLayoutParams(lp);
            }
            buttonImage.setRotation(shownExpanded ? 180f : 0f);
        }
        if (scrollView != null) {
            ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
            if (lp != null) {
                int full = statusText.getMeasuredHeight();
                // The height was measured with no line limit. Example: with maxHeight 300, a 500
                // px text shown expanded gets a 300 px scrolling area, while a 200 px text uses
                // WRAP_CONTENT.
                lp.height = shownExpanded && full > maxHeight ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
                scrollView.setLayoutParams(lp);
            }
            if (!shownExpanded) {
                // Collapsing scrolls back to the top, so the first lines are the ones shown.
                scrollView.scrollTo(0, 0);
            }
        }
        return new LiveStatusResult(shownExpanded, !expandable);
    }
}
