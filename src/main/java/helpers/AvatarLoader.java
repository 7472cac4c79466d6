package helpers;

import android.graphics.drawable.Drawable;

import contacts.AttachmentBase;

/**
 * The picture of a page known only by its avatar URL (a web screen without an element): taken
 * from the avatar cache, or downloaded from the server address (a relative URL is resolved
 * against it) while a placeholder is shown; message 86 (obj = the URL) tells the screens it came.
 */
public final class AvatarLoader {

    /** The avatar, its placeholder while it loads, or null when there is no URL. */
    public static Drawable loadAvatar(String url) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        return AttachmentBase.resolveAvatar(url, true, true, null, url, null, null).drawable;
    }
}
