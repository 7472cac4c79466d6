/*
 * A forum message edit screen. onCreate finds the importance checkbox, caption, subject, text,
 * attachment panel and save button, applies the app typeface, and reads the action type and
 * element key from the bundle. For action types 1 and 2 it also reads the message ids. All of this
 * goes to a ForumMessagePresenter, which supplies the title and answers messages; its onClose
 * callback finishes the activity. saveState writes back only the values that are set, so a restore
 * falls back to the same defaults onCreate assigns.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;
import app.panels.ForumMessagePresenter;

import contacts.AttachmentBase;

import log.DebugLog;

import ru.talvovan.app_288000025707.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity
{
    /**
     * Null until onCreate builds it, so the title and message methods check it first.
     */
    private ForumMessagePresenter messageController = null;

    /**
     * Filled from the "bundle_param_element" key string: the pair's first part is the ser id and
     * the second the num id.
     */
    private int elementSerId;
    private int elementNumId;
    private int actionType;
    /**
     * Read only for action types 1 and 2; otherwise they stay 0.
     */
    private int tempModSerId;
    private int tempModNumId;

    /**
     * These folder and draft ids are set to 0 in onCreate and never changed, and the presenter
     * receives them as they are.
     */
    private int folderSerId;
    private int folderNumId;
    private int draftNumId;
    private int draftSerId;

    public OneForumMessageActivity()
    {
        super();
    }

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();

        String title = "";
        if (messageController != null)
        {
            // Without a presenter the title stays empty.
            title = messageController.getTitle();
        }
        else
        {
            DebugLog.logMissing("forumMessageRepresentationController", "invalidateActionBarForActivity");
        }

        setActionBarTitle(title);
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean handled = super.handleMessage(msg);
        if (handled)
        {
            return true;
        }

        if (messageController != null)
        {
            return messageController.handleMessage(msg);
        }
        else
        {
            DebugLog.logMissing("forumMessageRepresentationController", "handleMessage");
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle currentState)
    {
        super.onCreate(currentState);

        View rootView = getInflater(OneForumMessageActivity.this).inflate(R.layout.activity_one_forum_message, null);
        setContentView(rootView);

        CheckBox importantCheckbox = (CheckBox) rootView.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView fromCaption = (TextView) rootView.findViewById(R.id.oneForumMessageCaption);
        EditText subjectValue = (EditText) rootView.findViewById(R.id.oneForumMessageSubjectValue);
        EditText contentText = (EditText) rootView.findViewById(R.id.oneForumMessageText);
        ScrollView attachmentsScrollView = (ScrollView) rootView.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout attachmentsPanel = (FlowLayout) rootView.findViewById(R.id.oneForumMessageAttachmentsPanel);
        TextView saveButton = (TextView) rootView.findViewById(R.id.oneForumMessageSaveBtnTxt);

        ViewUtils.applyTypeface(importantCheckbox);
        ViewUtils.applyTypeface(fromCaption);
        ViewUtils.applyTypeface(subjectValue);
        ViewUtils.applyTypeface(contentText);
        ViewUtils.applyTypeface(saveButton);

        // Defaults are set before the bundle is read, so a missing bundle leaves actionType at -1
        // and the element at -1:-2.
        elementSerId = -1;

        actionType = -1;
        elementNumId = -2;
        tempModSerId = 0;
        tempModNumId = 0;

        folderSerId = 0;

        draftNumId = 0;
        draftSerId = 0;
        folderNumId = 0;

        Bundle intent = getParams(currentState);
        if (intent != null)
        {
            actionType = BundleUtils.getInt(intent, "forum_action_type", -1);

            String strElem = BundleUtils.getString(intent, "bundle_param_element", "");
            DebugLog.IdPair elem = AttachmentBase.parseElementKey(strElem);
            elementNumId = elem.second;
            elementSerId = elem.first;

            if (actionType == 1 ||
                    actionType == 2)
            {
                tempModSerId = BundleUtils.getInt(intent, "forum_msg_ser_id", 0);
                tempModNumId = BundleUtils.getInt(intent, "forum_msg_num_id", 0);
            }
        }

        // Argument order is easy to swap: the element passes num before ser, while the message,
        // folder and draft ids pass ser before num.
        messageController = new ForumMessagePresenter(
                this,
                new ForumMessagePresenter.Callback()
                {
                    @Override
                    public void onClose()
                    {
                        OneForumMessageActivity.this.finish();
                    }
                },
                actionType,
                elementNumId,
                elementSerId,
                tempModSerId,
                tempModNumId,
                folderSerId,
                folderNumId,
                draftSerId,
                draftNumId);
        // Views are bound only after the presenter is constructed with its ids.
        messageController.bindViews(importantCheckbox, fromCaption, subjectValue, contentText, attachmentsScrollView, attachmentsPanel, saveButton);
    }

    @Override
    public void saveState(Bundle outState)
    {
        if (outState == null)
        {
            return;
        }

        try
        {
            BundleUtils.putInt(outState, "forum_action_type", actionType);

            // The element key is saved only when both parts are positive, so the defaults are not
            // written, and onCreate then reads "" for the key.
            if (elementNumId > 0 && elementSerId > 0)
            {
                BundleUtils.putString(outState, "bundle_param_element", AttachmentBase.formatElementKey(elementSerId, elementNumId));
            }

            // Zero message ids are not saved; onCreate reads 0 back as the default.
            if (tempModSerId > 0)
            {
                BundleUtils.putInt(outState, "forum_msg_ser_id", tempModSerId);
            }

            if (tempModNumId > 0)
            {
                BundleUtils.putInt(outState, "forum_msg_num_id", tempModNumId);
            }
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public String describeState()
    {
        // Logs the element as ser:num, the same order formatElementKey receives in saveState.
        return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", elementSerId, elementNumId, actionType, tempModSerId, tempModNumId);
    }
}
