/*
 * Hands the downloaded package to the system installer when the install text is tapped, using the
 * file and activity reached through the DownloadDoneRunnable that created this listener.
 */
package ru.talvovan.app_288000025707.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import log.DebugLog;

import app.contacts.ui.AppLog;

import ru.talvovan.app_288000025707.BaseActivity;

class InstallClickListener implements View.OnClickListener {
    final DownloadDoneRunnable doneRunnable;

    InstallClickListener(DownloadDoneRunnable doneRunnable) {
        this.doneRunnable = doneRunnable;
    }

    @Override
    public void onClick(View v) {
        try {
            // Makes the file readable by everyone, not only its owner, so the installing app can
            // open it.
            doneRunnable.file.setReadable(true, false);
            Uri fileUri = DebugLog.toUri(doneRunnable.file, doneRunnable.clickListener.activity);
            Intent intent = new Intent();

            // API 24 and above use the install-package action with the URI alone. Older versions
            // use a view action and need a MIME type, which is looked up from the URI.
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(fileUri);
            } else {
                intent.setAction(Intent.ACTION_VIEW);
                String mimeType = CameraUtils.getMimeType(fileUri, doneRunnable.clickListener.activity.getContentResolver(), null);
                intent.setDataAndType(fileUri, mimeType);
            }

            // The grant flag lets the receiving app read the URI, and the new-task flag starts it
            // in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            BaseActivity activity = doneRunnable.clickListener.activity;
            if (activity != null) {
                BaseActivity.startActivityLogged(activity, intent, "updater:install>" + fileUri);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.error("VP", "! exception while installing apk", e);
            Toast.makeText(doneRunnable.clickListener.activity, "Не удалось установить обновление", Toast.LENGTH_SHORT).show();
        }
    }
}
