/*
 * Draws pill-shaped badge backgrounds: a fill whose corner radius is half the shorter side and, in
 * OutlinedBadge, a border stroked inside the same bounds after the fill. Both classes share rect,
 * which each draw refills from the bounds, and alpha and colour filter changes reach every paint
 * before the badge is invalidated.
 */
package drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.contacts.ui.ViewUtils;

/**
 * Backgrounds of counter badges: a pill (rounded by half its height) filled with one colour,
 * optionally with a border.
 */
public final class BadgeDrawables {

    /** A pill filled with a colour. */
    public static class SolidBadge extends Drawable {
        protected final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        protected final RectF rect = new RectF();

        public SolidBadge(int color) {
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(color);
        }

        /**
         * Half the shorter side of rect, so a 40x20 rectangle gets radius 10 and its short ends
         * become half circles.
         */
        protected float radius() {
            return Math.min(rect.width(), rect.height()) / 2f;
        }

        @Override
        public void draw(Canvas canvas) {
            rect.set(getBounds());
            canvas.drawRoundRect(rect, radius(), radius(), fill);
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** A filled pill with a border of borderColor, borderWidthDp wide. */
    public static class OutlinedBadge extends SolidBadge {
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

        public OutlinedBadge(int color, int borderColor, int borderWidthDp) {
            super(color);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(borderColor);
            // The border is at least one pixel wide, so a 0 dp width still shows a border.
            stroke.setStrokeWidth(Math.max(1, ViewUtils.dpToPx(borderWidthDp, null)));
        }

        @Override
        public void draw(Canvas canvas) {
            // The fill must run first because it resets rect to the bounds. Insetting by half the
            // stroke width keeps the whole border inside the bounds, and the radius shrinks with
            // it: 40x20 bounds and a 2 px stroke give a 38x18 rect with radius 9.
            super.draw(canvas);
            float half = stroke.getStrokeWidth() / 2f;
            rect.inset(half, half);
            canvas.drawRoundRect(rect, radius(), radius(), stroke);
        }

        @Override
        public void setAlpha(int alpha) {
            stroke.setAlpha(alpha);
            super.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            stroke.setColorFilter(colorFilter);
            super.setColorFilter(colorFilter);
        }
    }
}
