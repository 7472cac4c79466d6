/*
 * Screen activity that inflates its layout, looks up the search field, two list views, empty-state
 * views and preloader views, and hands them all to a controller that runs the screen. The
 * controller exists only after onCreate, so loading changes and messages forwarded to it before
 * then are dropped. Messages go to the base class first and reach the controller only if the base
 * class leaves them unhandled.
 */
package ru.talvovan.app_288000025707;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import log.DebugLog;
import app.panels.AddApplicationsController;
import app.contacts.ui.ViewUtils;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public String describeState() {
		return "AddApplicationActivity";
	}

	private AddApplicationsController controller;

	@Override
	public void invalidateActionBarForActivity() {
		// The title is set after the base call and before updateActionBar, so the refreshed bar
		// shows it.
		super.invalidateActionBarForActivity();
		setActionBarTitle("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0438\u0441");
		updateActionBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The root view is kept so the empty-state and preloader lookups below search within it.
		View rootView = BaseActivity.getInflater(this).inflate(R.layout.activity_add_application, null);
		setContentView(rootView);

		ListView contactsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
		ListView contactsListView_ = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);

		LinearLayout btnSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
		ImageView searchImag = (ImageView) findViewById(R.id.addApplicationImgSearch);
		EditText editTxt = (EditText) findViewById(R.id.addApplicationSearchText);
		ImageView textClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);

		ViewUtils.applyTypeface(editTxt);
		LinearLayout layoutNothingAvailable = (LinearLayout) rootView.findViewById(R.id.addApplicationNothingAvailableLayout);
		LinearLayout layoutNothingAvailableCaption = (LinearLayout) rootView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
		TextView txtNothingAvailable = (TextView) rootView.findViewById(R.id.addApplicationNothingAvailableCaption);

		LinearLayout layoutPreloader = (LinearLayout) rootView.findViewById(R.id.addApplicationActivityPreloaderLayout);
		ImageView imgPreloader = (ImageView) rootView.findViewById(R.id.addApplicationActivityPreloaderImageView);

		ViewUtils.applyTypeface(txtNothingAvailable);

		// The controller is built only after every view is found; until this line it is null,
		// which is why onLoadingChanged and handleMessage check it.
		controller = new AddApplicationsController(this);

		// Arguments must follow init's parameter order: two list views, empty-state layout and
		// caption, search text, clear image, search button and image, caption layout, preloader
		// layout and image.
		controller.init(contactsListView, contactsListView_, layoutNothingAvailable, txtNothingAvailable, editTxt, textClearImage, btnSearch,
				searchImag, layoutNothingAvailableCaption, layoutPreloader, imgPreloader);
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		// A loading change arriving before onCreate builds the controller is ignored, not queued.
		if (controller != null)
			controller.setLoading(isLoading);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean handleMessage(Message msg) {
		// If the base class consumes the message, the controller never sees it.
		if (super.handleMessage(msg))
			return true;

		if (controller != null)
			return controller.handleMessage(msg);
		else {
			// Without a controller the miss is logged and the method falls through to report the
			// message as unhandled.
			DebugLog.logMissing("addApplicationsRepresentationController", "handleMessage");
		}

		return false;
	}

}
