package app.contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.BaseFragment;
import contacts.AttachmentBase;
import holders.BadgeHolder;
import ru.talvovan.app_288000025707.AttentionOnActivity;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.R;

/**
 * The alarm strip over a list: shown while marks have a reminder that went off (all marks, or
 * those of one element), with the count in a blinking badge and a wobbling alarm picture; a tap
 * opens the marks with their reminders.
 */
public class AlarmsHelper {

    /**
     * Shows or hides the strip and returns its badge (the one given, or a new one the first
     * time); element null counts every element's alarms.
     */
    public static BadgeHolder update(BaseFragment fragment, AttachmentBase element, LinearLayout layout, ImageView image,
                                     TextView caption, BadgeHolder badge, RelativeLayout animationLayout, TextView countText,
                                     View.OnClickListener listener) {
        if (fragment == null || layout == null) {
            return badge;
        }
        int count = element == null ? AttachmentBase.getTotalAlarmCount()
                : AttachmentBase.getAlarmCount(element.getElementType(), element.getElementId());
        if (badge == null) {
            badge = new BadgeHolder();
        }
        badge.badge = animationLayout;
        badge.counter = countText;
        badge.icon = image;
        badge.context = fragment.getMainActivity();
        badge.tag = "ALARMS_NOTIFICATIONS_ICON_TAG" + (element == null ? ""
                : ">" + AttachmentBase.formatElementKey(element.getElementType(), element.getElementId()));

        boolean visible = count > 0;
        if (caption != null) {
            caption.setText(fragment.getString(R.string.contacts_alarms_caption));
            caption.setOnClickListener(listener);
        }
        if (countText != null) {
            countText.setText(String.valueOf(count));
        }
        if (image != null) {
            image.setOnClickListener(listener);
            AnimatorRegistry.registerTarget(111, image, visible, "alarms.image", fragment);
        }
        if (animationLayout != null) {
            animationLayout.setOnClickListener(listener);
            if (!visible) {
                animationLayout.setVisibility(View.GONE);
            }
        }
        AnimatorRegistry.registerTarget(333, badge, visible, "alarms.badge", fragment);
        layout.setOnClickListener(listener);
        if (visible && layout.getVisibility() != View.VISIBLE) {
            BaseActivity.animateShow(layout);
        }
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return badge;
    }

    /**
     * Opens the marks with their reminders: the main menu's marks tab when the list is in it,
     * otherwise the marks screen.
     */
    public static void open(BaseFragment fragment) {
        Activity activity = fragment == null ? null : fragment.getActivity();
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        if (activity instanceof ContactsMainMenuActivity) {
            ((ContactsMainMenuActivity) activity).openMarksTab(true);
            return;
        }
        Intent intent = new Intent(activity, AttentionOnActivity.class);
        intent.putExtra("marks_try_open_reminder", true);
        BaseActivity.startActivityLogged(activity, intent, "alarms:open");
    }
}
