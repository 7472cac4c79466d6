/*
 * Renders a list of ApplicationItem rows, each either an entry with avatar, name and optional
 * parent name, or a centered bold more-button. getView inflates the row layout only when there is
 * no view to recycle, caches its children in an ApplicationViewHolder stored as the view's tag,
 * and attaches the item and image click listeners at that point only. bindItem then resets every
 * child for the current item, because recycled views keep state from earlier positions. Avatars
 * come from the item's owner, else from the shared imageCache by avatar key, else from
 * ContactRepository, with cacheable results written back to imageCache and avatarKeyMap while
 * holding each map's lock.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import app.panels.ScreenMetrics;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import text.StringUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

/**
 * The item list is kept by reference, not copied, so changes to the caller's list show up on the
 * next getCount and getView.
 */
public class ApplicationListAdapter extends BaseLayoutAdapter {

    /**
     * Holds the findViewById results for one inflated row; any field is null when the layout has
     * no view with that id, which is why bindItem checks each one before use.
     */
    public static final class ApplicationViewHolder {
        ImageView image;
        LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
        TextView nameText;
        TextView parentNameText;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }

    private final Activity activity;
    private List<ApplicationItem> items;
    /**
     * The two listeners are attached only when a row is inflated, so replacing these fields later
     * affects only rows inflated afterwards.
     */
    View.OnClickListener itemClickListener;
    View.OnClickListener imageClickListener;
    /**
     * Shared with the caller: every read and write in this class happens inside synchronized on
     * this map, keys are avatar keys, and a null map turns caching off.
     */
    private HashMap<String, Drawable> imageCache;
    /**
     * For each cacheable avatar fetched through ContactRepository, records the key it was cached
     * under; this class only writes to it, under a lock on the map.
     */
    private HashMap<AttachmentBase, String> avatarKeyMap;

    public ApplicationListAdapter(Activity activity, List<ApplicationItem> list, View.OnClickListener onItemClick,
            View.OnClickListener onImageClick, HashMap<String, Drawable> cache, HashMap<AttachmentBase, String> avatarCacheKeyMap) {
        super(activity, R.layout.one_application_item_layout);
        this.activity = activity;
        this.items = list;
        this.itemClickListener = onItemClick;
        this.imageClickListener = onImageClick;
        this.imageCache = cache;
        this.avatarKeyMap = avatarCacheKeyMap;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row, the more-button included, is reported as enabled and clickable.
        return true;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApplicationItem app = (ApplicationItem) getItem(position);
        // A null entry returns the recycled view unchanged, possibly null, without binding
        // anything.
        if (app == null) return convertView;
        View view;
        ApplicationViewHolder holder;
        // The parent is passed so the row gets layout params, but attachToRoot is false because
        // the list attaches the row itself.
        if (convertView == null) {
            view = BaseActivity.getInflater(this.activity).inflate(R.layout.one_application_item_layout, parent, false);

            holder = new ApplicationViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.applicationItemImage);
            holder.moreLayout = (LinearLayout) view.findViewById(R.id.applicationItemMoreLayout);
            holder.moreText = (TextView) view.findViewById(R.id.applicationItemMoreText);
            holder.textLayout = (LinearLayout) view.findViewById(R.id.applicationItemTextLayout);
            holder.nameText = (TextView) view.findViewById(R.id.applicationItemName);
            holder.parentNameText = (TextView) view.findViewById(R.id.applicationItemParentName);
            holder.mainLayout = (LinearLayout) view.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = (LinearLayout) view.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = (LinearLayout) view.findViewById(R.id.applicationItemBottomLine);
            // One listener serves every row, so it is set once here; the tapped item is recovered
            // from the tag that bindItem puts on clickLayout and image.
            if ((this.itemClickListener != null) && (holder.clickLayout != null))
                holder.clickLayout.setOnClickListener(this.itemClickListener);
            if ((this.imageClickListener != null) && (holder.image != null))
                holder.image.setOnClickListener(this.imageClickListener);
            view.setTag(holder);
        }
        else {
            view = convertView;
            // A recycled view always carries the holder set when it was inflated.
            holder = (ApplicationViewHolder) view.getTag();
        }

        bindItem(holder, app);

