package log;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import database.CommandQueue;
import ru.talvovan.app_288000025707.ApplicationCustom;
import text.StringUtils;

/**
 * The signed-in account: login (e-mail), password, the user id the server reported and the auth
 * token, kept in the "session" preferences; plus the account's own name and status from the local
 * database, the network state and the clock the server requests use.
 */
public class Session {

    private static final String PREFS = "session";

    private static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the account the user registered or signed in with (userId 0 = not known yet). */
    public static void storeCredentials(String login, String password, int userId, String authToken) {
        SharedPreferences.Editor editor = prefs().edit()
                .putString("login", login == null ? "" : login)
                .putString("password", password == null ? "" : password)
                .putInt("user_id", userId);
        if (authToken == null || authToken.length() == 0) {
            editor.remove("auth_token");
        } else {
            editor.putString("auth_token", authToken);
        }
        editor.apply();
    }

    public static String getLogin() {
        return prefs().getString("login", "");
    }

    public static String getPassword() {
        return prefs().getString("password", "");
    }

    /** The id the server reported for the account. */
    public static void setUserId(int userId) {
        prefs().edit().putInt("user_id", userId).apply();
    }

    /** The signed-in user's id, 0 when not signed in. */
    public static int getCurrentUserId() {
        return prefs().getInt("user_id", 0);
    }

    /** The signed-in user's public id (catalog rows carry it), 0 when not known. */
    public static int getCurrentPublicId() {
        return StringUtils.parseInt(ownElementColumn("public_id"), 0);
    }

    /** The token the server gave the account with the sync. */
    public static void setAuthToken(String authToken) {
        prefs().edit().putString("auth_token", authToken).apply();
    }

    /** The token web pages of the service accept for the account, or null when there is none. */
    public static String getAuthToken() {
        return prefs().getString("auth_token", null);
    }

    /** The server has accepted the account (it reported the user id). */
    public static boolean isAuthorized() {
        return getLogin().length() > 0 && getCurrentUserId() > 0;
    }

    public static String getUserName() {
        return ownElementColumn("name");
    }

    public static String getUserExStatus() {
        return ownElementColumn("ex_status");
    }

    private static String ownElementColumn(String column) {
        int userId = getCurrentUserId();
        if (userId <= 0) {
            return "";
        }
        Cursor cursor = CommandQueue.query("SELECT " + column + " FROM elements WHERE type = 2 AND id = ?", userId);
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /** A network connection is up. */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationCustom.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The suffix for a failed request's message: the lost connection, or else the given detail. */
    public static String describeError(String detail) {
        return isConnected() ? detail : " - нет подключения к сети";
    }

    /** Unix time in seconds. */
    public static int nowSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
