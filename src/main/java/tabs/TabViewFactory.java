package tabs;

import android.widget.LinearLayout;

/**
 * Builds the view of one tab for TabBar: the tab's name and whether it can be chosen. TabBar tags
 * the view with the name and lays the views out in a row.
 */
public interface TabViewFactory {
    LinearLayout createTab(String name, boolean enabled);
}
