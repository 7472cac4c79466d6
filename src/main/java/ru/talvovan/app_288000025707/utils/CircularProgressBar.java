package ru.talvovan.app_288000025707.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress grows from 0 to 1. The ring's
 * thickness is a share of its radius. The progress may be set from any thread.
 */
public class CircularProgressBar extends View {

    private float thicknessRatio = 0.1f;
    private volatile float percentRatio = 0f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#DDE1EA"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#1E88E5"));
    }

    /** Ring thickness as a share of the radius (0..1). */
    public void setCircleThicknessRatio(float ratio) {
        thicknessRatio = Math.max(0f, Math.min(1f, ratio));
        postInvalidate();
    }

    /** Progress 0..1; values outside are clamped. */
    public void setPercentRatio(float ratio) {
        percentRatio = Math.max(0f, Math.min(1f, ratio));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float stroke = Math.max(1f, radius * thicknessRatio);
        float r = radius - stroke / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        canvas.drawOval(oval, trackPaint);
        canvas.drawArc(oval, -90f, 360f * percentRatio, false, progressPaint);
    }
}
