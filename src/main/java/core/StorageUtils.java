package core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Where the app keeps downloaded files.
 */
public final class StorageUtils {

    /**
     * The app's download folder on external storage (Android/data/<package>/files/Download), or
     * "downloads" in the internal files dir when there is no external storage; created if missing.
     */
    public static File getDownloadDir() {
        Context context = ApplicationCustom.getAppContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "downloads");
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
