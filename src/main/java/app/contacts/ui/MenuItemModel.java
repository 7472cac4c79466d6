package app.contacts.ui;

import java.util.ArrayList;

/**
 * One submenu entry of an activity's option menu (as built in getOptionItem): the option id, its
 * picture and whether it is greyed; the menu reads nothing else of an entry.
 */
public class MenuItemModel {
    /** Option id (10007, 10014 …). */
    public int id;
    /** Picture name ("vmg_menu_tick" …) or null. */
    public String iconName;
    /** Shown greyed, not clickable. */
    public boolean disabled;

    public MenuItemModel(int id, boolean visible, boolean hasOptionAbove, boolean hasOptionBelow, String iconName,
                         ArrayList<MenuItemModel> subItems, boolean disabled, boolean closeMenuOnClick) {
        this.id = id;
        this.iconName = iconName;
        this.disabled = disabled;
    }
}
