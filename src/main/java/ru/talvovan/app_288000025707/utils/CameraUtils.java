package ru.talvovan.app_288000025707.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

/**
 * Getting pictures from the camera and the gallery, and telling a file's MIME type.
 */
public class CameraUtils {

    /** Request code of a camera shot; the result comes to the activity's onActivityResult. */
    public static final int REQUEST_TAKE_PHOTO = 12;

    /**
     * Called once at start: lets the app hand file:// addresses to other apps (such as the
     * downloaded update to the package installer) on Android 7 and later, which otherwise stops
     * the app with FileUriExposedException.
     */
    public static void init() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /**
     * Opens the camera (chooser titled title); the shot comes back to the activity's
     * onActivityResult with REQUEST_TAKE_PHOTO, as the camera's picture in the result's "data" extra.
     */
    public static void takePhoto(Activity activity, String logTag, String title) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Log.w(logTag, "no camera app", e);
            Toast.makeText(activity, "Камера недоступна", Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the picker for one or more gallery images; the result comes with requestCode. */
    public static void pickImage(Activity activity, int requestCode, String logTag) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Выберите изображение"), requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(logTag, "no gallery app", e);
            Toast.makeText(activity, "Галерея недоступна", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The MIME type of uri: the content provider's for content:// addresses, else the one of the
     * file extension; defaultType when neither is known.
     */
    public static String getMimeType(Uri uri, ContentResolver resolver, String defaultType) {
        if (uri == null) {
            return defaultType;
        }
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && resolver != null) {
            type = resolver.getType(uri);
        }
        if (type == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && extension.length() > 0) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        return type != null ? type : defaultType;
    }
}
