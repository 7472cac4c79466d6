/*
 * Checks a server for a newer app version and guides the user through downloading and installing
 * it. fetchUpdateInfo builds the request URL and runs VersionInfoTask, which stores the parsed
 * answer in the static fields below and raises a change notification. shouldShowUpdate and
 * checkUpdate read those fields and fetch again when the stored check stamp is stale. Versions are
 * compared by parsing dotted numbers against the built-in version string. showUpdateDialog builds
 * the full-screen dialog whose download button starts DownloadTask through DownloadClickListener,
 * and decline and last-check stamps are kept in IniPreferences under ver_options.
 */
package ru.talvovan.app_288000025707.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import access.AccessRights;

import text.StringUtils;

import app.contacts.ui.ApiUrls;
import app.contacts.ui.AppLog;
import app.contacts.ui.BaseTask;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.ConnectionUtils;
import app.contacts.ui.ContactChangeNotifier;
import helpers.DialogFactory;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.JsonUtils;
import app.contacts.ui.ResourceUtils;
import core.StorageUtils;
import app.contacts.ui.ViewUtils;

import log.DebugLog;

import org.json.JSONObject;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.R;

public class UpdateChecker {
    private static VersionInfoTask infoTask = null;

    /**
     * Update description from the last successful response. fetchUpdateInfo clears all of these
     * before each request, so null means no answer yet or a failed one.
     */
    public static String versionName = null;
    public static String updateType = null;
    public static String fileUrl = null;
    public static String fileName = null;
    /**
     * Size in bytes as the server reports it. DownloadTask uses it before falling back to the
     * content-length header, and zero means unknown.
     */
    public static long fileSize = 0;
    /**
     * Held in seconds; isWithinMonth multiplies it by 1000.
     */
    public static long versionTime = 0;
    /**
     * Within this class it becomes true only when VersionInfoTask ends with an empty error text.
     */
    public static boolean infoLoaded = false;
    /**
     * Set when there is no app token or no update URL. Nothing in this class clears it, so once it
     * is set every check returns early.
     */
    public static boolean checkBlocked = false;

    /**
     * Fetches the version description with a GET request and stores it in the outer class's static
     * fields.
     */
    public static class VersionInfoTask extends BaseTask {
        /**
         * An empty value means success. Each failing step writes a message here, and onPostExecute
         * judges the outcome only by whether the text is still empty.
         */
        private String errorText = "";
        private String requestUrl = null;

        public VersionInfoTask(String url) {
            requestUrl = url;
        }


