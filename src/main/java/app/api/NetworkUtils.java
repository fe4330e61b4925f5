/*
 * Answers connectivity questions using the system ConnectivityManager's currently active network.
 */
package app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {

    /**
     * The string is the value of Context.CONNECTIVITY_SERVICE. The result is null when no network
     * is active, and each check below returns false in that case.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
    }

    /**
     * Requires the active network to be both available and connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null) {
            boolean result = false;
            if (networkInfo.isAvailable()) {
                if (networkInfo.isConnected())
                    result = true;
            }
            return result;
        }
        return false;
    }

    /**
     * Only the active network's type is checked, so if Wi-Fi is the active network and mobile data
     * is also up, this returns false.
     */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo) != null && (networkInfo.isConnected()) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo) != null && (networkInfo.isConnected()) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
