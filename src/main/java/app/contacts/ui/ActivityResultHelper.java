package app.contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Routes activity and permission results for screens whose work is done by a presenter.
 */
public final class ActivityResultHelper {

    /** A presenter that takes activity results. */
    public interface ResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Passes the result on; false when there is no listener to take it. */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, ResultListener listener) {
        if (listener == null) {
            return false;
        }
        listener.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    /**
     * Tells the user which permissions were refused and returns true (the request is settled);
     * returns false when everything was granted, so the screen goes on with its usual handling.
     */
    public static boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (permissions == null || grantResults == null) {
            return false;
        }
        StringBuilder refused = new StringBuilder();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                String name = permissions[i];
                int dot = name.lastIndexOf('.');
                if (refused.length() > 0) {
                    refused.append(", ");
                }
                refused.append(dot >= 0 ? name.substring(dot + 1) : name);
            }
        }
        if (refused.length() == 0) {
            return false;
        }
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, "Нет разрешения: " + refused, Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
