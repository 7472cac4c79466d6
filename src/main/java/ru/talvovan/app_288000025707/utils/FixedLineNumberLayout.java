/*
 * Stacks the visible children top to bottom at the left padding, each at its measured size.
 * onMeasure sizes the children and adds up their heights, and onLayout places them in the same
 * order. Both loops must skip GONE children in the same way, so that the positions match the
 * measured height. The listener hears each pass only after the new size is set.
 */
package ru.talvovan.app_288000025707.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts every child on a line of its own, one under another with a vertical gap between lines
 * (a list of file rows), and reports each measure pass to its listener.
 */
public class FixedLineNumberLayout extends ViewGroup {

    /** Called after every measure pass with this layout. */
    public interface MeasureListener {
        void onMeasured(View view);
    }

    private int lineGap = 0;
    private MeasureListener measuredListener;

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Gap in pixels between one line and the next. */
    public void setLineGap(int lineGap) {
        this.lineGap = lineGap;
        requestLayout();
    }

    public void setMeasuredListener(MeasureListener measuredListener) {
        this.measuredListener = measuredListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        // With an UNSPECIFIED width the children are measured without a bound; otherwise each may
        // take at most the width minus the horizontal padding, never less than zero.
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - hPadding), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int maxWidth = 0;
        int height = 0;
        int lines = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(childWidthSpec, 0, lp.width),
                    getChildMeasureSpec(childHeightSpec, 0, lp.height));
            // The gap goes only between lines, not before the first one: heights 20, 30 and 10
            // with a gap of 5 give 20+5+30+5+10 = 70, plus the vertical padding.
            if (lines > 0) {
                height += lineGap;
            }
            height += child.getMeasuredHeight();
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            lines++;
        }

        // EXACTLY keeps the width the parent gave. Otherwise the width is the widest child plus
        // the padding, capped by the offered size under AT_MOST.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : maxWidth + hPadding;
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));

        // This runs after setMeasuredDimension, so the listener can read the new measured size.
        if (measuredListener != null) {
            measuredListener.onMeasured(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int lines = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // This follows the same gap rule as onMeasure, so the last child ends at the measured
            // content height.
            if (lines > 0) {
                top += lineGap;
            }
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
            lines++;
        }
    }
}
