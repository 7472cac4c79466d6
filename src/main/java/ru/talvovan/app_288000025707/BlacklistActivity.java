/*
 * Shows the blacklist screen by inflating its layout and handing the list, clear-list header and
 * empty-list views to a UserListPanel. The panel then receives every start, resume, pause and stop
 * callback, plus any message the base activity does not consume. The panel is created only in
 * onCreate, so each forwarding method checks for null and logs the missing controller instead of
 * failing. Nothing is written to the state bundle, and the screen describes itself by a fixed
 * name.
 */
package ru.talvovan.app_288000025707;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.panels.UserListPanel;

import log.DebugLog;

public class BlacklistActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Null until onCreate builds it; every forwarding method below depends on it.
     */
    private UserListPanel representationController;

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();
        // Set after the base setup and before updateActionBar, so the refresh shows this title.
        setActionBarTitle("Черный список");
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // The base activity gets the first chance, and only messages it leaves unhandled reach the
        // panel, whose answer becomes this method's result.
        if (super.handleMessage(message))
            return true;

        if (representationController != null) {
            return representationController.handleMessage(message);
        } else {
            DebugLog.logMissing("blacklistRepresentationController", "handleMessage");
        }
        // Reached only when the panel is absent, so the message is reported as unhandled.
        return false;
    }

    @Override
    public void onClick(View view)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        // Inflated with no parent, so this view becomes the root passed to setContentView.
        View layout = inflater.inflate(R.layout.activity_blacklist, null);
        setContentView(layout);

        LinearLayout mainLayout = layout.findViewById(R.id.activityBlacklistMainLayout);

        LinearLayout mainClearListLayout = layout.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView mainClearListCaptionText = layout.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView usersListView = layout.findViewById(R.id.activityBlacklistUsersListView);

        LinearLayout noUsersTotalLayout = layout.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout noUsersCaptionLayout = layout.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView noUsersCaptionText = layout.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // Built after all view lookups, so bindViews gets the seven views already found in the
        // inflated layout.
        representationController = new UserListPanel(this);
        representationController.bindViews(mainLayout, mainClearListLayout, mainClearListCaptionText, usersListView,
                                           noUsersTotalLayout, noUsersCaptionLayout, noUsersCaptionText);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Forwarded after super, so the panel reacts once the base activity has paused; the other
        // lifecycle methods follow the same order.
        if (representationController != null)
            representationController.onPause();
        else
            DebugLog.logMissing("blacklistRepresentationController", "onPause");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (representationController != null)
            representationController.onResume();
        else
            DebugLog.logMissing("blacklistRepresentationController", "onResume");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (representationController != null)
            representationController.onStart();
        else
            DebugLog.logMissing("blacklistRepresentationController", "onStart");
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (representationController != null)
            representationController.onStop();
        else
            DebugLog.logMissing("blacklistRepresentationController", "onStop");
    }

    /**
     * Left empty, so a recreated blacklist screen starts from a fresh panel.
     */
    @Override
    public void saveState(Bundle savedInstanceState)
    {}

    @Override
    public String describeState()
    {
        return "BlacklistActivity";
    }
}
