/*
 * Shows one of three font adjustment screens, chosen by an integer taken from the launching
 * intent. It inflates that screen's layout, looks up the views that layout holds and hands them
 * all to a ScreenMetrics controller. The activity then forwards events to the controller: onCreate
 * builds and binds it, onStart starts it, back presses are offered to it first and the action bar
 * title is read from it. The controller's close callback finishes the activity. Views that belong
 * to the other screen types are passed as null, so the controller gets the same argument list
 * whatever the type.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.panels.ScreenMetrics;

import log.DebugLog;

import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Holds the inflated layout; every view lookup in onCreate searches under it.
   */
  private View rootView = null;
  /**
   * Set in onCreate; the null checks in the other methods log and skip the controller call instead
   * of failing when they run without it.
   */
  private ScreenMetrics controller;

  /**
   * Types 1 and 2 pick their own layouts, and anything else falls back to contacts. For example,
   * type 5 inflates the contacts layout, but the switch in onCreate then matches no case, so every
   * view handed to the controller is null.
   */
  private int getLayoutForType(int type) {
    switch (type) {
      case 1:
        return R.layout.font_adjustment_messages;
      case 2:
        return R.layout.font_adjustment_marks;
      default:
        return R.layout.font_adjustment_contacts;
    }
  }

  @Override
  public void invalidateActionBarForActivity() {
    super.invalidateActionBarForActivity();

    // Starts empty so that a title is still set, and the bar still updated, when there is no
    // controller.
    String title = "";
    if (controller != null) {
      title = controller.getActionBarTitle();
    } else {
      DebugLog.logMissing("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
    }
    setActionBarTitle(title);
    updateActionBar();
  }

  @Override
  public void onBackPressed() {
    if (controller != null) {
      // A true result means the controller handled the press itself, so the activity stays open.
      if (controller.consumeBackPress()) {
        return;
      }
    } else {
      // With no controller, the press falls through to the default back handling.
      DebugLog.logMissing("fontAdjustmentRepresentationController", "onBackPressed");
    }
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 0 = contacts, 1 = messages, 2 = marks
    int type = 0;
    Intent i = getIntent();
    // With no intent the type stays 0, the contacts screen; 0 is also the fallback given to the
    // bundle lookup.
    if (i != null)
      type = BundleUtils.getInt(i, "font_adjustment_type", 0);

    LayoutInflater li = getInflater(this);
    // Inflated with no parent; the content view is set before the controller is built and before
    // any view is looked up.
    rootView = li.inflate(getLayoutForType(type), null);
    setContentView(rootView);

    // The controller keeps the type so it knows which of the bound views to use; closing it from
    // inside ends this activity through finish().
    controller = new ScreenMetrics(this, type, new ScreenMetrics.CloseListener() {
      @Override
      public void onClose() {
        finish();
      }
    });

    // Every local starts null, and only the branch for the current type fills in its own views, so
    // the views of the other screens reach bindViews as null.
    LinearLayout contactsMainLayout = null;
    TextView contactUserName = null;
    TextView contactOrgName = null;
    TextView contactGroupName = null;
    ImageView contactGroupImg = null;
    Button contactUserSizeDecBtn = null;
    Button contactUserSizeIncBtn = null;
    Button contactOrgSizeDecBtn = null;
    Button contactOrgSizeIncBtn = null;
    Button contactGroupSizeDecBtn = null;
    Button contactGroupSizeIncBtn = null;
    LinearLayout messagesMainLayout = null;
    LinearLayout msgLayout = null;
    TextView messagesText = null;
    TextView messagesDate = null;
    Button messagesTextSizeDecBtn = null;
    Button messagesTextSizeIncBtn = null;
    Button messagesDateSizeDecBtn = null;
    Button messagesDateSizeIncBtn = null;
    Button lineSpacingDecBtn = null;
    Button lineSpacingIncBtn = null;
    LinearLayout marksMainLayout = null;
    TextView marksText = null;
    Button saveButton = null;
    EditText contactUserSizeValue = null;
    EditText contactOrgSizeValue = null;
    EditText contactGroupSizeValue = null;
    EditText messagesTextSizeValue = null;
    EditText messagesDateSizeValue = null;
    EditText messagesLineSpacingValue = null;
    EditText marksTextSizeValue = null;
    EditText marksLineSpacingValue = null;

    // Each case first applies the caption typeface to its size captions and then collects the
    // previews, the step buttons, the value fields and the save button of that layout.
    switch (type) {
      case 0: {
        ViewUtils.applyCaptionTypeface(rootView.findViewById(R.id.fontAdjustContactGroupSizeCaption));
        ViewUtils.applyCaptionTypeface(rootView.findViewById(R.id.fontAdjustContactUserSizeCaption));
        ViewUtils.applyCaptionTypeface(rootView.findViewById(R.id.fontAdjustContactOrgSizeCaption));

        contactsMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustContactsMainLayout);
        contactUserName = (TextView) rootView.findViewById(R.id.fontAdjustContactUserName);
        contactOrgName = (TextView) rootView.findViewById(R.id.fontAdjustContactOrgName);
        contactGroupName = (TextView) rootView.findViewById(R.id.fontAdjustContactGroupName);
        contactGroupImg = (ImageView) rootView.findViewById(R.id.fontAdjustContactGroupImg);
        contactUserSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
        contactUserSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
        contactUserSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactUserSizeValue);
        contactOrgSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
        contactOrgSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
        contactOrgSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactOrgSizeValue);
        contactGroupSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
        contactGroupSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
        contactGroupSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactGroupSizeValue);
        saveButton = (Button) rootView.findViewById(R.id.fontAdjustContactSave);
      }
      break;

      case 1: {
        ViewUtils.applyCaptionTypeface(rootView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
        ViewUtils.applyCaptionTypeface(rootView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
        ViewUtils.applyCaptionTypeface(rootView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));

        messagesMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMessagesMainLayout);
        // The messages and marks layouts both fill msgLayout, so the controller finds the preview
        // container in the same argument slot for either type.
        msgLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMessagesMsgLayout);
        messagesText = (TextView) rootView.findViewById(R.id.fontAdjustMessagesText);
        // Only the messages preview text gets the general typeface here; the marks text is left as
        // inflated.
        ViewUtils.applyTypeface(messagesText);
        messagesDate = (TextView) rootView.findViewById(R.id.fontAdjustMessagesDate);
        messagesTextSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
        messagesTextSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
        messagesTextSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesTextSizeValue);
        messagesDateSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
        messagesDateSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
        messagesDateSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesDateSizeValue);
        lineSpacingDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
        lineSpacingIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
        messagesLineSpacingValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);
        saveButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesSave);
      }
      break;

      case 2: {
        ViewUtils.applyCaptionTypeface(rootView.findViewById(R.id.marksTextSizeCaptionText));
        ViewUtils.applyCaptionTypeface(rootView.findViewById(R.id.marksLineSpacingCaptionText));

        marksMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMarksMainLayout);
        msgLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMarksMsgLayout);
        marksText = (TextView) rootView.findViewById(R.id.fontAdjustMarksText);
        // The marks screen reuses the messagesTextSize and lineSpacing button variables, so its
        // buttons reach the controller in the same slots as for messages, while its value fields
        // use marks-only variables.
        messagesTextSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
        messagesTextSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
        marksTextSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMarksTextSizeValue);
        lineSpacingDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
        lineSpacingIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
        marksLineSpacingValue = (EditText) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);
        saveButton = (Button) rootView.findViewById(R.id.fontAdjustMarksSave);
      }
      break;
    }

    // Arguments are matched by position, so the order here has to follow the parameter order of
    // bindViews exactly. The literal null after saveButton fills a slot that none of the three
    // layouts supplies.
    controller.bindViews(contactsMainLayout,
        contactUserName,
        contactOrgName,
        contactGroupName,
        contactGroupImg,
        contactUserSizeDecBtn,
        contactUserSizeIncBtn,
        contactOrgSizeDecBtn,
        contactOrgSizeIncBtn,
        contactGroupSizeDecBtn,
        contactGroupSizeIncBtn,
        messagesMainLayout,
        msgLayout,
        messagesText,
        messagesDate,
        messagesTextSizeDecBtn,
        messagesTextSizeIncBtn,
        messagesDateSizeDecBtn,
        messagesDateSizeIncBtn,
        lineSpacingDecBtn,
        lineSpacingIncBtn,
        marksMainLayout,
        marksText,
        saveButton,
        null,
        contactUserSizeValue,
        contactOrgSizeValue,
        contactGroupSizeValue,
        messagesTextSizeValue,
        messagesDateSizeValue,
        messagesLineSpacingValue,
        marksTextSizeValue,
        marksLineSpacingValue);

  }

  @Override
  public void onStart() {
    super.onStart();
    // Android calls onStart each time the activity becomes visible, so start() runs again after
    // the activity returns from the background, not only after onCreate.
    if (controller != null) {
      controller.start();
    } else {
      DebugLog.logMissing("fontAdjustmentRepresentationController", "onStart");
    }
  }

  @Override
  public String describeState() {
    // A fixed name, the same for all three screen types.
    return "FontAdjustmentActivity";
  }
}
