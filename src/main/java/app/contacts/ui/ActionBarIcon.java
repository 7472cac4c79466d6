package app.contacts.ui;

import android.view.View;

import ru.talvovan.app_288000025707.BaseActivity;

/**
 * An action bar icon that AnimatorRegistry (animation 333) shows, hides and blinks according to
 * the tag and the counts of the activity.
 */
public class ActionBarIcon {
    /** The icon's ImageView. */
    public View view;
    /** Which icon this is, e.g. "BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG". */
    public String tag;
    public BaseActivity activity;
}
