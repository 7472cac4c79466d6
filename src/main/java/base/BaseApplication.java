package base;

import android.app.Application;
import android.content.Context;

/**
 * Base of the app's Application class: it prepares the process through AppInitializer as soon as
 * the base context is attached, before any other component of the app is created.
 */
public class BaseApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppInitializer.install(this);
    }
}
