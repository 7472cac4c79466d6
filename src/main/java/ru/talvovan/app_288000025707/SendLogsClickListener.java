/*
 * Click handler for the dialog's send-logs link. It builds a summary from the activity's debug
 * info and the logged dialog text, then asks for confirmation through MessageDialogs, passing
 * runnables that show and hide the progress image.
 */
package ru.talvovan.app_288000025707;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import helpers.MessageDialogs;

import text.StringUtils;

class SendLogsClickListener implements android.view.View.OnClickListener {
    /**
     * Fields are package-private so the progress runnables can read the views.
     */
    final RelativeLayout sendLogsLayout;
    final TextView sendLogsView;
    final String logMessage;
    final AppCompatActivity activity;

    SendLogsClickListener(AppCompatActivity activity, String logMessage, TextView sendLogs, RelativeLayout sendLogsLayout) {
        this.activity = activity;
        this.logMessage = logMessage;
        this.sendLogsView = sendLogs;
        this.sendLogsLayout = sendLogsLayout;
    }

    @Override
    public void onClick(View v) {
        // Any exception while getting debug info, for example from an activity that is not a
        // BaseActivity, leaves "no_info".
        String info = "no_info";
        try {
            info = activity != null ? ((BaseActivity) activity).getDebugInfo() : activity.toString();
        } catch (Exception ex) {
        }

        String summaryMsg = String.format("%s>error_dlg:%s", info, StringUtils.orDefault(logMessage, "(null)"));

        MessageDialogs.showConfirmation(activity, summaryMsg, "отчета", false,
                new ShowProgressRunnable(this),
                new HideProgressRunnable(this));
    }
}
