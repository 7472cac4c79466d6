/*
 * Hosts the screen for viewing and editing a single mark, and passes nearly all behavior to a
 * MarkEditView controller. onCreate inflates the layout, reads the mark's ids, flag, reminder and
 * text from a parameter bundle, builds the controller from those values, and binds the found views
 * to it. Lifecycle, keyboard, menu, message, permission and activity-result callbacks are then
 * forwarded to the controller whenever it exists; otherwise the miss is logged and the base class
 * handles them. The controller reports back through five listener objects, and saveState writes
 * the mark fields under the same keys onCreate reads them from.
 */
package ru.talvovan.app_288000025707;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import contacts.AttachmentBase;
import app.sizes.SizeProvider;
import log.DebugLog;
import app.panels.MarkEditView;
import app.panels.ScreenMetrics;
import text.StringUtils;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000025707.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025707.utils.FlowLayout;
import app.contacts.ui.AppLog;

public class MarkEditActivity extends BaseActivity
	implements View.OnClickListener {
	
	/**
	 * Stays null until onCreate builds it. Every forwarding method checks for null first and logs
	 * through DebugLog.logMissing, so a callback that arrives before onCreate falls back to the
	 * base class instead of failing.
	 */
	private MarkEditView markController;

	
    /**
     * Mark fields are filled in onCreate from the parameter bundle and written back by saveState.
     * -1 for the ids and 0 for flag and reminder are the defaults used both here and when the
     * bundle lacks a key.
     */
    private int markIncrementId = -1;
    private int markSerId = -1;
    private int markNumId = -1;
    private int markElementSubId = -1;
    private int markElementMainId = -1;
    private int markFolderId = -1;
    private int markFlag = 0;
    private int markReminder = 0;
	private String markPeriodicReminder = null;
    private int markDateModify = 0;
    private String markText = "";

    /**
     * Builds the per-mark screen key; for example, id 42 gives "mark=42".
     */
    public static String formatMarkTag(int id) {
        return String.format("mark=%d", id);
    }

    @Override
    public String getScreenKey() {
        // Uses markIncrementId, so a call made before onCreate has read the parameters yields
        // "mark=-1".
        return formatMarkTag(markIncrementId);
    }

    @Override
    public void invalidateActionBarForActivity () {
        // The custom bar is built only once: setCustomActionBarShown(true) below makes
        // hasCustomActionBar() true on later calls, and from then on only the label refresh and
        // relayout at the end run.
        super.invalidateActionBarForActivity();
        if (!hasCustomActionBar()) {
        	// If any of the three base action-bar views is missing, nothing is built. The custom
        	// bar is still flagged as shown, so no rebuild is tried later.
        	if ((defaultActionBarView != null)&&(actionBarContainer != null)&&(actionBarView != null)) {
                defaultActionBarView.setVisibility(View.GONE);
            	
                // Replaces whatever the container held with the shared message-form action bar.
                // The parts of that layout this screen does not use (back button, typing
                // animation, left and right blocks, click handlers) are hidden or detached below.
                actionBarContainer.removeAllViews();
                View actionBarContent = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout llUserClickable = (LinearLayout) actionBarContent.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout llUserLeft = (LinearLayout) actionBarContent.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout llUserRight = (LinearLayout) actionBarContent.findViewById(R.id.AppBarUserRightLayout);

                ImageButton ibBack = (ImageButton) actionBarContent.findViewById(R.id.AppBarBackBtn);
                ibBack.setVisibility(View.GONE);
                
                ImageView ivUserPhoto = (ImageView) actionBarContent.findViewById(R.id.AppBarUserPhoto);

                ImageView ivUserStatus = (ImageView) actionBarContent.findViewById(R.id.AppBarUserStatus);

                ImageView ivUserAlarmAnimation = (ImageView) actionBarContent.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView ivUserTypingAnimation = (ImageView) actionBarContent.findViewById(R.id.AppBarUserTypingAnimation);
                ivUserTypingAnimation.setVisibility(View.GONE);
                TextView tvUserName = (TextView) actionBarContent.findViewById(R.id.AppBarUserName);
                ViewUtils.applyTypeface(tvUserName);
                ViewUtils.setTextSize(tvUserName, ScreenMetrics.getTitleTextSize());

                // Keeps the typeface set by applyTypeface and adds bold to it, so the order of
                // these two calls matters.
                tvUserName.setTypeface(tvUserName.getTypeface(), Typeface.BOLD);
                tvUserName.setOnClickListener(null);

                TextView tvUserExStatus = (TextView) actionBarContent.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTypeface(tvUserExStatus);
                ViewUtils.setTextSize(tvUserExStatus, ScreenMetrics.getSubtitleTextSize());

                // Both horizontal paddings are 5 dp, converted to pixels for this screen's
                // density.
                int padding = ViewUtils.dpToPx((float) 5.0f, this);
                int rightPadding = ViewUtils.dpToPx((float) 5.0f, this);
                // the padding goes to the base activity's action bar content, not to the inflated view
                this.actionBarView.setPadding(padding, 0, rightPadding, 0);

                if (llUserClickable != null) {
                    llUserClickable.setOnClickListener(null);
                }
                if (llUserLeft != null) {
                    llUserLeft.setVisibility(View.GONE);
                }
                if (llUserRight != null) {
                    llUserRight.setVisibility(View.GONE);
                }

                actionBarContainer.addView(actionBarContent);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(padding, 0, 0, 0);
                // The title and subtitle TextViews are handed to the controller, which writes the
                // mark's labels into them. Without this step the bar would show the layout's
                // default text.
                if (markController != null) {
                    markController.setLabels(tvUserName, tvUserExStatus);
                    markController.setLinkVisible(true);
                    markController.updateLabels();
                } else {
                    DebugLog.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
        	}
            setCustomActionBarShown(true);
        }
        // Runs on every call, including the first, so labels stay current even after the bar was
        // built.
        if (markController != null) {
            markController.updateLabels();
        } else {
            DebugLog.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        if (actionBarContainer != null){
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }
    
	
    /**
     * For example, with both options visible, MARK_FOLDER is checked and ELEMENT_MARKS is drawn as
     * alternate but disabled, because isOptionEnabled turns ELEMENT_MARKS off while MARK_FOLDER is
     * visible.
     */
    public boolean isFolderOptionChecked(int id) {
    	// Only MARK_FOLDER can be checked, and only while ELEMENT_MARKS is visible.
    	if (id != OPTION_MARK_FOLDER) {
    		return false;
    	}
    	return isOptionVisible(OPTION_ELEMENT_MARKS);
    }

    public boolean isAlternateOptionVisible(int id) {
    	// Only ELEMENT_MARKS is marked alternate, and only while MARK_FOLDER is visible.
    	if (id != OPTION_ELEMENT_MARKS) {
    		return false;
    	}
    	return isOptionVisible(OPTION_MARK_FOLDER);
    }
    	
    /**
     * Menu ids this screen contributes. addOptionIds registers them in this order, and
     * getOptionItem, isOptionEnabled and the two helpers above branch on them.
     */
    private static final int OPTION_MARK_FOLDER = 10022;
    private static final int OPTION_ELEMENT_MARKS = 10023;
    private static final int OPTION_ADD_IMAGE = 10024;
    private static final int OPTION_DELETE_MARK = 10025;

    /**
     * Returns false for every id, so getOptionItem always uses the per-option icon rather than the
     * tick drawable.
     */
    public boolean isOptionHidden(int id) {
		return false;
	}

    @Override
    public void addOptionIds (ArrayList<Integer> ids) {
    	// A null list is ignored rather than filled.
    	if (ids == null) return;
        ids.add(OPTION_MARK_FOLDER);
        ids.add(OPTION_ELEMENT_MARKS);
        ids.add(OPTION_ADD_IMAGE);
        ids.add(OPTION_DELETE_MARK);
    }

    public boolean isOptionEnabled(int id) {
    	// Visibility is checked first, so every invisible option is disabled whatever its case
    	// below says. Ids outside the four options fall through to false.
    	if (!isOptionVisible(id)) return false;
    	switch (id) {
    	case OPTION_MARK_FOLDER: {
            return true;
        }
        case OPTION_ELEMENT_MARKS:
            // ELEMENT_MARKS is enabled only while MARK_FOLDER is not visible, so at most one of the
            // two is enabled.
            return !isOptionVisible(OPTION_MARK_FOLDER);
        case OPTION_ADD_IMAGE:
            return true;
        case OPTION_DELETE_MARK:
            return true;
    	}
        return false;
    }

    @Override
    public BaseActivity.OptionItem getOptionItem(int id) {
    	// Only the four ids of this screen are built here; any other id goes to the base class
    	// unchanged.
    	switch (id) {
		case OPTION_MARK_FOLDER:
		case OPTION_ELEMENT_MARKS:
		case OPTION_ADD_IMAGE:
		case OPTION_DELETE_MARK: {
            boolean enabled = isOptionEnabled(id);
            boolean hidden = isOptionHidden(id);
            // The icon spec strings are passed through to createOptionItem as given. An id with no
            // match keeps a null icon.
            String icon = null;
            switch (id) {
            case OPTION_MARK_FOLDER:
                icon = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
                break;
            case OPTION_ELEMENT_MARKS:
                icon = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
                break;
            case OPTION_ADD_IMAGE:
                icon = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
                break;
            case OPTION_DELETE_MARK:
                icon = "@drawable;vmg_empty_scale=2f;vmg_app_close";
                break;
            default:
                break;
            }
            // Enabled, alternate and checked states are all worked out from visibility as
            // described above, so a change in what the controller reports as visible changes all
            // three at once.
            return createOptionItem(id, enabled, isAlternateOptionVisible(id), isFolderOptionChecked(id), hidden ? "vmg_menu_tick" : icon, null, false, false, false, true);
        }
        }
    	return super.getOptionItem(id);
    }
    
    @Override
    public boolean processOptionClick(int id) {
    	// The controller gets the click first; the base class sees it only if the controller
    	// returns false, for example for an id the controller does not handle.
    	boolean processed = false;
        if (markController != null) {
            processed = markController.onMenuItemSelected(id);
        } else {
            DebugLog.logMissing("markRepresentationController", "processOptionClick");
        }
        if (!processed) {
            processed = super.processOptionClick(id);
        }
    	return processed;
    }
    
    /**
     * Lets the controller's change listener reach the platform back behavior directly. Calling
     * onBackPressed here would go through this class's override and back into the controller.
     */
    public void callBaseOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onKeyboardHiding(int keyboardHeight) {
        super.onKeyboardHiding(keyboardHeight);
        if (markController != null) {
            markController.onPanelStateChanged(keyboardHeight);
        } else {
            DebugLog.logMissing("markRepresentationController", "beforeKeyboardHide");
        }
    }

    @Override
    public void onKeyboardShowing(int keyboardHeight) {
        super.onKeyboardShowing(keyboardHeight);
        if (markController != null) {
            markController.onPanelStateChanged(keyboardHeight);
        } else {
            DebugLog.logMissing("markRepresentationController", "beforeKeyboardShow");
        }
    }

    @Override
    public boolean handleRunnable(final Runnable runnable) {
        if (markController != null) {
            // Both paths defer to the base class, so the controller has no effect on runnable
            // handling.
            return super.handleRunnable(runnable);
        }
        return super.handleRunnable(runnable);
    }

    @Override
    public String getElementLink(final DebugLog.IdPair avatarKey) {
        if (markController != null) {
            return markController.getAttachmentsFor(avatarKey);
        } else {
            DebugLog.logMissing("markRepresentationController", "getInfoForRVSID");
        }
        return "";
    }


    @Override
    public String getOptionCaption(final int option) {
        // A non-null title from the controller overrides the base caption; null means the
        // controller has no caption for this option.
        if (markController != null) {
            String result = markController.getMenuTitle(option);
            if (result != null) {
                return result;
            }
        } else {
            DebugLog.logMissing("markRepresentationController", "getOptionCaptionById");
        }
        return super.getOptionCaption(option);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; the controller is asked only when the base class
        // did not consume it, and false is returned when neither did.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (markController != null) {
            return markController.handleMessage(msg);
        } else {
            DebugLog.logMissing("markRepresentationController", "handleMessage");
        }
        return false;
    }

	@Override
    public boolean isOptionVisible(final int option) {
        // The controller can only add visibility: true from the controller is returned directly,
        // while false falls back to the base class's answer. For example, an option the controller
        // reports false for is still visible if the base class says so.
        if (markController != null) {
            boolean result = markController.isMenuEnabled(option);
            return !result ? super.isOptionVisible(option) : result;
        } else {
            DebugLog.logMissing("markRepresentationController", "isOptionVisible");
        }
        return super.isOptionVisible(option);
    }

    @Override
     public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The base class processes the result before the controller sees it.
        super.onActivityResult(requestCode, resultCode, data);
        if (markController != null) {
            markController.onActivityResult(requestCode, resultCode, data);
        } else {
            DebugLog.logMissing("markRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onBackIconClick() {
        // The back icon in the action bar saves through the controller instead of simply leaving
        // the screen.
        if (markController != null) {
            markController.onSave();
        } else {
            DebugLog.logMissing("markRepresentationController", "onBackIconClick");
        }
    }

    @Override
    public void onBackPressed() {
        // The platform back is not called here; the controller decides, and it leaves the screen
        // through changeListener and callBaseOnBackPressed.
        if (markController != null) {
            markController.onBackPressed();
        } else {
            DebugLog.logMissing("markRepresentationController", "onBackPressed");
        }
    }

    @Override
    public void onClick(final View v) {
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (markController != null) {
            markController.onConfigurationChanged(newConfig);
        } else {
            DebugLog.logMissing("markRepresentationController", "onConfigurationChanged");
        }
    }

    /**
     * Submitting search text opens GlobalSearchActivity with search type 3 and the text; null text
     * is sent as an empty string.
     */
    private MarkEditView.TextListener textListener = new MarkEditView.TextListener() {
        @Override
        public void onSubmit(final String searchText) {
            final Intent searchControllerIntent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
            // Normalizes null so the extra is never null and the log message below does not read
            // "null".
            final String newSearchText = StringUtils.orDefault(searchText, "");
            BundleUtils.putInt(searchControllerIntent, "global_search_type", 3);
            BundleUtils.putString(searchControllerIntent, "global_search_string", newSearchText);
            startActivityLogged(MarkEditActivity.this, searchControllerIntent, "mea:goto global_search from mark_edit t=" + newSearchText);
        }
    };

    /**
     * Sends the controller's favorite change to the activity's own onFavoriteChanged with the same
     * four arguments.
     */
    private MarkEditView.FavoriteListener favoriteListener = new MarkEditView.FavoriteListener() {
        @Override
        public void onFavoriteChanged(int numId, int flag, int position, long elementHash) {
            MarkEditActivity.this.onFavoriteChanged(numId, flag, position, elementHash);
        }
    };

    /**
     * Any reminder change closes the screen straight away.
     */
    private MarkEditView.ReminderListener reminderListener = new MarkEditView.ReminderListener() {
        @Override
        public void onReminderChanged() {
            finish();
        }
    };

    /**
     * The controller signals that it is done; this runs the platform back behavior, skipping the
     * onBackPressed override.
     */
    private MarkEditView.ChangeListener changeListener = new MarkEditView.ChangeListener() {
        @Override
        public void onChanged() {
            callBaseOnBackPressed();
        }
    };

    private MarkEditView.ModifyListener modifyListener = new MarkEditView.ModifyListener() {
        @Override
        public void onModified (int incrementId) {
            // Only positive increment ids set a result. For 0 or a negative id, any result set
            // earlier stays as it was.
            if (incrementId > 0) {
                AppLog.debug("MARKINCRID", "setModifyResult");
                Intent intent = new Intent();
                // The caller receives the modified mark's increment id under
                // "mark_edit_increment_id_param" along with RESULT_OK.
                BundleUtils.putInt(intent, "mark_edit_increment_id_param", incrementId);
                MarkEditActivity.this.setResult(Activity.RESULT_OK, intent);
            }
        }
    };
    
    /**
     * Gives the controller the current screen size on each call instead of a size captured once.
     */
    private SizeProvider sizeProvider = new SizeProvider() {
        @Override
        public Point getSize() {
            return getScreenSize();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept because several views below are looked up on it directly
        // rather than through findViewById on the activity.
        View actionBarContent = getInflater(this).inflate(R.layout.activity_mark_edit_layout, null);
        setContentView(actionBarContent);


        LinearLayout llFlag = (LinearLayout) findViewById(R.id.activityMarkEditMarkFlagLayout);
        ImageView ivFlagColor = (ImageView) findViewById(R.id.activityMarkEditMarkFlagColor);
        TextView tvFlagText = (TextView) findViewById(R.id.activityMarkEditMarkFlagText);
        ImageView ivFlagDropdown = (ImageView) findViewById(R.id.activityMarkEditMarkFlagDropdownImg);

        LinearLayout llReminder = (LinearLayout) findViewById(R.id.activityMarkEditMarkReminderLayout);
        ImageView ivReminder = (ImageView) findViewById(R.id.activityMarkEditMarkReminder);
        TextView tvReminderText = (TextView) findViewById(R.id.activityMarkEditMarkReminderText);
        ImageView ivReminderDropdown = (ImageView) findViewById(R.id.activityMarkEditMarkReminderDropdownImg);

        EditTextWithKeyPrelistener etTextContent = (EditTextWithKeyPrelistener) findViewById(R.id.activityMarkEditMarkText);

        LinearLayout llMarkSearch = (LinearLayout) findViewById(R.id.activityMarkEditMarkSearchLayout);
        ImageView ivMarkSearchImg = (ImageView) findViewById(R.id.activityMarkEditMarkSearchImg);

        LinearLayout llSearch = (LinearLayout) findViewById(R.id.markEditSearchLayout);
        ImageView ivSearchBtnDefault = (ImageView) findViewById(R.id.markEditSearchBtnDefault);
        LinearLayout llSearchNavigation = (LinearLayout) findViewById(R.id.markEditSearchNavigationLayout);
        ImageView ivSearchNavigationPefBtn = (ImageView) findViewById(R.id.markEditSearchNavigationPrevBtn);
        ImageView ivSearchNavigationNextBtn = (ImageView) findViewById(R.id.markEditSearchNavigationNextBtn);
        TextView tvSearchNavigation = (TextView) findViewById(R.id.markEditSearchNavigationText);
        LinearLayout llSearchClose = (LinearLayout) findViewById(R.id.markEditSearchCloseLay);
        ImageView ivSearchClose = (ImageView) findViewById(R.id.markEditSearchClose);
        EditText etSearchText = (EditText) findViewById(R.id.markEditSearchText);
        ImageView ivSearchBtn = (ImageView) findViewById(R.id.markEditSearchBtn);

        ScrollView svMarkText = (ScrollView) findViewById(R.id.activityMarkEditScrollView);

        LinearLayout llAlarmCancel = (LinearLayout) findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        ImageView ivAlarmImg = (ImageView) findViewById(R.id.activityMarkEditMarkAlarmImg);
        TextView tvAlarmProlongBtn = (TextView) findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
        TextView tvAlarmCancelBtn = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);

        ScrollView svAttachments = (ScrollView) findViewById(R.id.activityMarkEditAttachmentsScrollView);
        FlowLayout llAttachments = (FlowLayout) findViewById(R.id.activityMarkEditAttachmentsLayout);
        LinearLayout llAddAttachmentBtnLayout = (LinearLayout) findViewById(R.id.activityMarkEditAddImgLayout);
        TextView tvAddAttachmentBtn = (TextView) findViewById(R.id.activityMarkEditAddImgBtn);
        TextView tvAlarmCaption = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCaption);

        Button btnSave = (Button) findViewById(R.id.activityMarkEditBtnSave);
        Button btnDelete = (Button) findViewById(R.id.activityMarkEditBtnDelete);
        Button btnCancel = (Button) findViewById(R.id.activityMarkEditBtnCancel);

        LinearLayout llMarkEditButtons = (LinearLayout) findViewById(R.id.activityMarkEditBtnLayout);
        RelativeLayout rlTextLayout = (RelativeLayout) actionBarContent.findViewById(R.id.activityMarkEditTextLayout);

        Spinner spineerFlag = (Spinner) actionBarContent.findViewById(R.id.activityMarkEditFlagSpinner);
        Spinner spineerAlarm = (Spinner) actionBarContent.findViewById(R.id.activityMarkEditAlarmSpinner);

        LinearLayout llMarkEditFavoriteLayout = (LinearLayout) actionBarContent.findViewById(R.id.activityMarkEditFavoriteLayout);
        ImageView ivMarkEditFavoriteImg = (ImageView) actionBarContent.findViewById(R.id.activityMarkEditFavoriteImg);

        LinearLayout llMarkEditGoToMessageLayout = (LinearLayout) actionBarContent.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
        TextView tvMarkEditGoToMessageBtn = (TextView) actionBarContent.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);

        // Resets the fields before reading, so a missing bundle leaves the defaults rather than
        // values left over from an earlier instance. markDateModify is not reset here and keeps
        // its field default unless the bundle holds it.
        markIncrementId = -1;
        markSerId = -1;
        markNumId = -1;
        markElementSubId = -1;
        markElementMainId = -1;
        markFolderId = -1;
        markFlag = 0;
        markReminder = 0;
        markPeriodicReminder = null;
        markText = "";
        // Every value below falls back to its default when its key is absent, and
        // markPeriodicReminder becomes an empty string rather than null whenever a bundle is
        // present.
        Bundle readBundle = getParams(savedInstanceState);
        String markSearchText = "";
        if (readBundle != null) {
            markIncrementId = BundleUtils.getInt(readBundle, "mark_increment_id", -1);
            markSerId = BundleUtils.getInt(readBundle, "mark_ser_id", -1);
            markNumId = BundleUtils.getInt(readBundle, "mark_num_id", -1);

            // The element is stored as one string key and split into a main and a sub id here.
            // saveState puts them back together with formatElementKey.
            DebugLog.IdPair elementAvatarKey = AttachmentBase.parseElementKey(BundleUtils.getString(readBundle, "bundle_param_element", ""));
            markElementMainId = elementAvatarKey.first;
            markElementSubId = elementAvatarKey.second;

            markFlag = BundleUtils.getInt(readBundle, "mark_flag", 0);
            markReminder = BundleUtils.getInt(readBundle, "mark_reminder", 0);
            markDateModify =
                    BundleUtils.getInt(readBundle, "mark_date_modify", 0);
            markText = BundleUtils.getString(readBundle, "mark_text", "");
            markFolderId = BundleUtils.getInt(readBundle, "mark_folder_id", -1);
            markSearchText = BundleUtils.getString(readBundle, BUNDLE_PARAM_MARK_SEARCH_TEXT, "");
            markPeriodicReminder = BundleUtils.getString(readBundle, "mark_periodic_reminder", "");
        }

        // The constructor takes local copies of the fields, so later changes to the fields do not
        // reach the controller.
        int incrementId = markIncrementId;
        int serId = markSerId;
        int numId = markNumId;
        int elementSubId = markElementSubId;
        int elementMainId = markElementMainId;
        int flag = markFlag;
        int reminder = markReminder;
        String periodicReminder = markPeriodicReminder;
        int dateModify = markDateModify;
        String text = markText;
        int folderId = markFolderId;
        markController =
                new MarkEditView (this, incrementId, serId, numId, elementSubId, elementMainId, flag, reminder, periodicReminder, dateModify, text, folderId, textListener, favoriteListener, reminderListener, changeListener, modifyListener, sizeProvider);
        // Order matters: the controller is created, its editor is closed, views are bound and only
        // then is the search started, since startSearch presumably works on the bound views.
        markController.closeEditor(false);
        markController.bindViews(llFlag, ivFlagColor, tvFlagText, ivFlagDropdown, llReminder, ivReminder, tvReminderText, ivReminderDropdown, etTextContent, svMarkText, btnSave, btnDelete, btnCancel, llAlarmCancel, ivAlarmImg, tvAlarmCaption, tvAlarmProlongBtn, tvAlarmCancelBtn, svAttachments, llAttachments, llAddAttachmentBtnLayout, spineerAlarm, spineerFlag, rlTextLayout, etSearchText, llSearch, ivSearchBtnDefault, llSearchNavigation, ivSearchNavigationPefBtn, ivSearchNavigationNextBtn, tvSearchNavigation, llSearchClose, ivSearchClose, llMarkSearch, ivMarkSearchImg, ivSearchBtn, tvAddAttachmentBtn, llMarkEditButtons, llMarkEditFavoriteLayout, ivMarkEditFavoriteImg, llMarkEditGoToMessageLayout, tvMarkEditGoToMessageBtn);
        // An empty search text comes from the default above when the bundle has none.
        markController.startSearch(markSearchText);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
    	super.onPause();
       
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Permission results go only to the controller; when it is null they are logged and
        // dropped.
        if (markController != null) {
            markController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            DebugLog.logMissing("markRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller resumes only after the base class has resumed.
        if (markController != null) {
            markController.onResume();
        } else {
            DebugLog.logMissing("markRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start scrolls the mark back to the top.
        if (markController != null) {
            markController.scrollToTop();
        } else {
            DebugLog.logMissing("markRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(final boolean isHasFocus) {
        // Window focus is passed on as the controller's visibility state.
        super.onWindowFocusChanged(isHasFocus);
        if (markController != null) {
            markController.onVisibleChanged(isHasFocus);
        } else {
            DebugLog.logMissing("markRepresentationController", "onWindowFocusChanged");
        }
    }


    /**
     * Used by onCreate to read the initial search text.
     */
    private static final String BUNDLE_PARAM_MARK_SEARCH_TEXT = "mark_search_text";

    @Override
    public void saveState (final Bundle outState) {
        // A null bundle is ignored, so nothing is saved.
        if (outState == null) {
            return;
        }

        // Each key written here is read back by onCreate under the same name. Any exception is
        // swallowed, so the bundle may hold only the keys written before the failure.
        try {
            BundleUtils.putInt(outState, "mark_increment_id", markIncrementId);
            BundleUtils.putInt(outState, "mark_ser_id", markSerId);
            BundleUtils.putInt(outState, "mark_num_id", markNumId);
            BundleUtils.putString(outState, "bundle_param_element", AttachmentBase.formatElementKey(markElementMainId, markElementSubId));
            BundleUtils.putInt(outState, "mark_flag", markFlag);
            BundleUtils.putInt(outState, "mark_reminder", markReminder);
            // Null text values are stored as empty strings, so onCreate reads back "" rather than
            // null.
            BundleUtils.putString(outState, "mark_periodic_reminder", StringUtils.orDefault(markPeriodicReminder, ""));
            BundleUtils.putInt(outState, "mark_date_modify", markDateModify);
            BundleUtils.putString(outState, "mark_text", StringUtils.orDefault(markText, ""));
            BundleUtils.putInt(outState, "mark_folder_id", markFolderId);
        } catch (Exception ignored) {

        }
    }
    
    @Override
    public String describeState() { 
    	// Gives a one-line state summary; for example, main id 3 and sub id 7 appear as
    	// "markEl=3:7".
    	return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", markIncrementId, markSerId, markNumId, markElementMainId, markElementSubId, markFolderId);
    
    }
    
    
}
