/*
 * Runs a two-step user registration screen: an e-mail probe shown in emailScrollView, then a full
 * form inside scrollView. Step one sends the typed e-mail to the server through CheckEmailTask. A
 * known user may sign in with that e-mail or start over; a reply that has neither a user nor an
 * error message copies the e-mail into the form and swaps the visible scroll view. The form's
 * input views carry their POST field names as view tags, so collectFormData walks the tagged views
 * and SubmitRegistrationTask posts them; field errors from the server return through
 * showServerErrors into red rows set up by registerErrorField. The country, region, province and
 * city spinners form a cascade in which each selection hides the levels below it and loads the
 * next list with GeographicItemsTask.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import access.AccessRights;

import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.ApiUrls;
import app.contacts.ui.AppLog;
import app.contacts.ui.BaseTask;
import app.contacts.ui.ConnectionUtils;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.JsonUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import app.panels.ScreenMetrics;

import log.DebugLog;
import log.Session;

import text.StringUtils;
import text.TagParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RegisterUserActivity extends AppCompatActivity {
	/**
	 * Holds the full registration form; collectFormData, scrollToField and scrollToFirstError look
	 * only inside this view, so a field placed outside it is neither submitted nor scrolled to.
	 */
	private ScrollView scrollView=null;
	private TextView emailText=null;
	private TextView passwordText=null;
	private TextView repeatPasswordText=null;
	private TextView lastNameText=null;
	private TextView firstNameText=null;
	private TextView patronymicText=null;
	private TextView genderText=null;
	private TextView countryText=null;
	private TextView regionText=null;
	private TextView provinceText=null;
	private TextView cityText=null;
	private TextView jobPhoneText=null;
	private TextView phoneText=null;
	private TextView birthdayText=null;
	private TextView captionText=null;
	private TextView passwordInfoText=null;
	private TextView emailInfoText=null;
	private TextView birthdayInfoText=null;
	private TextView phoneCountryCaption=null;
	private TextView phoneOperatorCaption=null;
	private TextView phoneNumberCaption=null;
	private TextView jobPhoneCountryCaption=null;
	private TextView jobPhoneOperatorCaption=null;
	private TextView jobPhoneNumberCaption=null;
	private TextView jobPhoneAddNumberCaption=null;

	private CheckBox emailVisibleCheckBox=null;
	private CheckBox phoneVisibleCheckBox=null;
	private CheckBox confidenceCheckBox=null;

	private EditText emailValue=null;
	private EditText passwordValue=null;
	private EditText repeatPasswordValue=null;
	private EditText lastNameValue=null;
	private EditText firstNameValue=null;
	private EditText patronymicValue=null;
	private EditText phoneCountryCodeValue=null;
	private EditText phoneOperatorCodeValue=null;
	private EditText phoneNumberValue=null;
	private EditText birthdayValue=null;
	private EditText jobPhoneCountryCodeValue=null;
	private EditText jobPhoneOperatorCodeValue=null;
	private EditText jobPhoneNumberValue=null;
	private EditText jobPhoneAddNumberValue=null;

	private LinearLayout emailLayout=null;
	private LinearLayout passwordLayout=null;
	private LinearLayout passwordRepeatLayout=null;
	private LinearLayout firstNameLayout=null;
	private LinearLayout lastNameLayout=null;
	private LinearLayout patronymicLayout=null;
	private LinearLayout genderLayout=null;
	private LinearLayout phoneLayout=null;
	private LinearLayout jobPhoneLayout=null;
	private LinearLayout birthdayLayout=null;
	private LinearLayout countryLayout=null;
	private LinearLayout regionLayout=null;
	private LinearLayout provinceLayout=null;
	private LinearLayout cityLayout=null;

	private LinearLayout emailTotalLayout=null;
	private LinearLayout emailFirstStepLayout=null;
	private TextView emailEnterCaption=null;
	private EditText emailEditText=null;
	private LinearLayout emailNextBtnLayout=null;
	private Button emailNextButton=null;
	private LinearLayout emailSecondStepLayout=null;
	private TextView emailSecondStepText=null;
	private LinearLayout emailSecondStepBtnsLayout=null;
	private Button emailEnterButton=null;
	private Button continueRegistrationButton=null;
	private ScrollView emailScrollView=null;

	/**
	 * Label columns of the form rows; resizeColumns gives each of them the same width, a third of
	 * the screen minus a gap.
	 */
	private ArrayList<LinearLayout> leftLayouts=new ArrayList<LinearLayout>();
	private ArrayList<LinearLayout> extraLayouts=new ArrayList<LinearLayout>();
	private Spinner genderSpinner=null;
	private Spinner countrySpinner=null;
	private Spinner regionSpinner=null;
	private Spinner provinceSpinner=null;
	private Spinner citySpinner=null;
	/**
	 * Display texts of the gender spinner; collectFieldValue matches the selected text against two
	 * of these entries to send a letter code.
	 */
	private ArrayList<String> genderNames=new ArrayList<String>();
	/**
	 * The display-name lists back the spinners' adapters directly, and each id map is keyed by the
	 * same display name, so a spinner's selected text is turned into a server id through these
	 * maps.
	 */
	private ArrayList<String> countryNames=new ArrayList<String>();
	/**
	 * Keyed by the visible country name, so if a name were added twice only the id put last would
	 * remain reachable.
	 */
	private HashMap<String,Integer> countryIds=new HashMap<String,Integer>();
	/**
	 * Dial codes exactly as read from the data-code attribute, plus sign included;
	 * onCountrySelected strips the plus before writing them into the phone fields.
	 */
	private HashMap<String,String> countryCodes=new HashMap<String,String>();
	private ArrayList<String> regionNames=new ArrayList<String>();
	private HashMap<String,Integer> regionIds=new HashMap<String,Integer>();
	private ArrayList<String> provinceNames=new ArrayList<String>();
	private HashMap<String,Integer> provinceIds=new HashMap<String,Integer>();
	private ArrayList<String> cityNames=new ArrayList<String>();
	private HashMap<String,Integer> cityIds=new HashMap<String,Integer>();
	private ArrayAdapter<String> countryAdapter=null;
	private ArrayAdapter<String> regionAdapter=null;
	private ArrayAdapter<String> provinceAdapter=null;
	private ArrayAdapter<String> cityAdapter=null;
	/**
	 * Error tags in the order registerErrorField received them; showServerErrors treats a lower
	 * position as higher priority when choosing which row to scroll to.
	 */
	private ArrayList<String> errorTags=new ArrayList<String>();
	/**
	 * Several tags may point to one view, for example all four mobile_phone tags share the phone
	 * error text, so messages for those tags pile up in a single row.
	 */
	private Map<String,View> errorViews=new HashMap<String,View>();
	/**
	 * At most one loading overlay exists at a time, because showLoadingPopup dismisses the current
	 * one before it does anything else.
	 */
	private PopupWindow loadingPopup=null;

	/**
	 * Stays 0 until onCreate reads the form text size from ScreenMetrics; every style helper
	 * passes it to ViewUtils.setTextSize, so styling has to happen after that read.
	 */
	public float fontScale=0.0f;

/**
 * A rotation changes the screen width, so the label columns are recomputed from the new width
 * rather than kept at the width calculated in onCreate.
 */
@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	resizeColumns();
}

/**
 * Splits a "day.month.year" string into three integers appended to params in that order. For
 * example "5.3.85" yields day 5 and month 3, and the year 85 goes through expandTwoDigits; any
 * rejection returns false.
 */
public boolean parseBirthday(String value,ArrayList<Integer> params) {
	boolean res=false;

	// Null, blank or whitespace-only input and a null params list return false without touching
	// params; otherwise params is cleared first, so any earlier content is lost even when parsing
	// later fails.
	if (value!=null&&value.trim().length()!=0&&params!=null) {
		params.clear();
		StringUtils.Tokenizer tok=new StringUtils.Tokenizer(value);
		String sday=tok.nextToken(".");
		String smonth=tok.nextToken(".");
		String syear=tok.nextToken(".");
		// All three dot-separated parts must be non-empty, so "5..85" and "5.3" are rejected.
		if (sday.length()!=0&&smonth.length()!=0&&syear.length()!=0) {
			// Only accepted when the tokenizer reports it is finished after the third part, which
			// keeps trailing text from slipping through.
			if (tok.isFinished()) {
				int day=StringUtils.parseInt(sday,-1);

				// Day and month are range-checked separately, each against its own limit and not
				// against each other, so 31 passes for any month in the range 1 to 12.
				if (day>0&&day<=31) {
					int month=StringUtils.parseInt(smonth,-1);

					if (month>0&&month<=12) {
						int year=StringUtils.parseInt(syear,-1);

						// A failed parse gives -1 and is rejected. A single-digit year is accepted
						// only when written with a leading zero: "5" fails, while "05" parses to 5
						// and is then expanded.
						if (year<0)
							res=false;
						else if (year<10&&!syear.startsWith("0"))
							res=false;
						else {
							res=true;

							params.add(day);
							params.add(month);

							// Years of 100 or more pass through unchanged; smaller ones are mapped
							// to a full year around the current century.
							params.add(expandTwoDigits(year));
						}
					}
				}
			}
		}
	}

	return res;
}

/**
 * Sizes an input box to hold digCount digits at its own text size and gives the caption below it
 * the same width. A negative count or a null view or caption does nothing.
 */
public void alignInputWidth(EditText edit,TextView caption,int digCount,boolean lastDigit) {
	if (edit!=null&&caption!=null&&digCount>=0) {
		Paint p=new TextPaint();
		p.setTextSize(edit.getTextSize());
		StringBuilder sb=new StringBuilder();
		// A run of nines serves as the measuring sample, for example "9999" for a four-digit code,
		// so the box width follows the font's digit width.
		for (int i=0;i<digCount;i++) sb.append("9");
		float width=p.measureText(sb.toString(),0,sb.length());
		LinearLayout.LayoutParams laparTxt=new LinearLayout.LayoutParams((int)width,LinearLayout.LayoutParams.WRAP_CONTENT);
		int emptyWidth=ViewUtils.dpToPx((float)5,this);
		// Every box except the last in a row gets a 5 dp right margin, and the caption width
		// includes that margin, so each caption spans its box plus the gap and the captions stay
		// lined up with the boxes.
		if (!lastDigit) {
			laparTxt.rightMargin=emptyWidth;
			width+=emptyWidth;
		}
		edit.setLayoutParams(laparTxt);
		LinearLayout.LayoutParams lapar=new LinearLayout.LayoutParams((int)width,LinearLayout.LayoutParams.WRAP_CONTENT);
		caption.setLayoutParams(lapar);
	}
}

