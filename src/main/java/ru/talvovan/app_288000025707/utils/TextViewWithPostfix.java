package ru.talvovan.app_288000025707.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A message text that draws a postfix (the time and a status icon) at its bottom right: on the
 * last text line when it fits there within the maximum available width, otherwise on a line of
 * its own. Space for the "more" button that overlaps its bottom can be reserved.
 */
public class TextViewWithPostfix extends AppCompatTextView {

    private CharSequence postfixText;
    private int postfixTextSize = 0;
    private int postfixTextColor = Color.GRAY;
    private Drawable statusDrawable;
    private int statusWidth;
    private int statusHeight;
    private Drawable sendingDrawable;
    private boolean sending;
    private boolean postfixHidden;
    private int maxAvailableWidth = 0;
    private int moreBtnSize = 0;

    private final TextPaint postfixPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean postfixOnOwnLine;
    private float postfixWidth;
    private float postfixTextWidth;

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Forgets the postfix of an earlier bind (the view may be recycled). */
    public void resetPostfix() {
        postfixText = null;
        statusDrawable = null;
        sendingDrawable = null;
        sending = false;
        postfixHidden = false;
        moreBtnSize = 0;
    }

    /** The widest the view may grow to hold the postfix on the last line. */
    public void setMaxAvailableWidth(int maxAvailableWidth) {
        this.maxAvailableWidth = maxAvailableWidth;
    }

    /** The message item this view shows now, kept as the view's tag. */
    public void setCorrespondingMsgItem(Object msgItem) {
        setTag(msgItem);
    }

    /** Height of the "more" button drawn over the bottom of the text (0 = none); kept free. */
    public void setMoreBtnSize(int moreBtnSize) {
        this.moreBtnSize = Math.max(0, moreBtnSize);
    }

    /** Postfix text size in pixels. */
    public void setPostfixTextSize(int sizePx) {
        this.postfixTextSize = sizePx;
    }

    /** Postfix colour as "#RRGGBB". */
    public void setPostfixTextColor(String color) {
        this.postfixTextColor = Color.parseColor(color);
    }

    public void setPostfixText(CharSequence text) {
        this.postfixText = text;
    }

    /**
     * The status icon after the postfix text; while sending, the sending icon replaces it. The
     * drawables come with their bounds set to width x height.
     */
    public void setStatusDrawables(Drawable status, int width, int height, Drawable sendingIcon, boolean isSending) {
        this.statusDrawable = status;
        this.statusWidth = width;
        this.statusHeight = height;
        this.sendingDrawable = sendingIcon;
        this.sending = isSending;
    }

    public void hidePostfix() {
        postfixHidden = true;
    }

    /** Re-measures and redraws with the postfix set since resetPostfix. */
    public void applyPostfix() {
        requestLayout();
        invalidate();
    }

    private Drawable currentIcon() {
        if (sending && sendingDrawable != null) {
            return sendingDrawable;
        }
        return statusDrawable;
    }

    private boolean hasPostfix() {
        return !postfixHidden && ((postfixText != null && postfixText.length() > 0) || currentIcon() != null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        int extraBottom = moreBtnSize;
        if (!hasPostfix() || layout == null) {
            if (extraBottom > 0) {
                setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + extraBottom);
            }
            return;
        }

        postfixPaint.set(getPaint());
        if (postfixTextSize > 0) {
            postfixPaint.setTextSize(postfixTextSize);
        }
        postfixPaint.setColor(postfixTextColor);
        String text = postfixText != null ? postfixText.toString() : "";
        postfixTextWidth = postfixPaint.measureText(text);
        Drawable icon = currentIcon();
        postfixWidth = postfixTextWidth + (icon != null ? statusWidth : 0);
        Paint.FontMetrics fm = postfixPaint.getFontMetrics();
        float postfixHeight = Math.max(fm.descent - fm.ascent, icon != null ? statusHeight : 0);

        int hPadding = getCompoundPaddingLeft() + getCompoundPaddingRight();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int limit = maxAvailableWidth > 0 ? maxAvailableWidth : Integer.MAX_VALUE;
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            limit = Math.min(limit, MeasureSpec.getSize(widthMeasureSpec));
        }

        int lastLine = Math.min(layout.getLineCount(), Math.max(1, getMaxLines())) - 1;
        float lastLineWidth = (getText().length() == 0 || lastLine < 0) ? 0 : layout.getLineWidth(lastLine);
        float contentWidth = getMeasuredWidth() - hPadding;

        int width;
        int height = getMeasuredHeight();
        if (lastLineWidth + postfixWidth + hPadding <= limit) {
            postfixOnOwnLine = false;
            width = (int) Math.ceil(Math.max(contentWidth, lastLineWidth + postfixWidth)) + hPadding;
        } else {
            postfixOnOwnLine = true;
            width = (int) Math.ceil(Math.max(contentWidth, postfixWidth)) + hPadding;
            height += (int) Math.ceil(postfixHeight);
        }
        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = Math.min(width, limit);
        }
        setMeasuredDimension(width, height + extraBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (!hasPostfix() || layout == null) {
            return;
        }
        Paint.FontMetrics fm = postfixPaint.getFontMetrics();
        float right = getWidth() - getCompoundPaddingRight() + getScrollX();
        float left = right - postfixWidth;
        float baseline;
        int lastLine = Math.min(layout.getLineCount(), Math.max(1, getMaxLines())) - 1;
        int top = getExtendedPaddingTop() + getScrollY();
        if (postfixOnOwnLine || lastLine < 0) {
            int lineBottom = lastLine >= 0 ? layout.getLineBottom(lastLine) : 0;
            baseline = top + lineBottom - fm.ascent;
        } else {
            baseline = top + layout.getLineBaseline(lastLine);
        }
        if (postfixText != null && postfixText.length() > 0) {
            canvas.drawText(postfixText.toString(), left, baseline, postfixPaint);
        }
        Drawable icon = currentIcon();
        if (icon != null) {
            float iconTop = baseline + (fm.ascent + fm.descent) / 2f - statusHeight / 2f;
            canvas.save();
            canvas.translate(left + postfixTextWidth, iconTop);
            icon.draw(canvas);
            canvas.restore();
        }
    }
}
