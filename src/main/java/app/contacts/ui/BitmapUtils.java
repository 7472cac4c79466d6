package app.contacts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

import contacts.AttachmentBase;
import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Bitmaps of stored images and drawables, and the local file names of attached images.
 */
public final class BitmapUtils {
    private static final HashMap<String, Bitmap> drawableBitmaps = new HashMap<>();

    /**
     * Decodes the image an url points at: content:// and file:// uris, absolute paths, paths
     * relative to the app's files dir (as buildFileName makes them) and http(s) urls, downloaded as
     * the avatars are (until the download ends with message 86, obj = url, null). Null when there
     * is no such image.
     */
    public static Bitmap decode(BitmapFactory.Options options, String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Context context = ApplicationCustom.getAppContext();
        try {
            if (url.startsWith("content://") || url.startsWith("file://")) {
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
                if (in == null) {
                    return null;
                }
                try {
                    return BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            }
            File file;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                AttachmentBase.AvatarResult image = AttachmentBase.resolveAvatar(url, true, false, null, null, null, null);
                return image.cacheable ? ((BitmapDrawable) image.drawable).getBitmap() : null;
            } else if (url.startsWith("/")) {
                file = new File(url);
            } else {
                file = new File(context.getFilesDir(), url);
            }
            return file.isFile() ? BitmapFactory.decodeFile(file.getPath(), options) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Local name of an attached image: dir/type_id/mark_index_hash.ext, the extension taken from
     * the content type ("image/png" gives png, anything else jpg). Example:
     * "MARKS/2_15/7_0_9f86d0.png".
     */
    public static String buildFileName(String dir, int elementType, int elementId, int markId, int index,
                                       String contentType, String hash) {
        String ext = "jpg";
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("png")) {
            ext = "png";
        }
        return String.format(Locale.ROOT, "%s/%d_%d/%d_%d_%s.%s", dir, elementType, elementId, markId, index,
                hash != null ? hash : "", ext);
    }

    /** Stores the image's bytes under a name relative to the app's files dir (as decode reads it). */
    public static void save(InputStream in, String name) throws IOException {
        File file = new File(ApplicationCustom.getAppContext().getFilesDir(), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Draws the drawable into a bitmap of its own size (the icon size when it has none). With
     * cache, the bitmap is kept under key and returned again for the same key.
     */
    public static Bitmap toBitmap(Drawable drawable, String key, boolean cache) {
        if (cache && key != null) {
            synchronized (drawableBitmaps) {
                Bitmap cached = drawableBitmaps.get(key);
                if (cached != null) {
                    return cached;
                }
            }
        }
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            ResourceUtils.Size icon = ResourceUtils.getIconSize();
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : icon.width;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : icon.height;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        if (cache && key != null) {
            synchronized (drawableBitmaps) {
                drawableBitmaps.put(key, bitmap);
            }
        }
        return bitmap;
    }
}
