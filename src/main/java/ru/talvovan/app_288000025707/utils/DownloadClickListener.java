/*
 * Starts downloading an update package when the download button is tapped. onClick checks for a
 * download link and a download folder, builds the target file from the server-supplied name,
 * refuses names that resolve outside the folder and replaces any earlier file. It then swaps the
 * button for the circular progress bar and runs UpdateChecker.DownloadTask. The task gets a
 * DownloadDoneRunnable, holding this listener and the file, as its success callback, and an inline
 * runnable that restores the button as its failure callback.
 */
package ru.talvovan.app_288000025707.utils;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import app.contacts.ui.AppLog;
import core.StorageUtils;

import ru.talvovan.app_288000025707.BaseActivity;

class DownloadClickListener implements View.OnClickListener {
    /**
     * These fields are package-private so that DownloadDoneRunnable and InstallClickListener can
     * reach the activity and views through this listener after the download ends.
     */
    final BaseActivity activity;
    final ScrollView scrollView;
    final TextView installText;
    final TextView downloadText;
    final CircularProgressBar progressBar;

    DownloadClickListener(BaseActivity activity, TextView dloadText, CircularProgressBar cpb, ScrollView sv, TextView instText) {
        this.activity = activity;
        this.downloadText = dloadText;
        this.progressBar = cpb;
        this.scrollView = sv;
        this.installText = instText;
    }


    @Override
    public void onClick(View v) {
        if (UpdateChecker.fileUrl == null || UpdateChecker.fileUrl.length() == 0) {
            Toast.makeText(activity, "Нет ссылки на обновление", Toast.LENGTH_LONG).show();
            return;
        }

        File dir = StorageUtils.getDownloadDir();
        if (dir == null) {
            Toast.makeText(activity, "Нет доступа к папке", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            String fname = (UpdateChecker.fileName == null || UpdateChecker.fileName.length() == 0) ? "dload.apk" : UpdateChecker.fileName;
            final File file = new File(dir, fname);

            // The name comes from the server and may contain path parts, so the file is created
            // only if its canonical path lies strictly inside the download folder.
            if (!isInsideDir(dir, file)) {
                Toast.makeText(activity, "Не удалось создать файл", Toast.LENGTH_LONG).show();
                return;
            }

            // createNewFile returns false for an existing file, so a leftover from an earlier
            // download has to be removed first.
            if (file.exists()) {
                boolean ok = file.delete();
                if (!ok) {
                    Toast.makeText(activity, "Не удалось удалить предыдущий файл", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            boolean ok = file.createNewFile();
            if (!ok) {
                Toast.makeText(activity, "Не удалось создать файл", Toast.LENGTH_LONG).show();
                return;
            }

            downloadText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            UpdateChecker.DownloadTask task = new UpdateChecker.DownloadTask(UpdateChecker.fileUrl, file, new DownloadDoneRunnable(this, file),
                    new Runnable() { //это на случай ошибки
                @Override
                public void run() {
                    // Empties the ring so a later attempt starts from zero, and shows the button
                    // again for a retry.
                    try {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                            progressBar.setPercentRatio(0.0f);
                        }

                        if (downloadText != null) {
                            downloadText.setVisibility(View.VISIBLE);
                        }
                    }

                    catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }, activity, new UpdateChecker.ProgressListener() {
                @Override
                public void onProgress(long bytesReceived, long fileSize) {
                    try {
                        // The 1.0f factor makes the division floating point: 256 KB of 1 MB gives
                        // 0.25. fileSize is never zero here, because DownloadTask returns before
                        // reading any bytes when it has no size.
                        if (progressBar != null)
                            progressBar.setPercentRatio( 1.0f * bytesReceived / fileSize );
                    }

                    catch (Exception e) {
                    }
                }
            });

            task.execute();
        }

        catch (Exception e) {
            AppLog.logException(e);
        }
    }


    /**
     * Compares canonical paths, which resolve '..' and symbolic links. With folder /data/dl the
     * prefix is /data/dl/: 'x.apk' gives /data/dl/x.apk and passes, '../x.apk' gives /data/x.apk
     * and fails, and /data/dl2/x.apk fails because of the trailing separator. The length check
     * requires at least one character after the prefix.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix) && path.length() > prefix.length();
    }
}
