package app.contacts.ui;

import java.util.ArrayList;

/**
 * One entry of an activity's option menu (as built in getMenuItem/getOptionItem): the option id,
 * its place in the menu, its picture and its submenu entries.
 */
public class MenuItemModel {
    /** Option id (10007, 10014 …). */
    public int id;
    /** Shown: the first visible option of its group. */
    public boolean visible;
    /** A visible option stands above this one in its group (no divider above). */
    public boolean hasOptionAbove;
    /** A visible option stands below this one in its group (no divider below). */
    public boolean hasOptionBelow;
    /** Picture name ("vmg_menu_tick" …) or null. */
    public String iconName;
    /** Submenu entries, or null. */
    public ArrayList<MenuItemModel> subItems;
    /** Shown greyed, not clickable. */
    public boolean disabled;
    /** Choosing the entry closes the menu. */
    public boolean closeMenuOnClick;

    public MenuItemModel(int id, boolean visible, boolean hasOptionAbove, boolean hasOptionBelow, String iconName,
                         ArrayList<MenuItemModel> subItems, boolean disabled, boolean closeMenuOnClick) {
        this.id = id;
        this.visible = visible;
        this.hasOptionAbove = hasOptionAbove;
        this.hasOptionBelow = hasOptionBelow;
        this.iconName = iconName;
        this.subItems = subItems;
        this.disabled = disabled;
        this.closeMenuOnClick = closeMenuOnClick;
    }
}
