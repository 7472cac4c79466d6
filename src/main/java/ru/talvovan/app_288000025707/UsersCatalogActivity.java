/*
 * Shows the user catalog. onCreate reads up to three intent extras: a default group element and an
 * element to scroll to, each parsed as an element key and looked up in ContactRepository, plus a
 * group count. It hands these, together with the screen's views, to a UsersCatalogController. From
 * then on the controller receives the loading state, unhandled messages and the start, resume,
 * pause and stop callbacks. saveState writes the default group element back into a bundle as a
 * type:id string.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import app.panels.UsersCatalogController;

import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;

import log.DebugLog;

import java.util.HashMap;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Stays null unless the intent names a valid element that ContactRepository finds. saveState
	 * writes it back.
	 */
	private AttachmentBase defaultGroupElement = null;

	private AttachmentBase initialElement = null;

	/**
	 * Stays -1 when the intent gives no count, and the controller receives it unchanged.
	 */
	private int groupsToShow = -1;

	private UsersCatalogController catalogController;

	@Override
	public void invalidateActionBarForActivity ()
	{
		super.invalidateActionBarForActivity();

		setActionBarTitle("Справочник");

		updateActionBar();
	}

	@Override
	public void onLoadingChanged (boolean isLoading)
	{
		// A call that arrives before onCreate builds the controller is dropped without a log,
		// unlike the lifecycle methods.
		if (catalogController != null) {
			catalogController.applyLoading(isLoading);
		}
	}

	@Override
	public boolean handleMessage (Message msg)
	{
		// The base class gets each message first. The controller sees only what the base class
		// leaves, and false is returned when there is no controller.
		if (super.handleMessage(msg)) {
			return true;
		}

		if (catalogController != null) {
			return catalogController.handleMessage(msg);
		} else {
			DebugLog.logMissing("userCatalogRepresentationController", "handleMessage");
		}

		return false;
	}

	@Override
	public void onClick (View btn)
	{}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final LayoutInflater li = BaseActivity.getInflater(this);
		final View mainView = li.inflate(R.layout.activity_users_catalog, null);

		setContentView(mainView);

		Intent in = getIntent();

		// Defaults are reset before the intent is read. A missing intent, an absent extra or a key
		// that fails isValidRef therefore leaves null elements and -1 groups.
		defaultGroupElement = null;
		initialElement = null;
		groupsToShow = -1;

		final HashMap <String, String> activityParams = new HashMap<String, String>();

		if (in != null) {
			// An empty string is the fallback key when the extra is absent. findElement takes the
			// pair's second part first and its first part second.
			DebugLog.IdPair ref = AttachmentBase.parseElementKey(BundleUtils.getString(in, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", ""));
			if (AttachmentBase.isValidRef(ref)) {
				defaultGroupElement = ContactRepository.findElement(ref.second, ref.first);
			}

			ref = AttachmentBase.parseElementKey(BundleUtils.getString(in, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", ""));
			if (AttachmentBase.isValidRef(ref)) {
				initialElement = ContactRepository.findElement(ref.second, ref.first);
			}

			groupsToShow = BundleUtils.getInt(in, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", -1);
		}

		LinearLayout btnSearch = (LinearLayout) findViewById(R.id.usersCatalogBtnSearch);
		ImageView globalSearchBtn = (ImageView) findViewById(R.id.usersCatalogGlobalSearchBtn);
		ImageView usersCatalogImgSearch = (ImageView) findViewById(R.id.usersCatalogImgSearch);
		EditText usersCatalogSearchText = (EditText) findViewById(R.id.usersCatalogSearchText);
		ImageView usersCatalogSearchTextClearImage = (ImageView) findViewById(R.id.usersCatalogSearchTextClearImage);

		ViewUtils.applyTypeface(usersCatalogSearchText);

		ExpandableListView alphabetListView = (ExpandableListView) mainView.findViewById(R.id.usersCatalogAvailableUsersListView);
		ExpandableListView groupsListView = (ExpandableListView) mainView.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
		ListView searchResultsListView = (ListView) mainView.findViewById(R.id.usersCatalogCurrentSearchListView);
		LinearLayout nothingAvailableLayout = (LinearLayout) mainView.findViewById(R.id.usersCatalogNothingAvailableLayout);
		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) mainView.findViewById(R.id.usersCatalogNothingAvailableCaptionLayout);
		TextView nothingAvailableCaption = (TextView) mainView.findViewById(R.id.usersCatalogNothingAvailableCaption);

		ViewUtils.applyTypeface(nothingAvailableCaption);

		HorizontalScrollView filtersCBScroll = (HorizontalScrollView) mainView.findViewById(R.id.usersCatalogFiltersCBScroll);
		LinearLayout filtersCBLayout = (LinearLayout) mainView.findViewById(R.id.usersCatalogFiltersCBLayout);

		LinearLayout preloaderLayout = (LinearLayout) mainView.findViewById(R.id.usersCatalogActivityPreloaderLayout);
		ImageView preloaderIW = (ImageView) mainView.findViewById(R.id.usersCatalogActivityPreloaderImageView);

		// The controller is built with the values read above, and its views are bound only
		// afterwards.
		catalogController = new UsersCatalogController(this, new UsersCatalogController.CatalogListener() {
		}, defaultGroupElement, initialElement, groupsToShow);

		catalogController.bindViews(nothingAvailableLayout, nothingAvailableCaption, alphabetListView, groupsListView, searchResultsListView, globalSearchBtn, usersCatalogSearchText,
			usersCatalogSearchTextClearImage, btnSearch, usersCatalogImgSearch, nothingAvailableCaptionLayout, filtersCBScroll, filtersCBLayout, preloaderLayout, preloaderIW);
	}

	@Override
	public void onPause ()
	{
		super.onPause();

		if (catalogController != null) {
			catalogController.pause();
		} else {
			DebugLog.logMissing("userCatalogRepresentationController", "onPause");
		}
	}

	@Override
	public void onResume ()
	{
		super.onResume();

		if (catalogController != null) {
			catalogController.resume();
		} else {
			DebugLog.logMissing("userCatalogRepresentationController", "onResume");
		}
	}

	@Override
	public void onStart ()
	{
		super.onStart();

		if (catalogController != null) {
			catalogController.start();
		} else {
			DebugLog.logMissing("userCatalogRepresentationController", "onStart");
		}
	}

	@Override
	public void onStop ()
	{
		super.onStop();

		if (catalogController != null) {
			catalogController.stop();
		} else {
			DebugLog.logMissing("userCatalogRepresentationController", "onStop");
		}
	}

	@Override
	public void saveState (Bundle outState)
	{
		// A null bundle is ignored. Only defaultGroupElement is written, and nothing is written
		// when it is null.
		if (outState == null) return;

		// Any exception while building or storing the key is swallowed, and the bundle is left
		// without it.
		try {
			if (defaultGroupElement != null) {
				// '%s' prints the char ':', so type 2 and id 15 become "2:15".
				BundleUtils.putString(outState, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", String.format("%d%s%d", defaultGroupElement.getElementType(), ':', defaultGroupElement.getElementId()));
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public String describeState ()
	{
		return "UsersCatalogActivity";
	}
}
