/*
 * Settings screen that looks up its views once in onCreate and hands them, together with three
 * navigation listeners, to a SettingsPresenter that holds the settings logic. The presenter calls
 * back through the listeners to open the about, technical-information and status pages, and the
 * first two are started through the base class's startActivityLogged. Messages, activity results,
 * pause and resume are forwarded to the presenter; for messages the base class has the first turn.
 * Each forward checks the presenter field first, because it stays null until onCreate assigns it.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.ui.SettingsNavigator;

import log.DebugLog;
import log.Session;

import app.panels.SettingsPresenter;

import text.StringUtils;

/**
 * Активность со страницей настроек приложения
 */
public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static so other screens can refer to this key without an instance; getScreenKey returns the
     * same string, so the two always match.
     */
    public static String screenKey() {
        return "main:settings";
    }

    @Override
    public String getScreenKey() {
        return screenKey();
    }

    //контроллеры
    private SettingsPresenter representationController;

    @Override
    public String describeState() {
        return "ApplicationSettingsActivity";
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        // The title is set after the base class has done its own invalidation, and updateActionBar
        // is called only once the title is in place.
        setActionBarTitle(StringUtils.getString(this, R.string.action_application_settings));
        updateActionBar();
    }

    @Override
    public String getNavigationMenuId() {
        // The menu id comes from SettingsNavigator rather than being fixed in this class.
        return SettingsNavigator.getMenuId();
    }

    /**
     * Открываем страницу "О приложении"
     */
    public void openAboutPage(){
        // Reached from the presenter through OpenAboutListener; the tag string is handed to the
        // base class's startActivityLogged along with the intent.
        Intent aboutIntent = new Intent(this, AboutApplicationActivity.class);
        startActivityLogged(this, aboutIntent, "asa:about_act");
    }

    /**
     * Открываем страницу статусной страницы
     */
    public void openStatusPage(){
        // Only a positive id opens the status page. Zero or a negative id makes this method do
        // nothing, and nothing is logged.
        int personID = Session.getCurrentUserId();
        if(personID > 0){
            openElement(this, personID, 2);
        }
    }

    public void openTechInfoPage(){
        // Same pattern as openAboutPage with its own tag, reached through OpenTechInfoListener.
        Intent i = new Intent(this, TechInfoActivity.class);
        startActivityLogged(this, i, "asa:tech_info");
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {

        // The base class gets the first chance; if it reports the message handled, the presenter
        // never sees it.
        if(super.handleMessage(msg)){
            return true;
        }else{

            if(representationController != null){
                // The presenter's return value becomes this method's result, so the presenter
                // decides whether the message counts as handled.
                return representationController.handleMessage(msg);
            }else{
                // With no presenter the message is logged as missed and then reported unhandled by
                // the false below.
                DebugLog.logMissing("applicationSettingsRepresentationController", "handleMessage");
            }

            return false;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // super runs first, and then the presenter gets every result whatever its request code, so
        // any filtering by requestCode has to happen in the presenter.
        super.onActivityResult(requestCode, resultCode, data);

        if(representationController != null){
            representationController.onActivityResult(requestCode, resultCode, data);
        }else{
            DebugLog.logMissing("applicationSettingsRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below; without a content view, each lookup would
        // return null.
        setContentView(R.layout.activity_application_settings);

        //создаем объекты представления (view) для данной активности
        LinearLayout appSettingTotalLayout = (LinearLayout) findViewById(R.id.appSettingTotalLayout);

        TextView appSettingsMyInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
        TextView appSettingsAppElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner appSettingsStartPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
        TextView appSettingsStartPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);

        LinearLayout appSettingsHomePageTotalLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox appSettingsHomePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
        TextView appSettingsHomePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);

        CheckBox appSettingsSilentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
        TextView appSettingsSilentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);

        TextView appSettingsSilentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView appSettingsSilentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView appSettingsSilentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
        TextView appSettingsSilentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView appSettingsSilentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);

        TextView appSettingsStartTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
        Spinner appSettingsStartTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
        ImageView appSettingsStartTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);

        LinearLayout appSettingsAccountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
        LinearLayout appSettingsTechLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);
        ImageView appSettingsAccountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
        ImageView appSettingsTechImg = (ImageView) findViewById(R.id.appSettingsTechImg);
        ImageView appSettingsAboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
        TextView appSettingsAccountText = (TextView) findViewById(R.id.appSettingsAccountText);
        TextView appSettingsTechText = (TextView) findViewById(R.id.appSettingsTechText);
        TextView appSettingsAboutText = (TextView) findViewById(R.id.appSettingsAboutText);

        LinearLayout appSettingsBlackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
        ImageView appSettingsBlackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
        TextView appSettingsBlackListText = (TextView) findViewById(R.id.appSettingsBlackListText);

        android.widget.ImageView appSettingsStartPageSpinnerImg = (android.widget.ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
        android.widget.LinearLayout appSettingsStartPageSpinnerLayout = (android.widget.LinearLayout) findViewById(R.id.appSettingsStartPageSpinnerLayout);

        CheckBox appSettingsShowReportDialogCheckBox = (CheckBox) findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView appSettingsShowReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);

        //прокрутка
        ScrollView appSettingScrollView = (ScrollView) findViewById(R.id.appSettingScrollView);

        //СТРАНИЦА СТАРТА
        android.widget.Spinner appSettingsHomePageSpinner = (android.widget.Spinner) findViewById(R.id.appSettingsHomePageSpinner);
        android.widget.ImageView appSettingsHomePageSpinnerImg = (android.widget.ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
        android.widget.LinearLayout appSettingsHomePageSpinnerLayout = (android.widget.LinearLayout) findViewById(R.id.appSettingsHomePageSpinnerLayout);

        //создаем контроллеры
        representationController = new SettingsPresenter(
                this,

                //слушаем об открытии страницы "О приложении"
                new SettingsPresenter.OpenAboutListener() {
                    @Override
                    public void onOpen() {
                        // Navigation stays in the activity; the presenter only signals which page
                        // to open.
                        openAboutPage();
                    }
                },

                //слушаем об о помощи и технической информации
                new SettingsPresenter.OpenTechInfoListener() {

                    @Override
                    public void onOpen() {
                        openTechInfoPage();
                    }
                },

                //слушаем об открытии статусной страницы
                new SettingsPresenter.OpenStatusListener() {
                    @Override
                    public void onOpen() {
                        // Goes through openStatusPage, so the positive-id check applies here too.
                        openStatusPage();
                    }
                }
        );

        // The arguments are positional, and many share a type (TextView, LinearLayout, ImageView),
        // so a swapped pair still compiles. Their order must follow bindViews' parameter list. Any
        // id missing from the layout reaches the presenter as a null view.
        representationController.bindViews(
                appSettingTotalLayout,
                appSettingsMyInformationCaption,
                appSettingsAppElementSettingsLinkCaption,
                appSettingsStartPageSpinner,
                appSettingsStartPageCaption,
                appSettingsHomePageTotalLayout,
                appSettingsHomePageCheckBox,
                appSettingsHomePageCaption,
                appSettingsSilentModeCheckBox,
                appSettingsSilentModeCaption,
                appSettingsSilentModeTextAbout,
                appSettingsSilentModeTextBefore,
                appSettingsSilentModeStart,
                appSettingsSilentModeTextBetween,
                appSettingsSilentModeEnd,
                appSettingsStartTimeText,
                appSettingsStartTimeSpinner,
                appSettingsStartTimeSpinnerImg,
                appSettingsAccountLayout,
                appSettingsTechLayout,
                appSettingsAccountImg,
                appSettingsTechImg,
                appSettingsAboutImg,
                appSettingsAccountText,
                appSettingsTechText,
                appSettingsAboutText,
                appSettingsStartPageSpinnerImg,
                appSettingsStartPageSpinnerLayout,
                appSettingsShowReportDialogCheckBox,
                appSettingsShowReportDialogText,
                appSettingScrollView,
                appSettingsHomePageSpinner,
                appSettingsHomePageSpinnerImg,
                appSettingsHomePageSpinnerLayout,
                appSettingsBlackListLayout,
                appSettingsBlackListImg,
                appSettingsBlackListText
        );
    }

    @Override
    public void onPause() {

        // The presenter pauses before super.onPause, the reverse of onResume, where super runs
        // first.
        if(representationController != null){
            representationController.onPause();
        }else{
            DebugLog.logMissing("applicationSettingsRepresentationController", "onPause");
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // super runs first, then the presenter. Unlike onPause, a missing presenter is skipped
        // here without logging.
        super.onResume();

        if(representationController != null){
            representationController.onResume();
        }
    }

    @Override
    public void onStart() {
        // Only delegates to the base class; the presenter gets no start or stop call from this
        // screen.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
