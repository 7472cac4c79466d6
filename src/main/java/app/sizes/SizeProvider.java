package app.sizes;

import android.graphics.Point;

/**
 * Supplies the size a panel lays itself out for (usually the current screen size, read on each
 * call so it follows rotation).
 */
public interface SizeProvider {
    Point getSize();
}
