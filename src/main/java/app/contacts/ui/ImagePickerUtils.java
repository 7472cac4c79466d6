/*
 * Gathers the images an activity result carries into a caller-owned map of Uri to lower-case
 * content type, filtering by type and a count limit, and reports one int code whose text
 * getErrorMessage supplies. collect works through a de-duplicated Uri list, using the type lookup
 * and, for a camera bitmap, the cache-dir save.
 */
package app.contacts.ui;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the images a picker or the camera returned: collect() puts each image Uri with its
 * content type into a map and returns a result code, getErrorMessage() turns the code into the
 * text shown to the user ("" for success).
 */
public final class ImagePickerUtils {
    /**
     * Only these five codes come out of collect; getErrorMessage maps any other value to a generic
     * failure text.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_NO_IMAGE = 1;
    private static final int RESULT_TOO_MANY = 2;
    private static final int RESULT_NOT_IMAGE = 3;
    private static final int RESULT_NOT_JPEG = 4;

    /**
     * Adds the returned images (data's Uri, its ClipData items, or the camera's thumbnail, saved
     * to the cache dir) to results, at most maxCount entries in all. Images that are not images,
     * or not JPEG with jpegOnly, are left out.
     */
    public static int collect(Context context, Map<Object, String> results, Intent data, boolean jpegOnly, int maxCount) {
        if (context == null || results == null || data == null) {
            return RESULT_NO_IMAGE;
        }
        // A list with contains checks keeps order and makes each Uri appear once even when
        // ClipData and getData repeat it.
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        if (data.getData() != null && !uris.contains(data.getData())) {
            uris.add(data.getData());
        }
        // The camera's "data" bitmap is used only when no Uri came back at all.
        if (uris.isEmpty() && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            Uri saved = saveThumbnail(context, (Bitmap) data.getExtras().get("data"));
            if (saved != null) {
                uris.add(saved);
            }
        }
        if (uris.isEmpty()) {
            return RESULT_NO_IMAGE;
        }
        // Rejected images do not stop the loop; the code of the last rejected one is returned
        // unless the limit ends the loop first.
        int result = RESULT_OK;
        ContentResolver resolver = context.getContentResolver();
        for (Uri uri : uris) {
            String type = contentType(resolver, uri);
            if (type == null || !type.startsWith("image/")) {
                result = RESULT_NOT_IMAGE;
                continue;
            }
            if (jpegOnly && !type.equals("image/jpeg") && !type.equals("image/jpg")) {
                result = RESULT_NOT_JPEG;
                continue;
            }
            // A Uri already in results is skipped and does not count toward the limit.
            if (results.containsKey(uri)) {
                continue;
            }
            // The limit covers entries already in results: with maxCount 3, two stored and three
            // new images, the first new one is added and the second returns RESULT_TOO_MANY,
            // leaving three stored.
            if (results.size() >= maxCount) {
                return RESULT_TOO_MANY;
            }
            results.put(uri, type);
        }
        return result;
    }

    public static String getErrorMessage(int result) {
        switch (result) {
            case RESULT_OK:
                return "";
            case RESULT_NO_IMAGE:
                return "Изображение не получено";
            case RESULT_TOO_MANY:
                return "Выбрано слишком много изображений";
            case RESULT_NOT_IMAGE:
                return "Можно прикрепить только изображения";
            case RESULT_NOT_JPEG:
                return "Можно прикрепить только изображения JPEG";
            default:
                return "Не удалось получить изображение";
        }
    }

    private static String contentType(ContentResolver resolver, Uri uri) {
        String type = resolver.getType(uri);
        if (type == null) {
            // Without a resolver type the URL's file extension is looked up, lower-cased, in the
            // platform MIME table; no extension gives null.
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (ext != null && ext.length() > 0) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
            }
        }
        // Lower-casing lets "IMAGE/JPEG" pass the prefix and JPEG checks.
        return type != null ? type.toLowerCase(Locale.ROOT) : null;
    }

    private static Uri saveThumbnail(Context context, Bitmap bitmap) {
        // The millisecond timestamp gives each saved thumbnail its own file name.
        File file = new File(context.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (Exception e) {
            // Any failure writing the file returns null, so collect then reports RESULT_NO_IMAGE.
            return null;
        }
    }
}
