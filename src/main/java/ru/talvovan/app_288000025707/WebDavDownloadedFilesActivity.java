/*
 * Shows downloaded files in an activity whose content and behaviour come from a
 * DownloadedFilesController. onCreate inflates the layout and finds the total, list, delete-all
 * and empty-state views. It then hands them to a controller created with this activity. Start and
 * resume events are forwarded to that controller, which also gets any messages BaseActivity does
 * not handle.
 */
package ru.talvovan.app_288000025707;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import panels.DownloadedFilesController;

import log.DebugLog;

import text.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate assigns it; every handler checks it before forwarding.
     */
    private DownloadedFilesController downloadedFilesController;

    @Override
    public void invalidateActionBarForActivity() {
        // The title comes from a string resource and is applied through updateActionBar after the
        // base refresh.
        super.invalidateActionBarForActivity();
        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_downloaded_files_caption));
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // BaseActivity gets each message first; without a controller the method returns false and
        // logs the gap.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (downloadedFilesController != null) {
            return downloadedFilesController.handleMessage(msg);
        }
        DebugLog.logMissing("elementRepresentationController", "element.handleMessage");
        return false;
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must be set before the lookups below, and bindViews receives those views in a
        // fixed order.
        setContentView(getInflater(this).inflate(R.layout.activity_webdav_downloaded_files_layout, null));

        LinearLayout downloadedFilesTotalLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesTotalLayout);

        LinearLayout downloadedFilesListViewLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesListViewLayout);


        LinearLayout deleteAllFilesLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView deleteAllFilesCaption = (TextView) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);

        ListView downloadedFilesListView = (ListView) findViewById(R.id.webdavDownloadedFilesListView);

        LinearLayout downloadedFilesNoItemsMessageLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
        LinearLayout downloadedFilesNoItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView downloadedFilesNoItemsCaptionText = (TextView) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        downloadedFilesController = new DownloadedFilesController(this);
        downloadedFilesController.bindViews(
                                downloadedFilesTotalLayout,
                                downloadedFilesListViewLayout,
                                deleteAllFilesLayout,
                                deleteAllFilesCaption,
                                downloadedFilesListView,
                                downloadedFilesNoItemsMessageLayout,
                                downloadedFilesNoItemsCaptionLayout,
                                downloadedFilesNoItemsCaptionText
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded after the base call, and only once onCreate has created the controller.
        if(downloadedFilesController!=null) downloadedFilesController.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(downloadedFilesController!=null) downloadedFilesController.onStart();
    }

    @Override
    public String describeState() {
        return "WebDavDownloadedFilesActivity>main";
    }
}
