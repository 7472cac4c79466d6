/*
 * Shows the change history of one forum message in a list, with loading and display left to a
 * ChangesPresenter. onCreate reads the element key and the message ids from the params bundle,
 * builds the presenter with them and attaches it to the list view. Messages the base class leaves
 * unhandled go to the presenter, and the action bar title comes from it. saveState writes the same
 * keys back for a later rebuild.
 */
package ru.talvovan.app_288000025707;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.panels.ChangesPresenter;

import contacts.AttachmentBase;

import log.DebugLog;

import app.contacts.ui.BundleUtils;

public class ForumOneMsgChangesActivity extends BaseActivity implements View.OnClickListener {
    private ChangesPresenter changesController;
    /**
     * -1 marks an id that was not supplied.
     */
    private int elementNum = -1, elementSeq = -1, forumMsgSerId = -1, forumMsgNumId = -1, extraParam = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        View v = inflater.inflate(R.layout.activity_one_forum_msg_changes_history, null);
        setContentView(v);

        ListView changesListView = (ListView) v.findViewById(R.id.forumMsgChangesListView);

        elementNum = elementSeq = forumMsgSerId = forumMsgNumId = extraParam = -1;
        Bundle bundle = getParams(savedInstanceState);

        // Without a bundle every id stays -1, and the presenter is still built with those values.
        if (bundle != null) {
            // The element string encodes seq and num. saveState writes it back with
            // AttachmentBase.formatElementKey under the same key.
            DebugLog.IdPair avatarKey = AttachmentBase.parseElementKey(BundleUtils.getString(bundle, "bundle_param_element", ""));
            elementSeq = avatarKey.first;
            elementNum = avatarKey.second;
            forumMsgSerId = BundleUtils.getInt(bundle, "forum_msg_ser_id", -1);
            forumMsgNumId = BundleUtils.getInt(bundle, "forum_msg_num_id", -1);
        }

        // The presenter needs the ids at construction, so it is built only after they are read,
        // then bound to the list.
        changesController = new ChangesPresenter(this, elementNum, elementSeq, forumMsgSerId, forumMsgNumId, extraParam);
        changesController.attachTo(changesListView);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg) == true) {
            return true;
        }

        // Before onCreate has built the presenter, the message is logged as missing its handler
        // and reported as unhandled.
        if (changesController != null) {
            return changesController.handleMessage(msg);
        }

        DebugLog.logMissing("forumOneMsgChangesRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // Requires onCreate to have built the presenter first.
        setActionBarTitle(changesController.getTitle());
        updateActionBar();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void saveState(Bundle outState) {
        // A null bundle is ignored, and any exception while writing is swallowed, so saving state
        // never throws from here.
        if (outState == null) {
            return;
        }

        try {
            String element = AttachmentBase.formatElementKey(elementSeq, elementNum);
            BundleUtils.putString(outState, "bundle_param_element", element);
            BundleUtils.putInt(outState, "forum_msg_ser_id", forumMsgSerId);
            BundleUtils.putInt(outState, "forum_msg_num_id", forumMsgNumId);
        } catch (Exception ignored) {
        }

    }

    @Override
    public String describeState() {
        // For example, seq 3, num 12, ser 5 and num id 7 give
        // "ForumOneMsgChangesActivity:element=3:12;msg=5:7".
        return String.format("ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d",
                elementSeq, elementNum,
                forumMsgSerId, forumMsgNumId);
    }
}
