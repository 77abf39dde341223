/*
 * Stands in for Cling's class of this name (Cling is served by no registry). Written from the
 * project's callers, with only the members the callers use.
 */
package org.fourthline.cling.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * The active network when it is connected, else null.
     */
    public static NetworkInfo getConnectedNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // When the active network is not connected, Cling's version goes on to try a connected
        // WiFi, mobile or Ethernet network; this one returns null.
        return networkInfo != null && networkInfo.isConnected() ? networkInfo : null;
    }
}
