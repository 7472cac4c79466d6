package holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one counter badge, registered with AnimatorRegistry (animation 333), which reads
 * the count for the tag and redraws the badge.
 */
public class BadgeHolder {
    /** The badge background (shown or hidden with the count). */
    public View badge;
    /** The count text inside the badge. */
    public TextView counter;
    /** Which count the badge shows, e.g. "OERC.ELEMENT_TAB_MESSAGES_TAG". */
    public String tag;
    /** Where the count comes from: the activity, or the element of an element tab. */
    public Object context;
    /** An optional icon next to the badge. */
    public ImageView icon;
}
