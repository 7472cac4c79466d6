package app.contacts.ui;

import java.net.HttpURLConnection;

/**
 * Common settings for every HTTP connection the app opens to its server.
 */
public class ConnectionUtils {

    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int READ_TIMEOUT_MS = 30000;

    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept-Charset", "utf-8");
    }
}
