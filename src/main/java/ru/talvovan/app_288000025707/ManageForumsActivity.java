/*
 * Shows the channel management screen, where the lists, search box, empty-state caption and loader
 * are all run by a ForumsRepresentationController. The activity inflates the layout, finds those
 * views and hands them to bindViews, then forwards loading changes and unhandled messages to the
 * controller. The controller's add-new callback opens the channel creation web page in another
 * activity.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import panels.ForumsRepresentationController;

import log.DebugLog;

import app.contacts.ui.ApiUrls;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;
import log.ServerUrls;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {

    private ForumsRepresentationController representationController;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle("Добавить канал");
        updateActionBar();
    }

    /**
     * Does nothing until onCreate has made the controller.
     */
    @Override
    public void onLoadingChanged(boolean isLoading){
        if (representationController != null) {
            representationController.setLoading(isLoading);
        }
    }

    /**
     * The base class gets the message first; only messages it leaves unhandled go to the
     * controller. Before the controller exists, a missing-controller entry is logged and false is
     * returned.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (representationController != null) {
            return representationController.handleMessage(msg);
        }
        DebugLog.logMissing("manageForumsRepresentationController", "handleMessage");
        return false;
    }


    /**
     * The same inflated view is set as content, so views found through the activity and through
     * view come from one hierarchy.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_manage_forums, null);

        setContentView(view);

        LinearLayout addBtnLayout = findViewById(R.id.manageForumsAddBtnLayout);
        TextView addBtnPlus = findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addBtnCaption = findViewById(R.id.manageForumsAddBtnCaptionText);

        ListView availableForumsList = findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentSearchList = findViewById(R.id.manageForumsCurrentSearchListView);
        LinearLayout nothingAvailableLayout = view.findViewById(R.id.manageForumsNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout = view.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = view.findViewById(R.id.manageForumsNothingAvailableCaption);

        LinearLayout searchLayout = view.findViewById(R.id.manageForumsBtnSearch);
        ImageView searchImage = view.findViewById(R.id.manageForumsImgSearch);
        EditText searchTextEdit = view.findViewById(R.id.manageForumsSearchText);
        ImageView searchTextClearImage = view.findViewById(R.id.manageForumsSearchTextClearImage);

        LinearLayout preloaderLayout = view.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView preloaderImage = view.findViewById(R.id.manageForumsActivityPreloaderImageView);

        // Only these four views are checked here; the others reach bindViews as they were found.
        ViewUtils.checkNotNull(addBtnPlus);
        ViewUtils.checkNotNull(addBtnCaption);
        ViewUtils.checkNotNull(nothingAvailableCaption);
        ViewUtils.checkNotNull(searchTextEdit);


        representationController = new ForumsRepresentationController(this, new ForumsRepresentationController.AddChannelListener() {
            @Override
            public void onAddNewClick() {
                // The creation page's address comes from the add-channel template, expanded the
                // same way as other server URLs.
                String webUrl = ServerUrls.expand(ApiUrls.getAddChannelUrl());
                Intent startAppIntent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
                BundleUtils.putString(startAppIntent, "web_app_title_param", "Создать новый канал");
                BundleUtils.putString(startAppIntent, "web_app_start_url_param", webUrl);
                BundleUtils.putString(startAppIntent,"web_app_tag_for_log_param", "WEBNEWCHANNEL");
                // No own URLs, no token, errors shown inline rather than as a dialog, and a back
                // arrow in the bar.
                BundleUtils.putString(startAppIntent, "web_app_own_urls_param", "");
                BundleUtils.putBoolean(startAppIntent, "web_app_need_token_param", false);
                BundleUtils.putBoolean(startAppIntent, "web_app_show_error_as_dialog_param", false);
                BundleUtils.putBoolean(startAppIntent, "web_app_back_is_arrow_param", true);
                startActivityLogged(ManageForumsActivity.this, startAppIntent, "mfa:onAddNewClick>createNewChannel");
            }
        });
        // The argument order must match the controller's bindViews parameters exactly, since
        // several share the same view types.
        representationController.bindViews(addBtnLayout,
                addBtnPlus,
                addBtnCaption,
                availableForumsList,
                currentSearchList,
                searchTextEdit,
                searchTextClearImage,
                nothingAvailableLayout,
                nothingAvailableCaption,
                nothingAvailableCaptionLayout,
                searchLayout,
                searchImage,
                preloaderLayout,
                preloaderImage);
    }

    /**
     * Left empty: the activity registers no views with itself here, so no clicks arrive.
     */
    @Override
    public void onClick(View view){

    }

    @Override
    public String describeState(){
        return "ManageForumsActivity";
    }
}
