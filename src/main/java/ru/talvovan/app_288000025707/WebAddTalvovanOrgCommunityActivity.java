package ru.talvovan.app_288000025707;

import storage.DataSync;

/**
 * The web page that creates a new channel ("Создать новый канал" of ManageForumsActivity): the
 * parent's web screen on the add-channel URL; when the screen closes, a sync brings the channel
 * the page created into the app's lists.
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            DataSync.requestSync();
        }
        super.onDestroy();
    }

    @Override
    public String describeState() {
        return String.format("WebAddTalvovanOrgCommunityActivity>%s", super.describeState());
    }
}