        private void parseResponse(String response) {
            if (response == null || response.length() == 0)
                return;

            try {
                JSONObject jo = new JSONObject(response);
                // A false or missing status leaves the fields null, as fetchUpdateInfo reset them,
                // and stores the server's error text, or '(empty)' when the server sent none.
                boolean ok = JsonUtils.getBoolean(jo, "status", false);
                if (ok) {
                    updateType = JsonUtils.getString(jo, "type", null);
                    versionName = JsonUtils.getString(jo, "version", null);
                    fileUrl = JsonUtils.getString(jo, "file_url", null);
                    fileName = JsonUtils.getString(jo, "file_name", null);
                    fileSize = JsonUtils.getLong(jo, "file_size", 0);
                    versionTime = JsonUtils.getLong(jo, "version_time", 0);
                }

                else {
                    errorText = JsonUtils.getString(jo, "error", "(empty)");
                    AppLog.warn("VP", String.format("status not true reason=\"%s\"", errorText));
                }
            }

            catch (Exception e) {
                // A body that is not valid JSON also counts as a failure, through errorText.
                errorText = "Ошибка разбора ответа";
                AppLog.warn("VP", String.format("parse error c=\"%s\" msg=%s", StringUtils.orDefault(response, "(empty)"), e.getMessage()));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (requestUrl == null || requestUrl.length() == 0)
                return null;

            try {
                URL url = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                ConnectionUtils.configure(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);

                int responseCode = urlConnection.getResponseCode();

                // Only a 200 response is read; any other code fails the check.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorText = "Неправильный ответ от сервера";
                    AppLog.warn("VP", String.format("GetAppInfoVersionFromServerAsyncTask>responseCode not ok=%d url=%s", responseCode, requestUrl));
                }

                else {
                    String response = StringUtils.readStream(urlConnection.getInputStream());

                    if (response == null || response.length() == 0) {
                        AppLog.warn("VP", String.format("GetAppInfoVersionFromServerAsyncTask>no response, url=%s", requestUrl));
                        errorText = "Нет ответа от сервера";
                    }

                    else {
                        // parseResponse decides success on its own, so the connection is closed
                        // and the method returns without touching errorText again.
                        parseResponse(response);
                        urlConnection.disconnect();
                        return null;
                    }
                }

                AppLog.disconnect(urlConnection);
            }

            catch (Exception e) {
                AppLog.logException(e);
                AppLog.warn("VP", String.format("GetAppInfoVersionFromServerAsyncTask doInBg except %s > %s", requestUrl, e.getMessage()));
                errorText = "Ошибка выполнения запроса версии";
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // Because errorText starts empty, a request that never set it counts as loaded.
            infoLoaded = (errorText == null || errorText.length() == 0);

            // Only a successful check records its stamp, so after a failure the next
            // shouldShowUpdate or checkUpdate call fetches again.
            if (infoLoaded)
                recordCheck();

            // Listeners are notified on success and failure alike, so they can read the fields or
            // give up.
            ContactChangeNotifier.notifyChange(189, 0, 0, null);
        }
    }


    static void recordCheck() {
        saveLastCheckDate();
    }



/* методы класса
 */

    public static long getBuildTimeMillis() {
        long t = 0;
        try {
            // If this literal ever failed to parse, the result would be zero, which isWithinMonth
            // treats as having no build time.
            t = Long.parseLong("1748536201882");
        }
        catch (Exception e) {

        }
        return t;
    }


    public static String getTodayDate() {
        return formatDate(false);
    }

    /**
     * Builds a stamp from the local calendar. Calendar.MONTH is zero-based and is written as
     * returned, and within this class the stamps are only compared with each other. With withTime
     * the minutes fall into two halves: 14:20 and 14:30 give ...14.0, while 14:45 gives ...14.1.
     */
    public static String formatDate(boolean withTime) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);

