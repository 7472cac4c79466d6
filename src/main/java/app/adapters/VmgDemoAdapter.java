/*
 * Previews drawable resources named in a list, each row showing the image scaled by a shared
 * percentage with its name beneath. The constructor copies the names, adjustScale changes the
 * percentage and triggers a redraw, and getView resolves each name to a drawable id and sizes the
 * ImageView from the drawable's intrinsic size.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ui.AppLog;
import app.contacts.ui.ResourceUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

public class VmgDemoAdapter extends BaseAdapter {

	private List<String> values = new ArrayList<String>();
	/**
	 * Percentage applied to each drawable's intrinsic size; 100 means natural size.
	 */
	public float scale = 100;
	Context context;
	
	public VmgDemoAdapter(Context context, List<String> list) {
		this.context = context;
		values.addAll(list);
	}

	@Override
	public String getItem(int i) {
		return values.get(i);
	}
	
	/**
	 * Rejects any change that would bring the scale to zero or below; at 10, adding -10 is ignored
	 * while -5 gives 5.
	 */
	public void adjustScale(float value) {
		if (this.scale + value > 0) {
			this.scale += value;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view==null) {
			view = BaseActivity.getInflater(context).inflate(R.layout.vmg_demo_layout, null);
		}
		if (view == null) AppLog.warn("getView", "!view null VMGDemoAdapter");
		String value = values.get(position);
		ImageView iv = (ImageView) view.findViewById(R.id.vmgImageView);
		// Looks the name up as a drawable in this app's package; an unknown name gives id 0, and
		// when no drawable comes back the else branch resets the view to wrap content with no
		// image.
		int resId = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
		Drawable drawable = ResourceUtils.getDrawable(context, resId);
		if (drawable != null) {
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
	        // A 48 px wide drawable at scale 150 gets 48 * 150 / 100 = 72 px; the cast to int
	        // truncates any fraction.
	        lp.width = (int) (drawable.getIntrinsicWidth() * scale / 100);
	        lp.height = (int) (drawable.getIntrinsicHeight() * scale / 100);
	        iv.setLayoutParams(lp);
	        iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageDrawable(drawable);
		} else {
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			iv.setLayoutParams(lp);
			iv.setImageDrawable(null);
		}
		
		TextView tv = (TextView) view.findViewById(R.id.vmgImageFileName);
		if (tv != null) {
			tv.setText(value);
		}
		
		return view;
	}

}