        return view;
    }

    private void bindItem(ApplicationViewHolder holder, ApplicationItem app) {

        // Stays 0 for the more-button and becomes the avatar width otherwise; it feeds the bottom
        // line's left indent at the end of the method.
        int firstMargin = 0;

        boolean btnMore = app.isMoreButton;
        if (holder.image != null) {
            if (!btnMore){
                firstMargin = ResourceUtils.getAvatarSize().width;
                ViewUtils.setViewSize(holder.image, firstMargin, ResourceUtils.getAvatarSize().height);
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);

                Drawable photo = null;
                // An item with an owner takes the avatar straight from it with a null key and
                // bypasses both caches.
                if (app.getOwner() != null) {
                    photo = app.getOwner().getAvatar(null).drawable;
                }
                else {
                    String avatarKey = app.getAvatarKey();
                    // A null or empty key skips the cache read, leaving photo null so the
                    // repository path runs.
                    if ((this.imageCache != null) && (avatarKey != null) && (avatarKey.length() > 0)) {
                        synchronized (this.imageCache) {
                            photo = this.imageCache.get(avatarKey);
                        }
                    }
                    if (photo == null) {
                        // On a cache miss the contact is looked up by public id, revision and name
                        // and asked for its avatar under this key; only results flagged cacheable
                        // are stored, so the others are fetched again on every bind.
                        AttachmentBase ua = ContactRepository.find(app.getPublicId(), app.getRevision(), app.getName());
                        AttachmentBase.AvatarResult result = ua.getAvatar(avatarKey);
                        photo = result.drawable;
                        if (result.cacheable) {
                            if (this.imageCache != null) {
                                synchronized (this.imageCache) {
                                    this.imageCache.put(avatarKey, photo);
                                }
                            }
                            if (this.avatarKeyMap != null) {
                                synchronized (this.avatarKeyMap) {
                                    this.avatarKeyMap.put(ua, avatarKey);
                                }
                            }
                        }
                    }
                }
                holder.image.setImageDrawable(photo);
                // The tag lets the shared image click listener tell which item was tapped.
                holder.image.setTag(app);
                holder.image.setVisibility(View.VISIBLE);
            }
            else {
                // GONE rather than INVISIBLE, so the more-button row does not reserve the avatar's
                // space.
                holder.image.setVisibility(View.GONE);
            }
        }

        if (holder.mainLayout != null) { // bg
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.clickLayout != null) { // gravity
            // CENTER places the more-button in the middle of the row, while regular rows center
            // only vertically so their content starts at the left.
            holder.clickLayout.setGravity(btnMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.clickLayout.setTag(app);
        }

        if (holder.moreLayout != null) {
            holder.moreLayout.setGravity(Gravity.CENTER);
            // Both states are set explicitly because a recycled row may have been the other kind.
            holder.moreLayout.setVisibility(btnMore ? View.VISIBLE : View.GONE);
        }

        // The more-button label is styled as bold primary-size text on a rounded drawable.
        if ((holder.moreText != null) && btnMore) {
            ViewUtils.applyTypeface(holder.moreText);
            ViewUtils.setTextSize(holder.moreText,  ScreenMetrics.getPrimaryTextSize());
            holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
            holder.moreText.setText("Ещё");

            Drawable av = ResourceUtils.getDrawable(this.activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (av != null) {
                DrawableUtils.setBackground(holder.moreText, av);
        	}

            // Horizontal padding is four times the vertical; if dpToPx(5) returns 10, the padding
            // is 40 px left and right and 10 px top and bottom.
            int px1 = ViewUtils.dpToPx(5, this.activity);
            holder.moreText.setPadding(px1*4, px1, px1*4, px1);
            holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
        }

        if (holder.textLayout != null) {
            holder.textLayout.setVisibility(btnMore ? View.GONE : View.VISIBLE);
        }

        if ((holder.nameText != null)) {
            if (!btnMore) {
                // Background and padding are cleared so the name shows as plain text at the row's
                // left edge.
                DrawableUtils.setBackground(holder.nameText, null);//очистить
                ViewUtils.applyTypeface(holder.nameText);
                ViewUtils.setTextSize(holder.nameText, ScreenMetrics.getPrimaryTextSize());
                String textColor = btnMore ? "#FFFFFF" : "#000000";
                String str = app.getName();
                holder.nameText.setText(str);
                holder.nameText.setPadding(0, 0, 0, 0);
                holder.nameText.setTextColor(Color.parseColor(textColor));
            }
            holder.nameText.setVisibility(btnMore ? View.GONE : View.VISIBLE);
        }

        if (holder.parentNameText != null) {
            if (btnMore)
                holder.parentNameText.setVisibility(View.GONE);
            else {
                ViewUtils.applySecondaryTypeface(holder.parentNameText);
                ViewUtils.setTextSize(holder.parentNameText, ScreenMetrics.getSecondaryTextSize());
                String parentName = app.getParentName();
                // The displayed text falls back to an empty string, while the visibility test
                // below hides the line for both a null and an empty parent name.
                String method = StringUtils.orDefault(parentName, "");
                holder.parentNameText.setText(method);
                holder.parentNameText.setVisibility(((parentName != null) && (parentName.length() > 0)) ? View.VISIBLE : View.GONE);
            }
        }

        if (holder.bottomLine != null) {
            // Indent equals avatar width plus 1 dp plus 10 dp; with a 96 px avatar and 2 px per dp
            // that is 96 + 2 + 20 = 118 px. For the more-button firstMargin is 0, but the line is
            // hidden there.
            setLeftMargin(holder.bottomLine, firstMargin + ViewUtils.dpToPx(1, this.activity) + ViewUtils.dpToPx(10, this.activity));
            holder.bottomLine.setVisibility(btnMore ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Changes the left margin in place on the view's existing LinearLayout params and zeroes the
     * other three margins; does nothing when the view or its params are null.
     */
    private void setLeftMargin(LinearLayout view, int leftMarginPx) {
        if (view != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (params != null) {
                params.setMargins(leftMarginPx, 0, 0, 0);
            }
        }
    }

}
