/*
 * Builds a dialog that either deletes a contact from its group or moves it to another group,
 * chosen from a spinner of existing groups or typed as a new group name. loadGroups fills the
 * static groups list, and the spinner adapter mirrors it as strings, so spinner positions are
 * indices into groups. The index helpers turn a contact or name into such a position for
 * preselection. The result goes to MoveFromContactsListener.onGroupChosen with code 0 for delete,
 * 1 or -1 for a move, and -1 with nulls for cancel. A shared answered flag stops the dismiss
 * handler from reporting a second time.
 */
package app.contacts.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import contacts.AttachmentBase;
import app.contacts.data.ContactListProvider;
import contacts.ContactRepository;
import text.StringUtils;
import app.panels.ScreenMetrics;
import helpers.DialogFactory;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

public class MoveFromContactsDialog {

	/**
	 * The one dialog open at a time; it is reset at the start of each show and cleared on close or
	 * dismiss.
	 */
	private static Dialog currentDialog = null;
	private static boolean groupSpinnerOpened = false;
	/**
	 * Reset to false on each show; the item-selected listener uses it to ignore its first
	 * callback.
	 */
	private static boolean spinnerInitialized = false;
	/**
	 * Unscaled base text size; it is used only for the caption.
	 */
	private static float textSize;
    /**
     * Sorted groups, with a null hint at index 0 whenever the list is not empty; the spinner
     * adapter and the OK handler index into it.
     */
    private static ArrayList<AttachmentBase.ContactGroupItem> groups = new ArrayList<>();

	/**
	 * Rebuilds groups from provider -1 and skips null, deleted and system entries. Each kept entry
	 * is cast to ContactGroupItem. Entries whose type is 1 get a fixed display name before they
	 * are added.
	 */
	public static void loadGroups(){
		groups.clear();
		ContactListProvider provider = ContactRepository.getProvider(-1);
		ArrayList<AttachmentBase> entries = new ArrayList<>();
		provider.collectEntries(entries);

		Iterator<AttachmentBase> iter = entries.iterator();
		if(iter!=null){
			while (iter.hasNext()) {
				AttachmentBase item = iter.next();
				if (item != null) {
					if (!item.isDeleted() && !item.isSystem()) {
						if (item.getType() == 1) {
							item.setDisplayName("Прочие контакты");
						}
						groups.add((AttachmentBase.ContactGroupItem) item);
					}
				}
			}
		}
        // The sort runs before the null hint is inserted, so the comparator never sees null.
        Collections.sort(groups, AttachmentBase.nameComparator());
		int groupsSize = groups.size();
		// With no groups, no hint slot is added and the list stays empty.
		if(groupsSize > 0) {
			// position 0 holds the "choose group" hint
			groups.add(0, null);
		}
	}

