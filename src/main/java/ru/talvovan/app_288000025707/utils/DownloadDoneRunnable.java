/*
 * Runs when DownloadTask finishes without an error message. It confirms that the file is on disk,
 * then hides the progress bar, shows the download button again and reveals the scroll view holding
 * the install section. It also makes the install text start an InstallClickListener, which reads
 * this runnable's file and the listener's activity.
 */
package ru.talvovan.app_288000025707.utils;

import android.view.View;
import android.widget.Toast;

import java.io.File;

import app.contacts.ui.AppLog;

class DownloadDoneRunnable implements Runnable {
    final File file;
    final DownloadClickListener clickListener;

    DownloadDoneRunnable(DownloadClickListener clickListener, File file) {
        this.clickListener = clickListener;
        this.file = file;
    }


    @Override
    public void run() {
        try {
            // A missing file ends with a toast and leaves the progress bar showing, because the
            // views change only after this check.
            if (!file.exists()) {
                Toast.makeText(clickListener.activity, "Не удалось скачать обновление", Toast.LENGTH_LONG).show();
                return;
            }

            if (clickListener.progressBar != null) {
                clickListener.progressBar.setVisibility(View.INVISIBLE);
            }

            if (clickListener.downloadText != null) {
                clickListener.downloadText.setVisibility(View.VISIBLE);
            }

            if (clickListener.scrollView != null)
                clickListener.scrollView.setVisibility(View.VISIBLE);

            if (clickListener.installText != null) {
                clickListener.installText.setOnClickListener(new InstallClickListener(this));
            }
        }

        catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