/**
 * Width per column is screen width / 3 minus two 5 dp gaps. For example, on a 1080 px screen where
 * 5 dp is 15 px, each label column becomes 360 - 30 = 330 px.
 */
public void resizeColumns() {
	Point screenSize=ImageUtils.getScreenSize(this);
	int emptyWidth=ViewUtils.dpToPx((float)5,this);
	int width=screenSize.x/3-emptyWidth*2;
	int i,n;
	// Fresh layout params replace the old ones, so any other params previously set on these
	// layouts are dropped.
	for (i=0,n=leftLayouts.size();i<n;i++) {
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout lay=leftLayouts.get(i);
		lay.setLayoutParams(params);
	}
}

/**
 * Applies the shared typeface, form text size, edit background and a 5 dp left padding; top, right
 * and bottom padding are set to zero.
 */
public void styleEditText(EditText edit) {
	if (edit==null) return;

	ViewUtils.applyTypeface(edit);
	ViewUtils.setTextSize(edit,fontScale);
	edit.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
	int pad=ViewUtils.dpToPx((float)5,this);
	edit.setPadding(pad,0,0,0);
}


public void styleCheckBox(CheckBox edit) {
	if (edit==null) return;

	ViewUtils.applyTypeface(edit);
	ViewUtils.setTextSize(edit,fontScale);
}

public void styleTextView(TextView text) {
	styleCaption(text,false);
}

/**
 * Small captions use 70% of the form size; for example a fontScale of 16 gives 11.2.
 */
public void styleCaption(TextView text, boolean small) {
	if (text!=null) {
		ViewUtils.applyTypeface(text);
        ViewUtils.setTextSize(text,small?fontScale*0.7f:fontScale);
	}
}

/**
 * Gives a button white, non-capitalised text on a rounded background recoloured to the form's
 * green, with 20 dp side padding. The drawable from dialog_btn_rounded must be a GradientDrawable,
 * or the cast below throws.
 */
private void styleButton(Button btn) {
	btn.setAllCaps(false);
	btn.setTextColor(Color.parseColor("#FFFFFF"));

	Drawable bk=ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
	if (bk!=null) {
		DrawableUtils.setBackground(btn,bk);

		ViewUtils.setTextSize(btn,fontScale);

		// The background is copied from its constant state and mutated before recolouring, so the
		// new colour stays on this button instead of spreading to other drawables loaded from the
		// same resource.
		bk=btn.getBackground().getConstantState().newDrawable().mutate();
		GradientDrawable d=(GradientDrawable)bk;
		d.setColor(Color.parseColor("#00B955"));
		DrawableUtils.setBackground(btn,bk);
	}
	int pad=ViewUtils.dpToPx(20.0f,this);
	btn.setPadding(pad,0,pad,0);
}

/**
 * Switches the probe between its first step (e-mail input) and its second step (the user-exists
 * message with two buttons); the two layouts are always shown opposite to each other.
 */
private void showEmailExists(boolean show,String MNLPostfix) {
	if (emailFirstStepLayout!=null) emailFirstStepLayout.setVisibility(show?View.GONE:View.VISIBLE);

	if (emailSecondStepLayout!=null) emailSecondStepLayout.setVisibility(show?View.VISIBLE:View.GONE);

	if (show) {
		AppLog.debug("RUA","email exists");
		// The site clause is appended only when a non-empty site name came back, so a null or
		// empty name gives the message without it.
		String where=MNLPostfix==null||MNLPostfix.length()==0?"":String.format(" на площадке %s",MNLPostfix);
		if (emailSecondStepText!=null) emailSecondStepText.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.",where));
	}
}

/**
 * Moves from the probe to the full form. With clear false the trimmed probe e-mail is copied into
 * the form's e-mail field, and with clear true that field is emptied. Both scroll views must exist
 * here, since they are used without null checks.
 */
private void setEmailValue(boolean clear) {
	if (emailValue!=null) emailValue.setText(clear?"":StringUtils.trim(emailEditText.getText().toString()));

	emailScrollView.setVisibility(View.GONE);
	scrollView.setVisibility(View.VISIBLE);
}

/**
 * Used when the user chooses to sign in with an existing e-mail: it stores that e-mail with an
 * empty password and empty or zero remaining values, then returns RESULT_OK and closes.
 */
private void finishEmailRegistration() {
	BaseActivity.logAction("RUA.storeEmailAndExit");

	BaseActivity.storeCredentials(true,StringUtils.trim(getEditText(emailEditText)),"",0,"","");

	AppLog.debug("RUA","email_store registration completed!");

	setResult(RESULT_OK,new Intent());
	finish();
}

/**
 * Used after a successful submission: it stores the trimmed e-mail and password from the form,
 * returns RESULT_OK and closes the screen.
 */
