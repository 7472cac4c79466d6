package ru.talvovan.app_288000025707.utils;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Sets a ViewPager2 up for vertical paging: pages follow one another top to bottom and are
 * changed by a vertical swipe.
 */
public class VerticalViewPager {

    public static void configure(ViewPager2 pager) {
        if (pager == null) {
            return;
        }
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
    }
}
