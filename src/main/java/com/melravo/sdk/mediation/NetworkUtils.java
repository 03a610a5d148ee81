/*
 * Reads the active network from ConnectivityManager. Both methods treat a missing system service
 * or no active network as offline.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkUtils {
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // An active network can exist while it is still connecting, so isConnected is checked as
        // well.
        return info != null && info.isConnected();
    }

    /**
     * The active network's type name, such as "WIFI" or "MOBILE", or "NONE" when offline.
     */
    static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? "NONE" : info.getTypeName();
    }
}
