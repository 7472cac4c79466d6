/*
 * Turns a list of AttachmentBase entries into blacklist rows, each showing an avatar, a formatted
 * name, a menu button and a divider, but only UserElement entries get a bound row. getView reuses
 * rows through a ViewHolder kept in the row's tag. It then stores the element as the tag of each
 * clickable view, so the three listeners passed to the constructor can tell which entry was
 * tapped. Row padding and divider offset are converted from dp on first use and cached in fields,
 * with -1 meaning not yet computed.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import contacts.AttachmentBase;
import elements.UserElement;
import app.contacts.ui.AppLog;
import app.contacts.ui.ContactNameFormatter;
import app.contacts.ui.ViewUtils;
import app.panels.ScreenMetrics;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

public class BlacklistAdapter extends ArrayAdapter {
    /**
     * Backing list. The superclass gets no items, so getCount and getItem read from this field,
     * and a null list gives zero rows.
     */
    private List<AttachmentBase> items;
    private LayoutInflater inflater;
    private android.view.View.OnClickListener avatarClickListener;
    private android.view.View.OnClickListener nameClickListener;
    private android.view.View.OnClickListener menuClickListener;
    private BaseActivity activity;
    /**
     * Value in dp; half of it, 5 dp, becomes each row's top and bottom padding.
     */
    private static float basePadding = 10;
    private int selectedIndex = -1;
    private int lastPosition = -1;
    /**
     * -1 marks "not computed"; both cached values are set on the first call to their getter.
     */
    private int verticalPadding = -1;
    private int dividerOffset = -1;

    public BlacklistAdapter(BaseActivity baseActivity, List<AttachmentBase> listElements, android.view.View.OnClickListener avatarClickListener, android.view.View.OnClickListener nameClickListener, android.view.View.OnClickListener menuClickListener) {
        // Only the layout resource is passed up; the row count comes from the getCount override,
        // not from the superclass.
        super(baseActivity, R.layout.blacklist_user_layout);
        this.items = listElements;
        this.inflater = BaseActivity.getInflater(baseActivity);
        this.activity = baseActivity;
        this.avatarClickListener = avatarClickListener;
        this.nameClickListener = nameClickListener;
        this.menuClickListener = menuClickListener;
    }

    /**
     * Holds the child views found once per inflated row. Any of them is null if the layout lacks
     * that id, which is why getView checks each one before use.
     */
    public static final class ViewHolder {
        LinearLayout totalLayout;
        ImageView avatar;
        LinearLayout nameTextLayout;
        TextView nameText;
        RelativeLayout menuButtonLayout;
        ImageView menuButton;
        LinearLayout dividerLayout;
    }

    /**
     * After the first call the converted 20 dp stays cached, because the result is never negative.
     */
    public int getDividerOffset() {
        if (this.dividerOffset < 0) {
            this.dividerOffset = ViewUtils.dpToPx(20f, this.activity);
        }
        return this.dividerOffset;
    }

    public int getVerticalPadding() {
        if (this.verticalPadding < 0) {
            this.verticalPadding = ViewUtils.dpToPx(basePadding * 0.5f, this.activity);
        }
        return this.verticalPadding;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Object getItem(int n) {
        // A position outside the list range makes the list's get throw.
        return items == null ? null : items.get(n);
    }

    /**
     * Returns the element's id for UserElement entries and 0 for anything else.
     */
    public long getItemId(int n) {
        Object element = getItem(n);
        if (element != null && element instanceof UserElement) {
            return ((AttachmentBase) element).getElementId();
        }
        return 0;
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AttachmentBase element = (AttachmentBase) getItem(position);
        // Rows that are not UserElement are not bound; the recycled view is returned unchanged,
        // or an empty view when there is none.
        if (element == null || !(element instanceof UserElement)) {
            return convertView != null ? convertView : new View(this.activity);
        }

        ViewHolder ui;
        // A new row is inflated when there is no recycled view, or when its tag is not a
        // ViewHolder, such as the plain View returned for non-user entries.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = BaseActivity.getInflater(this.activity).inflate(R.layout.blacklist_user_layout, parent, false);
            LinearLayout totalLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserTotalLayout);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);
            LinearLayout nameTextLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserNameTextLayout);
            TextView nameText = (TextView) convertView.findViewById(R.id.blacklistUserNameText);
            RelativeLayout menuButtonLayout = (RelativeLayout) convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);
            ImageView menuButton = (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);
            LinearLayout dividerLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserDividerLayout);

            ui = new ViewHolder();
            ui.totalLayout = totalLayout;
            ui.avatar = avatar;
            ui.nameTextLayout = nameTextLayout;
            ui.nameText = nameText;
            ui.menuButtonLayout = menuButtonLayout;
            ui.menuButton = menuButton;
            ui.dividerLayout = dividerLayout;

            convertView.setTag(ui);
        } else {
            ui = (ViewHolder) convertView.getTag();
        }

        if (ui.avatar != null) {
            Drawable drawable = AttachmentBase.getIconDrawable((UserElement) element);
            ui.avatar.setImageDrawable(drawable);
            // With the element as the tag, avatarClickListener can read the tapped entry through
            // view.getTag().
            ui.avatar.setTag(element);
            ui.avatar.setOnClickListener(avatarClickListener);
        }

        if (ui.nameText != null) {
            ViewUtils.setTextSize(ui.nameText, ScreenMetrics.getPrimaryTextSize());
            ui.nameText.setText(ContactNameFormatter.getFullName(element.getDisplayName()));
            ui.nameText.setTextColor(Color.parseColor("#000000"));
            ui.nameText.setTag(element);
            ui.nameText.setOnClickListener(nameClickListener);
        }

        // The name text and its surrounding layout share nameClickListener, so a tap anywhere in
        // the name area reaches the same handler.
        if (ui.nameTextLayout != null) {
            ui.nameTextLayout.setTag(element);
            ui.nameTextLayout.setOnClickListener(nameClickListener);
        }

        if (ui.menuButtonLayout != null) {
            ui.menuButtonLayout.setTag(element);
            ui.menuButtonLayout.setOnClickListener(menuClickListener);
        }

        // Like the name, the menu button and its layout both carry the element and
        // menuClickListener.
        if (ui.menuButton != null) {
            ui.menuButton.setTag(element);
            ui.menuButton.setOnClickListener(menuClickListener);
        }

        if (ui.totalLayout != null) {
            ui.totalLayout.setPadding(0, getVerticalPadding(), 0, getVerticalPadding());
        }

        // The divider is hidden under the last row and when there is only one row
        int count = getCount();
        // With count 3, positions 0 and 1 show a divider and position 2 does not; with count 1, no
        // row shows one.
        boolean dividerVisible = count > 1 && position != count - 1;
        try {
            if (ui.dividerLayout != null) {
                ui.dividerLayout.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);

                if (dividerVisible) {
                    // The left margin is 20 dp plus the avatar's width, so the divider starts
                    // after the avatar. For example, 40 px from dpToPx and an avatar measuring 96
                    // px give a 136 px margin.
                    int offset = getDividerOffset();
                    if (ui.avatar != null) {
                        // Measures the avatar so getMeasuredWidth has a value even before the row
                        // has been laid out.
                        ui.avatar.measure(-2, -2);
                        offset += ui.avatar.getMeasuredWidth();
                    }

                    // The cast needs the divider's parent to be a RelativeLayout. If it is not,
                    // the exception is logged below and the margin is left as it was.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ui.dividerLayout.getLayoutParams();
                    layoutParams.setMargins(offset, 0, 0, 0);
                    ui.dividerLayout.setLayoutParams(layoutParams);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return convertView;
    }
}
