package app.contacts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows an image full screen; a tap closes it.
 */
public final class ImageViewer {

    /**
     * Shows image, or, when image is null, the picture next to the view tagged with key in the
     * activity (the preview whose delete icon carries that key). width/height are pixels, -1
     * for the whole screen; cropToFit fills the area instead of fitting the whole image in.
     */
    public static void show(String key, Activity activity, Drawable image, int width, int height, boolean cropToFit) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (image == null) {
            image = findTaggedImage(activity, key);
        }
        if (image == null) {
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(Color.BLACK);
        ImageView view = new ImageView(activity);
        view.setScaleType(cropToFit ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        Drawable shown = image.getConstantState() != null ? image.getConstantState().newDrawable() : image;
        view.setImageDrawable(shown);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER);
        frame.addView(view, params);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.setClickable(false);
        dialog.setContentView(frame);
        dialog.show();
    }

    private static Drawable findTaggedImage(Activity activity, String key) {
        if (key == null || activity.getWindow() == null) {
            return null;
        }
        View tagged = activity.getWindow().getDecorView().findViewWithTag(key);
        if (tagged == null || !(tagged.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) tagged.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != tagged && child instanceof ImageView && ((ImageView) child).getDrawable() != null) {
                return ((ImageView) child).getDrawable();
            }
        }
        return null;
    }
}