	/**
	 * Returns 0 for a null contact or an empty list, -1 when nothing matches, and otherwise the
	 * first index whose linked entry equals the contact or whose display name equals the
	 * contact's. For example, with [null, A, B] and a contact named B it returns 2.
	 */
	public static int findContactIndex(AttachmentBase contact){
		int index = -1;
		if(contact==null){
			return 0;
		}
		if(groups.size()==0){
			return 0;
		}
		for(int i=0; i<groups.size(); i++){
			AttachmentBase ai = groups.get(i);
            // Index 0 is the null hint and is skipped here.
            if(ai != null && (ai instanceof AttachmentBase.ContactGroupItem)) {
				AttachmentBase.ContactGroupItem item = (AttachmentBase.ContactGroupItem)ai;
				// Because && binds tighter than ||, a name match alone is enough even when
				// linkedEntry is null.
				if (item.linkedEntry != null && item.linkedEntry.equals(contact) || item.getDisplayName().equals(contact.getDisplayName())) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

    /**
     * Same lookup as findContactIndex but matches by display name only; 0 for null or empty, -1
     * when not found.
     */
    public static int findGroupIndex(String groupName){
        int index = -1;
        if(groupName==null){
            return 0;
        }
        if(groups.size()==0){
            return 0;
        }
        for(int i=0; i<groups.size(); i++){
            AttachmentBase ai = groups.get(i);
            if(ai != null && (ai instanceof AttachmentBase.ContactGroupItem)) {
                AttachmentBase.ContactGroupItem item = (AttachmentBase.ContactGroupItem)ai;
                if (item.getDisplayName().equals(groupName)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Measures src with UNSPECIFIED specs to get its natural height, then gives that height to the
     * edit field and both radio buttons so the rows line up. It does nothing if any of the views
     * is null.
     */
    public static void syncViewHeights(LinearLayout src, EditText target, RadioButton target1, RadioButton target2){
        if(src!=null && target!=null && target1!=null && target2!=null){
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            src.measure(widthMeasureSpec, heightMeasureSpec);
            int height = src.getMeasuredHeight();
            target2.setHeight(height);
            target1.setHeight(height);
            target.setHeight(height);
        }
    }

	/**
	 * Cursor, focus and clickability are switched together. The field is turned off after a list
	 * pick and back on when it is touched or clicked.
	 */
	public static void setEditTextActive(EditText aEditText, boolean active) {
		if (aEditText == null) {
			return;
		}
		aEditText.setCursorVisible(active);
		aEditText.setFocusable(active);
		aEditText.setFocusableInTouchMode(active);
		aEditText.setClickable(active);
	}

    public static void showMoveFromContactsDialog(final BaseActivity activity,
												  final int currentGroupId,
                                                  final AttachmentBase currentContact,
												  final AttachmentBase nextGroup,
												  final MoveFromContactsListener listener) {
		// Closes any earlier dialog and resets the spinner flags, so state from a previous show
		// never carries over.
		BaseActivity.dismissDialog(currentDialog);
		currentDialog = null;
		groupSpinnerOpened = false;
		spinnerInitialized = false;

		LayoutInflater inflater = BaseActivity.getInflater(activity);
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.move_from_contacts_dialog_layout, null);
		currentDialog = DialogFactory.createDialog(activity, view);
		currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		textSize = ScreenMetrics.getBaseTextSize();
		// A scaled size for the dropdown rows and the name field, separate from the unscaled
		// caption size.
		final int dialogSize = ViewUtils.scaleTextSize((int)textSize);

		LinearLayout dialogTopPart = (LinearLayout)view.findViewById(R.id.moveFromContactsDialogTopPart);
		NinePatchDrawable ninePatchDrawableForTopPart = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top);
		DrawableUtils.setBackground(dialogTopPart, ninePatchDrawableForTopPart);

		int addPaddingBottom = ViewUtils.dpToPx(15.0F, activity);
        LinearLayout captionLayout = (LinearLayout)view.findViewById(R.id.moveFromContactsDialogCaptionLayout);
		NinePatchDrawable ninePatchDrawableForCaptionLayout = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
        DrawableUtils.setBackground(captionLayout, ninePatchDrawableForCaptionLayout);
        captionLayout.setPadding(0, 0, 0, addPaddingBottom);

		int addPading = ViewUtils.dpToPx(10.0F, activity);
		LinearLayout dialogMiddlePart = (LinearLayout)view.findViewById(R.id.moveFromContactsDialogMiddlePart);
		NinePatchDrawable ninePatchDrawableForMiddlePart = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
		DrawableUtils.setBackground(dialogMiddlePart, ninePatchDrawableForMiddlePart);
		dialogMiddlePart.setPadding(addPading, 0, addPading, 0);

		LinearLayout dialogBottomPart = (LinearLayout)view.findViewById(R.id.moveFromContactsDialogBottomPart);
		NinePatchDrawable ninePatchDrawableForBottomPart = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
		DrawableUtils.setBackground(dialogBottomPart, ninePatchDrawableForBottomPart);

		TextView captionTextView = (TextView)view.findViewById(R.id.moveFromContactsDialogCaptionText);
		ViewUtils.applyTypeface(captionTextView);
        ViewUtils.setTextSize(captionTextView, textSize);

		// Must run before groupNames is built and before the index helpers, since both read
		// groups.
		loadGroups();

		ArrayList<String> groupNames = new ArrayList<>();
		for(int i=0; i<groups.size(); i++){
			AttachmentBase ai = groups.get(i);
			String groupName = ai==null ? "" : ai.getDisplayName();
			groupNames.add(groupName);
		}
		// When there are no groups, the only spinner entry is the hint text, and the later
		// selection keeps position 0.
		boolean notInner = false;
		if(groups.size()==0){
			groupNames.add("Выберите группу");
			notInner = true;
		}

		final int dropdownHeight = ViewUtils.dpToPx(5.0F, activity);

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				activity,
				android.R.layout.simple_spinner_item,
				groupNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v;
				// Position 0 is turned into a hidden zero-height view, so the hint cannot be
				// picked from the open list.
				boolean isDisabled = position == 0;
				if(isDisabled){
					TextView dummy = new TextView(getContext());
					dummy.setVisibility(View.GONE);
					dummy.setHeight(0);
					v = dummy;
					v.setVisibility(View.GONE);
				}else {
					// Passing null instead of convertView builds a fresh row, so the hidden
					// placeholder made for position 0 is never reused for a real entry.
					v = super.getDropDownView(position, null, parent);

					TextView dropdownTextView = (TextView)v;
					v.setBackgroundColor(Color.WHITE);
					ViewUtils.applyTypeface(dropdownTextView);
					dropdownTextView.setPadding(dropdownHeight, dropdownHeight, dropdownTextView.getPaddingRight(), dropdownHeight);
					ViewUtils.setTextSize(dropdownTextView, dialogSize);
				}

				return v;
			}

			// Styles the closed spinner; at position 0 it replaces the empty string with the hint
			// text, shown in the grey colour.
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				if(v==null){
					return convertView;
				}
				TextView spinnerTextView = (TextView)v;
				v.setBackgroundColor(Color.WHITE);
				ViewUtils.applyTypeface(spinnerTextView);
				spinnerTextView.setPadding(dropdownHeight, dropdownHeight, spinnerTextView.getPaddingRight(), dropdownHeight);
				ViewUtils.setTextSize(spinnerTextView, dialogSize);
				boolean isDisabled = position==0;
				String gray = "#60000000";
				String black = "#000000";
				String usingColor = isDisabled ? gray : black;
				if(isDisabled){
					spinnerTextView.setText("Выберите группу");
				}
				spinnerTextView.setTextColor(Color.parseColor(usingColor));

				return spinnerTextView;
			}
		};

		final LinearLayout chooseGroupLayout = (LinearLayout)view.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
		// Hidden at first because delete is the default choice; the radio listener below shows it
		// when move is checked.
		chooseGroupLayout.setVisibility(View.GONE);

		final RadioButton fromListRadio = (RadioButton)view.findViewById(R.id.moveFromContactsDialogRbFromList);
		final RadioButton newGroupRadio = (RadioButton)view.findViewById(R.id.moveFromContactsDialogRbOther);
		newGroupRadio.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));
		final RadioButton deleteRadio = (RadioButton)view.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
		deleteRadio.setChecked(true);
		final RadioButton moveRadio = (RadioButton)view.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);
		View.OnClickListener radioClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean showChoose = deleteRadio!=null && deleteRadio.isChecked();
				chooseGroupLayout.setVisibility(showChoose ? View.GONE : View.VISIBLE);
			}
		};
		deleteRadio.setOnClickListener(radioClickListener);
		moveRadio.setOnClickListener(radioClickListener);

		final EditText groupNameEdit = (EditText)view.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
		ViewUtils.applyTypeface(groupNameEdit);
        ViewUtils.setTextSize(groupNameEdit, dialogSize);

		groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the name field also switches the source to a new group. Returning false
				// lets normal touch handling give the field focus and a cursor.
				if (newGroupRadio!=null && !newGroupRadio.isChecked()) {
					newGroupRadio.setChecked(true);
				}
				setEditTextActive(groupNameEdit, true);
				return false;
			}
		});
		groupNameEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditTextActive(groupNameEdit, true);
			}
		});

		final Spinner groupSpinner = (Spinner)view.findViewById(R.id.moveFromContactsDialogGroupSpinner);

		final MoveFromContactsListener listenerLocal = listener;
		// A one-element array so the anonymous handlers can share and change it. Cancel, OK and
		// dismiss each set it to true.
		final boolean[] answered = {false};

		View.OnClickListener onClose = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listenerLocal!=null){
					// Cancel reports -1 itself and sets answered before dismissing, so the dismiss
					// handler does not report again.
					listenerLocal.onGroupChosen(-1, null, null);
				}
				answered[0] = true;
				if (groupNameEdit!=null){
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
				BaseActivity.dismissDialog(currentDialog);
				currentDialog = null;
			}
		};

		((ImageButton)view.findViewById(R.id.moveFromContactsDialogBtnCancel)).setOnClickListener(onClose);
		((ImageButton)view.findViewById(R.id.moveFromContactsDialogCaptionBtnClose)).setOnClickListener(onClose);

		LinearLayout spinnerLayout = (LinearLayout)view.findViewById(R.id.moveFromContactsDialogSpinnerLayout);
		groupSpinner.setAdapter(spinnerAdapter);
		// Both the dropdown image and the surrounding layout open the spinner popup, so the whole
		// row acts as the control.
		View.OnClickListener spinClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(groupSpinner!=null){
					groupSpinner.performClick();
					groupSpinnerOpened = true;
				}
			}
		};
		ImageView dropdownImage = (ImageView)view.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
		if(dropdownImage!=null) {
			dropdownImage.setOnClickListener(spinClick);
		}
		if(spinnerLayout!=null) {
			spinnerLayout.setOnClickListener(spinClick);
		}

		// Preselection order: first nextGroup if it is in the list, then the current contact when
		// currentGroupId is at least 0, and otherwise the default group name. For example, with
		// nextGroup null and currentGroupId -1, the index comes from findGroupIndex on the default
		// name, which is 0 for an empty list.
		boolean groupFound = false;
		int currItemIndex = -1;
		String groupNameNew = null;
		if (nextGroup!=null) {
			currItemIndex = findContactIndex(nextGroup);
			groupFound = currItemIndex>=0;
		}
		if(!groupFound && currentGroupId>=0 && currentContact!=null){
			groupNameNew = currentContact.getDisplayName();
			currItemIndex = findContactIndex(currentContact);
		}
		if(currItemIndex<0 && groupNameNew==null){
			currItemIndex = findGroupIndex("Мои контакты");
			groupNameNew = "Мои контакты";
		}
		int index = 0;
		// With groups present the spinner is set to currItemIndex and then to 1. The final
		// selection is made again after the listeners are installed.
		if(!notInner) {
			groupSpinner.setSelection(currItemIndex);
			index = 1;
		}
		groupSpinner.setSelection(index);

		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignores the first callback after the listener is attached, so the preselection
				// does not switch the radio or hide the keyboard.
				if (!spinnerInitialized) {
					spinnerInitialized = true;
					return;
				}
				if (position >= 0) {
					// A real pick from the list switches to the from-list option and turns off the
					// name field.
					if (fromListRadio!=null && !fromListRadio.isChecked()) {
						fromListRadio.setChecked(true);
					}
					if(groupNameEdit!=null){
						BaseActivity.hideKeyboard(activity, groupNameEdit);
						setEditTextActive(groupNameEdit, false);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// A positive index means a real list group was found. Checking the radio and focusing the
		// spinner are posted so they run after the current layout pass.
		if(currItemIndex>0){
			fromListRadio.post(new Runnable(){
				@Override
				public void run() {
					if(fromListRadio!=null){
						fromListRadio.setChecked(true);
					}
					if(groupSpinner!=null){
						groupSpinner.requestFocus();
					}
				}
			});
		}else{
			// No list group was found, so the field is filled with the fallback name unless it
			// already matches a list entry. The cursor is placed at the end, and checking the
			// new-group radio is posted.
			if (groupNameNew != null && !groupNames.contains(groupNameNew)) {
				groupNameEdit.setText(groupNameNew);
			}else{
				groupNameEdit.setText("Мои контакты");
			}
			Editable text = groupNameEdit.getText();
			int textLength = text.length();
			groupNameEdit.setSelection(textLength);

			newGroupRadio.post(new Runnable(){
				@Override
				public void run() {
					newGroupRadio.setChecked(true);
				}
			});
		}

		((ImageButton)view.findViewById(R.id.moveFromContactsDialogBtnOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete reports 0 to the listener; then, as after a move, the code below closes
				// the dialog.
				if(deleteRadio.isChecked()){
					if(listenerLocal!=null) {
						listenerLocal.onGroupChosen(0, null, null);
					}
				}else if(moveRadio.isChecked()) {
					int arg1 = 1;
					String groupName = null;
					AttachmentBase.ContactGroupItem item = null;
					if (fromListRadio != null && fromListRadio.isChecked()) {
						int currItemIndex = groupSpinner.getSelectedItemPosition();
						// Index 0 is the null hint, so nothing has been chosen; a toast appears
						// and the dialog stays open.
						item = currItemIndex > 0 ? (AttachmentBase.ContactGroupItem) groups.get(currItemIndex) : null;
						if (item == null) {
							Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
							return;
						}
					} else
					if (newGroupRadio != null && newGroupRadio.isChecked()) {
						Editable editable = groupNameEdit!=null ? groupNameEdit.getText() : null;
						groupName = editable!=null ? editable.toString() : null;
						if (StringUtils.isEmpty(groupName)) {
							Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
							return;
						}
					}
					// A typed name that matches an existing list entry is rejected, and the dialog
					// stays open.
					if (groupName != null && groupNames.contains(groupName)) {// такое название уже есть
						Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
						return;
					}

					// A list group that already has currentGroupId as a member is rejected.
					if (item!=null && item.containsMember(currentGroupId)) {
						Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
						return;
					}

					// The code is 1 when there is no nextGroup or the choice differs from it by
					// item and by name; otherwise it is -1. For example, picking the list entry
					// equal to nextGroup gives -1. For a list pick groupName is null, so only the
					// item comparison matters.
					boolean chooseOtherGroup = nextGroup==null || (!nextGroup.equals(item) && !nextGroup.getDisplayName().equals(groupName));
					if(chooseOtherGroup){
						arg1 = 1;
					}else{
						arg1 = -1;
					}
					if(listenerLocal!=null) {
						listenerLocal.onGroupChosen(arg1, item, groupName);
					}
				}
				// Reached only after delete or a valid move; setting answered before dismissing
				// stops the dismiss handler from reporting -1 as well.
				answered[0] = true;
				if (groupNameEdit!=null){
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
				BaseActivity.dismissDialog(currentDialog);
				currentDialog = null;
			}
		});

		// Runs for every dismissal, including back press, and reports -1 unless a choice was
		// already reported.
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(listenerLocal!=null && !answered[0]){
					listenerLocal.onGroupChosen(-1, null, null);
				}
				answered[0] = true;
				if (groupNameEdit!=null){
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
				// Clears the static field only if it still refers to this dialog, so a late
				// dismissal of an older dialog cannot drop a newer one.
				if (currentDialog == dialog) {
					currentDialog = null;
				}
			}
		});

        // Heights are matched before the dialog is shown.
        syncViewHeights(spinnerLayout, groupNameEdit, fromListRadio, newGroupRadio);
		if(!notInner) {
			// The final selection is made after the listener is installed; the callback it
			// triggers is the one that spinnerInitialized skips.
			groupSpinner.setSelection(currItemIndex);
		}

		currentDialog.show();
	}

    /**
     * Codes passed to onGroupChosen: 0 for delete, 1 to move to a different group, and -1 either
     * on cancel (with nulls) or when the choice matches nextGroup.
     */
    public interface MoveFromContactsListener {
        public void onGroupChosen(int arg1, AttachmentBase.ContactGroupItem newGroup, String groupName);
    }

}
