/*
 * Shows the marks attached to one element for another user's profile, handing almost all work to
 * an ElementMarksController. newInstance packs an element descriptor into the argument Bundle.
 * onCreateView inflates the layout once, caches it and calls initAllViews. initAllViews reads the
 * element key, folder and start-mark ids from that bundle, builds the controller with callbacks
 * back into the fragment, then passes every view to the controller. Lifecycle, permission,
 * activity-result, message and back-press calls are forwarded to the controller when it exists.
 * saveFilters and applySavedState round-trip the element key and folder id through a Bundle.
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
import contacts.AttachmentBase;
import callbacks.ElementCallback;
import app.contacts.ui.BundleUtils;
import app.panels.ElementMarksController;
import text.StringUtils;
import log.DebugLog;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.OtherUserActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025707.utils.FlowLayout;
import app.contacts.ui.AppLog;

/**
 * Фрагмент отметок другого пользователя.
 */
public class OtherUserMarksFragment extends BaseFragment implements View.OnClickListener{
   /**
    * Guards initAllViews so a root view is wired only once; onCreateView clears it before wiring a
    * newly inflated view.
    */
   private boolean viewsReady = false;
   /**
    * This field and the id fields below use -1 for "not set"; initAllViews resets them to -1 and
    * then overwrites them from the bundle.
    */
   private int elementNumber = -1;
   private int elementType = -1;
   private int folderId = -1;
   private int serId = -1;
   private int numId = -1;
   private int incrementId = -1;
   /**
    * Stays null until initAllViews runs, which is why every forwarding method below checks it
    * before use.
    */
   private ElementMarksController controller;
   public int getElementNumber() {
      return elementNumber;
   }

   public int getElementType() {
      return elementType;
   }

   /**
    * Builds the page key from type and number, e.g. type 2 and number 15 give "2:15=marks";
    * getPageTag uses it with the controller's current values.
    */
   public static String buildMarksKey(final int elementType, final int elementNumber){
      return String.format("%d:%d=marks", elementType, elementNumber);
   }

   /**
    * With a null descriptor the arguments stay empty, so initAllViews keeps all ids at -1 and no
    * start mark is chosen.
    */
   public static OtherUserMarksFragment newInstance(ElementPagerAdapter.ElementDescriptor elementDescriptor){
      Bundle bndl = new Bundle();
      if (elementDescriptor != null) {
         bndl.putString("bundle_param_element",elementDescriptor.elementKey);
         bndl.putString("marks_try_open_reminder",elementDescriptor.tryOpenReminder);
         bndl.putString("marks_search_string",elementDescriptor.searchString);
         bndl.putInt("marks_folder_id",elementDescriptor.folderId);
         bndl.putInt("start_mark_increment_id", elementDescriptor.startMarkIncrementId);
         bndl.putInt("start_mark_ser_id",elementDescriptor.startMarkSerId);
         bndl.putInt("start_mark_num_id",elementDescriptor.startMarkNumId);
      }
      OtherUserMarksFragment frgmnt = new OtherUserMarksFragment();
      frgmnt.setArguments(bndl);
      return frgmnt;
   }

   /**
    * Reads the folder from the controller, because the user can move between folders after the
    * fragment was created; gives -1 before the controller exists.
    */
   public int getCurrentFolderId() {
      if (controller != null) return controller.getCurrentFolderId();
      return -1;
   }

   /**
    * Does nothing when called before onCreateView has built the controller.
    */
   public void reloadMarks() {
      if (controller != null) controller.reload();
   }

   @Override
   public void onClick(View v) {

   }