private void finishLoginPasswordRegistration() {
	BaseActivity.logAction("RUA.storeLoginPasswordAndExit");

	BaseActivity.storeCredentials(true,StringUtils.trim(getEditText(emailValue)),StringUtils.trim(getEditText(passwordValue)),0,"","");

	AppLog.debug("RUA","login/pwd_store registration completed!");

	setResult(RESULT_OK,new Intent());
	finish();
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_user_registration_layout);

    // Must come before any style call, because every style helper sizes its text from fontScale.
    fontScale=ScreenMetrics.getFormTextSize();

	emailScrollView=(ScrollView)findViewById(R.id.registrationEmailScrollView);
	emailScrollView.setScrollbarFadingEnabled(false);
	emailTotalLayout=(LinearLayout)findViewById(R.id.registrationEmailTotalLayout);
	emailFirstStepLayout=(LinearLayout)findViewById(R.id.registrationEmailFirstStepLayout);
	emailEnterCaption=(TextView)findViewById(R.id.registrationEmailEnterCaption);
	emailEditText=(EditText)findViewById(R.id.registrationEmailEditText);
	emailNextBtnLayout=(LinearLayout)findViewById(R.id.registrationEmailNextBtnLayout);
	emailNextButton=(Button)findViewById(R.id.registrationEmailNextBtn);
	emailSecondStepLayout=(LinearLayout)findViewById(R.id.registrationEmailSecondStepLayout);
	emailSecondStepText=(TextView)findViewById(R.id.registrationEmailSecondStepText);

	emailSecondStepBtnsLayout=(LinearLayout)findViewById(R.id.registrationEmailSecondStepBtnsLayout);
	emailEnterButton=(Button)findViewById(R.id.registrationEmailSecondStepBtnEnter);
	continueRegistrationButton=(Button)findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);

	// Validates the probe e-mail and starts the check. An empty e-mail and a URL that could not be
	// built each end in a toast, and no request is made in either case.
	emailNextButton.setOnClickListener(new View.OnClickListener() {
		@Override
	  public void onClick(View view) {
			String email=StringUtils.trim(emailEditText.getEditableText().toString());

			if (email==null||email.length()==0)
				Toast.makeText(RegisterUserActivity.this,"Необходимо ввести email", Toast.LENGTH_LONG).show();
			else {
				// Builds the check URL from the encoded e-mail plus token and time parameters; a
				// null result only comes from an exception inside the builder.
				String urlCheckEmail=buildEmailCheckUrl(email,"APP_SECRET_PLACEHOLDER");
				if (urlCheckEmail==null)
					Toast.makeText(RegisterUserActivity.this,"Нет ссылки для проверки email", Toast.LENGTH_LONG).show();
				else {
					// The task shows the loading overlay, performs the request off the UI thread
					// and chooses the next step in its onPostExecute.
					CheckEmailTask task=new CheckEmailTask(RegisterUserActivity.this,urlCheckEmail);
					task.execute();
				}
			}
	  }
	});

	// The screen always starts on the probe's first step, with the user-exists message hidden.
	showEmailExists(false,"");

	// Choosing to sign in stores only the probe e-mail and closes; no form data is sent.
	emailEnterButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finishEmailRegistration();
		}
	});

	// Starting over clears the probe e-mail and goes back to its first step, so a different
	// address can be checked.
	continueRegistrationButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (emailEditText!=null) emailEditText.setText("");
			showEmailExists(false,"");
		}
	});

	styleButton(emailNextButton);
	styleButton(emailEnterButton);
	styleButton(continueRegistrationButton);

	ViewUtils.applyTypeface(emailEnterCaption);
	ViewUtils.applyTypeface(emailEnterCaption);
	emailEnterCaption.setTextColor(Color.BLACK);
	ViewUtils.applyTypeface(emailEditText);
	ViewUtils.applyTypeface(emailEditText);
	ViewUtils.applyTypeface(emailSecondStepText);
	ViewUtils.applyTypeface(emailSecondStepText);
	emailSecondStepText.setTextColor(Color.BLACK);

	scrollView=(ScrollView)findViewById(R.id.registrationScrollView);
	scrollView.setScrollbarFadingEnabled(false);

	// The probe is shown first and the form stays hidden until setEmailValue swaps them.
	emailScrollView.setVisibility(View.VISIBLE);
	scrollView.setVisibility(View.GONE);

	emailText=(TextView)findViewById(R.id.registrationEmailText);
	passwordText=(TextView)findViewById(R.id.registrationPasswordText);
	repeatPasswordText=(TextView)findViewById(R.id.registrationRepeatPasswordText);
	lastNameText=(TextView)findViewById(R.id.registrationLastNameText);
	firstNameText=(TextView)findViewById(R.id.registrationFirstNameText);
	patronymicText=(TextView)findViewById(R.id.registrationPatronymicText);
	genderText=(TextView)findViewById(R.id.registrationGenderText);
	countryText=(TextView)findViewById(R.id.registrationCountryText);
	regionText=(TextView)findViewById(R.id.registrationRegionText);
	provinceText=(TextView)findViewById(R.id.registrationProvinceText);
	cityText=(TextView)findViewById(R.id.registrationCityText);
	jobPhoneText=(TextView)findViewById(R.id.registationJobPhoneText);
	phoneText=(TextView)findViewById(R.id.registrationPhoneText);
	birthdayText=(TextView)findViewById(R.id.registrationBirthdayText);
	captionText=(TextView)findViewById(R.id.registrationCaption);
	confidenceCheckBox=(CheckBox)findViewById(R.id.registrationConfidenceCheckBox);
	passwordInfoText=(TextView)findViewById(R.id.registrationPasswordInfoText);
	emailInfoText=(TextView)findViewById(R.id.registrationEmailInfoText);

	phoneCountryCaption=(TextView)findViewById(R.id.registrationPhoneCountryCaptionTxt);
	phoneOperatorCaption=(TextView)findViewById(R.id.registrationPhoneOperatorCaptionTxt);
	phoneNumberCaption=(TextView)findViewById(R.id.registrationPhoneNumberCaptionTxt);

	jobPhoneCountryCaption=(TextView)findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
	jobPhoneOperatorCaption=(TextView)findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
	jobPhoneNumberCaption=(TextView)findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
	jobPhoneAddNumberCaption=(TextView)findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
	birthdayInfoText=(TextView)findViewById(R.id.registrationBirthdayInfoText);

	styleTextView(emailText);
	styleTextView(passwordText);
	styleTextView(repeatPasswordText);
	styleTextView(lastNameText);
	styleTextView(firstNameText);
	styleTextView(patronymicText);
	styleTextView(genderText);
	styleTextView(countryText);
	styleTextView(regionText);
	styleTextView(provinceText);
	styleTextView(cityText);
	styleTextView(jobPhoneText);
	styleTextView(phoneText);
	styleTextView(birthdayText);

	styleTextView((TextView)findViewById(R.id.registrationJobPhoneCountryCodePlusTxt));
	styleTextView((TextView)findViewById(R.id.registrationJobPhonePlusCaptionTxt));
	styleTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxt));
	styleTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxtCaption));

	styleCaption(passwordInfoText,true);
	styleCaption(emailInfoText,true);
	styleCaption(birthdayInfoText,true);
	styleCaption(phoneCountryCaption,true);
	styleCaption(phoneOperatorCaption,true);
	styleCaption(phoneNumberCaption,true);
	styleCaption(jobPhoneCountryCaption,true);
	styleCaption(jobPhoneOperatorCaption,true);
	styleCaption(jobPhoneNumberCaption,true);
	styleCaption(jobPhoneAddNumberCaption,true);

	// View tags on form inputs are the POST field names; collectTaggedViews collects only tagged
	// views, so removing a tag removes that field from the request.
	emailVisibleCheckBox=(CheckBox)findViewById(R.id.registrationEmailVisibleCheckBox);
	// A checkbox contributes "on" only when checked; an unchecked box sends no field at all.
	emailVisibleCheckBox.setTag("reg[email_ispublic]");
	phoneVisibleCheckBox=(CheckBox)findViewById(R.id.registrationPhoneVisibleCheckBox);
	phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");
	styleCheckBox(emailVisibleCheckBox);
	styleCheckBox(phoneVisibleCheckBox);

	emailLayout=(LinearLayout)findViewById(R.id.registrationEmailLayout);
	passwordLayout=(LinearLayout)findViewById(R.id.registrationPasswordLayout);
	passwordRepeatLayout=(LinearLayout)findViewById(R.id.registrationPasswordRepeatLayout);
	firstNameLayout=(LinearLayout)findViewById(R.id.registrationFirstNameLayout);
	lastNameLayout=(LinearLayout)findViewById(R.id.registrationLastNameLayout);
	patronymicLayout=(LinearLayout)findViewById(R.id.registrationPatronymicLayout);
	genderLayout=(LinearLayout)findViewById(R.id.registrationGenderLayout);
	phoneLayout=(LinearLayout)findViewById(R.id.registrationPhoneLayout);
	jobPhoneLayout=(LinearLayout)findViewById(R.id.registrationJobPhoneLayout);
	birthdayLayout=(LinearLayout)findViewById(R.id.registrationBirthdayLayout);
	countryLayout=(LinearLayout)findViewById(R.id.registrationCountryLayout);
	regionLayout=(LinearLayout)findViewById(R.id.registrationRegionLayout);
	provinceLayout=(LinearLayout)findViewById(R.id.registrationProvinceLayout);
	cityLayout=(LinearLayout)findViewById(R.id.registrationCityLayout);

	captionText.setLinkTextColor(Color.parseColor("#002880"));
	captionText.setText(Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://service.example/agreement\">пользовательского соглашения</a>"));
	styleCaption(captionText,true);

	ViewUtils.applyTypeface(confidenceCheckBox);
	confidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
	confidenceCheckBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>","https://developer.example/privacy")));
	// The consent box starts unchecked and visible, which makes isConfidenceUnchecked block
	// submission until the user ticks it.
	confidenceCheckBox.setChecked(false);
	styleCaption(confidenceCheckBox,true);
	confidenceCheckBox.setVisibility(View.VISIBLE);

	// Without a link movement method the anchor inside the checkbox text would not react to taps.
	confidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

	passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис,его длина должна быть от 8 до 20 символов.");
	emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
	birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");

	emailValue=(EditText)findViewById(R.id.registrationEmailValue);
	emailValue.setTag("reg[email]");
	passwordValue=(EditText)findViewById(R.id.registrationPasswordlValue);
	passwordValue.setTag("reg[password]");
	repeatPasswordValue=(EditText)findViewById(R.id.registrationRepeatPasswordValue);
	repeatPasswordValue.setTag("reg[password2]");
	firstNameValue=(EditText)findViewById(R.id.registrationFirstNameValue);
	firstNameValue.setTag("reg[name]");
	lastNameValue=(EditText)findViewById(R.id.registrationLastNameValue);
	lastNameValue.setTag("reg[familia]");
	patronymicValue=(EditText)findViewById(R.id.registrationPatronymicValue);
	patronymicValue.setTag("reg[otchestvo]");
	phoneCountryCodeValue=(EditText)findViewById(R.id.registrationPhoneCountryCodeValue);
	phoneCountryCodeValue.setTag("reg[mobile_phone_country]");
	phoneOperatorCodeValue=(EditText)findViewById(R.id.registrationPhoneOperatorCodeValue);
	phoneOperatorCodeValue.setTag("reg[mobile_phone_sity]");
	phoneNumberValue=(EditText)findViewById(R.id.registrationPhoneNumberValue);
	phoneNumberValue.setTag("reg[mobile_phone_phone]");
	birthdayValue=(EditText)findViewById(R.id.registrationBirthdayValue);
	// A marker rather than a field name: collectFieldValue replaces it with the three birth_day,
	// birth_month and birth_year fields parsed from this text.
	birthdayValue.setTag("BIRTHDAY_VALUE");
	jobPhoneCountryCodeValue=(EditText)findViewById(R.id.registrationJobPhoneCountryCodeValue);
	jobPhoneCountryCodeValue.setTag("reg[work_phone_country]");
	jobPhoneOperatorCodeValue=(EditText)findViewById(R.id.registrationJobPhoneOperatorCodeValue);
	jobPhoneOperatorCodeValue.setTag("reg[work_phone_sity]");
	jobPhoneNumberValue=(EditText)findViewById(R.id.registrationJobPhoneNumberValue);
	jobPhoneNumberValue.setTag("reg[work_phone_phone]");
	jobPhoneAddNumberValue=(EditText)findViewById(R.id.registrationJobPhoneAddNumberValue);
	jobPhoneAddNumberValue.setTag("reg[work_phone_additional]");

	styleEditText(emailValue);
	styleEditText(passwordValue);
	styleEditText(repeatPasswordValue);
	styleEditText(firstNameValue);
	styleEditText(lastNameValue);
	styleEditText(patronymicValue);
	styleEditText(phoneCountryCodeValue);
	styleEditText(phoneOperatorCodeValue);
	styleEditText(phoneNumberValue);
	styleEditText(jobPhoneCountryCodeValue);
	styleEditText(jobPhoneOperatorCodeValue);
	styleEditText(jobPhoneNumberValue);
	styleEditText(jobPhoneAddNumberValue);
	styleEditText(birthdayValue);

	// The registration order decides scroll priority in showServerErrors: a field registered
	// earlier wins when several fields have errors at once.
	registerErrorField("email",(TextView) findViewById(R.id.registrationWrongEmailText));
	registerErrorField("password",(TextView) findViewById(R.id.registrationWrongPasswordText));
	registerErrorField("password2",(TextView) findViewById(R.id.registrationWrongPasswordRepeatText));
	registerErrorField("name",(TextView) findViewById(R.id.registrationWrongFirstNameText));
	registerErrorField("familia",(TextView) findViewById(R.id.registrationWrongLastNameText));
	registerErrorField("otchestvo",(TextView) findViewById(R.id.registrationWrongPatronymicText));
	registerErrorField("mobile_phone_country",(TextView) findViewById(R.id.registrationWrongPhoneText));
	registerErrorField("mobile_phone_sity",(TextView) findViewById(R.id.registrationWrongPhoneText));
	registerErrorField("mobile_phone_phone",(TextView) findViewById(R.id.registrationWrongPhoneText));
	// The whole number and each of its parts map to one error row, so any phone-related message
	// appears under the phone inputs.
	registerErrorField("mobile_phone",(TextView) findViewById(R.id.registrationWrongPhoneText));
	registerErrorField("birthday",(TextView) findViewById(R.id.registrationWrongBirthdayText));
	registerErrorField("birth_day",(TextView) findViewById(R.id.registrationWrongBirthdayText));
	registerErrorField("birth_month",(TextView) findViewById(R.id.registrationWrongBirthdayText));
	registerErrorField("birth_year",(TextView) findViewById(R.id.registrationWrongBirthdayText));
	registerErrorField("work_phone_country",(TextView) findViewById(R.id.registrationWrongJobPhoneText));
	registerErrorField("work_phone_sity",(TextView) findViewById(R.id.registrationWrongJobPhoneText));
	registerErrorField("work_phone_phone",(TextView) findViewById(R.id.registrationWrongJobPhoneText));
	registerErrorField("work_phone_additional",(TextView) findViewById(R.id.registrationWrongJobPhoneText));
	registerErrorField("sex",(TextView) findViewById(R.id.registrationWrongGenderText));
	registerErrorField("country",(TextView) findViewById(R.id.registrationWrongCountryText));
	registerErrorField("region",(TextView) findViewById(R.id.registrationWrongRegionText));
	registerErrorField("region_part",(TextView) findViewById(R.id.registrationWrongProvinceText));
	registerErrorField("sity",(TextView) findViewById(R.id.registrationWrongCityText));

	// Codes and the extension get room for 4 digits and the main numbers for 10; only the last box
	// of each row passes true and so gets no trailing gap.
	alignInputWidth(jobPhoneCountryCodeValue,jobPhoneCountryCaption,4,false);
	alignInputWidth(jobPhoneOperatorCodeValue,jobPhoneOperatorCaption,4,false);
	alignInputWidth(jobPhoneNumberValue,jobPhoneNumberCaption,10,false);
	alignInputWidth(jobPhoneAddNumberValue,jobPhoneAddNumberCaption,4,true);
	alignInputWidth(phoneCountryCodeValue,phoneCountryCaption,4,false);
	alignInputWidth(phoneOperatorCodeValue,phoneOperatorCaption,4,false);
	alignInputWidth(phoneNumberValue,phoneNumberCaption,10,true);

	// Every form row's left label layout is listed here so that resizeColumns can give them a
	// common width.
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationEmailLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationEmailInfoLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationPasswordLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationPasswordInfoLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationRepeatPasswordLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationFirstNameLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationLastNameLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationPatronymicLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationGenderLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationCountryLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationRegionLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationProvinceLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationCityLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationJobPhoneLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationPhoneLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationBirthdayLeftLayout));
	leftLayouts.add((LinearLayout)findViewById(R.id.registrationBirthdayInfoLeftLayout));

	// The submit button gets the same styling steps as styleButton: white text, green rounded
	// background and 20 dp side padding.
	Button btn=(Button)findViewById(R.id.registrationBtn);

	btn.setAllCaps(false);
	btn.setTextColor(Color.parseColor("#FFFFFF"));

	Drawable bk=ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
	if (bk!=null) {
		DrawableUtils.setBackground(btn,bk);

		ViewUtils.setTextSize(btn,fontScale);

		// Mutated before recolouring so the green background does not affect other users of the
		// same drawable resource.
		bk=btn.getBackground().getConstantState().newDrawable().mutate();
		GradientDrawable d=(GradientDrawable)bk;
		d.setColor(Color.parseColor("#00B955"));
		DrawableUtils.setBackground(btn,bk);
	}
	int pad=ViewUtils.dpToPx(20.0f,this);
	btn.setPadding(pad,0,pad,0);

	// Submission requires the consent box to be ticked, or hidden. An empty registration URL
	// leaves the click doing nothing, with no message shown.
	btn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isConfidenceUnchecked()) {
				Toast.makeText(RegisterUserActivity.this,"Необходимо принять условия конфиденциальности!", Toast.LENGTH_LONG).show();
			} else {
				String url=buildRegistrationUrl();
				if (url!=null&&url.length()!=0) {
					// The collected map is handed to the task as is, so it has to be complete
					// before the task starts.
					HashMap<String,String> formData=collectFormData();

					SubmitRegistrationTask task=new SubmitRegistrationTask(RegisterUserActivity.this, url, formData);
					task.execute();
				}
			}
		}
	});

	// Position 0 is the unselected entry; for it collectFieldValue sends an empty sex value.
	genderNames.clear();
	genderNames.add("Не выбрано");
	genderNames.add("Мужской");
	genderNames.add("Женский");
	// Gives spinner rows a white background, the shared typeface and the form text size; dropdown
	// rows also get 5 dp of vertical padding.
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, genderNames) {
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = super.getDropDownView(position, convertView, parent);
			// If the superclass returns no view, convertView is returned unchanged and no styling
			// is applied.
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			//dropdown элемент списка
            int paddingValue=ViewUtils.dpToPx((float)5,RegisterUserActivity.this);
			ViewUtils.applyTypeface(tv);
			tv.setPadding(0, paddingValue, tv.getPaddingRight(), paddingValue);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			ViewUtils.applyTypeface(tv);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}
	};

	genderSpinner=(Spinner)findViewById(R.id.registrationGenderSpinner);
	// The gender spinner sends M, F or an empty value, chosen by comparing its selected display
	// text in collectFieldValue.
	genderSpinner.setTag("reg[sex]");

	genderSpinner.setAdapter(adapter);

	genderSpinner.setSelection(0);

	// Gender has no dependent fields, so nothing happens on selection.
	genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	});

	// Fills the country lists before countryAdapter wraps them and returns the position of the
	// option marked selected, or 0 if none is.
	int index=loadCountries();

	// Region, province and city stay hidden, and the phone codes stay empty, until a country's
	// region list arrives.
	hideRegionAndBelow();

	countryAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, countryNames) {
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = super.getDropDownView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			// Ellipsizing is turned off, and dropdown rows are multi-line, so long country names
			// wrap instead of being cut off.
			tv.setEllipsize(null);
    		tv.setSingleLine(false);
			//dropdown элемент списка
			int paddingValue=ViewUtils.dpToPx((float)5,RegisterUserActivity.this);
			ViewUtils.applyTypeface(tv);
			tv.setPadding(0, paddingValue, tv.getPaddingRight(), paddingValue);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			tv.setEllipsize(null);
			ViewUtils.applyTypeface(tv);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	};

	countrySpinner=(Spinner)findViewById(R.id.registrationCountrySpinner);
	countrySpinner.setTag("reg[country]");

	countrySpinner.setAdapter(countryAdapter);

	// Every country change restarts the cascade through onCountrySelected; negative positions are
	// ignored.
	countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			if (i>=0) onCountrySelected(i);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	});

	// Set after the listener is attached, so that when the spinner reports this preset position,
	// onCountrySelected starts loading regions for the preset country.
	countrySpinner.setSelection(index);

	// Wraps regionNames itself, so updateRegionList refills that list in place and calls
	// notifyDataSetChanged instead of creating a new adapter.
	regionAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, regionNames) {
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = super.getDropDownView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			tv.setEllipsize(null);
			tv.setSingleLine(false);
			//dropdown элемент списка
			int paddingValue=ViewUtils.dpToPx((float)5,RegisterUserActivity.this);
			ViewUtils.applyTypeface(tv);
			tv.setPadding(0, paddingValue, tv.getPaddingRight(), paddingValue);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			tv.setEllipsize(null);
			ViewUtils.applyTypeface(tv);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	};

	regionSpinner=(Spinner)findViewById(R.id.registrationRegionSpinner);
	regionSpinner.setTag("reg[region]");

	regionSpinner.setAdapter(regionAdapter);

	// A region change hides province and city and loads whichever level comes next for the current
	// country.
	regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			if (i>=0) onRegionSelected(i);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	});

	provinceAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, provinceNames) {
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = super.getDropDownView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			tv.setEllipsize(null);
    		tv.setSingleLine(false);
			//dropdown элемент списка
			int paddingValue=ViewUtils.dpToPx((float)5,RegisterUserActivity.this);
			ViewUtils.applyTypeface(tv);
			tv.setPadding(0, paddingValue, tv.getPaddingRight(), paddingValue);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			tv.setEllipsize(null);
			ViewUtils.applyTypeface(tv);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	};

	provinceSpinner=(Spinner)findViewById(R.id.registrationProvinceSpinner);
	provinceSpinner.setTag("reg[region_part]");

	provinceSpinner.setAdapter(provinceAdapter);

	// A province change loads cities, but only for the country that has the province level.
	provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			if (i>=0) onProvinceSelected(i);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	});

	cityAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, cityNames) {
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = super.getDropDownView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			tv.setEllipsize(null);
			tv.setSingleLine(false);
			//dropdown элемент списка
			int paddingValue=ViewUtils.dpToPx((float)5,RegisterUserActivity.this);
			ViewUtils.applyTypeface(tv);
			tv.setPadding(0, paddingValue, tv.getPaddingRight(), paddingValue);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v==null) return convertView;
			TextView tv = (TextView) v;
			v.setBackgroundColor(Color.WHITE);
			tv.setEllipsize(null);
			ViewUtils.applyTypeface(tv);
			ViewUtils.setTextSize(tv,fontScale);
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	};

	citySpinner=(Spinner)findViewById(R.id.registrationCitySpinner);
	citySpinner.setTag("reg[sity]");

	// The city spinner gets no listener, since city is the last level of the cascade.
	citySpinner.setAdapter(cityAdapter);

	// Hides every registered error row at start; until then they show whatever the layout defines.
	clearErrors();

	// Runs after leftLayouts is filled; an earlier call would resize nothing.
	resizeColumns();
	setupActionBar();
}

