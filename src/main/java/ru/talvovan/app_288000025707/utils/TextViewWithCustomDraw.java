/*
 * Draws the text twice: first the glyphs stroked in a translucent light colour, then the normal
 * text through the superclass, so the fill lands on top of the outline.
 */
package ru.talvovan.app_288000025707.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that draws a light outline around its glyphs before the text itself, so the text
 * stays readable over a picture.
 */
public class TextViewWithCustomDraw extends AppCompatTextView {

    /**
     * Color.parseColor reads eight hex digits as alpha first, then RGB, so the outline is partly
     * see-through.
     */
    private static final int OUTLINE_COLOR = Color.parseColor("#B0FFFFFF");

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            // The view's layout draws with this same paint, so its colour, style and stroke width
            // are saved here and put back before the normal pass.
            TextPaint paint = getPaint();
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float strokeWidth = paint.getStrokeWidth();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // 2dp in pixels; on a density of 3 that is 6px, and the stroke straddles each glyph
            // edge.
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            paint.setColor(OUTLINE_COLOR);
            canvas.save();
            // Same offset the superclass uses for its layout; getTotalPaddingTop includes the
            // gravity offset, so the outline lines up with the fill.
            canvas.translate(getCompoundPaddingLeft(), getTotalPaddingTop());
            layout.draw(canvas);
            canvas.restore();

            // Without this restore, super.onDraw would paint the text as outline-coloured strokes.
            paint.setStyle(style);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
