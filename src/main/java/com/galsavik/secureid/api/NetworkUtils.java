/*
 * Reads the active network from ConnectivityManager and answers whether it can carry data now or
 * soon. isConnected and isNetworkConnected run the same check as isNetworkAvailable.
 */
package com.galsavik.secureid.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks that screens make before sending a request. All of them look at the active
 * network only.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network gives null, and every check turns
        // that null into false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when the active network is connected and can pass data. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when the active network is connected or about to be. */
    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Unlike isNetworkAvailable, this is also true while the link is still being set up.
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }
}