/**
 * Shows an up arrow and the screen title on the support action bar with its shadow removed;
 * without an action bar nothing happens.
 */
public void setupActionBar() {
	ActionBar ab=getSupportActionBar();
	if (ab!=null) {
		ab.setElevation(0.0f);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowCustomEnabled(false);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle("Регистрация");
	}
}

/**
 * The up arrow closes the screen without setting a result. The method returns true for every item,
 * so no item reaches the superclass handler.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
	}
	return true;
}

/**
 * Turns the form into a field-name to value map; for example a ticked e-mail visibility box and a
 * typed surname give {"reg[email_ispublic]":"on", "reg[familia]":"..."}.
 */
public HashMap<String,String> collectFormData() {
	HashMap<String,String> res=new HashMap<String,String>();
	ArrayList<View> views=new ArrayList<View>();
	if (scrollView!=null) collectTaggedViews(scrollView,views);

	for (int i=0;i<views.size();i++) {
		View v=views.get(i);
		// The tag cannot be null here, because collectTaggedViews adds only views that have a tag.
		String tag=v.getTag().toString();
		collectFieldValue(v,tag,res);
	}

	return res;
}

/**
 * Adds the field or fields for one tagged view to the map, or nothing when the view has no value
 * to send. Null arguments and view types other than CheckBox, EditText and Spinner are ignored.
 */
