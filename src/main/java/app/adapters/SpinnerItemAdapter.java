package app.adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ui.ResourceUtils;
import ru.talvovan.app_288000025707.R;

/**
 * Spinner adapter over a list of SpinnerItem (picture + caption). The list is the caller's:
 * after changing it the caller calls notifyDataSetChanged.
 */
public class SpinnerItemAdapter extends BaseAdapter {

    private final ArrayList<SpinnerItem> items;
    private final LayoutInflater inflater;

    /** host gives the inflater, so the rows take the activity's theme. */
    public SpinnerItemAdapter(Context context, ArrayList<SpinnerItem> items, Activity host) {
        this.items = items;
        this.inflater = LayoutInflater.from(host != null ? host : context);
    }

    /**
     * The largest width and height among the rows of items: the rows of the closed spinner when
     * selectedView is true, else the drop-down rows.
     */
    public static Point measureItems(List<SpinnerItem> items, Context context, boolean selectedView, Activity host) {
        Point size = new Point(0, 0);
        if (items == null || context == null) {
            return size;
        }
        LayoutInflater inflater = LayoutInflater.from(host != null ? host : context);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (SpinnerItem item : items) {
            View row = bindRow(inflater, null, null, item, !selectedView);
            row.measure(unspecified, unspecified);
            size.x = Math.max(size.x, row.getMeasuredWidth());
            size.y = Math.max(size.y, row.getMeasuredHeight());
            setSwinging((ImageView) row.findViewById(R.id.spinnerItemLayoutIcon), false);
        }
        return size;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public SpinnerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(inflater, convertView, parent, getItem(position), false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(inflater, convertView, parent, getItem(position), true);
    }

    private static View bindRow(LayoutInflater inflater, View convertView, ViewGroup parent, SpinnerItem item, boolean dropDown) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.spinner_item_layout, parent, false);
        ImageView icon = (ImageView) row.findViewById(R.id.spinnerItemLayoutIcon);
        TextView text = (TextView) row.findViewById(R.id.spinnerItemLayoutText);

        String descriptor = dropDown ? item.dropDownDescriptor : item.descriptor;
        boolean active = dropDown ? item.dropDownActive : item.active;

        text.setText(item.title);
        icon.setImageDrawable(descriptor != null ? ResourceUtils.getNamedDrawable(descriptor) : null);
        icon.setVisibility(descriptor != null ? View.VISIBLE : View.GONE);
        setSwinging(icon, active);
        return row;
    }

    /** Starts or stops the swinging of an active row's picture (kept in the view's tag). */
    private static void setSwinging(ImageView icon, boolean active) {
        Object tag = icon.getTag();
        ObjectAnimator animator = tag instanceof ObjectAnimator ? (ObjectAnimator) tag : null;
        if (active) {
            if (animator == null) {
                animator = ObjectAnimator.ofFloat(icon, View.ROTATION, -10f, 10f);
                animator.setDuration(120);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                icon.setTag(animator);
            }
            if (!animator.isStarted()) {
                animator.start();
            }
        } else {
            if (animator != null) {
                animator.cancel();
                icon.setTag(null);
            }
            icon.setRotation(0f);
        }
    }
}
