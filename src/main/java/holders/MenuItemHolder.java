package holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one main-menu row whose picture and caption colour AnimatorRegistry updates
 * (animation 333) according to the tag.
 */
public class MenuItemHolder {
    /** Which row this is, e.g. "MMA.MAIN_MENU_NEW_VERSION_ITEM". */
    public String tag;
    /** The whole row (shown or hidden). */
    public View container;
    public TextView title;
    public ImageView image;
}