public void collectFieldValue(View v,String tag,HashMap<String,String> fields) {
	if (v!=null&&tag!=null&&fields!=null) {
		String value="";

		if (tag.equals("BIRTHDAY_VALUE")&&(v instanceof EditText)) {
			// The birthday marker is replaced by three fields; for example "05.03.1985" gives
			// birth_day 5, birth_month 3 and birth_year 1985.
			tag="reg[birth_day]";
			EditText ed=(EditText)v;
			String br=getEditText(ed);
			ArrayList<Integer> birthParams=new ArrayList<Integer>();

			// An unparsable birthday leaves out all three fields instead of sending part of the
			// date.
			if (!parseBirthday(br,birthParams)) return;

			fields.put(tag,String.valueOf(birthParams.get(0)));
			tag="reg[birth_month]";
			fields.put(tag,String.valueOf(birthParams.get(1)));
			tag="reg[birth_year]";
			value=String.valueOf(birthParams.get(2));
		} else {
			if (v instanceof CheckBox) {
				// An unchecked box is left out of the map entirely, so it never sends a negative
				// value.
				if (!((CheckBox) v).isChecked()) return;

				value="on";
			} else if (v instanceof EditText) {
				EditText ed=(EditText)v;
				// Null text becomes an empty string and is then trimmed, so an empty input is
				// still sent as an empty field.
				value=StringUtils.orDefault(getEditText(ed),"");
				value=StringUtils.trim(value);
			} else if (v instanceof Spinner) {
				Spinner s=(Spinner)v;

				// Staying at -1 with a null value means the field is left out unless one of the
				// branches below finds something.
				int selection=-1;
				value=null;

				// These substring checks do not overlap: "reg[region_part]" does not contain
				// "[region]", because the closing bracket must follow "region" immediately.
				if (tag.contains("[country]"))
					selection=getCountrySelection();
				else if (tag.contains("[region]"))
					selection=getRegionSelection();
				else if (tag.contains("[region_part]"))
					selection=getProvinceSelection();
				else if (tag.contains("[sity]"))
					selection=getCitySelection();
				else if (tag.contains("[sex]")) {
					String sex=getSpinnerText(s);
					if (sex!=null) {
						// Only the two exact display texts map to M and F; the unselected entry,
						// or any other text, sends an empty value.
						value=sex.equals("Мужской")?"M":sex.equals("Женский")?"F":"";
					}
				}

				// The selection is the server id from the id map, not the spinner position: 0
				// sends an empty value and a positive id such as 23 sends "23". A negative result
				// leaves value null.
				if (selection>=0)
					value=selection==0?"":String.valueOf(selection);

				// A hidden level, an empty list or a name missing from the map gives no field at
				// all.
				if (value==null) return;

				value=StringUtils.trim(value);
			} else return;
		}

		fields.put(tag,value);
	}
}

public void hideSoftKeyboard(View v) {
	// With no view given, the currently focused view is used; if nothing has focus the keyboard is
	// left alone.
	if (v==null) v=getCurrentFocus();
	if (v!=null) BaseActivity.hideKeyboard(this,v);
}

/**
 * Returns the server id behind the spinner's selected text, found by name in the given map. It
 * returns -1 when the layout is null or GONE, the spinner is missing, either collection is empty,
 * nothing is selected, or the name is not in the map.
 */
public int getSpinnerSelection(LinearLayout layout,Spinner spinner,ArrayList<String> names,HashMap<String,Integer> values) {
	int res=-1;

	// A level whose row is GONE counts as unselected, so the cascade's hidden levels send nothing
	// and stop onProvinceSelected early.
	if (layout!=null&&layout.getVisibility()!=View.GONE) {
		if (spinner==null) return res;

		if (names.size()==0||values.size()==0) return res;

		Object o=spinner.getSelectedItem();
		if (o==null) return res;

		String key=o.toString();
		Integer result=values.get(key);
		if (result!=null) res=result.intValue();
	}

	return res;
}

public int getCountrySelection() {
	return getSpinnerSelection(countryLayout,countrySpinner,countryNames,countryIds);
}

public int getRegionSelection() {
	return getSpinnerSelection(regionLayout,regionSpinner,regionNames,regionIds);
}

public int getProvinceSelection() {
	return getSpinnerSelection(provinceLayout,provinceSpinner,provinceNames,provinceIds);
}

public int getCitySelection() {
	return getSpinnerSelection(cityLayout,citySpinner,cityNames,cityIds);
}

/**
 * Returns the selected item's text, or null when the spinner is null or has no selection.
 */
public String getSpinnerText(Spinner spinner) {
	if (spinner==null) return null;

	Object o=spinner.getSelectedItem();
	if (o==null) return null;
	return o.toString();
}

/**
 * Returns the raw, untrimmed text, or null when the view or its text is null; callers trim it
 * themselves.
 */
public String getEditText(EditText text) {
	if (text==null) return null;

	Editable edit=text.getText();
	if (edit==null) return null;

	return edit.toString();
}

/**
 * Blocks submission only when the consent box exists, is visible and is unticked; a missing or
 * hidden box never blocks it.
 */
public boolean isConfidenceUnchecked() {
	if (confidenceCheckBox==null) return false;
	if (confidenceCheckBox.getVisibility()!=View.VISIBLE) return false;

	return !confidenceCheckBox.isChecked();
}

/**
 * Returns the 16-byte MD5 digest of the string after StringUtils.toBytes converts it.
 */
private byte[] md5Digest(String value) throws NoSuchAlgorithmException {
	MessageDigest md = MessageDigest.getInstance("MD5");
	md.update(StringUtils.toBytes(value));
	return md.digest();
}

/**
 * Fills the placeholders of the registration URL: __TIME__ gets the current Unix time in seconds,
 * __KEY__ gets the lowercase hex MD5 of a fixed prefix followed by that same time, and __AREA__
 * gets the area from AccessRights. An empty base URL is returned unchanged.
 */
public String buildRegistrationUrl() {
	String res=ApiUrls.getRegistrationUrl();
	if (res.length()>0) {
		long currTime=System.currentTimeMillis()/1000;
		try {
			// Time and key are computed from the same currTime, so the server can recompute the
			// key from the time parameter.
			byte[] ttt=md5Digest("APP_SECRET_PLACEHOLDERAPP_SECRET_PLACEHOLDER"+String.valueOf(currTime));
			// The 16 digest bytes become 32 hex characters, lowercased before they go into the
			// URL.
			String md5=StringUtils.Hex.toHexString(ttt);
			md5=md5.toLowerCase();
			res=res.replace("__TIME__",String.valueOf(currTime));
			res=res.replace("__KEY__",String.valueOf(md5));
			String subdomen=AccessRights.getArea();
			res=res.replace("__AREA__",subdomen);
		} catch (Exception e) {}
	}

	return res;
}

/**
 * Empties every registered error text and hides its parent row when that parent is a LinearLayout;
 * a shared view is processed once per tag, with the same result.
 */
public void clearErrors() {
	if (errorViews.size()==0) return;

	for (View v:errorViews.values()) {
		if (v==null) continue;

		if (v instanceof TextView) {
			TextView tv=(TextView)v;
			tv.setText("");
		}
		ViewParent p=v.getParent();
		if (p!=null&&(p instanceof LinearLayout)) {
			LinearLayout lay=(LinearLayout)p;
			lay.setVisibility(View.GONE);
		}
	}
}

/**
 * A non-empty error is appended on a new line after any existing text and the row is shown; null
 * or empty text clears the view and hides the row. For example "A" then "B" leaves "A\r\nB".
 */
public void setErrorText(View v,String error) {
	if (v==null) return;

	if (!(v instanceof TextView)) return;

	TextView tv=(TextView)v;
	boolean visible=false;
	ViewParent parent=v.getParent();

	if (error!=null&&error.length()!=0) {
		visible=true;
		String str=tv.getText().toString();
		String s="";
		if (str.length()>0) s=str+"\r\n"; else s="";
		tv.setText(s+error);
	} else {
		tv.setText("");
	}

	if (parent!=null&&(parent instanceof LinearLayout)) {
		LinearLayout lay=(LinearLayout)parent;
		lay.setVisibility(visible?View.VISIBLE:View.GONE);
	}
}

/**
 * Clears old errors, places each server message under its registered row and scrolls to the
 * highest-priority row. Messages whose tag has no row become a toast, but only when no row could
 * be scrolled to.
 */
public void showServerErrors(HashMap<String,String> errors) {
	clearErrors();

	if (errors==null||errors.size()==0) return;

	StringBuilder sb=new StringBuilder();
	int minErrorPos=-1;
	int noEmptyErrorCount=0;

	for (Map.Entry<String,String> entry:errors.entrySet()) {
		if (entry==null) continue;

		String tag=entry.getKey();
		String error=entry.getValue();

		if (tag==null||error==null) continue;

		// For example errors for "sity" (position 22) and "password" (position 1) set minErrorPos
		// to 1, so the form scrolls to the password row.
		int pos=errorTags.indexOf(tag);
		if (pos>=0) {
			if (minErrorPos<0||pos<minErrorPos) minErrorPos=pos;

			View v=errorViews.get(tag);
			setErrorText(v,error);
		} else {
			AppLog.debug("RUA",String.format("!!!not found view for tag=\"%s\" caption=\"%s\"",tag,error));
			// Unknown tags with an empty message are logged but neither counted nor shown.
			if (error.length()>0) {
				if (sb.length()>0) sb.append("\r\n");
				sb.append(error);
				noEmptyErrorCount++;
			}
		}
	}

	// A single unmatched message uses the singular caption and two or more use the plural one.
	// When scrolling succeeds, unmatched messages are only logged.
	if (!scrollToFirstError(minErrorPos)&&sb.length()>0&&noEmptyErrorCount>0) {
		String caption=noEmptyErrorCount==1?"Ошибка":"Ошибки";

		Toast.makeText(this,String.format("%s регистрации - %s",caption,sb.toString()),Toast.LENGTH_LONG).show();
	}
}

/**
 * Registers a red, centred error view for a server field tag. Empty or null tags and null views
 * are ignored; a tag registered twice keeps its first position in errorTags, while the map points
 * to the later view.
 */
public void registerErrorField(String tag,View v) {
	if (tag!=null&&tag.length()>0&&v!=null) {
		if (v instanceof TextView) {
			TextView tv=(TextView)v;

			styleTextView(tv);

			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.parseColor("#ff0000"));
		}

		errorTags.add(tag);
		errorViews.put(tag,v);
	}
}

/**
 * Scrolls the form so that the given view's top edge is at the top of the visible area, then shows
 * the optional toast.
 */