        if (withTime) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            minute = minute > 30 ? 1 : 0;
            return String.format("%d.%d.%d.%d.%d", date, month, year, hour, minute);
        }

        else {
            return String.format("%d.%d.%d", date, month, year);
        }
    }

    /**
     * Only a three-part version has its third part replaced by 304 and is rejoined with dots. The
     * four-part literal here parses to [1, 11, 77, 2], so it is returned as written.
     */
    public static String getAppVersion() {
        String version = "1.11.77.2";
        ArrayList<Integer> vint = UpdateChecker.parseVersion(version);

        if (vint != null && vint.size() > 0 && vint.size() == 3) {
            vint.set(2, 304);

            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < vint.size(); i++) {
                if (sb.length() > 0) sb.append(".");
                sb.append(vint.get(i));
            }

            version = sb.toString();
        }

        return StringUtils.orDefault(version, "");
    }


    private static ArrayList<Integer> parseVersion(String s) {
        if (s == null || s.length() == 0) return null;

        String[] vers = s.split("\\.");
        if (vers == null)
            return null;

        // An empty array comes only from a string made entirely of dots, such as '..'. Parsing
        // that whole string fails, so null is returned.
        if (vers.length == 0) {
            int n = 0;
            try {
                n = Integer.parseInt(s);
                ArrayList<Integer> ret = new ArrayList<>();
                ret.add(n);

                return ret;
            }

            catch (Exception e) {
                return null;
            }
        }


        ArrayList<Integer> ret = new ArrayList<>();
        for (int i = 0; i < vers.length; i++) {
            try {
                String num = StringUtils.orDefault(vers[ i ], "");
                int v = Integer.parseInt(num);
                ret.add(v);
            }

            catch (Exception e) {
                return null;
            }
        }

        return ret;
    }


    /**
     * Requires a non-empty app-info token. fetchUpdateInfo and the public checks stop early
     * without one.
     */
    public static boolean hasAppToken() {
        String token = StringUtils.orDefault(AccessRights.getAppInfoToken(), "");
        return token != null && token.length() > 0;
    }

    /**
     * Compares 'v' with the current app version
     *
     * @param v - version to compare
     * @return positive number if 'v' is newer than the current version
     * 			negative number if 'v' is older
     *  		zero if application is up to date
     *
     * 			-3 if 'v' is empty, -2 if 'v' can't be parsed, -1 if the current version can't be parsed
     */
    public static int compareVersions(String v) {
        if (v == null || v.length() == 0)
            return -3;

        ArrayList<Integer> verv = parseVersion(v);
        if (verv  == null || verv.size() == 0)
            return -2;

        ArrayList<Integer> vercurr = parseVersion("1.11.77.2");

        if (vercurr == null || vercurr.size() == 0)
            return -1;


        if (verv.size() == 1) {
            int maxVersion = 0;
            int versionBuild = verv.get(0) != null ? verv.get(0) : 0;
            // last non-zero part of the current version
            for (int i = vercurr.size() - 1; i >= 0; i--) {
                if (vercurr.get(i) != null) {
                    maxVersion = vercurr.get(i);
                }

                if (maxVersion != 0) break;
            }

            return versionBuild - maxVersion;
        }

        // The built-in version has four parts, so this rewrite would apply only to a three-part
        // literal, as in getAppVersion.
        if (vercurr.size() == 3) {
            vercurr.set(2, 304);
        }

        int qty = Math.min( verv.size(), vercurr.size() );

        for (int i = 0; i < qty; i++) {
            Integer v1 = verv.get(i);
            Integer v2 = vercurr.get(i);

            if (v1 != null && v2 != null) {
                if (v1.intValue() != v2.intValue())
                    return v1 - v2;
            }
        }

        return 0;
    }


    /**
     * Difference between the version received from the server and the current app version
     *
     * @return positive number if a newer version is available
     *  		zero if application is up to date
     *  		-1 - no update info received
     *  		-2 - app token missing or check disabled
     */
    public static int getVersionDiff() {
        if (!hasAppToken() || checkBlocked) return -2;
        if (versionName == null || updateType == null || fileUrl == null) return -1;

        // Negative results, including the -3, -2 and -1 codes from compareVersions, are clamped to
        // zero, so only a strictly newer version gives a positive value.
        int appver = compareVersions(versionName);
            if (appver < 0)
            appver = 0;

        return appver;
    }



    public static boolean isImportantUpdate() {
        // Any type other than 'normal', compared case-insensitively, counts as important; a
        // missing type does not.
        return updateType != null && !updateType.toLowerCase().equals("normal");
    }


    /**
     * Applies only to 'normal' updates. It truncates the build time to local midnight and adds one
     * calendar month, truncates versionTime (in seconds) the same way, and returns true when the
     * version's day is on or after that point. For a build on 10 March, a version dated 10 April
     * gives true and one dated 9 April gives false.
     */
    public static boolean isWithinMonth() {
        long buildTime = getBuildTimeMillis();
        if (buildTime <= 0 || updateType == null || !updateType.toLowerCase().equals("normal") || versionTime <= 0)
            return false;

        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(buildTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MONTH, 1);

            Calendar versionCal = Calendar.getInstance();
            versionCal.setTimeInMillis(versionTime * 1000);
            versionCal.set(Calendar.HOUR_OF_DAY, 0);
            versionCal.set(Calendar.MINUTE, 0);
            versionCal.set(Calendar.SECOND, 0);
            versionCal.set(Calendar.MILLISECOND, 0);

            long diff = versionCal.getTimeInMillis() - calendar.getTimeInMillis();
            return diff >= 0;
        }

        catch (Exception e) {
            return false;
        }
    }


    /**
     * Every field is reset before the request, so stale answers never survive a new check. A
     * missing token or URL sets checkBlocked and notifies listeners at once instead of starting a
     * task.
     */
    public static void fetchUpdateInfo() {
        if (checkBlocked) return; // уже все отключили ранее

        versionName = null;
        updateType = null;
        fileUrl = null;
        fileName = null;
        fileSize = 0;
        versionTime = 0;
        infoLoaded = false;

        if (!hasAppToken()) {
            checkBlocked = true;
            ContactChangeNotifier.notifyChange(189, 0, 0, null);
            return;
        }

        String url = ApiUrls.getUpdateUrl();
        if (url == null || url.length() == 0) {
            checkBlocked = true;
            ContactChangeNotifier.notifyChange(189, 0, 0, null);
            return;
        }

        // Fills the placeholders in the URL template with the platform name and the token.
        url = url.replace("__PLATFORM__", "android");
        url = url.replace("__APP_INFO_TOKEN__", StringUtils.orDefault(AccessRights.getAppInfoToken(), ""));
        infoTask = new VersionInfoTask(url);
        infoTask.execute();
    }


    /**
     * Uses stored info only when it was loaded and the last successful check falls in the current
     * half-hour slot. Otherwise it starts a fetch and answers false, leaving the real answer to
     * the change notification.
     */
    public static boolean shouldShowUpdate() {
        if (!hasAppToken() || checkBlocked) return false;

        if (infoLoaded && !needsCheckToday())
            return getVersionDiff() > 0;

        fetchUpdateInfo();
        return false;
    }


    /**
     * Follows the same freshness rule as shouldShowUpdate, but prompts only for updates whose type
     * is not exactly 'normal'; normal ones show nothing here.
     */
    public static void checkUpdate(final BaseActivity activity) {

        if (!BaseActivity.isAlive(activity))
            return;

        if (hasAppToken() && !checkBlocked) {
            if (infoLoaded && !needsCheckToday()) {
                // A decline recorded today suppresses the prompt until the date stamp changes.
                if (wasCancelledToday()) {
                    return;
                }

                if (getVersionDiff() > 0) {
                    // getVersionDiff is positive only when updateType is non-null, so this equals
                    // call never meets null.
                    if (!updateType.equals("normal")) {
                        ConfirmDialog dlg = new ConfirmDialog("Новая версия", "Доступна новая версия приложения - установить?", 2, -6);
                        DialogActivity.showDialog(activity, dlg, new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int opt) {
                                // Option 2 opens the update dialog; any other result records
                                // today's date as a decline.
                                if (opt == 2) {
                                    UpdateChecker.showUpdateDialog(activity);
                                }

                                else {
                                    saveCancelDate(false);
                                }
                            }
                        }, false);
                    }
                }

                return;
            }

            fetchUpdateInfo();
        }
    }


    /**
     * Builds a full-screen dialog from layout_check. The top image fills a third of the screen
     * height, the title and description depend on whether the update is important, and the install
     * section stays hidden until the download finishes. Opening the dialog clears the decline
     * stamp, and cancelling it sets the stamp for today.
     */
    public static void showUpdateDialog(final BaseActivity activity) {
        if (!BaseActivity.isAlive(activity))
            return;

        saveCancelDate(true);
        BaseActivity.setCheckState(activity, "vd");

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View view = inflater.inflate(R.layout.layout_check, null);

        Point sz = ImageUtils.getScreenSize(activity);
        int pnlHeight = sz.y / 3;

        // mutate on a fresh copy keeps changes to this drawable from reaching other users of the
        // same resource.
        Drawable img = ResourceUtils.getDrawable( activity, R.drawable.talvovan_about ).getConstantState().newDrawable().mutate();

        ImageView topimage = (ImageView)view.findViewById(R.id.checkTopImg);

        topimage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pnlHeight);
        topimage.setLayoutParams(lp);

        topimage.setImageDrawable(img);

        TextView topTitleText = (TextView)view.findViewById(R.id.checkTopTitleText);
        TextView topDescText = (TextView)view.findViewById(R.id.checkDescText);
        TextView dloadText = (TextView)view.findViewById(R.id.checkDloadText);

        ViewUtils.applyTypeface(topTitleText);
        ViewUtils.applyCaptionTypeface(topTitleText);

        topTitleText.setTypeface(topTitleText.getTypeface(), Typeface.BOLD);
        topTitleText.setTextColor( Color.parseColor("#000000") );

        ViewUtils.applyTypeface(topDescText);
        ViewUtils.applyTypeface(topDescText);
        topDescText.setTextColor( Color.parseColor("#000000") );

        ViewUtils.applyTypeface(dloadText);
        ViewUtils.applyTypeface(dloadText);


        boolean importantUpdate = updateType != null && !updateType.toLowerCase().equals("normal");

        topTitleText.setText( importantUpdate ? "Установите важное обновление!" : "Обновите приложение" );
        topDescText.setText( importantUpdate ? "В нем исправлены существенные ошибки." : "В нем исправлены ошибки и улучшена работа." );


        TextView finalTitle = (TextView)view.findViewById(R.id.checkFinalTitleText);
        TextView finalText = (TextView)view.findViewById(R.id.checkFinalDesText);
        TextView installText = (TextView)view.findViewById(R.id.checkFinalText);

        ViewUtils.applyTypeface(finalTitle);
        ViewUtils.applyCaptionTypeface(finalTitle);

        finalTitle.setTypeface( finalTitle.getTypeface(), Typeface.BOLD );
        finalTitle.setTextColor( Color.parseColor("#000000") );

        ViewUtils.applyTypeface(finalText);
        ViewUtils.applyTypeface(finalText);
        finalText.setTextColor( Color.parseColor("#aaaaaa") );

        ViewUtils.applyTypeface(installText);
        ViewUtils.applyTypeface(installText);
        installText.setTextColor( Color.parseColor("#ffffff") );

        // Stays hidden until DownloadDoneRunnable shows it; the back-key handler below reads its
        // visibility.
        final ScrollView finalSV = (ScrollView)view.findViewById(R.id.checkFinalSV);
        finalSV.setVisibility(View.GONE);

        final CircularProgressBar cpb = (CircularProgressBar)view.findViewById(R.id.checkDloadIndicator);
        cpb.setVisibility(View.INVISIBLE);
        cpb.setCircleThicknessRatio(0.2f);

        // The listener receives the views it swaps during the download and the install text it
        // later wires up.
        dloadText.setOnClickListener( new DownloadClickListener(activity, dloadText, cpb, finalSV, installText) );
        view.invalidate();

        Dialog dlg = DialogFactory.createDialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen, view);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg.setCanceledOnTouchOutside(false);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UpdateChecker.saveCancelDate(false);
                BaseActivity.currentDialog = null;
            }
        });

        dlg.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BaseActivity.currentDialog = null;
            }
        });

        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first back press closes an open install section and consumes the key. With
                // the section hidden, the key passes on to the dialog's default handling, which
                // cancels the dialog and records a decline.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (finalSV != null && finalSV.getVisibility() == View.VISIBLE) {
                        finalSV.setVisibility(View.GONE);
                        return true;
                    }
                }

                return false;
            }
        });

        // Tracked on BaseActivity; both the cancel and dismiss listeners clear it.
        BaseActivity.currentDialog = dlg;
        dlg.show();
    }


    public interface ProgressListener {
        void onProgress(long bytesReceived, long fileSize);
    }


    /**
     * Streams the update into the target file, reporting progress after each chunk, then runs the
     * success or the failure callback.
     */
    public static class DownloadTask extends BaseTask {
        private String downloadUrl = null;
        private File targetFile = null;
        private String errorMessage = null;
        private Runnable onSuccess = null;
        private Runnable onFailure = null;
        private long downloadedSize = 0;
        private long totalSize = 0;
        private BaseActivity activity = null;
        private ProgressListener progressListener = null;
        private boolean noProgressYet = true;

        public DownloadTask(String url, File file, Runnable onSuccess, Runnable onFailure, BaseActivity activity, ProgressListener progressListener) {
            downloadUrl = url;
            targetFile = file;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
            this.activity = activity;
            this.progressListener = progressListener;
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                int count;
                URL url = new URL(downloadUrl);
                URLConnection connection = url.openConnection();
                connection.connect();

                // The size from the version answer takes priority. The content-length header is
                // read only when that size is zero, and a size that is still zero aborts before
                // any bytes are read.
                totalSize = fileSize;
                if (totalSize == 0) {
                    try {
                        totalSize = StringUtils.parseLong( connection.getHeaderField("content-length"), 0 );
                    }

                    catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.error("VP_TASK", "no content length!!!", e);
                        errorMessage = "Ошибка определения размера обновления";
                    }
                }

                if (totalSize == 0) {
                    errorMessage = "Ошибка определения размера обновления";
                    return null;
                }

                // For a 20 MB update, at least 45 MB must be free in the download folder.
                long size = DebugLog.getAvailableSpace( StorageUtils.getDownloadDir() );
                // twice the file size plus 5 MB must be free
                if (size < 2 * totalSize + 5 * 1024 * 1024) {
                    errorMessage = "Недостаточно места для загрузки обновления";
                    AppLog.warn("VP_TASK", String.format("fileSize = %d bytes - space for apk = %d bytes", totalSize, size));
                    return null;
                }

                InputStream input = url.openStream();
                OutputStream output = new FileOutputStream(targetFile);

                // Reads 512 bytes at a time and publishes progress after each chunk, so
                // onProgressUpdate sees the running downloadedSize.
                byte data[] = new byte[512];
                downloadedSize = 0;
                noProgressYet = true;

                while ((count = input.read(data)) > -1) {
                    output.write(data, 0, count);
                    downloadedSize += count;
                    publishProgress();
                    noProgressYet = false;
                }

                output.close();
            }

            catch (Exception e) {
                errorMessage = "Ошибка во время загрузки обновления";
                AppLog.logException(e);
                AppLog.warn("VP_TASK", String.format("dload error = %s", e.getMessage()));
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // A failure message is shown only while the activity is alive, and then the failure
            // callback runs. The success callback runs only when no message was set.
            if (errorMessage != null) {
                if (BaseActivity.isAlive(activity))
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();

                if (onFailure != null)
                    onFailure.run();

                return;
            }

            if (onSuccess != null)
                onSuccess.run();
        }


        @Override
        protected void onProgressUpdate(Void... progress) {
            if (this.progressListener != null) {
                try {
                    this.progressListener.onProgress( downloadedSize, totalSize );
                }

                catch (Exception e) {
                }
            }
        }
    }


    /**
     * true clears the decline stamp by storing null; false stores today's date, which
     * wasCancelledToday compares against.
     */
    private static void saveCancelDate(boolean cancel) {
        String date = cancel ? null : getTodayDate();
        IniPreferences.putString("ver_options", "cancel_date", date, false);
    }


    private static void saveLastCheckDate() {
        String date = formatDate(true);
        IniPreferences.putString("ver_options", "last_check_date", date, false);
    }


    public static boolean wasCancelledToday() {
        String todaysDate = getTodayDate();
        String savedDate = IniPreferences.getString("ver_options", "cancel_date", null, false);
        return savedDate != null && savedDate.equals(todaysDate);
    }


    /**
     * True unless the stored stamp matches the current day, hour and half-hour. A check saved at
     * 14:20 stays fresh through 14:30 and is stale at 14:31.
     */
    private static boolean needsCheckToday() {
        String date = formatDate(true);
        String savedDate = IniPreferences.getString("ver_options", "last_check_date", null, false);
        return !(savedDate != null && savedDate.equals(date));
    }
}
