/*
 * Shows a modal dialog that lets the user put a contact into an existing contact group picked from
 * a spinner, or into a new group whose name is typed in. loadGroups fills the shared static groups
 * list, and the find methods map a group or name to a spinner position in that list. show builds
 * the dialog, checks the choice when OK is pressed and reports it through ResultListener.onResult.
 * The dialog, the groups list and the spinner flags are static, so only one dialog is live at a
 * time, and each call to show first dismisses the previous one.
 */
package app.contacts.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import contacts.AttachmentBase;
import app.contacts.data.ContactListProvider;
import contacts.ContactRepository;
import app.panels.ScreenMetrics;
import text.StringUtils;
import helpers.DialogFactory;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

public class AddToContactsDialog {

/**
 * The single live dialog, or null; show and the button handlers dismiss it and reset it to null.
 */
private static Dialog dialog = null;
/**
 * Rebuilt by loadGroups(). Index 0 is null as the placeholder when there are groups, which start at 1.
 * The indices line up one to one with the spinner adapter's items.
 */
private static ArrayList<AttachmentBase.ContactGroupItem> groups = new ArrayList<>();
/**
 * Starts false in show; the first spinner selection event sets it to true and is otherwise
 * ignored, and only later events react.
 */
private static boolean skipSpinnerSelection = false;
private static boolean spinnerOpened = false;
/**
 * Base text size read in show; ViewUtils.scaleTextSize derives the smaller size used for the
 * spinner rows, the error text and the edit field.
 */
private static float textSize;

public interface ResultListener {
  /**
   * addedOrMoved is 1 for a cancel or dismiss, or for a move into the contact's current default
   * group, and 0 otherwise; group is set for a list choice and groupName for a typed name, and the
   * other one is null.
   */
  public void onResult (int addedOrMoved, AttachmentBase.ContactGroupItem group, String groupName);
}

/**
 * Rebuilds groups from the provider's entries, keeping only those that are non-null, not deleted
 * and not system, then sorts them by name and puts a null placeholder at index 0 if any remain; an
 * empty result stays empty with no placeholder.
 */
public static void loadGroups(){
  groups.clear();
  ContactListProvider provider = ContactRepository.getProvider(-1);
  ArrayList<AttachmentBase> _items = new ArrayList<>();
  provider.collectEntries(_items);
  Iterator<AttachmentBase> iterator = _items.iterator();
  if (iterator!=null) {
    while (iterator.hasNext()) {
      AttachmentBase folder = iterator.next();
      if (folder!=null && !folder.isDeleted() && !folder.isSystem()) {
        // Entries of type 1 get a fixed display name before sorting, so they sort and display
        // under that name.
        if (folder.getType()==1)
          folder.setDisplayName("Прочие контакты");
        groups.add((AttachmentBase.ContactGroupItem) folder);
      }
    }
  }
  Collections.sort(groups, AttachmentBase.nameComparator());
  // position 0 is the "choose a group" placeholder
  if (groups.size() > 0) groups.add(0, null);
}

/**
 * Returns the first index whose group's linkedEntry equals the argument or whose display name
 * matches it. A null argument or an empty list gives 0, and no match gives -1. Callers treat
 * values of 0 or less as no list selection.
 */
public static int findGroupPosition(AttachmentBase group){
  if (group==null)
    return 0;
  if (groups.size()==0)
    return 0;
  int result = -1;
  for (int i=0;i<groups.size();i++){
    AttachmentBase _group = groups.get(i);
    if (_group==null)
      continue;
    if (!(_group instanceof AttachmentBase.ContactGroupItem))
      continue;
    AttachmentBase.ContactGroupItem contactGroup = (AttachmentBase.ContactGroupItem)_group;
    // Example: with groups [null, Family, Work], a group named Work matches at index 2 by name
    // even when linkedEntry is null.
    if ((contactGroup.linkedEntry!=null && contactGroup.linkedEntry.equals(group)) || contactGroup.getDisplayName().equals(group.getDisplayName())) {
      result = i;
      break;
    }
  }
  return result;
}

/**
 * Same search as findGroupPosition but by display name only: 0 for a null name or an empty list,
 * -1 when no name matches.
 */
public static int findGroupPositionByName(String groupName){
  if (groupName==null)
    return 0;
  if (groups.size()==0)
    return 0;
  int result = -1;
  for (int i=0;i<groups.size();i++){
    AttachmentBase _group = groups.get(i);
    if (_group==null)
      continue;
    if (!(_group instanceof AttachmentBase.ContactGroupItem))
      continue;
    AttachmentBase.ContactGroupItem contactGroup = (AttachmentBase.ContactGroupItem)_group;
    if (contactGroup.getDisplayName().equals(groupName)) {
      result = i;
      break;
    }
  }
  return result;
}

/**
 * Measures the spinner row with unspecified width and height to get its natural height, then gives
 * both radio buttons and the name field that height so the two option rows line up. It does
 * nothing if any view is null.
 */
public static void equalizeHeights(LinearLayout spinnerLayout, EditText groupNameEdit, RadioButton rbFromContacts, RadioButton rbOther){
  if (spinnerLayout==null)
    return;
  if (groupNameEdit==null)
    return;
  if (rbFromContacts==null)
    return;
  if (rbOther==null)
    return;
  int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
  int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
  spinnerLayout.measure(widthSpec, heightSpec);
  int spinnerHeight = spinnerLayout.getMeasuredHeight();
  rbOther.setHeight(spinnerHeight);
  rbFromContacts.setHeight(spinnerHeight);
  groupNameEdit.setHeight(spinnerHeight);
}

/**
 * Turns cursor, focus and clicks on or off together, so a disabled field can't take focus or open
 * the keyboard but still shows its text.
 */
public static void setEditTextEnabled(EditText editText, boolean enabled){
  if (editText==null)
    return;
  editText.setCursorVisible(enabled);
  editText.setFocusable(enabled);
  editText.setFocusableInTouchMode(enabled);
  editText.setClickable(enabled);
}

/**
 * action 0 means add (the add caption, duplicate-name check and default-group preselection), and
 * any other value gets the move caption, while action 1 also drives the addedOrMoved flag. Groups
 * are reloaded on each call, so the spinner reflects the repository at the time the dialog opens.
 */
public static void show(BaseActivity activity, int contactId, AttachmentBase contact,
                        AttachmentBase defaultGroup, ResultListener resultListener, int action){
  final BaseActivity _activity = activity;
  // Dismisses any dialog still open from an earlier call and resets the spinner flags before a new
  // one is built.
  BaseActivity.dismissDialog(dialog);
  dialog = null;
  spinnerOpened = false;
  skipSpinnerSelection = false;
  LayoutInflater inflater = BaseActivity.getInflater(activity);
  RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.add_to_contacts_dialog_layout, null);
  dialog = DialogFactory.createDialog(activity, v);
  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  final ResultListener _resultListener = resultListener;
  int topBottomPadding;
  textSize = ScreenMetrics.getBaseTextSize();
  int scaledTextSize = ViewUtils.scaleTextSize((int)textSize);
  LinearLayout topPart = (LinearLayout)v.findViewById(R.id.addToContactsDialogTopPart);
  NinePatchDrawable topDrawable = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top);
  DrawableUtils.setBackground(topPart, topDrawable);
  topBottomPadding = ViewUtils.dpToPx(15, activity);
  LinearLayout captionLayout = (LinearLayout)v.findViewById(R.id.addToContactsDialogCaptionLayout);
  topDrawable = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
  DrawableUtils.setBackground(captionLayout, topDrawable);
  captionLayout.setPadding(0, 0, 0, topBottomPadding);
  int leftRightPadding = ViewUtils.dpToPx(10, activity);
  LinearLayout middlePart = (LinearLayout)v.findViewById(R.id.addToContactsDialogMiddlePart);
  NinePatchDrawable bottomDrawable = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
  DrawableUtils.setBackground(middlePart, bottomDrawable);
  middlePart.setPadding(leftRightPadding, 0, leftRightPadding, 0);
  LinearLayout bottomPart = (LinearLayout)v.findViewById(R.id.addToContactsDialogBottomPart);
  NinePatchDrawable loginBottomDrawable = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
  DrawableUtils.setBackground(bottomPart, loginBottomDrawable);
  TextView tv = (TextView)v.findViewById(R.id.addToContactsDialogCaptionText);
  ViewUtils.applyTypeface(tv);
  ViewUtils.setTextSize(tv, textSize);
  String caption = "";
  if (action==0)
    caption = "Добавить в группу контактов";
  else
    caption = "Переместить в группу контактов";
  tv.setText(caption);
  // groupNames is built after loadGroups so that each adapter index equals the same index in
  // groups; the null placeholder becomes an empty string.
  loadGroups();
  ArrayList<String> groupNames = new ArrayList<>();
  String item = "";
  for (int i=0;i<groups.size();i++){
    AttachmentBase group = groups.get(i);
    if (group!=null)
      item = group.getDisplayName();
    else
      item = "";
    groupNames.add(item);
  }
  // With no groups there is no placeholder, so one placeholder caption is added and the spinner
  // still has a row to show at position 0.
  boolean emptyGroupsList = false;
  if (groups.size()==0){
    emptyGroupsList = true;
    item = "Выберите группу";
    groupNames.add(item);
  }
  final boolean _emptyGroupsList = emptyGroupsList;
  final int padding = ViewUtils.dpToPx(5, activity);
  final ArrayList<String> _groupNames = groupNames;
  final BaseActivity __activity = activity;
  // The adapter hides position 0 in the drop-down and shows it greyed out with the placeholder
  // caption in the closed spinner, so the placeholder can be shown as the current value but not
  // picked from the list.
  ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupNames) {
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View row = null;
      // A new zero-height view with visibility GONE stands in for the placeholder row; it is built
      // fresh rather than reused from convertView.
      if (position==0) {
        // the placeholder item is hidden in the drop-down list
        TextView emptyRow = new TextView(getContext());
        row = emptyRow;
        row.setVisibility(View.GONE);
        emptyRow.setHeight(0);
        row.setVisibility(View.GONE);
      } else {
        row = super.getDropDownView(position, null, parent);
        TextView tv = (TextView)row;
        row.setBackgroundColor(Color.WHITE);
        ViewUtils.applyTypeface(tv);
        tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
        ViewUtils.setTextSize(tv, scaledTextSize);
      }
      return row;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
      View row = super.getView(position, convertView, parent);
      if (row==null)
        return convertView;
      TextView tv = (TextView)row;
      row.setBackgroundColor(Color.WHITE);
      ViewUtils.applyTypeface(tv);
      tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
      ViewUtils.setTextSize(tv, scaledTextSize);
      String textColor = "";
      // Position 0 is shown as a semi-transparent black placeholder, and every other position is
      // drawn in solid black with its group name.
      boolean selected = (position==0);
      if (selected)
        textColor = "#60000000";
      else
        textColor = "#000000";
      if (selected)
        tv.setText("Выберите группу");
      tv.setTextColor(Color.parseColor(textColor));
      return row;
    }
  };
  final RadioButton rbFromList = (RadioButton)v.findViewById(R.id.addToContactsDialogRbFromList);
  final RadioButton rbOther = (RadioButton)v.findViewById(R.id.addToContactsDialogRbOther);
  final LinearLayout errorLayout = (LinearLayout)v.findViewById(R.id.addToContactsDialogErrorLayout);
  final TextView errorCaption = (TextView)v.findViewById(R.id.addToContactsDialogErrorCaption);
  ViewUtils.applyTypeface(errorCaption);
  ViewUtils.setTextSize(errorCaption, scaledTextSize);
  errorLayout.setVisibility(View.GONE);
  final EditText groupNameEdit = (EditText)v.findViewById(R.id.addToContactsDialogGroupNameEdit);
  ViewUtils.applyTypeface(groupNameEdit);
  ViewUtils.setTextSize(groupNameEdit, scaledTextSize);
  // Touching or clicking the name field switches to the typed-name option, clears any error and
  // re-enables the field that a spinner selection may have disabled; onTouch returns false so the
  // normal touch handling still runs.
  groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (rbOther != null && !rbOther.isChecked()) {
        setErrorMessage(false, errorLayout, errorCaption, "");
        rbOther.setChecked(true);
      }
      setEditTextEnabled(groupNameEdit, true);
      return false;
    }
  });
  groupNameEdit.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (rbOther != null && !rbOther.isChecked()) {
        setErrorMessage(false, errorLayout, errorCaption, "");
        rbOther.setChecked(true);
      }
      setEditTextEnabled(groupNameEdit, true);
    }
  });
  // Any edit to the name clears the shown error message.
  groupNameEdit.addTextChangedListener(new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void afterTextChanged(Editable s) {
      setErrorMessage(false, errorLayout, errorCaption, "");
    }
  });
  final LinearLayout spinnerLayout = (LinearLayout)v.findViewById(R.id.addToContactsDialogSpinnerLayout);
  final Spinner groupSpinner = (Spinner)v.findViewById(R.id.addToContactsDialogGroupSpinner);
  groupSpinner.setAdapter(adapter);
  // Taps on the arrow image or the row around the spinner open the spinner's drop-down through
  // performClick.
  View.OnClickListener spinnerClickListener = new View.OnClickListener(){
    @Override
    public void onClick(View view) {
      if (groupSpinner!=null) {
        groupSpinner.performClick();
        spinnerOpened = true;
      }
    }
  };
  ImageView dropdownImage = (ImageView)v.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
  if (dropdownImage!=null)
    dropdownImage.setOnClickListener(spinnerClickListener);
  if (spinnerLayout!=null)
    spinnerLayout.setOnClickListener(spinnerClickListener);
  // OK button
  ImageButton btnOk = (ImageButton)v.findViewById(R.id.addToContactsDialogBtnOk);
  // Checks the chosen option and either shows an error and keeps the dialog open, or reports the
  // result, hides the keyboard and dismisses the dialog.
  btnOk.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int selectedItemPosition;
      AttachmentBase.ContactGroupItem selectedGroup = null;
      String groupName = null;
      if (rbFromList!=null && rbFromList.isChecked()){
        selectedItemPosition = groupSpinner.getSelectedItemPosition();
        // Position 0 is the placeholder, so only positions above 0 are looked up; if it stays
        // null, the must-choose-a-group error is shown.
        if (selectedItemPosition > 0)
          selectedGroup = groups.get(selectedItemPosition);
        if (selectedGroup == null) {
          setErrorMessage(true, errorLayout, errorCaption, "Необходимо выбрать группу");
          return;
        }
        groupName = null;
      } else if (rbOther!=null && rbOther.isChecked()){
        groupName = null;
        if (groupNameEdit!=null)
          groupName = groupNameEdit.getText().toString();
        if (StringUtils.isBlank(groupName)){
          setErrorMessage(true, errorLayout, errorCaption, "Необходимо ввести название группы");
          return;
        } else
          selectedGroup = null;
      }
      // When adding, a typed name equal to any existing group name in the spinner is rejected as
      // already taken.
      if (action==0 && groupName!=null && groupName.length()>0 && _groupNames.contains(groupName)) {
        setErrorMessage(true, errorLayout, errorCaption, "Это название уже занято");
        return;
      }
      // A list choice is rejected if the group already holds contactId.
      if (selectedGroup!=null && selectedGroup.containsMember(contactId)){
        setErrorMessage(true, errorLayout, errorCaption, "Пользователь уже в группе");
        return;
      }
      boolean addedOrMoved = false;
      // Example: moving with action 1 when defaultGroup is the selected group, or has the typed
      // name, reports 1; any other target reports 0.
      if (action==1 && defaultGroup!=null && (defaultGroup.equals(selectedGroup) || defaultGroup.getDisplayName().equals(groupName)))
        addedOrMoved = true;
      if (_resultListener!=null)
        _resultListener.onResult(addedOrMoved ? 1 : 0, selectedGroup, groupName);
      if (groupNameEdit!=null)
        BaseActivity.hideKeyboard(_activity, groupNameEdit);
      BaseActivity.dismissDialog(dialog);
      dialog = null;
    }
  });
  // disable if no groups
  boolean disable = groups.size()>0;
  if (!disable){
    rbFromList.setEnabled(false);
    groupSpinner.setEnabled(false);
  }
  // Cancel button
  View.OnClickListener cancelClickListener = new View.OnClickListener() {
    // Cancel and the caption close button share this handler, which reports 1 with no group and no
    // name.
    @Override
    public void onClick(View v) {
      if (_resultListener!=null)
        _resultListener.onResult(1, null, null);
      if (groupNameEdit!=null)
        BaseActivity.hideKeyboard(_activity, groupNameEdit);
      BaseActivity.dismissDialog(dialog);
      dialog = null;
    }
  };
  ImageButton btnCancel = (ImageButton)v.findViewById(R.id.addToContactsDialogBtnCancel);
  btnCancel.setOnClickListener(cancelClickListener);
  ImageButton btnClose = (ImageButton)v.findViewById(R.id.addToContactsDialogCaptionBtnClose);
  btnClose.setOnClickListener(cancelClickListener);
  // The starting choice comes from the default group when adding, otherwise from the contact's own
  // name, and finally from a fixed group name; newGroupName keeps the name to prefill if no list
  // position is found.
  int groupIndex = -1;
  String newGroupName = null;
  boolean defaultGroupFound = false;
  if (action==0 && defaultGroup!=null) {
    groupIndex = findGroupPosition(defaultGroup);
    if (groupIndex>=0)
      defaultGroupFound = true;
  }
  if (!defaultGroupFound && contactId>=0 && contact!=null) {
    newGroupName = contact.getDisplayName();
    groupIndex = findGroupPosition(contact);
  }
  // Reached only when no name was picked above, for example with a null contact; the fixed name is
  // looked up in the list and also kept for the text field.
  if (groupIndex<0 && newGroupName == null) {
    groupIndex = findGroupPositionByName("Мои контакты");
    newGroupName = "Мои контакты";
  }
  // Negative indices become 0, the placeholder, so the initial selection is always a valid
  // position.
  if (_emptyGroupsList)
    groupSpinner.setSelection(0);
  else {
    groupSpinner.setSelection(Math.max(groupIndex, 0));
  }
  // Setting the listener after the initial setSelection still produces one selection callback from
  // layout, which the flag swallows. Later picks switch to the list option, hide the keyboard and
  // disable the name field.
  groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // the first selection event comes from the initial setup, not from the user
      if (!skipSpinnerSelection) {
        skipSpinnerSelection = true;
        return;
      }
      setErrorMessage(false, errorLayout, errorCaption, "");
      if (position >= 0) {
        if (rbFromList!=null && !rbFromList.isChecked()) {
          setErrorMessage(false, errorLayout, errorCaption, "");
          rbFromList.setChecked(true);
        }
        if (groupNameEdit != null){
          BaseActivity.hideKeyboard(_activity, groupNameEdit);
          setEditTextEnabled(groupNameEdit, false);
        }
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      setErrorMessage(false, errorLayout, errorCaption, "");
    }
  });
  final RadioButton __rbOther = rbOther;
  final ResultListener __resultListener = resultListener;
  // Runs on every dismissal, including back or outside taps, and reports 1 with no group and no
  // name, then hides the keyboard.
  dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface dialog) {
      if (__resultListener!=null)
        __resultListener.onResult(1, null, null);
      if (groupNameEdit!=null)
        BaseActivity.hideKeyboard(_activity, groupNameEdit);
    }
  });
  equalizeHeights(spinnerLayout, groupNameEdit, rbFromList, __rbOther);
  final String __newGroupName = newGroupName;
  // A real group position (above 0) preselects the list option. Otherwise the name field is
  // prefilled and the typed-name option is checked. Both are posted so they run after the current
  // layout pass.
  if (groupIndex > 0) {
    final Spinner spinnerForFocus = groupSpinner;
    final RadioButton __rbFromList = rbFromList;
    rbFromList.post(new Runnable() {
      @Override
      public void run() {
        if (__rbFromList != null)
          __rbFromList.setChecked(true);
        if (spinnerForFocus != null)
          spinnerForFocus.requestFocus();
      }
    });
  } else {
    // The contact's name is prefilled only if it isn't already a group name; otherwise the fixed
    // name is used. The cursor is then placed at the end of the text.
    if (__newGroupName!=null && !groupNames.contains(__newGroupName))
      groupNameEdit.setText(__newGroupName);
    else
      groupNameEdit.setText("Мои контакты");
    groupNameEdit.setSelection(groupNameEdit.getText().length());
    __rbOther.post(new Runnable() {
      @Override
      public void run() {
        __rbOther.setChecked(true);
      }
    });
  }
  // Applies groupIndex again after the adapter and listener are in place; this runs only when
  // groups exist, so the placeholder is at 0 and a found group is at 1 or above.
  if (!_emptyGroupsList)
    groupSpinner.setSelection(groupIndex);
  dialog.show();
}

/**
 * Sets the text, then shows or hides the error row; it does nothing if either view or the message
 * is null, so callers pass an empty string to hide it.
 */
public static void setErrorMessage(boolean visible, LinearLayout errorLayout, TextView errorCaption, String message){
  if (errorLayout==null)
    return;
  if (errorCaption==null)
    return;
  if (message==null)
    return;
  errorCaption.setText(message);
  errorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
}


}