public void scrollToField(View v,String toast) {
	if (scrollView!=null&&v!=null) {
		// Posted so the offset is measured after a pending layout pass, when the view tops are up
		// to date.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				if (scrollView!=null&&v!=null) {
					ViewParent parent=v.getParent();

					int y=getScrollOffset(scrollView,parent,v,0);
					scrollView.scrollTo(0,y);

					if (toast!=null&&toast.length()>0) {
						Toast.makeText(RegisterUserActivity.this,toast,Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
}

/**
 * Scrolls to the row holding the error view at the given priority position and returns true; it
 * returns false for a missing scroll view, a position out of range, an unknown view, or a parent
 * that is not a LinearLayout.
 */
public boolean scrollToFirstError(int pos) {
	if (scrollView==null) return false;

	if (pos<0||pos>=errorTags.size()) return false;

	String tag=errorTags.get(pos);

	View v=errorViews.get(tag);
	if (v==null) return false;

	ViewParent parent=v.getParent();

	if (parent instanceof LinearLayout) {
		scrollToField((LinearLayout)parent,null);
		return true;
	}

	return false;
}

// Sums the tops of the view and its ancestors up to the given root.
private int getScrollOffset(ViewGroup root,ViewParent parent,View v,int y) {
	ViewGroup group=(ViewGroup)parent;
	// For example a row at top 40 inside a section at top 600, inside a content layout at top 0
	// whose parent is the scroll view, gives 40 + 600 + 0 = 640.
	y=y+v.getTop();

	if (group!=null&&!group.equals(root)) y=getScrollOffset(root,group.getParent(),group,y);

	return y;
}

/**
 * Depth-first, parent before children, so the collected views follow their layout order; child
 * views of a tagged group are searched as well.
 */
public void collectTaggedViews(View v,ArrayList<View> views) {
	if (v!=null&&views!=null) {
		if (v.getTag()!=null) views.add(v);

		if (v instanceof ViewGroup) {
			ViewGroup group=(ViewGroup)v;
			for (int i=0,n=group.getChildCount();i<n;i++) collectTaggedViews(group.getChildAt(i),views);
		}
	}
}

/**
 * Dismisses any current overlay, then, when show is true and the activity is not finishing, builds
 * a full-screen translucent overlay with a preloader image and a status label.
 */
public void showLoadingPopup(boolean show) {
	BaseActivity.dismissPopup(loadingPopup);
	loadingPopup=null;

	// A finishing activity never gets a new overlay, but the old one was already dismissed above.
	if (isFinishing()) return;

	if (show) {
		loadingPopup=new PopupWindow(this);

		BaseActivity.hideKeyboard(this, null);

		int w=ViewGroup.LayoutParams.MATCH_PARENT;
		int h=ViewGroup.LayoutParams.MATCH_PARENT;
		int d;
		int pad=ViewUtils.dpToPx((float)5,this);

		LinearLayout linLay=new LinearLayout(this);
		linLay.setOrientation(LinearLayout.VERTICAL);
		linLay.setGravity(Gravity.CENTER);

		linLay.setLayoutParams(new LinearLayoutCompat.LayoutParams(w,h));

		ImageView view=new ImageView(this);
		// The preloader is drawn at one and a half times its configured size.
		w=(int)(ResourceUtils.getPreloaderSize().width*1.5f);
		h=(int)(ResourceUtils.getPreloaderSize().height*1.5f);

        LinearLayout.LayoutParams laparImg=new LinearLayout.LayoutParams(w,h);
		view.setLayoutParams(laparImg);

		// A mutated copy is used so that animating this image does not change other drawables
		// built from the same resource.
		Drawable d1=ResourceUtils.getNamedDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();

		DrawableUtils.setBackground(view,d1);
		d=444;
		// Registers the image with the animator registry under the number 444, a key string and
		// this activity.
		AnimatorRegistry.registerTarget(d,view,true,"registerUserShowLoad",this);

		linLay.addView(view);

		TextView text=new TextView(this);

		Drawable bk=ResourceUtils.getDrawable(this, R.drawable.rounded_bg_for_date_caption);
		if (bk!=null) {
			DrawableUtils.setBackground(text,bk);
			// Copied and mutated before recolouring so the grey label background does not change
			// other uses of that shape.
			GradientDrawable gradientDrawable=(GradientDrawable)((GradientDrawable)text.getBackground()).getConstantState().newDrawable().mutate();
			gradientDrawable.setColor(Color.parseColor("#868BAB"));
			DrawableUtils.setBackground(text,gradientDrawable);
		}
		text.setPadding(3*pad,pad,3*pad,pad);

		text.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		text.setText("Отправка и проверка данных...");
		text.setTextColor(Color.parseColor("#FFFFFF"));
		text.setIncludeFontPadding(false);
		text.setGravity(Gravity.CENTER);

		LinearLayout linLay2=new LinearLayout(this);
		linLay2.setOrientation(LinearLayout.VERTICAL);
		linLay2.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		linLay2.setPadding(0,5*pad,0,0);
		linLay2.addView(text);
		linLay.addView(linLay2);

		linLay.invalidate();

		loadingPopup.setContentView(linLay);
		loadingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		loadingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Touches outside the popup are not delivered to it; the overlay itself covers the whole
		// screen.
		loadingPopup.setOutsideTouchable(false);

		loadingPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));

		ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
		if (rootView!=null) {
			// Showing is posted to the content view because a popup needs a window token, which an
			// attached view supplies; the popup is checked again, since it may be dismissed before
			// the post runs.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					if (loadingPopup!=null) {
						AppCompatActivity activity=RegisterUserActivity.this;
						if (activity!=null) {
							View rootView=activity.findViewById(android.R.id.content);
                            if (rootView!=null) loadingPopup.showAtLocation(rootView,0,0,0);
						}
					}
				}
			});
		}
	}
}

/**
 * The overlay is dismissed before the activity pauses so it never outlives the visible window.
 */
@Override
public void onPause() {
	showLoadingPopup(false);

	super.onPause();
}

/**
 * Dismissed again on stop as well, covering a stop that was not preceded by a pause handled here.
 */
@Override
public void onStop() {
	showLoadingPopup(false);

	super.onStop();
}

public void hideKeyboard() {
	hideSoftKeyboard(null);
}

/**
 * Builds the "&token=...&time=..." suffix for the e-mail check. The token is the lowercase hex MD5
 * of "app" + secret + email + secret + current seconds.
 */
public static String buildTokenParams(String email,String secret) {
	StringBuilder sb=new StringBuilder();

	try {
		int time=Session.nowSeconds();
		String tag="app";
		// For example e-mail "a@b" and time T hash the string "app" + secret + "a@b" + secret + T,
		// with the time written in decimal.
		String s0=String.format("%s%s%s%s%d",tag,secret,email,secret,time);

		String token=StringUtils.Hex.toHexString(DebugLog.md5(s0));

        sb.append("&token=").append(token.toLowerCase());
        sb.append("&time=").append(String.valueOf(time));
	} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        AppLog.error("WAUA","getTokenForApp()",e);
	}

	return sb.toString();
}

/**
 * Appends the UTF-8 URL-encoded e-mail to the check URL and then the token suffix; any exception
 * is logged and gives null.
 */
public static String buildEmailCheckUrl(String email,String secret) {
	String res=null;
	try {
		// The URL carries the encoded e-mail, but the token is hashed over the raw e-mail.
		res=ApiUrls.getEmailCheckUrl()+URLEncoder.encode(email,"utf8");
		res+=buildTokenParams(email,secret);
	} catch (Exception e) {
		AppLog.logException(e);
		AppLog.error("RUA","getUrlForEmailCheck error ",e);
		return null;
	}

	return res;
}

/**
 * Hides only the city level, used when the province above it changes.
 */
public void hideCityLayout() {
	if (cityLayout!=null) cityLayout.setVisibility(View.GONE);
}

/**
 * Hides province and city, used when the region changes or its list comes back empty.
 */
public void hideProvinceAndCity() {
	if (provinceLayout!=null) provinceLayout.setVisibility(View.GONE);
	if (cityLayout!=null) cityLayout.setVisibility(View.GONE);
}

/**
 * Hides every level below country and also clears both phone country codes, since they belong to
 * the country being replaced.
 */
public void hideRegionAndBelow() {
	if (regionLayout!=null) regionLayout.setVisibility(View.GONE);
	if (provinceLayout!=null) provinceLayout.setVisibility(View.GONE);
	if (cityLayout!=null) cityLayout.setVisibility(View.GONE);

	setPhoneCode("");
}

/**
 * Writes the same code into the mobile and work phone country boxes; null becomes an empty string.
 */
public void setPhoneCode(String value) {
	value=StringUtils.orDefault(value,"");

	TextView text=phoneCountryCodeValue;
	if (text!=null) text.setText(value);

	text=jobPhoneCountryCodeValue;
	if (text!=null) text.setText(value);
}

/**
 * Turns a year below 100 into a full year. With a current year of C*100 + yy, a value at or below
 * yy becomes C*100 + value and a larger one (C-1)*100 + value; for example with yy = 30, 25 lands
 * in the current century and 85 in the previous one.
 */
public int expandTwoDigits(int year) {
	if (year>=100) return year;
	int res=Calendar.getInstance().get(Calendar.YEAR);
	// If the calendar year itself were below 100 there is no century to add, so the value is
	// returned unchanged.
	if (res<100) return year;
	int yy=res%100;
	int y=res-yy;
	if (year<=yy) year=y+year; else year=y-100+year;
	return year;
}


/**
 * Receives the display names, the name-to-id map and the preferred position parsed by
 * GeographicItemsTask, on the UI thread.
 */
public interface OptionsLoadedListener {
	public void onItemsLoaded(ArrayList<String> itemNames,HashMap<String,Integer> itemValues,int index);
}

/**
 * Posts the collected form fields to the registration URL. It is static with an explicit activity
 * reference, checked through isActivityAlive before every use.
 */
public static class SubmitRegistrationTask extends BaseTask {
	private String url="";
	private boolean success=false;
	private HashMap<String,String> params=null;
	/**
	 * Only the key set is kept for log lines, so logged requests show which fields were sent but
	 * not their values.
	 */
	private String paramsText="";
	private HashMap<String,String> fieldErrors=new HashMap<String,String>();
	/**
	 * A non-empty message marks a transport or format failure; onPostExecute shows it and ignores
	 * the field errors.
	 */
	private String errorMessage="";
	private RegisterUserActivity activity=null;

	public SubmitRegistrationTask(RegisterUserActivity activity,String url, HashMap<String,String> params) {
		this.activity=activity;
		this.url=url;
		this.params=params;
		// params must be non-null, because its key set is read right away.
		paramsText=params.keySet().toString();
	}

