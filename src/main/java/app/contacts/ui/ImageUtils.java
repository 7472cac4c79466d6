package app.contacts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * Screen size and image recompression.
 */
public final class ImageUtils {

    /** The display size in pixels (x = width, y = height) in the current orientation. */
    public static Point getScreenSize(Context context) {
        Context c = context != null ? context : ApplicationCustom.getAppContext();
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Decodes the image, scales it down so its longer side is at most maxSide pixels and encodes
     * it again in format (quality 90). Null when the stream is not an image.
     */
    public static InputStream compress(InputStream stream, int maxSide, Bitmap.CompressFormat format) throws IOException {
        if (stream == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            stream.close();
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (maxSide > 0 && longer > maxSide) {
            float k = maxSide / (float) longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * k)), Math.max(1, Math.round(height * k)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
