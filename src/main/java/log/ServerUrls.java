package log;

/**
 * Fills the account placeholders of a server URL template (__USER_ID__ becomes the signed-in
 * user's id); the caller fills its own placeholders afterwards.
 */
public class ServerUrls {

    public static String expand(String url) {
        if (url == null) {
            return null;
        }
        return url.replace("__USER_ID__", String.valueOf(Session.getCurrentUserId()));
    }
}