	@Override
	public boolean isActivityAlive() {
		return BaseActivity.isAlive(activity);
	}

	/**
	 * Returns true whenever the response is valid JSON. A "result" of "true" in any letter case
	 * marks success; otherwise every key of the "errors" object with a readable string value
	 * becomes a field error.
	 */
	private boolean parseResult(String response) {
		boolean res=false;
		success=false;
		fieldErrors.clear();
		try {
			JSONObject obj=new JSONObject(response);

			String result=JsonUtils.getString(obj,"result","");
			if (result.toLowerCase().equals("true")) {
				success=true;
			} else {
				JSONObject errors=JsonUtils.getJSONObject(obj,"errors",null);
				if (errors!=null) {
					Iterator<String> keys=errors.keys();
					while (keys.hasNext()) {
						String key=keys.next();
						if (key!=null) {
							String value=JsonUtils.getString(errors,key,null);
							if (value!=null) {
								fieldErrors.put(key,value);
							}
						}
					}
				}
			}
			res=true;
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return res;
	}

	/**
	 * Posts the form as application/x-www-form-urlencoded and parses the reply; failures only set
	 * errorMessage, and onPostExecute acts on the result.
	 */
	@Override
	protected Void doInBackground(Void... voids) {
		if (!isActivityAlive()) return null;

		try {
			URL urlObj=new URL(url);
			HttpURLConnection connection=(HttpURLConnection)urlObj.openConnection();
			ConnectionUtils.configure(connection);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			// Pairs are joined with "&", with no separator before the first one. Values are
			// URL-encoded but keys such as "reg[email]" are written as they are.
			StringBuilder sb=new StringBuilder();
			int n=0;
			for (Map.Entry<String,String> entry:params.entrySet()) {
				if (n==0)
					n++;
				else sb.append("&");

				sb.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()),"UTF-8"));
			}

			// Content-Length is the byte count of this body, so the header has to be computed
			// after encoding.
			byte[] bytes=StringUtils.toBytes(sb.toString());
			int len=bytes.length;

			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			connection.setRequestProperty("charset","utf-8");
			connection.setRequestProperty("Content-Length",Integer.toString(len));
			connection.setUseCaches(false);

			DataOutputStream wr=new DataOutputStream(connection.getOutputStream());
			wr.write(bytes);
			wr.flush();
			wr.close();

			// getResponseCode completes the request. For HTTP error statuses getInputStream throws
			// IOException, which ends in the catch with a send error message.
			int responseCode=connection.getResponseCode();
			String response=StringUtils.readStream(connection.getInputStream());

			// An empty body is reported as no reply received, and the connection is released
			// through AppLog.disconnect.
			if (response==null||response.length()==0) {
				errorMessage="Не удалось получить ответ";
				AppLog.warn("RUA",String.format("error no response, code=%s, url=%s, params=%s",responseCode,url,paramsText));
				AppLog.disconnect(connection);
				return null;
			}

