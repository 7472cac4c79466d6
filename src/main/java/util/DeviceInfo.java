package util;

import android.util.DisplayMetrics;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Facts about the device's display.
 */
public final class DeviceInfo {

    private static DisplayMetrics metrics() {
        return ApplicationCustom.getAppContext().getResources().getDisplayMetrics();
    }

    /** Dots per inch of the display's density bucket (160 = mdpi). */
    public static int getDpi() {
        return metrics().densityDpi;
    }

    /** Pixels per dp (1.0 = mdpi). */
    public static float getScreenDensity() {
        return metrics().density;
    }
}
