package app.contacts.ui;

/**
 * Prepares link texts for opening: a link without a scheme ("example.com/a") gets "http://".
 */
public class UrlHelper {

    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        if (s.length() == 0 || (s.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !isHostAndPort(s))) {
            return s;
        }
        if (s.startsWith("//")) {
            return "http:" + s;
        }
        return "http://" + s;
    }

    /** A schemeless address that starts with a host and a port, such as "localhost:8080/a". */
    public static boolean isHostAndPort(String s) {
        return s.matches("(?i)^(localhost|[a-z0-9-]+(\\.[a-z0-9-]+)+):[0-9]+([/?#].*)?$");
    }
}
