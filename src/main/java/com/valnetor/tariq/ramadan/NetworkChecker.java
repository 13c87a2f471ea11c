/*
 * Reads the system connectivity service through the static context, which must be set before
 * isConnected is called or the call throws NullPointerException.
 */
package com.valnetor.tariq.ramadan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network, as ConnectivityManager reports it.
 * AudioCacheService hands it the application context in onCreate.
 */
final class NetworkChecker {

    static Context context;

    private NetworkChecker() {
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network means no network at all.
        return info != null && info.isConnected();
    }
}
