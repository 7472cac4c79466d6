package ru.talvovan.app_288000025707.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new line when a child does not fit the
 * width. Lines after the first are moved down by the vertical offset. With one-line mode or a
 * maximum line count, children that would start a further line are not shown.
 */
public class FlowLayout extends ViewGroup {

    /** Called after every measure pass with this layout. */
    public interface MeasuredListener {
        void onMeasured(View view);
    }

    private int verticalOffset = 0;
    private boolean oneLineMode = false;
    private int maxLinesCount = 0;
    private MeasuredListener measuredListener;
    private int maxAvailableHeight = 0;

    private int[] childLeft = new int[0];
    private int[] childTop = new int[0];
    private boolean[] childShown = new boolean[0];

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Space in pixels between one line and the next. */
    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
        requestLayout();
    }

    /** Keeps all children on the first line; those that do not fit are not shown. */
    public void setOneLineMode(boolean oneLineMode) {
        this.oneLineMode = oneLineMode;
        requestLayout();
    }

    /** At most this many lines are shown (0 = no limit). */
    public void setMaxLinesCount(int maxLinesCount) {
        this.maxLinesCount = maxLinesCount;
        requestLayout();
    }

    public void setMeasuredListener(MeasuredListener measuredListener) {
        this.measuredListener = measuredListener;
    }

    /** The height (with padding) that the shown lines took in the last measure pass. */
    public int getMaxAvailableHeight() {
        return maxAvailableHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        int lineLimit = oneLineMode ? 1 : maxLinesCount;

        int count = getChildCount();
        if (childLeft.length < count) {
            childLeft = new int[count];
            childTop = new int[count];
            childShown = new boolean[count];
        }

        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, maxLineWidth), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int lines = 0;
        int x = 0;
        int lineTop = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        boolean full = false;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            childShown[i] = false;
            if (child.getVisibility() == GONE || full) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(childWidthSpec, 0, lp.width),
                    getChildMeasureSpec(childHeightSpec, 0, lp.height));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            if (lines == 0) {
                lines = 1;
            } else if (x + w > maxLineWidth && x > 0) {
                if (lineLimit > 0 && lines >= lineLimit) {
                    full = true;
                    continue;
                }
                lines++;
                lineTop += lineHeight + verticalOffset;
                x = 0;
                lineHeight = 0;
            }
            childLeft[i] = x;
            childTop[i] = lineTop;
            childShown[i] = true;
            x += w;
            usedWidth = Math.max(usedWidth, x);
            lineHeight = Math.max(lineHeight, h);
        }

        int contentHeight = lines > 0 ? lineTop + lineHeight : 0;
        maxAvailableHeight = contentHeight + getPaddingTop() + getPaddingBottom();

        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : usedWidth + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        setMeasuredDimension(width, resolveSize(maxAvailableHeight, heightMeasureSpec));

        if (measuredListener != null) {
            measuredListener.onMeasured(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i < childShown.length && childShown[i]) {
                int left = getPaddingLeft() + childLeft[i];
                int top = getPaddingTop() + childTop[i];
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else {
                child.layout(0, 0, 0, 0);
            }
        }
    }
}
