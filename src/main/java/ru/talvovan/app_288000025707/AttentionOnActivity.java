/*
 * Marks list screen that reads one launch flag from its intent, looks up its list, filter, search
 * and empty-state views, and passes them with an element callback to a MarksListScreen presenter.
 * The presenter reports chosen items through that callback, and this activity turns each report
 * into an openElement call. Lifecycle steps map onto presenter calls: onStart measures the search
 * panel, onResume shows, onPause hides, onStop cancels the search, and onNewIntent hands later
 * intents over. Each forward checks for the presenter first, since the field is only set in
 * onCreate.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import callbacks.ElementCallback;

import app.contacts.ui.BundleUtils;

import contacts.AttachmentBase;

import log.DebugLog;

import app.panels.MarksListScreen;

import text.StringUtils;

/**
 * Активность для отображения списка отметок
 */
public class AttentionOnActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static key, mirrored by getScreenKey, so the screen can be named without an instance.
     */
    public static String screenKey() {
        return "all_marks";
    }

    @Override
    public String getScreenKey() {
        return screenKey();
    }

    //контроллеры представления (view)
    private MarksListScreen representationController;

    @Override
    public String describeState() {
        return "AttentionOnActivity";
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        setActionBarTitle(StringUtils.getString(this, R.string.action_attention_on_name));
        updateActionBar();
    }

    @Override
    public int getLayoutMode() {
        // Fixed mode value returned to the base class for this screen.
        return 3;
    }

    @Override
    public void setReminderMode(boolean reminderMode) {
        // A call made while the presenter is still null is dropped without logging, and the flag
        // is not kept for later.
        if(representationController != null){
            representationController.setReminderMode(reminderMode);
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {

        // The base class handles the message first; only unhandled messages reach the presenter,
        // whose result is returned unchanged.
        if(super.handleMessage(msg)){
            return true;
        }

        if(representationController != null){
            return representationController.handleMessage(msg);
        }else{
            // Logs the miss and falls through to report the message as unhandled.
            DebugLog.logMissing("attentionOnRepresentationController", "handleMessage");
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // As with messages, super runs first and the presenter then receives every result
        // regardless of request code.
        super.onActivityResult(requestCode, resultCode, data);

        if(representationController != null){
            representationController.onActivityResult(requestCode, resultCode, data);
        }else{
            DebugLog.logMissing("attentionOnRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the lookups below, or every findViewById call returns
        // null.
        setContentView(R.layout.other_user_marks_fragment_layout);

        final boolean tryOpenReminder;
        Intent intent;

        intent = getIntent();
        // A missing intent or a missing extra both yield false. Example: an intent carrying
        // marks_try_open_reminder=true builds the presenter with true; a plain launch builds it
        // with false.
        if(intent != null){
            tryOpenReminder = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
        }else{
            tryOpenReminder = false;
        }

        //создаем объекты представления (view) для данной активности
        LinearLayout otherUserMarksBaseLayout = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout otherUserMarksListViewLayout = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);

        ListView otherUserMarksListView = (ListView) findViewById(R.id.otherUserMarksListView);

        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);

        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderHideButton = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);

        TextView otherUserMarksNoMarksCaptionText = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);

        LinearLayout otherUserMarksFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);

        ImageView otherUserMarksAddMarkImg = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);

        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);

        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView) findViewById(R.id.otherUserMarksReminderFilterImage);

        LinearLayout otherUserMarksSearchLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchNavigationLayout);

        LinearLayout otherUserMarksSearchCloseLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchCloseImg = (ImageView) findViewById(R.id.otherUserMarksSearchClose);
        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchImg = (ImageView) findViewById(R.id.otherUserMarksSearchBtn);
        ImageView otherUserMarksSearchProgressImg = (ImageView) findViewById(R.id.otherUserMarksSearchProgress);

        ImageView otherUserMarksSearchImgDefault = (ImageView) findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout otherUserMarksSearchLayBtn = (LinearLayout) findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchImgBackButton = (ImageView) findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView otherUserMarksSearchNavigationText = (TextView) findViewById(R.id.otherUserMarksSearchNavigationText);

        LinearLayout preloaderLayout = (LinearLayout) findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView imagePreloader = (ImageView) findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        // Hidden before binding, so the view is already gone when the presenter receives it. The
        // null check stops a layout without this id from failing here.
        if(otherUserMarksSearchImg != null){
            otherUserMarksSearchImg.setVisibility(ImageView.GONE);
        }

        //создаем контроллеры представлений
        representationController = new MarksListScreen(
                this,
                new ElementCallback() {
                    @Override
                    public void onElementChanged(AttachmentBase data, int actionType) {
                        // Passes the item and its action type unchanged to the base class's
                        // openElement.
                        openElement(data, actionType);
                    }
                },
                tryOpenReminder
        );

        // The arguments are positional and must follow bindViews' parameter order. The fifteenth,
        // between otherUserMarksAddMarkImg and otherUserMarksSendMarkPanel, is passed as null, so
        // the presenter gets no view for that slot.
        representationController.bindViews(
                otherUserMarksBaseLayout,
                otherUserMarksListViewLayout,
                otherUserMarksListView,
                otherUserMarksNoMarksScrollView,
                otherUserMarksNoMarksReminderLayout,
                otherUserMarksNoMarksReminderMessage,
                otherUserMarksNoMarksReminderHideButton,
                otherUserMarksNoMarksCaptionText,
                otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksNoMarksAddMarkLayout,
                otherUserMarksNoMarksTotalLayout,
                otherUserMarksNoMarksDummyBottomLayout,
                otherUserMarksFilterLayout,
                otherUserMarksAddMarkImg,
                null,
                otherUserMarksSendMarkPanel,
                otherUserMarksSearchLayout,
                otherUserMarksSearchNavigationLayout,
                otherUserMarksSearchCloseLayout,
                otherUserMarksSearchCloseImg,
                otherUserMarksSearchEditLayout,
                otherUserMarksSearchText,
                otherUserMarksSearchImg,
                otherUserMarksSearchProgressImg,
                otherUserMarksSearchImgDefault,
                otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchNavigationNextBtn,
                otherUserMarksSearchNavigationText,
                otherUserMarksColorFilterLayout,
                otherUserMarksColorFilter,
                otherUserMarksColorFilterImage,
                otherUserMarksSearchLayBtn,
                otherUserMarksSearchImgBackButton,
                otherUserMarksReminderFilterLayout,
                otherUserMarksReminderFilter,
                otherUserMarksReminderFilterImage,
                preloaderLayout,
                imagePreloader
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // onNewIntent does not replace what getIntent returns, and the launch flag is read only in
        // onCreate. The new intent therefore goes straight to the presenter instead.
        super.onNewIntent(intent);

        if(representationController != null){
            representationController.handleIntent(intent);
        }else{
            DebugLog.logMissing("attentionOnRepresentationController", "onNewIntent");
        }
    }

    @Override
    public void onPause() {

        // Here super.onPause runs before the presenter hides, unlike the settings screen, which
        // pauses its presenter first.
        super.onPause();

        if(representationController != null){
            representationController.onHide();
        }else{
            DebugLog.logMissing("attentionOnRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(representationController != null){
            // onShow follows super.onResume and pairs with the onHide call in onPause, once for
            // each period the screen is visible.
            representationController.onShow();
        }else{
            DebugLog.logMissing("attentionOnRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        // onStart always follows onCreate, so the presenter normally exists by the time the search
        // panel is measured.
        super.onStart();

        if(representationController != null){
            representationController.measureSearchPanel();
        }else{
            DebugLog.logMissing("attentionOnRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Each stop cancels the search with the argument false, and the next onStart measures the
        // search panel again.
        if(representationController != null){
            representationController.cancelSearch(false);
        }else{
            DebugLog.logMissing("attentionOnRepresentationController", "onStop");
        }
    }
}
