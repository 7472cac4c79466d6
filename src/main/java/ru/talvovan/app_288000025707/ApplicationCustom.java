/*
 * Keeps a static application context for code that has no Context of its own, runs app-wide setup
 * once at process start, and counts started activities to detect moves between foreground and
 * background. onActivityStarted and onActivityStopped share activeCount, changingConfig and
 * resumePending. A real move to background sets resumePending, and the next real return to
 * foreground clears it and refreshes DebugLog.
 */
package ru.talvovan.app_288000025707;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import base.AppInitializer;
import base.BaseApplication;

import app.contacts.ui.AnalyticsTracker;
import app.contacts.ui.AppLog;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.CrashReporter;
import app.contacts.ui.LoginState;
import app.contacts.ui.ReminderScheduler;

import access.AccessRights;
import database.CommandQueue;

import contacts.ContactRepository;

import log.DebugLog;

import ru.talvovan.app_288000025707.utils.Alarmer;
import ru.talvovan.app_288000025707.utils.CameraUtils;

public class ApplicationCustom extends BaseApplication implements Application.ActivityLifecycleCallbacks {

    /** Контекст приложения */
    public static Context appContext = null;

    private static int activeCount = 0;
    /**
     * Taken from the most recently stopped activity. During a rotation the count dips 1→0→1, and
     * this flag keeps that dip from being reported as leaving and re-entering the foreground.
     */
    private boolean changingConfig = false;
    private boolean resumePending = false;


    public static Resources.Theme getAppTheme(){
        if(appContext==null){
            return null;
        }
        return appContext.getTheme();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** флаг активности приложения   */
    public static boolean isInForeground() {
        return activeCount > 0;
    }

    public static Context getContextOrDefault(Context context){
        if(context != null) return context;
        return getAppContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppInitializer.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before the calls below that take appContext; otherwise they would
        // receive null.
        appContext = getApplicationContext();

        // Installed before the remaining setup so that failures in the later steps of this method
        // reach CrashReporter; it becomes the default handler for every thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getApplicationContext()));

        AnalyticsTracker.track("app start");
        AppLog.info("ACOnCr", "app started");

        AppLog.info("ACOnCr", CommandQueue.getStatus());
        AppLog.info("ACOnCr", ContactRepository.getStatus());

        registerActivityLifecycleCallbacks(this);

        CameraUtils.init();
        DebugLog.init();

        AccessRights.init(appContext);

        AccessRights.refresh(appContext);

        AccessRights.check(appContext, "app_start");

        LoginState.init();

        ReminderScheduler.schedule(appContext);

        Alarmer.start();

        // Marks that a sync brings (message 64) go on the alarm clock at once.
        ContactChangeNotifier.subscribe(64, new Runnable() {
            @Override
            public void run() {
                ReminderScheduler.schedule(appContext);
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        activeCount++;
        // Example: activity A stops, so the count goes 1→0, background is logged and resumePending
        // is set. When B starts, the count returns to 1 and, with changingConfig false, this
        // branch runs.
        if(activeCount == 1 && !changingConfig){
            AppLog.debug("APPCUST", String.format("app -> to foreground isActive=%s", DebugLog.isActive()));

            if(resumePending){
                resumePending = false;

                // Exceptions from the update are swallowed so that a failed refresh cannot break
                // the activity start.
                try {
                    DebugLog.update();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {

        if(activity != null){
            // Read before the decrement so the check below knows whether this stop belongs to a
            // configuration change. A null activity leaves the count unchanged.
            changingConfig = activity.isChangingConfigurations();
            activeCount--;
            if(activeCount == 0 && !changingConfig){
                AppLog.debug("APPCUST", String.format("app -> to background isActive=%s", DebugLog.isActive()));
                AnalyticsTracker.track("app->bg");
                resumePending = true;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