			// Only invalid JSON reaches this branch; a valid reply without "result" counts as
			// parsed but not successful.
			if (!parseResult(response)) {
				errorMessage="Неправильный формат ответа";
				AppLog.warn("RUA",String.format("error parsing response url=%s, params=%s, response=%s",url,paramsText,response));
				AppLog.disconnect(connection);
				return null;
			}
			connection.disconnect();
		} catch (IOException e) {
			AppLog.logException(e);
			AppLog.error("RUA",String.format("exception sending register params url=%s params=%s",url,paramsText),e);
			errorMessage="Ошибка отправки"+Session.describeError(" - не удалось сделать запрос на сервер");
		}

		return null;
	}

	/**
	 * Always dismisses the overlay first. A non-success reply, or one that carries field errors,
	 * goes to showServerErrors; when success is false and the errors object is empty, that call
	 * only clears the old errors.
	 */
	@Override
	protected void onPostExecute(Void unused) {
		if (isActivityAlive()) {
			activity.showLoadingPopup(false);
			if (errorMessage.length()==0) {
				if (!success||fieldErrors.size()!=0)
					activity.showServerErrors(fieldErrors);
				else
					activity.finishLoginPasswordRegistration();
			} else
				Toast.makeText(activity,errorMessage,Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Resets the results so a reused instance starts clean, then shows the overlay while the
	 * activity is alive.
	 */
	@Override
	protected void onPreExecute() {
		errorMessage="";
		fieldErrors.clear();
		success=false;

		if (isActivityAlive()) activity.showLoadingPopup(true);
	}
}

/**
 * Asks the server whether the e-mail from step one is registered. It is static and holds the
 * activity explicitly; every use goes through isActivityAlive, so a finished activity is not touched.
 */
public static class CheckEmailTask extends BaseTask {
	private String url="";
	private String errorMessage="";
	private RegisterUserActivity activity=null;
	/**
	 * Site name returned with an existing user; it feeds the site clause of the user-exists
	 * message.
	 */
	private String siteOnline="";
	private boolean hasSiteOnline=false;
	private boolean userExists=false;
  /**
   * Kept in a field so the catch block can still log whatever body was read before the failure.
   */
  private String responseBody=null;

	public CheckEmailTask(RegisterUserActivity activity,String url) {
		this.activity=activity;
		this.url=url;
	}

	@Override
	public boolean isActivityAlive() {
		return BaseActivity.isAlive(activity);
	}

	/**
	 * Returns true only when the reply has a "user" object. A non-empty "error" field or a reply
	 * without a user returns false and leaves errorMessage empty; only invalid JSON sets a
	 * message.
	 */
	private boolean parseResponse(String response) {
		boolean res=false;

		try {
			JSONObject obj=new JSONObject(response);

			// {"error":"..."}
			String error=JsonUtils.getString(obj,"error","");
			// Returning here leaves errorMessage empty and userExists false, so onPostExecute
			// moves on to the form as for a new address.
			if (error.length()>0) return false;

			// {"user":...}
			if (JsonUtils.getJSONObject(obj,"user",null)!=null) {
				// Clears any message so the user-exists branch in onPostExecute is the one taken.
				userExists=true;
				errorMessage="";

				String s=JsonUtils.getString(obj,"site_online","");
				siteOnline=s;
				if (s.length()>0) {
					hasSiteOnline=true;
				}

				res=true;
			}
		} catch (Exception e) {
			AppLog.logException(e);

			errorMessage="Ошибка - неправильный формат ответа";
		}

		return res;
	}

	/**
	 * Clears the results of any earlier run before showing the overlay.
	 */
	@Override
	protected void onPreExecute() {
		errorMessage="";
		siteOnline="";
		hasSiteOnline=false;
		userExists=false;

		if (isActivityAlive()) activity.showLoadingPopup(true);
	}

	/**
	 * Performs a GET on the check URL. Only a 200 status is parsed; other statuses and I/O
	 * failures set a message that onPostExecute shows as a toast.
	 */
	@Override
	protected Void doInBackground(Void... voids) {
		if (!isActivityAlive()) return null;

		try {
			URL urlObj=new URL(url);
			HttpURLConnection conn=(HttpURLConnection)urlObj.openConnection();
			ConnectionUtils.configure(conn);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("charset","utf-8");
			conn.setUseCaches(false);

			int responseCode=conn.getResponseCode();
			if (responseCode!=HttpURLConnection.HTTP_OK) {
				errorMessage="Ошибка - неправильный код ответа = "+String.valueOf(responseCode);
				AppLog.warn("RUA","checkemail responseCode error="+errorMessage+" url="+url);
				AppLog.disconnect(conn);
				return null;
			}

			responseBody=StringUtils.readStream(conn.getInputStream());
			// A false parse returns early; unless the JSON was invalid errorMessage is still
			// empty, so the screen continues to the form.
			if (!parseResponse(responseBody)) {
				String body=StringUtils.orDefault(responseBody,"(null)");
				AppLog.warn("RUA",String.format("checkemail Error wrong response - post url=%s e=%s resp=%s",url,errorMessage,body));
				AppLog.disconnect(conn);
				return null;
			}

			// The values "mobile" and "desktop", in any letter case, are blanked, so the message
			// is shown without the site clause for them.
			if (hasSiteOnline)
				if (siteOnline.toLowerCase().equals("mobile")||siteOnline.toLowerCase().equals("desktop")) siteOnline="";
			conn.disconnect();
		} catch (IOException e) {
			AppLog.logException(e);
			String resp=StringUtils.orDefault(responseBody,"(null)");
			AppLog.error("RUA",String.format("Error checkemail - url=%s resp=%s",url,resp),e);
			errorMessage="Ошибка"+Session.describeError(" - не удалось сделать запрос на сервер");
		}

		return null;
	}

	/**
	 * A message always wins as a toast; with no message, an existing user shows the probe's second
	 * step and any other reply copies the e-mail into the form.
	 */
	@Override
	protected void onPostExecute(Void unused) {
		if (isActivityAlive()) {
			activity.showLoadingPopup(false);

			activity.hideKeyboard();

			if (errorMessage.length()>0) {
				Toast.makeText(activity,errorMessage,Toast.LENGTH_LONG).show();
			} else {
				if (userExists)
					activity.showEmailExists(true,siteOnline);
				else {
					activity.setEmailValue(false);
				}
			}
		}
	}
}

/**
 * Fetches an HTML fragment, reads the option tags inside its select tag and passes names, ids and
 * the preferred position to the listener. It is an inner class, so listeners can reach the
 * activity's state directly.
 */
public class GeographicItemsTask extends BaseTask {
	private String url=null;
	private OptionsLoadedListener listener=null;
	/**
	 * True from onPreExecute until a non-empty select is found, so HTTP failures, empty bodies and
	 * exceptions before that point never reach the listener.
	 */
	private boolean cancelled=false;
	private ArrayList<String> names=new ArrayList<String>();
	private HashMap<String,Integer> valueMap=new HashMap<String,Integer>();
	/**
	 * Preferred position: the last option marked selected, or failing that the first option with
	 * an empty value, or -1 when neither exists.
	 */
	private int selectedIndex=-1;

	public GeographicItemsTask(String url,OptionsLoadedListener listener) {
		this.url=url;
		this.listener=listener;
	}

	@Override
	protected void onPreExecute() {
		cancelled=true;
		names.clear();
		valueMap.clear();
		selectedIndex=-1;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		HttpURLConnection connection=null;
		try {
			URL urlObj=new URL(url);
			connection=(HttpURLConnection)urlObj.openConnection();
			ConnectionUtils.configure(connection);
			// Redirects are not followed, so a 3xx reply fails the 200 check below and is logged
			// as a wrong code.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("charset","utf-8");
			connection.setUseCaches(false);

			int responseCode=connection.getResponseCode();
			if (responseCode!=HttpURLConnection.HTTP_OK) {
				AppLog.warn("RUA",String.format("getGeographicItemsTask responseCode error=%s url=%s","Неправильный код ответа = "+String.valueOf(responseCode),url));
				AppLog.disconnect(connection);
				return null;
			} else {
				String responseBody=StringUtils.readStream(connection.getInputStream());
				connection.disconnect();
				if (responseBody.length()==0) {
					AppLog.warn("RUA",String.format("empty server response url=%s",url));
					return null;
				}
				// Only the content of the select tag is parsed; a reply without one ends the task
				// with cancelled still true.
				String options=TagParser.getTagContent(responseBody,"select","");
				if (options.length()==0) {
					return null;
				}

				// From here on the listener will run, even if no option parses and the lists stay
				// empty.
				cancelled=false;

				TagParser parser=new TagParser(options);
				String s;
				Integer value;
				int i=0;
				while (parser.nextTag()) {
					s=parser.getAttribute("value",null);
					boolean selected=parser.getAttribute("selected",null)!=null;
					String name=parser.getText();
					// options without a value are skipped and not counted
					if (s==null) continue;
					// An empty value stands for the unselected entry: its id becomes 0 and its
					// position is the fallback preference.
					if (s.length()==0) {
						s="0";
						if (selectedIndex<0) selectedIndex=i;
					}

					value=null;
					try {
						// Values that are not integers are not added to the lists.
						value=Integer.parseInt(s);
					} catch (Exception e) {
					}

					if (value!=null) {
						names.add(name);
						valueMap.put(name,value.intValue());
						// For example options with values "", "12" (selected) and "15" give ids 0,
						// 12 and 15 and a preferred position of 1.
						if (selected) selectedIndex=i;
					}
					i++;
				}
			}
		} catch (Exception e) {
			// An exception after options were found still leaves cancelled false, so the listener
			// receives whatever was parsed up to that point.
			AppLog.logException(e);
			AppLog.error("RUA",String.format("getGeographicItemsTask exception error=%s url=%s","ошибка получения данных",url),e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		// Runs on the UI thread, so listeners may update spinners and layouts directly.
		if (!cancelled&&listener!=null) listener.onItemsLoaded(names,valueMap,selectedIndex);
	}
}

/**
 * Appends one country to the name list and records its id and dial code under the same display
 * name.
 */
public void addCountry(String text,int value,String code) {
	countryNames.add(text);
	countryIds.put(text,value);
	countryCodes.put(text,code);
}

/**
 * Fills the region spinner from a GeographicItemsTask result. An empty or null result hides
 * region, province and city but keeps the phone codes of the selected country; a missing
 * adapter only empties the backing data.
 */
public void updateRegionList(ArrayList<String> names,HashMap<String, Integer> values,int index) {
	boolean show=names!=null&&names.size()!=0&&values!=null&&values.size()!=0;

	if (!show) {
		if (regionLayout!=null) regionLayout.setVisibility(View.GONE);
		hideProvinceAndCity();
	}

	if (show&&regionAdapter!=null) {
		int pos=-1;
		int oldPos=-1;

		regionNames.clear();
		regionNames.addAll(names);
		regionIds.clear();
		regionIds.putAll(values);

		regionAdapter.notifyDataSetChanged();
		if (regionLayout!=null) regionLayout.setVisibility(View.VISIBLE);

		// A spinner does not report a selection equal to its current position, so when the
		// preferred position is already selected the province or city load is started by hand.
		if (index>=0&&regionSpinner!=null) {
			pos=index;
			oldPos=regionSpinner.getSelectedItemPosition();
			regionSpinner.setSelection(index);
			if (oldPos==pos) onRegionSelected(pos);
		}
	} else {
		regionNames.clear();
		regionIds.clear();
	}
}

/**
 * Same refill steps as updateRegionList, one level down: an empty result hides province and city,
 * and an unchanged position triggers onProvinceSelected directly.
 */
public void updateProvinceList(ArrayList<String> names,HashMap<String, Integer> values,int index) {
	boolean show=names!=null&&names.size()!=0&&values!=null&&values.size()!=0;
	if (!show) hideProvinceAndCity();

	if (show&&provinceAdapter!=null) {
		int pos=-1;
		int oldPos=-1;

		provinceNames.clear();
		provinceNames.addAll(names);
		provinceIds.clear();
		provinceIds.putAll(values);

		provinceAdapter.notifyDataSetChanged();
		if (provinceLayout!=null) provinceLayout.setVisibility(View.VISIBLE);
		if (index>=0&&provinceSpinner!=null) {
			pos=index;
			oldPos=provinceSpinner.getSelectedItemPosition();
			provinceSpinner.setSelection(index);
			if (oldPos==pos) onProvinceSelected(pos);
		}
	} else {
		provinceNames.clear();
		provinceIds.clear();
	}
}

/**
 * Fills the last level of the cascade; nothing depends on the city, so a repeated position needs
 * no manual follow-up.
 */
public void updateCityList(ArrayList<String> names,HashMap<String, Integer> values,int index) {
	boolean show=names!=null&&names.size()!=0&&values!=null&&values.size()!=0;
	if (!show) hideCityLayout();

	if (show&&cityAdapter!=null) {
		cityNames.clear();
		cityNames.addAll(names);
		cityIds.clear();
		cityIds.putAll(values);

		cityAdapter.notifyDataSetChanged();
		if (cityLayout!=null) cityLayout.setVisibility(View.VISIBLE);
		if (index>=0&&citySpinner!=null) {
			citySpinner.setSelection(index);
		}
	} else {
		cityNames.clear();
		cityIds.clear();
	}
}

/**
 * Hides everything below country, clears the phone codes, and for a positive country id sets the
 * dial code and requests that country's regions.
 */
public void onCountrySelected(int index) {
	try {
		hideRegionAndBelow();

		// An out-of-range position throws here and is swallowed by the outer catch, leaving the
		// lower levels hidden.
		String text=countryNames.get(index);
		if (text==null||text.length()==0) return;

		Integer value=countryIds.get(text);

		String code=countryCodes.get(text);
		// For example "+380" becomes "380", since the phone boxes hold digits only.
		if (code!=null) code=code.replace("+","");

		// The unselected entry or an unknown name sends no request, so the levels stay hidden and
		// the phone codes stay empty.
		if (value!=null&&value.intValue()>0) {
			setPhoneCode(code);

			String url=ApiUrls.getRegionsUrl();

            // The country id replaces the __COUNTRY_ID__ placeholder of the regions URL.
            url=url.replace("__COUNTRY_ID__",String.valueOf(value));
			GeographicItemsTask task=new GeographicItemsTask(url,new OptionsLoadedListener() {
				@Override
				public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> values, int index) {
					// A reply for a country that is no longer selected is ignored.
					if (getCountrySelection()!=value.intValue()) return;
					updateRegionList(names,values,index);
				}
			});

			// Each change starts a new request; replies for earlier countries are dropped by the
			// guard inside the listener.
			task.execute();
		}
	} catch (Exception e) {
	}
}

/**
 * Hides province and city, then loads either provinces or cities for a positive region id,
 * depending on the country id read at this moment.
 */
public void onRegionSelected(int index) {
	try {
		hideProvinceAndCity();

		String text=regionNames.get(index);
		if (text==null||text.length()==0) return;

		// Read now and captured by the listener, so the reply goes to the level chosen when the
		// request started.
		int countryId=getCountrySelection();
		Integer value=regionIds.get(text);

		if (value!=null&&value.intValue()>0) {
			// country 2 has an extra province level between region and city
			boolean isRussian=countryId==2;

			// ApiUrls picks the URL for the next level from the flag; the region id fills
			// __REGION_ID__.
			String url=ApiUrls.getRegionItemsUrl(isRussian);

            url=url.replace("__REGION_ID__",String.valueOf(value));

			GeographicItemsTask task=new GeographicItemsTask(url,new OptionsLoadedListener() {
				@Override
				public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> values,int index) {
					if (isRussian) {
						updateProvinceList(names,values,index);
					}
					else {
						updateCityList(names,values,index);
					}
				}
			});

			task.execute();
		}
	} catch (Exception e) {
	}
}

/**
 * Hides the city level and loads cities for the chosen province; it requires a positive region id
 * and country id 2, otherwise it stops after hiding.
 */
public void onProvinceSelected(int index) {
	try {
		hideCityLayout();

		int regionId=getRegionSelection();

		if (regionId<=0) return;

		if (getCountrySelection()!=2) return;

		String text=provinceNames.get(index);
		if (text==null||text.length()==0) return;

		Integer value=provinceIds.get(text);

		if (value!=null&&value.intValue()>0) {
			String url=ApiUrls.getCitiesUrl();

            // The cities URL takes both the region id and the province id.
            url=url.replace("__REGION_ID__",String.valueOf(regionId));
            url=url.replace("__REGION_PART_ID__",String.valueOf(value));

			GeographicItemsTask task=new GeographicItemsTask(url,new OptionsLoadedListener() {
				@Override
				public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> values,int index) {
					updateCityList(names,values,index);
				}
			});

			task.execute();
		}
	} catch (Exception e) {
	}
}

/**
 * Clears the three country collections and refills them from the fixed option markup below,
 * returning the position of the option that carries a selected attribute.
 */
public int loadCountries() {
	int index=0;

	countryIds.clear();
	countryNames.clear();
	countryCodes.clear();

	TagParser parser=new TagParser(
		"    \t\t\t<option value=\"\">Выберите страну</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д\u2019Ивуар</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n"+
		"    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>");

	// Every option is counted and added, including the unselected first entry, so spinner
	// positions match the order of the markup.
	int count=0;
	while (parser.nextTag()) {
		String code=parser.getAttribute("data-code","");
		String value=parser.getAttribute("value","");
		boolean selected=parser.getAttribute("selected",null)!=null;
		String name=parser.getText();

		// If several options were marked selected, the last one would win; with none, position 0
		// is returned.
		if (selected) index=count;

		// The id is parsed with -1 as the fallback.
		addCountry(name,StringUtils.parseInt(value,-1),code);

		count++;
	}

	return index;
}
}
