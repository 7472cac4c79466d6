/*
 * Runs a form screen for posting material to one element, which is resolved in onCreate from
 * category and element ids passed as intent extras. If no element resolves, the screen shows a
 * toast and finishes before any layout or controller is created. Otherwise it inflates the form,
 * looks up every view and hands them all, in a fixed order, to an AddTalvovanMaterialController
 * that does the form's work. After that, messages, activity results and permission results are
 * forwarded to the controller; each forwarder logs through DebugLog.logMissing when no controller
 * exists yet. The action bar is rebuilt from a separate layout that shows the session user's name
 * and extended status, and that bar is also bound to the controller.
 */
package ru.talvovan.app_288000025707;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.panels.AddTalvovanMaterialController;
import app.panels.ScreenMetrics;
import log.Session;

import log.DebugLog;

/**
 * The activity keeps a single controller, set only in onCreate and only when an element was found.
 * Apart from building the action bar and checking views, every override here either defers to the
 * base class or forwards to that controller.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Null until onCreate reaches the constructor call, and null for good if onCreate finished
	 * early. Every method that uses it checks for null first and falls back to a logMissing call.
	 */
	private AddTalvovanMaterialController representationController;

	/**
	 * Calls super first so the base class state is current, then builds the custom bar only when
	 * hasCustomActionBar() is false. Whatever the branch, the controller is refreshed and the
	 * container is laid out again at the end.
	 */
	@Override
	public void invalidateActionBarForActivity() {
		super.invalidateActionBarForActivity();
		// setCustomActionBarShown(true) runs whenever this check passes, even when one of the
		// three base views is null and no bar was built.
		if (!hasCustomActionBar()) {
			if (defaultActionBarView != null && actionBarContainer != null && actionBarView != null) {
				defaultActionBarView.setVisibility(View.GONE);
				// Clears the container before the new bar is added, so a second rebuild replaces
				// the old bar instead of stacking another one beside it.
				actionBarContainer.removeAllViews();
				// Inflated with no parent; the view takes the container's layout parameters only
				// when it is added further down.
				View actionBarRef = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
				LinearLayout clickableLayoutRef = (LinearLayout) actionBarRef.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout leftLayoutRef = (LinearLayout) actionBarRef.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout rightLayoutRef = (LinearLayout) actionBarRef.findViewById(R.id.AppBarUserRightLayout);
				ImageButton backBtnRef = (ImageButton) actionBarRef.findViewById(R.id.AppBarBackBtn);
				// The back button stays hidden, but its drawable is still set from a resource-path
				// string that ResourceUtils resolves.
				backBtnRef.setVisibility(View.GONE);
				backBtnRef.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_menu_dots_icon"));
				ImageView userPhotoRef = (ImageView) actionBarRef.findViewById(R.id.AppBarUserPhoto);
				ImageView userStatusRef = (ImageView) actionBarRef.findViewById(R.id.AppBarUserStatus);
				ImageView userAlarmAnimationRef = (ImageView) actionBarRef.findViewById(R.id.AppBarUserAlarmAnimation);
				ImageView userTypingAnimationRef = (ImageView) actionBarRef.findViewById(R.id.AppBarUserTypingAnimation);
				TextView userNameViewRef = (TextView) actionBarRef.findViewById(R.id.AppBarUserName);
				ViewUtils.applyTypeface(userNameViewRef);
				ViewUtils.setText(userNameViewRef, Session.getUserName());
				// Reads the typeface already on the view, so this must follow applyTypeface: the
				// face that call set is kept and bold is added to it.
				userNameViewRef.setTypeface(userNameViewRef.getTypeface(), Typeface.BOLD);
				// Clears any listener, so tapping the name does nothing from this screen.
				userNameViewRef.setOnClickListener(null);
				TextView userExStatusViewRef = (TextView) actionBarRef.findViewById(R.id.AppBarUserExStatus);
				ViewUtils.applyTypeface(userExStatusViewRef);
				ViewUtils.setText(userExStatusViewRef, Session.getUserExStatus());
				// Left and right padding use the same 5 dp value, each converted to pixels for
				// this activity's context.
				int leftPaddingPx = ViewUtils.dpToPx(5.0F, this);
				int rightPaddingPx = ViewUtils.dpToPx(5.0F, this);
				actionBarView.setPadding(leftPaddingPx, 0, rightPaddingPx, 0);
				// findViewById returns null when an id is missing from the inflated layout, so the
				// side layouts are checked before being cleared and hidden.
				if (leftLayoutRef != null) {
					leftLayoutRef.setOnClickListener(null);
					leftLayoutRef.setVisibility(View.GONE);
				}
				if (rightLayoutRef != null) {
					rightLayoutRef.setOnClickListener(null);
					rightLayoutRef.setVisibility(View.GONE);
				}
				// The container's only child is now the inflated bar. It gets the left padding
				// only, and its children are centred vertically.
				actionBarContainer.addView(actionBarRef);
				actionBarContainer.setVisibility(View.VISIBLE);
				actionBarContainer.setGravity(android.view.Gravity.CENTER_VERTICAL);
				actionBarContainer.setPadding(leftPaddingPx, 0, 0, 0);
				// The controller receives the bar's views with null in the first position, is told
				// the bar is visible, and refreshes so the new views show current data. If the
				// controller is missing here, the bar stays up without being bound.
				if (representationController != null) {
					representationController.bindActionBar(null, userPhotoRef, userStatusRef, userAlarmAnimationRef, userTypingAnimationRef, clickableLayoutRef, leftLayoutRef, rightLayoutRef, userNameViewRef, userExStatusViewRef);
					representationController.setActionBarVisible(true);
					representationController.refresh();
				} else {
					DebugLog.logMissing("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
				}
			}
			setCustomActionBarShown(true);
		}
		// Runs on every call. On a call that rebuilt the bar, the controller is therefore
		// refreshed twice.
		if (representationController != null) {
			representationController.refresh();
		} else {
			DebugLog.logMissing("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
		}
		// The container's children may have changed, so it is measured and drawn again.
		if (actionBarContainer != null) {
			actionBarContainer.requestLayout();
			actionBarContainer.invalidate();
		}
	}

	/**
	 * The base class sees each message first, and true means it has consumed it. Otherwise the
	 * controller decides. With no controller, the message is logged and reported as unhandled
	 * (false).
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		if (representationController != null) {
			return representationController.handleMessage(msg);
		}
		DebugLog.logMissing("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
		return false;
	}

	/**
	 * The base class handles the result first, then the same request code, result code and data go
	 * to the controller unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (representationController != null) {
			representationController.onActivityResult(requestCode, resultCode, data);
		} else {
			DebugLog.logMissing("addTalvovanMaterialRepresentationController", "onActivityResult");
		}
	}

	@Override
	public void onClick(View view) { }

	/**
	 * Resolves the target element before any layout is set, then builds the form only when the
	 * element exists. The controller is created before bindViews is called on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		AttachmentBase elementToPost = null;
		// The element to post is identified by its category and element ids passed in the intent
		if (intent != null) {
			// Missing extras default to -1, and the lookup runs only when both ids are positive.
			// For example, category 3 with element 0 skips the lookup and leaves the element null.
			int categoryId = BundleUtils.getInt(intent, "ELEMENT_TO_POST_CAT_ID", -1);
			int elementId = BundleUtils.getInt(intent, "ELEMENT_TO_POST_EL_ID", -1);
			if (categoryId > 0 && elementId > 0) {
				// The repository takes the element id first and the category id second. A null
				// result ends the screen exactly as skipped lookup does.
				elementToPost = ContactRepository.findElement(elementId, categoryId);
			}
		}
		// finish() with an early return leaves the content view unset and the controller null.
		// Later callbacks then reach only the logMissing branches.
		if (elementToPost == null) {
			final String errMsg = "Необходимо задать канал";
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The content view must be set before these lookups; without it, every findViewById here
		// would return null.
		setContentView(R.layout.activity_add_talvovan_material);
		ScrollView scrollViewRef = (ScrollView) findViewById(R.id.activityAddTalvovanMaterialScrollView);
		LinearLayout totalLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTotalLayout);
		LinearLayout typeLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
		LinearLayout typeCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
		TextView typeCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
		// Only text views, edit texts, radio buttons and check boxes go through checkNotNull.
		// Layouts, the spinner and the image views are passed on without a check.
		ViewUtils.checkNotNull(typeCaptionTextRef);
		RadioGroup typeRadioGroupRef = (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
		RadioButton typeNewsRef = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeNews);
		ViewUtils.checkNotNull(typeNewsRef);
		RadioButton typePressRelRef = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
		ViewUtils.checkNotNull(typePressRelRef);
		RadioButton typeArticleRef = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
		ViewUtils.checkNotNull(typeArticleRef);
		LinearLayout titleLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
		LinearLayout titleCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
		TextView titleCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
		ViewUtils.checkNotNull(titleCaptionTextRef);
		LinearLayout titleEditTextLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
		EditText titleEditTextRef = (EditText) findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
		ViewUtils.checkNotNull(titleEditTextRef);
		LinearLayout customOptionsTotalLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
		LinearLayout customOptionsCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
		LinearLayout customOptionsLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
		LinearLayout customOptionTopCheckBoxLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
		CheckBox customOptionTopCheckBoxRef = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
		ViewUtils.checkNotNull(customOptionTopCheckBoxRef);
		TextView customOptionTopHintTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
		ViewUtils.checkNotNull(customOptionTopHintTextRef);
		LinearLayout customOptionVisibilityCheckBoxLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
		CheckBox customOptionVisibilityCheckBoxRef = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
		ViewUtils.checkNotNull(customOptionVisibilityCheckBoxRef);
		LinearLayout authorLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
		LinearLayout authorCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
		TextView authorCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
		ViewUtils.checkNotNull(authorCaptionTextRef);
		LinearLayout authorSpinnerOuterLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
		LinearLayout authorSpinnerInnerLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
		Spinner authorSpinnerRef = (Spinner) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
		ImageView authorSpinnerImgRef = (ImageView) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);
		LinearLayout mainPhotoLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
		LinearLayout mainPhotoCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
		TextView mainPhotoCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
		ViewUtils.checkNotNull(mainPhotoCaptionTextRef);
		LinearLayout mainPhotoBtnLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
		LinearLayout addMainPhotoBtnLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
		TextView addMainPhotoBtnTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
		ViewUtils.checkNotNull(addMainPhotoBtnTextRef);
		LinearLayout mainPhotoPreviewLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
		LinearLayout mainPhotoPreviewCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
		LinearLayout mainPhotoPreviewImageLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
		ImageView mainPhotoPreviewImageRef = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
		ImageView mainPhotoPreviewDeleteImageRef = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);
		LinearLayout messageLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
		LinearLayout messageCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
		TextView messageCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
		ViewUtils.checkNotNull(messageCaptionTextRef);
		LinearLayout messageEditTextLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
		EditText messageEditTextRef = (EditText) findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
		ViewUtils.checkNotNull(messageEditTextRef);
		LinearLayout clearTagsLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
		LinearLayout clearTagsCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
		LinearLayout clearTagsCheckBoxLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
		CheckBox clearTagsCheckBoxRef = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
		ViewUtils.checkNotNull(clearTagsCheckBoxRef);
		LinearLayout sourceLinkLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
		LinearLayout sourceLinkCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
		TextView sourceLinkCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
		ViewUtils.checkNotNull(sourceLinkCaptionTextRef);
		LinearLayout sourceLinkEditTextLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
		EditText sourceLinkEditTextRef = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
		ViewUtils.checkNotNull(sourceLinkEditTextRef);
		LinearLayout sourceNameLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
		LinearLayout sourceNameCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
		TextView sourceNameCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
		ViewUtils.checkNotNull(sourceNameCaptionTextRef);
		LinearLayout sourceNameEditTextLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
		EditText sourceNameEditTextRef = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
		ViewUtils.checkNotNull(sourceNameEditTextRef);
		LinearLayout closeCommentsLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
		LinearLayout closeCommentsCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
		LinearLayout closeCommentsCheckBoxLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
		CheckBox closeCommentsCheckBoxRef = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
		ViewUtils.checkNotNull(closeCommentsCheckBoxRef);
		LinearLayout postTimeLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
		LinearLayout postTimeCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
		TextView postTimeCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
		ViewUtils.checkNotNull(postTimeCaptionTextRef);
		LinearLayout postTimeValuesLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
		LinearLayout postTimeDateTimeValuesLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
		TextView postTimeDateTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
		ViewUtils.checkNotNull(postTimeDateTextRef);
		TextView postTimeTimeTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
		ViewUtils.checkNotNull(postTimeTimeTextRef);
		ImageView postTimeRemoveImageRef = (ImageView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
		LinearLayout postTimeHintLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
		LinearLayout postTimeHintCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
		LinearLayout postTimeHintValueLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
		TextView postTimeHintTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
		ViewUtils.checkNotNull(postTimeHintTextRef);
		LinearLayout attachmentsLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
		LinearLayout attachmentsCaptionLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
		TextView attachmentsCaptionTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
		ViewUtils.checkNotNull(attachmentsCaptionTextRef);
		LinearLayout attachmentsBtnLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
		LinearLayout addAttachmentsBtnLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
		TextView addAttachmentsBtnTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
		ViewUtils.checkNotNull(addAttachmentsBtnTextRef);
		LinearLayout attachmentsNamesLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);
		LinearLayout createBtnLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
		LinearLayout addBtnLayoutRef = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
		TextView addBtnTextRef = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
		ViewUtils.checkNotNull(addBtnTextRef);
		// The controller receives this activity, the resolved element and a callback it can use to
		// ask for storage read permission with a request code of its choosing.
		representationController = new AddTalvovanMaterialController(
				this,
				elementToPost,
				new AddTalvovanMaterialController.PermissionRequester() {
					@Override
					public void requestStoragePermission(int requestCode) {
						// The request goes through ActivityCompat with this activity as the host.
						// The answer returns to onRequestPermissionsResult below, which passes it
						// back to the controller with the same request code.
						androidx.core.app.ActivityCompat.requestPermissions(
								AddTalvovanMaterialActivity.this,
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
					}
				});
		// Arguments are positional and many share a type (LinearLayout, TextView, EditText,
		// CheckBox). This order must match the controller's parameter list exactly, since two
		// same-typed views in swapped places would still compile.
		representationController.bindViews(
				scrollViewRef,
				totalLayoutRef,
				typeLayoutRef,
				typeCaptionLayoutRef,
				typeCaptionTextRef,
				typeRadioGroupRef,
				typeNewsRef,
				typePressRelRef,
				typeArticleRef,
				titleLayoutRef,
				titleCaptionLayoutRef,
				titleCaptionTextRef,
				titleEditTextLayoutRef,
				titleEditTextRef,
				customOptionsTotalLayoutRef,
				customOptionsCaptionLayoutRef,
				customOptionsLayoutRef,
				customOptionTopCheckBoxLayoutRef,
				customOptionTopCheckBoxRef,
				customOptionTopHintTextRef,
				customOptionVisibilityCheckBoxLayoutRef,
				customOptionVisibilityCheckBoxRef,
				authorLayoutRef,
				authorCaptionLayoutRef,
				authorCaptionTextRef,
				authorSpinnerOuterLayoutRef,
				authorSpinnerInnerLayoutRef,
				authorSpinnerRef,
				authorSpinnerImgRef,
				mainPhotoLayoutRef,
				mainPhotoCaptionLayoutRef,
				mainPhotoCaptionTextRef,
				mainPhotoBtnLayoutRef,
				addMainPhotoBtnLayoutRef,
				addMainPhotoBtnTextRef,
				mainPhotoPreviewLayoutRef,
				mainPhotoPreviewCaptionLayoutRef,
				mainPhotoPreviewImageLayoutRef,
				mainPhotoPreviewImageRef,
				mainPhotoPreviewDeleteImageRef,
				messageLayoutRef,
				messageCaptionLayoutRef,
				messageCaptionTextRef,
				messageEditTextLayoutRef,
				messageEditTextRef,
				clearTagsLayoutRef,
				clearTagsCaptionLayoutRef,
				clearTagsCheckBoxLayoutRef,
				clearTagsCheckBoxRef,
				sourceLinkLayoutRef,
				sourceLinkCaptionLayoutRef,
				sourceLinkCaptionTextRef,
				sourceLinkEditTextLayoutRef,
				sourceLinkEditTextRef,
				sourceNameLayoutRef,
				sourceNameCaptionLayoutRef,
				sourceNameCaptionTextRef,
				sourceNameEditTextLayoutRef,
				sourceNameEditTextRef,
				closeCommentsLayoutRef,
				closeCommentsCaptionLayoutRef,
				closeCommentsCheckBoxLayoutRef,
				closeCommentsCheckBoxRef,
				postTimeLayoutRef,
				postTimeCaptionLayoutRef,
				postTimeCaptionTextRef,
				postTimeValuesLayoutRef,
				postTimeDateTimeValuesLayoutRef,
				postTimeDateTextRef,
				postTimeTimeTextRef,
				postTimeRemoveImageRef,
				postTimeHintLayoutRef,
				postTimeHintCaptionLayoutRef,
				postTimeHintValueLayoutRef,
				postTimeHintTextRef,
				attachmentsLayoutRef,
				attachmentsCaptionLayoutRef,
				attachmentsCaptionTextRef,
				attachmentsBtnLayoutRef,
				addAttachmentsBtnLayoutRef,
				addAttachmentsBtnTextRef,
				attachmentsNamesLayoutRef,
				createBtnLayoutRef,
				addBtnLayoutRef,
				addBtnTextRef);
	}

	/**
	 * Unlike the other forwarders, this one does not call super. Request codes, permission names
	 * and grant results go straight to the controller, or are logged when there is none.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (representationController != null) {
			representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			DebugLog.logMissing("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
		}
	}

	/**
	 * Adds nothing to the base class; all resume work is left to the base class.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Adds nothing to the base class; all start work is left to the base class.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Builds a diagnostic tag made of the class name, a '>' and the controller's getInfo() text,
	 * so the state of the form shows up under this screen's name.
	 */
	@Override
	public String describeState() {
		// Before the controller exists, the tag reads "AddTalvovanMaterialActivity>no_info".
		return String.format("AddTalvovanMaterialActivity>%s", representationController != null ? representationController.getInfo() : "no_info");
	}

}
