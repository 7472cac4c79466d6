package log;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import text.StringUtils;

/**
 * MD5 of an image stream, as lowercase hex; names uploaded images by content. The quality is how
 * many leading bytes are hashed (0 = the whole stream).
 */
public class ImageDigest {

    private InputStream stream;
    private int quality;

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /** Reads the stream (to its end, or the quality limit) and returns the digest. */
    public String getHash() throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        long left = quality > 0 ? quality : Long.MAX_VALUE;
        int n;
        while (left > 0 && (n = stream.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
            md.update(buffer, 0, n);
            left -= n;
        }
        return StringUtils.Hex.toHexString(md.digest()).toLowerCase();
    }
}