   /**
    * Must run after inflation and before any forwarded lifecycle call does useful work, because it
    * alone creates the controller.
    */
   public void initAllViews(View rootView, Bundle savedInstanceState) {
      AppLog.debug("MARKSTEST","initAllViews ->");
      // Returning here keeps a second call from building a second controller over views that are
      // already wired.
      if (viewsReady) return;
      if (rootView == null) return;
      // Resetting first means any key missing from the bundle ends up as -1 rather than a value
      // left from an earlier init.
      elementNumber = -1;
      elementType = -1;
      folderId = -1;
      serId = -1;
      numId = -1;
      incrementId = -1;

      // Remains null unless both the ser and num ids read below are non-negative.
      DebugLog.IdPair startmark = null;
      boolean marksTryOpenReminder = false;
      String marksSearchString = "";

      // The bundle comes from orDefaultArgs with the saved state, and the element key, reminder
      // flag, search text and ids are all read from it.
      Bundle bndl = orDefaultArgs(savedInstanceState);
      if (bndl != null) {
         // The parsed pair maps first to the element type and second to the element number.
         DebugLog.IdPair elementKey = AttachmentBase.parseElementKey(BundleUtils.getString(bndl, "bundle_param_element", ""));
         elementType = elementKey.first;
         elementNumber = elementKey.second;
         marksTryOpenReminder = BundleUtils.getBoolean(bndl, "marks_try_open_reminder", false);
         marksSearchString = BundleUtils.getString(bndl, "marks_search_string", "");
         folderId = BundleUtils.getInt(bndl,"marks_folder_id",folderId);
         serId = BundleUtils.getInt(bndl,"start_mark_ser_id", serId);
         numId = BundleUtils.getInt(bndl,"start_mark_num_id", numId);
         // Example: ser 3 and num 7 give a start mark of (3,7); ser 3 with num -1 leaves it null.
         if (serId >= 0 && numId >= 0) {
            startmark = new DebugLog.IdPair(serId,numId);
         }
         incrementId = BundleUtils.getInt(bndl, "start_mark_increment_id", incrementId);
      }
      // The literal 18 passed here is the same value used as the request code in the storage
      // permission request below.
      controller = new ElementMarksController(getMainActivity(),
              this,
              elementNumber,
              elementType,
              folderId,
              startmark,
              incrementId,
              marksTryOpenReminder,
              marksSearchString,
              18,
              new ElementCallback() {
                 @Override
                 public void onElementChanged(final AttachmentBase attachmentBase, int MessageState) {
                    // Null elements are ignored, so a listener is registered only for a real
                    // AttachmentBase.
                    if (attachmentBase != null) registerViewListener(attachmentBase,3);
                 }
              },
              new ElementMarksController.PermissionRequester() {
                 @Override
                 public void requestPermission() {
                    // Asks through the fragment, so the result comes back to
                    // onRequestPermissionsResult here and is then forwarded to the controller.
                    OtherUserMarksFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},18);
                 }
              },new ElementMarksController.ReloadCallback(){
         @Override
         public void onReload() {
            // Reports the reload using this fragment's tag.
            notifyStringCallback(getTag());
         }
      },new ElementMarksController.PointProvider() {
         @Override
         public Point getPoint() {
            // Gives the controller the screen size on demand rather than a value fixed at
            // creation.
            return getScreenSize();
         }
      },new ElementMarksController.ElementSelectListener() {
         @Override
         public void onElementSelected(int elementType, int elementNumber) {
            // Selecting the element this fragment already shows opens the other-user info
            // fragment; selecting any other element opens it through BaseActivity.
            if (OtherUserMarksFragment.this.elementType == elementType &&
               OtherUserMarksFragment.this.elementNumber == elementNumber) {

               BaseActivity activity = getMainActivity();

               if (activity == null) return;

               // Only an OtherUserActivity has a userController, so in any other activity, or with
               // a null controller there, the selection is ignored.
               if (!(activity instanceof OtherUserActivity)) return;
               if ((((OtherUserActivity) getMainActivity()).userController == null)) return;
               ((OtherUserActivity) getMainActivity()).userController.
                       launchFragment(StringUtils.getString(activity, R.string.action_other_user_info),null,false);
            }else{
               // The element type and number here are the listener's parameters, not the
               // fragment's fields.
               BaseActivity.openElement(getMainActivity(),elementNumber,elementType);
            }
         }
      });


      AppLog.debug("MARKSTEST","initAllViews findViewById>");

      // Each view is found by id and passed to initViews by position, so adding or reordering a
      // view here must match the controller's parameter order exactly.
      LinearLayout otherUserMarksAlarmsLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksAlarmsLayout);
      ImageView otherUserMarksAlarmImage = (ImageView)rootView.findViewById(R.id.otherUserMarksAlarmImage);
      TextView otherUserMarksAlarmCaption = (TextView)rootView.findViewById(R.id.otherUserMarksAlarmCaption);
      RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout)rootView.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
      TextView otherUserMarksAlarmAnimationCountText = (TextView)rootView.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
      LinearLayout otherUserMarksBaseLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksBaseLayout);
      LinearLayout otherUserMarksFilterLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksFilterLayout);
      LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
      ImageView otherUserMarksDropFiltersImg = (ImageView)rootView.findViewById(R.id.otherUserMarksDropFiltersImg);
      LinearLayout otherUserMarksColorFilterLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksColorFilterLayout);
      Spinner otherUserMarksColorFilter = (Spinner)rootView.findViewById(R.id.otherUserMarksColorFilter);
      ImageView otherUserMarksColorFilterImage = (ImageView)rootView.findViewById(R.id.otherUserMarksColorFilterImage);
      LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksReminderFilterLayout);
      Spinner otherUserMarksReminderFilter = (Spinner)rootView.findViewById(R.id.otherUserMarksReminderFilter);
      ImageView otherUserMarksReminderFilterImage = (ImageView)rootView.findViewById(R.id.otherUserMarksReminderFilterImage);
      LinearLayout otherUserMarksSearchBtnLay = (LinearLayout)rootView.findViewById(R.id.otherUserMarksSearchBtnLay);
      ImageView otherUserMarksSearchBtnFromFilters = (ImageView)rootView.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
      LinearLayout otherUserMarksSearchLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksSearchLayout);
      ImageView otherUserMarksSearchBtn = (ImageView)rootView.findViewById(R.id.otherUserMarksSearchBtn);
      LinearLayout otherUserMarksSearchEditLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksSearchEditLayout);
      EditText otherUserMarksSearchText = (EditText)rootView.findViewById(R.id.otherUserMarksSearchText);
      ImageView otherUserMarksSearchProgress = (ImageView)rootView.findViewById(R.id.otherUserMarksSearchProgress);
      LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
      ImageView otherUserMarksSearchBtnDefault = (ImageView)rootView.findViewById(R.id.otherUserMarksSearchBtnDefault);
      LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksSearchNavigationLayout);
      TextView otherUserMarksSearchNavigationText = (TextView)rootView.findViewById(R.id.otherUserMarksSearchNavigationText);
      ImageView otherUserMarksSearchNavigationNextBtn = (ImageView)rootView.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
      ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView)rootView.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
      LinearLayout otherUserMarksSearchCloseLay = (LinearLayout)rootView.findViewById(R.id.otherUserMarksSearchCloseLay);
      ImageView otherUserMarksSearchClose = (ImageView)rootView.findViewById(R.id.otherUserMarksSearchClose);
      ScrollView otherUserMarksNoMarksScrollView = (ScrollView)rootView.findViewById(R.id.otherUserMarksNoMarksScrollView);
      LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
      LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
      LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
      TextView otherUserMarksNoMarksReminderMessage = (TextView)rootView.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
      TextView otherUserMarksNoMarksReminderButtonHide = (TextView)rootView.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
      TextView otherUserMarksNoMarksCaptionText = (TextView)rootView.findViewById(R.id.otherUserMarksNoMarksCaptionText);
      LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
      TextView otherUserMarksNoMarksAddMarkAddText = (TextView)rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
      LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
      TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView)rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
      LinearLayout otherUserMarksListViewLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksListViewLayout);
      LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
      LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
      ListView otherUserMarksListView = (ListView)rootView.findViewById(R.id.otherUserMarksListView);
      LinearLayout otherUserMarksSendMarkPanel = (LinearLayout)rootView.findViewById(R.id.otherUserMarksSendMarkPanel);
      Spinner otherUserMarksDummySpinner = (Spinner)rootView.findViewById(R.id.otherUserMarksDummySpinner);
      ImageButton otherUserMarksBtnFlag = (ImageButton)rootView.findViewById(R.id.otherUserMarksBtnFlag);
      ImageButton otherUserMarksBtnReminder = (ImageButton)rootView.findViewById(R.id.otherUserMarksBtnReminder);
      LinearLayout otherUserMarksMarkTextLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksMarkTextLayout);
      EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener)rootView.findViewById(R.id.otherUserMarksMarkText);
      ImageView otherUserMarksMenuImg = (ImageView)rootView.findViewById(R.id.otherUserMarksMenuImg);
      LinearLayout otherUserMarksBtnSendLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksBtnSendLayout);
      ImageView otherUserMarksBtnSend = (ImageView)rootView.findViewById(R.id.otherUserMarksBtnSend);
      TextView otherUserMarksSendMarkPanelReminderText = (TextView)rootView.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
      ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView)rootView.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
      FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout)rootView.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
      ImageView otherUserMarksAddMarkImg = (ImageView)rootView.findViewById(R.id.otherUserMarksAddMarkImg);
      LinearLayout otherUser_oneElementMarksFragment_preloaderLayout = (LinearLayout)rootView.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
      ImageView otherUser_oneElementMarksFragment_preloaderImageView = (ImageView)rootView.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
      LinearLayout otherUserMarksFavoriteLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksFavoriteLayout);
      ImageView otherUserMarksFavoriteImg = (ImageView)rootView.findViewById(R.id.otherUserMarksFavoriteImg);

      // One position in this argument list receives null, so the controller gets no view for that
      // slot.
      controller.initViews(  otherUserMarksAlarmsLayout ,
              otherUserMarksAlarmImage ,
              otherUserMarksAlarmCaption ,
              otherUserMarksAlarmAnimationLayout ,
              otherUserMarksAlarmAnimationCountText ,
              otherUserMarksBaseLayout ,
              otherUserMarksFilterLayout ,
              otherUserMarksDropFiltersImgLayout ,
              otherUserMarksDropFiltersImg ,
              otherUserMarksColorFilterLayout ,
              otherUserMarksColorFilter ,
              otherUserMarksColorFilterImage ,
              otherUserMarksReminderFilterLayout ,
              otherUserMarksReminderFilter ,
              otherUserMarksReminderFilterImage ,
              otherUserMarksSearchBtnLay ,
              otherUserMarksSearchBtnFromFilters ,
              otherUserMarksSearchLayout ,
              otherUserMarksSearchBtn ,
              otherUserMarksSearchEditLayout ,
              otherUserMarksSearchText ,
              otherUserMarksSearchProgress ,
              otherUserMarksSearchBtnDefaultLayout ,
              otherUserMarksSearchBtnDefault ,
              otherUserMarksSearchNavigationLayout ,
              otherUserMarksSearchNavigationText ,
              otherUserMarksSearchNavigationNextBtn ,
              otherUserMarksSearchNavigationPrevBtn ,
              otherUserMarksSearchCloseLay ,
              otherUserMarksSearchClose ,
              otherUserMarksNoMarksScrollView ,
              otherUserMarksNoMarksTotalLayout ,
              otherUserMarksNoMarksCaptionTopLayout ,
              otherUserMarksNoMarksReminderLayout ,
              otherUserMarksNoMarksReminderMessage ,
              otherUserMarksNoMarksReminderButtonHide ,
              otherUserMarksNoMarksCaptionText ,
              otherUserMarksNoMarksAddMarkLayout ,
              otherUserMarksNoMarksAddMarkAddText ,
              otherUserMarksNoMarksDummyBottomLayout ,
              otherUserMarksNoMarksCaptionTextInvisible ,
              otherUserMarksListViewLayout ,
              otherUserMarksListViewUpFolderLayout ,
              otherUserMarksListViewCopyCutLayout ,
              otherUserMarksListView ,
              otherUserMarksSendMarkPanel ,
              otherUserMarksDummySpinner ,
              otherUserMarksBtnFlag ,
              otherUserMarksBtnReminder ,
              otherUserMarksMarkTextLayout ,
              otherUserMarksMarkText ,
              otherUserMarksMenuImg ,
              otherUserMarksBtnSendLayout ,
              otherUserMarksBtnSend ,
              otherUserMarksSendMarkPanelReminderText ,
              otherUserMarksSendAttachmentsScrollView ,
              otherUserMarksSendAttachmentsPanel ,
              null ,
              otherUserMarksAddMarkImg ,
              otherUser_oneElementMarksFragment_preloaderLayout ,
              otherUser_oneElementMarksFragment_preloaderImageView ,
              otherUserMarksFavoriteLayout ,
              otherUserMarksFavoriteImg);
      AppLog.debug("MARKSTEST","initAllViews setViews<");
      // Set only after the controller and all views are wired, so a failure above leaves the next
      // call free to retry.
      viewsReady = true;
      AppLog.debug("MARKSTEST","initAllViews <");
   }

   /**
    * Logs the missing controller instead of failing when called before the views exist.
    */
   public void showCreateFolderDialog() {
      if (controller != null){
         controller.showCreateFolderDialog();
      }else DebugLog.logMissing("elementMarksRepresentationController","user.showCreateFolderDialog");
   }

   @Override
   public void onPause() {
      // The super call comes first, then the controller is paused, and the same order holds in
      // onResume, onStart and onStop below.
      super.onPause();
      if (controller != null){
         controller.onPause();
      }else DebugLog.logMissing("elementMarksRepresentationController","user.onPause");
   }

   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      if (controller != null){
         controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }else DebugLog.logMissing("elementMarksRepresentationController","user.onRequestPermissionsResult");
   }

   @Override
   public void onResume() {
      super.onResume();
      if (controller != null){
         controller.onResume();
      }else DebugLog.logMissing("elementMarksRepresentationController","user.onResume");
   }

   @Override
   public void onStart() {
      super.onStart();
      if (controller != null){
         controller.onStart();
      }else DebugLog.logMissing("elementMarksRepresentationController","user.onStart");
   }

   @Override
   public void onStop() {
      super.onStop();
      if (controller != null){
         controller.onStop();
      }else DebugLog.logMissing("elementMarksRepresentationController","user.onStop");
   }

   @Override
   public void onKeyboardShown(final int keyboardHeight) {
      super.onKeyboardShown(keyboardHeight);
   }

   @Override
   public void onVisibilityChanged(boolean visible)  {
      if (controller != null){
         controller.onVisibilityChanged(visible);
      }
   }

   @Override
   public void saveFilters(Bundle bndl) {
      if (bndl == null) return;
      try{
         BundleUtils.putString(bndl,"bundle_param_element",AttachmentBase.formatElementKey(elementType,elementNumber));
         BundleUtils.putInt(bndl,"marks_folder_id",getCurrentFolderId());
      }catch (Exception e) {}
   }

   @Override
   protected void applySavedState(final Bundle savedInstanceState) {
      super.applySavedState(savedInstanceState);
      if (savedInstanceState == null) return;


      // The fallback is the current key only when both ids are non-negative, e.g. type 2 and
      // number 15 give formatElementKey(2, 15); otherwise an empty fallback is used.
      String saved = ((elementNumber >= 0) && (elementType >= 0) ? AttachmentBase.formatElementKey(elementType, elementNumber) : "");
      BundleUtils.BundleResult res = BundleUtils.readString(savedInstanceState, "bundle_param_element", saved);
      if (res != null) {
         if (res.found) {
            // The restored ids are written to both the fragment and the controller's public fields
            // so getPageTag and describeSelf agree.
            DebugLog.IdPair value = AttachmentBase.parseElementKey(res.stringValue);
            elementType = value.first;
            elementNumber = value.second;
            if (controller != null) {
               controller.elementType = elementType;
               controller.elementId = elementNumber;
            }
         }
      }

      // The reminder flag and the search string are pushed only to the controller; the fragment
      // keeps no copy of them.
      BundleUtils.BundleResult resMarksTryOpenReminder = BundleUtils.readBoolean(savedInstanceState, "marks_try_open_reminder", false);
      if (resMarksTryOpenReminder != null) {
         if (resMarksTryOpenReminder.found) {
            boolean value = resMarksTryOpenReminder.booleanValue;
            if (controller != null) {
               controller.setTryOpenReminder(value);
            }
         }
      }

      BundleUtils.BundleResult resMarksSearchString = BundleUtils.readString(savedInstanceState, "marks_search_string", "");
      if (resMarksSearchString != null) {
         if (resMarksSearchString.found) {
            String value = resMarksSearchString.stringValue;
            if (controller != null) {
               controller.setSearchString(value);
            }
         }
      }

      // The folder id is written to both the fragment and the controller, matching what
      // saveFilters stores through getCurrentFolderId.
      BundleUtils.BundleResult folderIdRes = BundleUtils.readInt(savedInstanceState,"marks_folder_id",folderId);
      if (folderIdRes != null){
         if (folderIdRes.found){
            int value = folderIdRes.intValue;
            folderId = value;
            if (controller != null){
               controller.folderId = value;
            }
         }
      }
   }

   /**
    * Asks the controller to change its filters so the given mark becomes visible; logs instead
    * when there is no controller yet.
    */
   public void changeFiltersForMark(int MarkId) {
      if (controller != null){
         controller.changeFiltersForMarkToBeVisible(MarkId);
      }else DebugLog.logMissing("elementMarksRepresentationController","user.changeFiltersForMarkToBeVisible");
   }

   @Override
   public String getPageTag() {
      if (controller != null){
         return buildMarksKey(controller.elementType,controller.elementId);
      }else{
         DebugLog.logMissing("elementMarksRepresentationController","user.getActivityInfoForLast");
         return "";
      }
   }

   @Override
   public String describeSelf() {
      // Uses the fragment's own fields, e.g. type 2 and number 15 give
      // "OtherUserMarksFragment>2:15".
      return String.format("OtherUserMarksFragment>%s",String.format("%d:%d",elementType,elementNumber));
   }

   @Override
   public boolean shouldKeepAlive() {
      if (controller != null){
         if (controller.handleBackPressed()) return true;
      }else DebugLog.logMissing("elementMarksRepresentationController","user.handleBackPressed");
      return super.shouldKeepAlive();
   }

   @Override
   public boolean handleMessage(Message msg) {
      if (controller != null){
         return controller.handleMessage(msg);
      }else DebugLog.logMissing("elementMarksRepresentationController","user.handleMessage");
      return false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (controller != null){
         controller.onActivityResult(requestCode,resultCode,data);
      }else DebugLog.logMissing("elementMarksRepresentationController","user.onActivityResult");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if (getCachedView() == null) {
         final View rootView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
         // Cleared before init so the newly inflated root is wired even if an earlier view had set
         // the flag.
         viewsReady = false;
         setCachedView(rootView);
         initAllViews(rootView, savedInstanceState);
      }else removeViewFromParent();
      return getCachedView();
   }
}
