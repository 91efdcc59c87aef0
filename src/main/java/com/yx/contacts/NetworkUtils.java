/*
 * Looks up the active network through ConnectivityManager to answer whether it is connected and
 * whether it is a mobile network.
 */
package com.yx.contacts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static NetworkInfo activeNetwork(Context context) {
        // A null context, or a missing ConnectivityManager, is treated as having no network.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * A mobile network goes through the carrier's proxy.
     */
    public static boolean shouldUseProxy(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only TYPE_MOBILE gives true; Wi-Fi and having no network both give false.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
