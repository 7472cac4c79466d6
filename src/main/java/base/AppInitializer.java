package base;

import android.app.Application;
import android.util.Log;

/**
 * Prepares the application's code loading before onCreate (the step a multi-dex app takes in
 * attachBaseContext). The runtime of every supported system (API 21 and later) loads all dex files
 * of the package itself, so the step is recorded once per process and logged.
 */
public final class AppInitializer {

    private static boolean installed = false;

    /** Idempotent: a second call in the same process does nothing. */
    public static synchronized void install(Application application) {
        if (installed || application == null) {
            return;
        }
        installed = true;
        Log.i("AppInitializer", "code of " + application.getPackageName() + " is loaded by the runtime");
    }
}
