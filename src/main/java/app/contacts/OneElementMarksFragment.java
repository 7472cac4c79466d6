/*
 * Shows the marks of one element by inflating a layout once, caching it, and handing its views
 * plus a set of callbacks to an ElementMarksController that does the real work. Start values
 * travel from newInstance into the arguments bundle, are read by bindViews, may be overwritten by
 * applySavedState, and element key and folder are written back by saveFilters. The controller
 * exists only after bindViews has run with a non-null view. Until then the forwarding lifecycle,
 * permission, result and message methods do nothing beyond a DebugLog.logMissing entry, or they
 * return a default value.
 */
package app.contacts;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapters.ElementPagerAdapter;
import callbacks.ElementCallback;
import contacts.AttachmentBase;
import app.contacts.ui.BundleUtils;
import log.DebugLog;
import app.panels.ElementMarksController;
import text.StringUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.OneElementActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025707.utils.FlowLayout;

public class OneElementMarksFragment
		extends BaseFragment
		implements View.OnClickListener {

    /**
     * Element and group ids of the shown element; -1 means not known yet. bindViews fills them by
     * parsing the element key, and applySavedState can replace them.
     */
    private int elementId = -1;
    private int elementGroupId = -1;
	/**
	 * Folder given at start or restored from saved state; the folder the user is in now is read
	 * from the controller by getFolderId and can differ from this.
	 */
	private int folderId = -1;
	/**
	 * Start mark ids; ser and num become a start key only when both are non-negative, while the
	 * increment id is passed to the controller as read.
	 */
	private int startMarkSerId = -1;
	private int startMarkNumId = -1;
	private int startMarkIncrementId = -1;
	/**
	 * Null until bindViews has bound a view; every method that forwards to it checks for null
	 * first.
	 */
	private ElementMarksController elementMarksController;
	/**
	 * Keeps bindViews from building a second controller for a view already bound; onCreateView
	 * clears it just before it binds a newly inflated view.
	 */
	private boolean viewsBound = false;


    /**
     * Builds the page key from group and element id, e.g. marksKey(2, 17) gives "2:17=marks";
     * getPageTag uses it with the controller's current ids.
     */
    public static String marksKey(int contactGroupId, int contactId) {
		return String.format("%d:%d=marks",
							 contactGroupId, contactId);
	}


	/**
	 * Copies the descriptor's start values into the arguments bundle under the same keys that
	 * bindViews reads; a null descriptor leaves the bundle empty, so bindViews sees only its
	 * defaults.
	 */
	public static OneElementMarksFragment newInstance(ElementPagerAdapter.ElementDescriptor elementDescriptor) {
		Bundle args = new Bundle();
		if (elementDescriptor != null) {
			args.putString("bundle_param_element", elementDescriptor.elementKey);
			args.putString("marks_try_open_reminder", elementDescriptor.tryOpenReminder);
			args.putString("marks_search_string", elementDescriptor.searchString);
			args.putInt("marks_folder_id", elementDescriptor.folderId);
			args.putInt("start_mark_increment_id", elementDescriptor.startMarkIncrementId);
			args.putInt("start_mark_ser_id", elementDescriptor.startMarkSerId);
			args.putInt("start_mark_num_id", elementDescriptor.startMarkNumId);
		}
		OneElementMarksFragment fragment = new OneElementMarksFragment();
		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * Reads the start values, builds the controller with five callbacks, looks up every view of
	 * the marks layout and passes them to the controller. It returns at once when this fragment is
	 * already bound or the view is null, so it runs in full once for each inflated view.
	 */
	public void bindViews(View currentView,
                          Bundle savedInstanceState) {
		if ( viewsBound ) {
            return;
        }

		if ( currentView == null ) {
            return;
        }

		// Reset first so values from an earlier binding never reach the new controller when the
		// bundle lacks a key.
		elementId = -1;
		elementGroupId = -1;
		folderId = -1;
		startMarkSerId = -1;
		startMarkNumId = -1;
		startMarkIncrementId  = -1;
		String elementStr = "";
		boolean tryOpenReminder = false;
		String searchString = "";
		DebugLog.IdPair startMarkKey = null;

		// The bundle comes from orDefaultArgs for the saved state; when it is null all ids stay -1
		// and there is no start mark key.
		Bundle bundle = orDefaultArgs(savedInstanceState);
		if ( bundle != null ) {
            DebugLog.IdPair elementGroupIdElementId = AttachmentBase.parseElementKey(
					BundleUtils.getString(bundle, "bundle_param_element", elementStr));
            elementGroupId = elementGroupIdElementId.first;
			elementId = elementGroupIdElementId.second;
			tryOpenReminder = BundleUtils.getBoolean(bundle,
					"marks_try_open_reminder", false);
			searchString = BundleUtils.getString(bundle,
					"marks_search_string", "");
			folderId = BundleUtils.getInt(bundle,
					"marks_folder_id", -1);
			startMarkSerId = BundleUtils.getInt(bundle,
					"start_mark_ser_id", -1);
			startMarkNumId = BundleUtils.getInt(bundle,
					"start_mark_num_id", -1);
			// Both halves are needed, e.g. ser 3 with num -1 leaves startMarkKey null, so the
			// controller gets no start mark.
			if ( startMarkSerId >= 0  &&  startMarkNumId >= 0 ) {
                startMarkKey = new DebugLog.IdPair(startMarkSerId,
						startMarkNumId);
            }
			startMarkIncrementId  = BundleUtils.getInt(bundle,
					"start_mark_increment_id", -1);
		}

		// The callbacks below let the controller reach the fragment and its activity without
		// holding either type directly.
		elementMarksController = new ElementMarksController(getMainActivity(), this,
				elementId, elementGroupId, folderId, startMarkKey, startMarkIncrementId,
				tryOpenReminder, searchString,
				15,
				new ElementCallback() {
					// A null attachment is ignored; otherwise the attachment is registered as a
					// view listener with 3 as the second argument.
					@Override
					public void onElementChanged(AttachmentBase rAttachment, int uploadSize) {
						if ( rAttachment != null ) {
							registerViewListener(rAttachment, 3);
						}
					}
				},
				new ElementMarksController.PermissionRequester() {
					// Asks for storage read access with request code 15; Android returns the
					// answer to onRequestPermissionsResult, which hands it to the controller with
					// that same code.
					@Override
					public void requestPermission() {
						requestPermissions(
								new String[]{
										Manifest.permission.READ_EXTERNAL_STORAGE
								},
								15
						);
					}
				},
				new ElementMarksController.ReloadCallback() {
					// Tells listeners registered for string callbacks, keyed by this fragment's
					// tag, that the marks were reloaded.
					@Override
					public void onReload() {
						notifyStringCallback(getTag());
					}
				},
				new ElementMarksController.PointProvider() {
					// Lets the controller size its views from the screen size reported by the base
					// fragment.
					@Override
					public Point getPoint() {
						return getScreenSize();
					}
				},
				new ElementMarksController.ElementSelectListener() {
					// Selecting the element this fragment already shows opens its info page in the
					// current OneElementActivity when that activity has an element controller, and
					// otherwise does nothing. Selecting any other element opens it through
					// BaseActivity.openElement, which takes the element id before the group id.
					@Override
					public void onElementSelected(int elementGroupId, int elementId) {
						if ((OneElementMarksFragment.this.elementGroupId == elementGroupId)  &&
								(OneElementMarksFragment.this.elementId == elementId)) {
							BaseActivity activity = getMainActivity();
							if ( (activity != null) &&
									(activity instanceof OneElementActivity) ) {
								if (((OneElementActivity) getMainActivity()).elementController != null ) {
									((OneElementActivity)getMainActivity()).elementController.launchFragment(
											StringUtils.getString( activity, R.string.action_element_info ),
											null, false );
								}
							}
						} else {
							BaseActivity.openElement(getMainActivity(), elementId, elementGroupId );
						}
					}
				}
		);

		// Every view is found by id in the inflated marks layout; the order of the initViews
		// arguments below must follow its parameter order, since many neighbours share a type and
		// a swap would still compile.
		LinearLayout lOtherUserMarksAlarmsLayout = (LinearLayout) currentView.
				findViewById(R.id.otherUserMarksAlarmsLayout);
		ImageView lOtherUserMarksAlarmImage = (ImageView) currentView.findViewById(R.id.otherUserMarksAlarmImage);
		TextView lOtherUserMarksAlarmCaption = (TextView) currentView.findViewById(R.id.otherUserMarksAlarmCaption);
		RelativeLayout lOtherUserMarksAlarmAnimationLayout = (RelativeLayout) currentView.
				findViewById(R.id.otherUserMarksAlarmAnimationLayout);
		TextView lOtherUserMarksAlarmAnimationCountText = (TextView) currentView.
				findViewById(R.id.otherUserMarksAlarmAnimationCountText);
		LinearLayout lOtherUserMarksBaseLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksBaseLayout);
		LinearLayout lOtherUserMarksFilterLayout = (LinearLayout) currentView.
				findViewById(R.id.otherUserMarksFilterLayout);
		LinearLayout lOtherUserMarksDropFiltersImgLayout = (LinearLayout) currentView.
				findViewById(R.id.otherUserMarksDropFiltersImgLayout);
		ImageView lOtherUserMarksDropFiltersImg = (ImageView) currentView.findViewById(R.id.otherUserMarksDropFiltersImg);
		LinearLayout lOtherUserMarksColorFilterLayout = (LinearLayout) currentView.
				findViewById(R.id.otherUserMarksColorFilterLayout);
		Spinner lOtherUserMarksColorFilter = (Spinner) currentView.findViewById(R.id.otherUserMarksColorFilter);
		ImageView lOtherUserMarksColorFilterImage = (ImageView) currentView.findViewById(R.id.otherUserMarksColorFilterImage);
		LinearLayout lOtherUserMarksReminderFilterLayout = (LinearLayout) currentView.
				findViewById(R.id.otherUserMarksReminderFilterLayout);
		Spinner lOtherUserMarksReminderFilter = (Spinner) currentView.findViewById(R.id.otherUserMarksReminderFilter);
		ImageView lOtherUserMarksReminderFilterImage = (ImageView) currentView.findViewById(R.id.otherUserMarksReminderFilterImage);
		LinearLayout lOtherUserMarksSearchBtnLay = (LinearLayout) currentView.findViewById(R.id.otherUserMarksSearchBtnLay);
		ImageView lOtherUserMarksSearchBtnFromFilters = (ImageView) currentView.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
		LinearLayout lOtherUserMarksSearchLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksSearchLayout);
		ImageView lOtherUserMarksSearchBtn = (ImageView) currentView.findViewById(R.id.otherUserMarksSearchBtn);
		LinearLayout lOtherUserMarksSearchEditLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksSearchEditLayout);
		EditText lOtherUserMarksSearchText = (EditText) currentView.findViewById(R.id.otherUserMarksSearchText);
		ImageView lOtherUserMarksSearchProgress = (ImageView) currentView.findViewById(R.id.otherUserMarksSearchProgress);
		LinearLayout lOtherUserMarksSearchBtnDefaultLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
		ImageView lOtherUserMarksSearchBtnDefault = (ImageView) currentView.findViewById(R.id.otherUserMarksSearchBtnDefault);
		LinearLayout lOtherUserMarksSearchNavigationLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksSearchNavigationLayout);
		TextView lOtherUserMarksSearchNavigationText = (TextView) currentView.findViewById(R.id.otherUserMarksSearchNavigationText);
		ImageView lOtherUserMarksSearchNavigationNextBtn = (ImageView) currentView.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
		ImageView lOtherUserMarksSearchNavigationPrevBtn = (ImageView) currentView.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
		LinearLayout lOtherUserMarksSearchCloseLay = (LinearLayout) currentView.findViewById(R.id.otherUserMarksSearchCloseLay);
		ImageView lOtherUserMarksSearchClose = (ImageView) currentView.findViewById(R.id.otherUserMarksSearchClose);
		ScrollView lOtherUserMarksNoMarksScrollView = (ScrollView) currentView.findViewById(R.id.otherUserMarksNoMarksScrollView);
		LinearLayout lOtherUserMarksNoMarksTotalLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
		LinearLayout lOtherUserMarksNoMarksCaptionTopLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
		LinearLayout lOtherUserMarksNoMarksReminderLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
		TextView lOtherUserMarksNoMarksReminderMessage = (TextView) currentView.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
		TextView lOtherUserMarksNoMarksReminderButtonHide = (TextView) currentView.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
		TextView lOtherUserMarksNoMarksCaptionText = (TextView) currentView.findViewById(R.id.otherUserMarksNoMarksCaptionText);
		LinearLayout lOtherUserMarksNoMarksAddMarkLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
		TextView lOtherUserMarksNoMarksAddMarkAddText = (TextView) currentView.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
		LinearLayout lOtherUserMarksNoMarksDummyBottomLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
		TextView lOtherUserMarksNoMarksCaptionTextInvisible = (TextView) currentView.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
		LinearLayout lOtherUserMarksListViewLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksListViewLayout);
		LinearLayout lOtherUserMarksListViewUpFolderLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
		LinearLayout lOtherUserMarksListViewCopyCutLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
		ListView lOtherUserMarksListView = (ListView) currentView.findViewById(R.id.otherUserMarksListView);
		LinearLayout lOtherUserMarksSendMarkPanel = (LinearLayout) currentView.findViewById(R.id.otherUserMarksSendMarkPanel);
		Spinner lOtherUserMarksDummySpinner = (Spinner) currentView.findViewById(R.id.otherUserMarksDummySpinner);
		ImageButton lOtherUserMarksBtnFlag = (ImageButton) currentView.findViewById(R.id.otherUserMarksBtnFlag);
		ImageButton lOtherUserMarksBtnReminder = (ImageButton) currentView.findViewById(R.id.otherUserMarksBtnReminder);
		LinearLayout lOtherUserMarksMarkTextLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksMarkTextLayout);
		EditTextWithKeyPrelistener lOtherUserMarksMarkText = (EditTextWithKeyPrelistener) currentView.
				findViewById(R.id.otherUserMarksMarkText);
		ImageView lOtherUserMarksMenuImg = (ImageView) currentView.findViewById(R.id.otherUserMarksMenuImg);
		LinearLayout lOtherUserMarksBtnSendLayout = (LinearLayout) currentView.findViewById(R.id.otherUserMarksBtnSendLayout);
		ImageView lOtherUserMarksBtnSend = (ImageView) currentView.findViewById(R.id.otherUserMarksBtnSend);
		TextView lOtherUserMarksSendMarkPanelReminderText = (TextView) currentView.
				findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
		ScrollView lOtherUserMarksSendAttachmentsScrollView = (ScrollView) currentView.
				findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
		FlowLayout lOtherUserMarksSendAttachmentsPanel = (FlowLayout) currentView.
				findViewById(R.id.otherUserMarksSendAttachmentsPanel);
		ImageView lOtherUserMarksAddMarkImg = (ImageView) currentView.findViewById(R.id.otherUserMarksAddMarkImg);
		LinearLayout lElementMarksFragmentPreloaderLayout = (LinearLayout) currentView.
				findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
		ImageView lElementMarksFragmentPreloaderImageView = (ImageView) currentView.
				findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
		LinearLayout lOtherUserMarksFavoriteLayout = (LinearLayout) currentView.
				findViewById(R.id.otherUserMarksFavoriteLayout);
		ImageView lOtherUserMarksFavoriteImg = (ImageView) currentView.
				findViewById(R.id.otherUserMarksFavoriteImg);

		// The argument after the attachments panel is the literal null, as this layout offers no
		// view for that slot.
		elementMarksController.initViews(
				lOtherUserMarksAlarmsLayout, lOtherUserMarksAlarmImage,
				lOtherUserMarksAlarmCaption, lOtherUserMarksAlarmAnimationLayout,
				lOtherUserMarksAlarmAnimationCountText, lOtherUserMarksBaseLayout,
				lOtherUserMarksFilterLayout, lOtherUserMarksDropFiltersImgLayout,
				lOtherUserMarksDropFiltersImg, lOtherUserMarksColorFilterLayout,
				lOtherUserMarksColorFilter, lOtherUserMarksColorFilterImage,
				lOtherUserMarksReminderFilterLayout, lOtherUserMarksReminderFilter,
				lOtherUserMarksReminderFilterImage, lOtherUserMarksSearchBtnLay,
				lOtherUserMarksSearchBtnFromFilters, lOtherUserMarksSearchLayout,
				lOtherUserMarksSearchBtn, lOtherUserMarksSearchEditLayout,
				lOtherUserMarksSearchText, lOtherUserMarksSearchProgress,
				lOtherUserMarksSearchBtnDefaultLayout, lOtherUserMarksSearchBtnDefault,
				lOtherUserMarksSearchNavigationLayout, lOtherUserMarksSearchNavigationText,
				lOtherUserMarksSearchNavigationNextBtn, lOtherUserMarksSearchNavigationPrevBtn,
				lOtherUserMarksSearchCloseLay, lOtherUserMarksSearchClose,
				lOtherUserMarksNoMarksScrollView, lOtherUserMarksNoMarksTotalLayout,
				lOtherUserMarksNoMarksCaptionTopLayout, lOtherUserMarksNoMarksReminderLayout,
				lOtherUserMarksNoMarksReminderMessage, lOtherUserMarksNoMarksReminderButtonHide,
				lOtherUserMarksNoMarksCaptionText, lOtherUserMarksNoMarksAddMarkLayout,
				lOtherUserMarksNoMarksAddMarkAddText, lOtherUserMarksNoMarksDummyBottomLayout,
				lOtherUserMarksNoMarksCaptionTextInvisible, lOtherUserMarksListViewLayout,
				lOtherUserMarksListViewUpFolderLayout, lOtherUserMarksListViewCopyCutLayout,
				lOtherUserMarksListView, lOtherUserMarksSendMarkPanel,
				lOtherUserMarksDummySpinner, lOtherUserMarksBtnFlag,
				lOtherUserMarksBtnReminder, lOtherUserMarksMarkTextLayout,
				lOtherUserMarksMarkText, lOtherUserMarksMenuImg,
				lOtherUserMarksBtnSendLayout, lOtherUserMarksBtnSend,
				lOtherUserMarksSendMarkPanelReminderText, lOtherUserMarksSendAttachmentsScrollView,
				lOtherUserMarksSendAttachmentsPanel, null, lOtherUserMarksAddMarkImg,
				lElementMarksFragmentPreloaderLayout, lElementMarksFragmentPreloaderImageView,
				lOtherUserMarksFavoriteLayout, lOtherUserMarksFavoriteImg
		);

		// Set only at the end, so if anything above throws, a later call binds again from the
		// start.
		viewsBound = true;
	}

	/**
	 * Forwards to the controller; before binding it only logs the missing controller.
	 */
	public void showCreateFolderDialog() {
		if ( elementMarksController != null ) {
			elementMarksController.showCreateFolderDialog();
			return;
		}
		DebugLog.logMissing( "elementMarksRepresentationController", "showCreateFolderDialog" );
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Base class first, then the controller; the same order holds in onResume, onStart and onStop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if ( elementMarksController != null ) {
			elementMarksController.onPause();
			return;
		}
		DebugLog.logMissing( "elementMarksRepresentationController", "onPause" );
	}

	/**
	 * Forwards every request code without calling the base class, so the controller must pick out
	 * its own code 15.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions,
			int[] grantResults ) {
		if ( elementMarksController != null ) {
            elementMarksController.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		DebugLog.logMissing( "elementMarksRepresentationController", "onRequestPermissionsResult" );
	}

	@Override
	public void onResume() {
		super.onResume();
		if ( elementMarksController != null ) {
			elementMarksController.onResume();
			return;
		}
		DebugLog.logMissing( "elementMarksRepresentationController", "onResume" );
	}

	@Override
	public void onStart() {
		super.onStart();
		if ( elementMarksController != null ) {
			elementMarksController.onStart();
			return;
		}
		DebugLog.logMissing( "elementMarksRepresentationController", "onStart" );
	}

	@Override
	public void onStop() {
		super.onStop();
		if ( elementMarksController != null ) {
			elementMarksController.onStop();
			return;
		}
		DebugLog.logMissing( "elementMarksRepresentationController", "onStop" );
	}

	/**
	 * Unlike the other forwarders this one does not log when the controller is missing.
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		if ( elementMarksController != null ) {
			elementMarksController.onVisibilityChanged( visible );
		}
	}

	@Override
	public void onKeyboardShown(int height) {
		super.onKeyboardShown( height );
	}

	/**
	 * Writes only the element key and the current folder, which is -1 before binding; any
	 * exception is swallowed, so the bundle may end up with the element key alone.
	 */
	@Override
	public void saveFilters(Bundle bundle) {
		if ( bundle == null ) {
            return;
        }
		try {
			BundleUtils.putString(bundle, "bundle_param_element",
					AttachmentBase.formatElementKey(elementGroupId, elementId));
			BundleUtils.putInt(bundle, "marks_folder_id",
					getFolderId());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Applies each saved value only when its key is present, updating both this fragment's fields
	 * and, once it exists, the controller. bindViews resets and rereads the fields while the
	 * fragment is not bound, so values set here before binding hold only if no such bindViews call
	 * follows.
	 */
	@Override
	protected void applySavedState(Bundle savedInstanceState) {
		super.applySavedState( savedInstanceState);
		if ( savedInstanceState == null ) {
            return;
        }

		// When the key is missing the default is the current pair, e.g. group 2 and id 17 give the
		// key formatted from (2, 17); with either id negative the default is "".
		String defaultValue = (elementId >= 0 && elementGroupId >= 0) ?
				AttachmentBase.formatElementKey(elementGroupId, elementId)
				: "";
		BundleUtils.BundleResult result = BundleUtils.readString(savedInstanceState,
				"bundle_param_element", defaultValue);
		if ( (result != null) && result.found ) {
			DebugLog.IdPair elementGroupIdElementId =
                    AttachmentBase.parseElementKey(result.stringValue);
            elementGroupId = elementGroupIdElementId.first;
			elementId = elementGroupIdElementId.second;

			if ( elementMarksController != null ) {
				// The controller keeps the group id in its elementType field, which getPageTag
				// reads back.
				elementMarksController.elementType = elementGroupId;
				elementMarksController.elementId = elementId;
			}
		}

		result = BundleUtils.readBoolean(savedInstanceState,
				"marks_try_open_reminder", false);
		if ( (result != null) && result.found ) {
			boolean tryOpenReminder = result.booleanValue;
			if ( elementMarksController != null ) {
				elementMarksController.setTryOpenReminder(tryOpenReminder);
			}
		}

		result = BundleUtils.readString(savedInstanceState,
				"marks_search_string", "");
		if ( (result != null) && result.found ) {
			String searchString = result.stringValue;
			if ( elementMarksController != null ) {
				elementMarksController.setSearchString(searchString);
			}
		}

        // Defaults to the current folder, so a bundle without the key leaves folderId as it is.
        BundleUtils.BundleResult integerResult =
				BundleUtils.readInt(savedInstanceState,
						"marks_folder_id",
						folderId);
		if ( (integerResult != null) && integerResult.found ) {
			folderId = integerResult.intValue;
			if ( elementMarksController != null ) {
				elementMarksController.folderId = folderId;
			}
		}

	}

	/**
	 * Uses the controller's ids, which applySavedState may have changed, and returns "" before
	 * binding.
	 */
	@Override
	public String getPageTag() {
		if ( elementMarksController != null ) {
			return marksKey(
					elementMarksController.elementType,
					elementMarksController.elementId);
		}
		DebugLog.logMissing( "elementMarksRepresentationController", "getActivityInfoForLast" );
		return "";
	}

	/**
	 * e.g. group 2 and element 17 give "OneElementMarksFragment>element=2:17".
	 */
	@Override
	public String describeSelf() {
		String param = String.format("element=%d:%d",
				elementGroupId, elementId);
		return String.format("OneElementMarksFragment>%s", param);
	}

	/**
	 * Returns the folder the controller currently shows, which can differ from the folderId field;
	 * -1 before binding.
	 */
	public int getFolderId() {
		if ( elementMarksController != null ) {
			return elementMarksController.getCurrentFolderId();
		}
		return -1;
	}

	/**
	 * Returns true when the controller handled the back press itself; otherwise the base class
	 * decides.
	 */
	@Override
	public boolean shouldKeepAlive() {
		if ( elementMarksController != null ) {
			if ( elementMarksController.handleBackPressed() ) {
				return true;
			}
		}
		else {
			DebugLog.logMissing( "elementMarksRepresentationController", "handleBackPressed" );
		}
		return super.shouldKeepAlive();
	}

	/**
	 * Returns the controller's answer, or false before binding so the caller treats the message as
	 * unhandled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (elementMarksController != null) {
			return elementMarksController.handleMessage(msg);
		}
		DebugLog.logMissing("elementMarksRepresentationController", "handleMessage");
		return false;
	}

	/**
	 * Reads the element's marks again; nothing happens before the first bindViews.
	 */
	public void reloadMarks() {
		if (elementMarksController != null) {
			elementMarksController.reload();
		}
	}

	/**
	 * Forwards the mark id to the controller, which adjusts its filters; before binding it only
	 * logs.
	 */
	public void changeFiltersForMarkToBeVisible(int markId) {
		if (elementMarksController != null) {
			elementMarksController.changeFiltersForMarkToBeVisible(markId);
		} else {
			DebugLog.logMissing("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
		}
	}

	/**
	 * The inner timing call runs first, and its result becomes the second argument of the outer
	 * call.
	 */
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		DebugLog.logTiming( "OEMF.onActivityCreated<",
				DebugLog.logTiming( "OEMF.onActivityCreated>", 0L ) );
	}

	/**
	 * Base class first, then every request code goes to the controller.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data);
		if ( elementMarksController != null ) {
			elementMarksController.onActivityResult(requestCode, resultCode, data);
			return;
		}
		DebugLog.logMissing( "elementMarksRepresentationController", "onActivityResult" );
	}

	/**
	 * Inflates and binds the layout only once and caches it; later calls reuse the cached view
	 * with its existing controller. A view can have only one parent, so a reused view is removed
	 * from its old parent before it is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
		// Clearing viewsBound before bindViews makes sure the new view is bound even if an earlier
		// one was.
		if ( getCachedView() == null ) {
            /* Inflate the layout for this fragment */
			View view = inflater.inflate( R.layout.other_user_marks_fragment_layout,
							container, false );
			viewsBound = false;
			setCachedView( view );
			bindViews( view, savedInstanceState);
		}
		else {
			removeViewFromParent();
		}
		return getCachedView();
	}

}
