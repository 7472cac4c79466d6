/*
 * Shows one modal dialog that asks the user to confirm joining or leaving a named entity and,
 * where it applies, offers a channel subscription checkbox. The static dialog field holds the
 * single open instance, and every show call first closes the previous one through dismissDialog.
 * The OK button passes the checkbox state to JoinActionListener and then closes the dialog. Cancel
 * and the caption close button only close it. Any exception while the dialog is built is logged
 * and swallowed, so callers never see it.
 */
package app.contacts.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import text.StringUtils;
import app.panels.ScreenMetrics;
import helpers.DialogFactory;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

public class EntityJoinDialog {

	/**
	 * The currently shown dialog, or null; shared by the show method and every button handler
	 * through dismissDialog.
	 */
	private static Dialog dialog = null;
	/**
	 * Scaled text size, recomputed on each show and applied to the entity name and the checkbox.
	 */
	private static float textSize;

	/**
	 * Hands the dialog to BaseActivity for closing and then clears the reference, so a later call
	 * with nothing open passes null.
	 */
	public static void dismissDialog(){
		BaseActivity.dismissDialog(dialog);
		dialog = null;
	}

	/**
	 * Receives the final checkbox state when OK is pressed; it is never called on cancel or close.
	 */
	public interface JoinActionListener {
		public void onSubscriptionChosen(boolean subscription);
	}

	public static void showJoinActionDialog(androidx.appcompat.app.AppCompatActivity activity,
			String entityName,
			boolean join,
			boolean subscribe,
			final EntityJoinDialog.JoinActionListener listener) {
		try {
			// Closes any earlier dialog before the arguments are checked, so even a call that is
			// rejected below leaves no old dialog open.
			dismissDialog();
			if (activity==null || StringUtils.isEmpty(entityName)) {
				AppLog.warn("BEJOINACTION", "showEntityJoinActionDialog no context or bad user");
				return;
			}

			LayoutInflater inflater = BaseActivity.getInflater(activity);
            RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);

			dialog = DialogFactory.createDialog(activity, view);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// The base size is truncated to int before scaling; the scaled result becomes the
			// shared textSize.
			final int dialogSize = (int)ScreenMetrics.getBaseTextSize();
			textSize = ViewUtils.scaleTextSize(dialogSize);
			final EntityJoinDialog.JoinActionListener listenerLocal = listener;

			// The four stacked sections each get their own nine-patch background; the caption and
			// middle parts also get padding converted from dp to pixels.
			LinearLayout dialogTopPart = (LinearLayout)view.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
			NinePatchDrawable ninePatchDrawableForTopPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
			DrawableUtils.setBackground(dialogTopPart, ninePatchDrawableForTopPart);

			int addPaddingBottom = ViewUtils.dpToPx(15.0F, activity);
			LinearLayout captionLayout = (LinearLayout)view.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
			NinePatchDrawable ninePatchDrawableForCaptionLayout = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
			DrawableUtils.setBackground(captionLayout, ninePatchDrawableForCaptionLayout);
			captionLayout.setPadding(0, 0, 0, addPaddingBottom);

			int addPading = ViewUtils.dpToPx(10.0F, activity);
			LinearLayout dialogMiddlePart = (LinearLayout)view.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
			NinePatchDrawable ninePatchDrawableForMiddlePart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
			DrawableUtils.setBackground(dialogMiddlePart, ninePatchDrawableForMiddlePart);
			dialogMiddlePart.setPadding(addPading, 0, addPading, 0);

			LinearLayout dialogBottomPart = (LinearLayout) view.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
			NinePatchDrawable ninePatchDrawableForBottomPart = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
			DrawableUtils.setBackground(dialogBottomPart, ninePatchDrawableForBottomPart);

			TextView dialogCaptionTextView = (TextView) view.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
			ViewUtils.applyCaptionTypeface(dialogCaptionTextView);
			dialogCaptionTextView.setSingleLine(true);
			dialogCaptionTextView.setEllipsize(TextUtils.TruncateAt.END);
			dialogCaptionTextView.setText(join ? "Вступить" : "Покинуть");

			TextView dialogTypeCaptionTextView = (TextView) view.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
			ViewUtils.applyTypefaceAndSize(dialogTypeCaptionTextView, textSize);
			dialogTypeCaptionTextView.setText(entityName);

			// The option appears only when join differs from subscribe: joining while unsubscribed
			// offers to subscribe, and leaving while subscribed offers to keep the subscription.
			// For example, join=true with subscribe=true hides it.
			boolean showSubscription = (join && !subscribe) || (!join && subscribe);
            ((LinearLayout)view.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout))
					.setVisibility(showSubscription ? View.VISIBLE : View.GONE);

			final CheckBox subscriptionCheckBox = (CheckBox)view.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
			ViewUtils.applyTypeface(subscriptionCheckBox);
			ViewUtils.setTextSize(subscriptionCheckBox, textSize);
			subscriptionCheckBox.setText(join ? "Подписаться на канал" : "Оставить подписку на канал");
			// The box starts at the current subscription state, so when it is hidden OK reports
			// subscribe unchanged (join=true, subscribe=true reports true).
			subscriptionCheckBox.setChecked(subscribe);

			((ImageButton)view.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listenerLocal!=null){
						// If the view lookup found no checkbox, the original subscribe flag is
						// reported instead.
						boolean result = subscriptionCheckBox!=null ? subscriptionCheckBox.isChecked() : subscribe;
						listenerLocal.onSubscriptionChosen(result);
					}
					EntityJoinDialog.dismissDialog();
				}
			});

			View.OnClickListener onClose = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EntityJoinDialog.dismissDialog();
				}
			};

			((ImageButton)view.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel)).setOnClickListener(onClose);
			((ImageButton)view.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose)).setOnClickListener(onClose);

			// A transparent window background lets the nine-patch edges show. The layout fills the
			// width and wraps the content height.
			Window window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

			dialog.show();

		} catch (Exception e) {
			// Any failure while building or showing the dialog ends up here; the listener is not
			// called.
			AppLog.logException(e);
			AppLog.warn("BEJOINACTION", "showEntityJoinActionDialog exception");
		}
	}
}
