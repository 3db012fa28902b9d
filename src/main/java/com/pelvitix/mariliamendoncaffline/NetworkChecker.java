package com.pelvitix.mariliamendoncaffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the system's connectivity state. The callers pass no context, so the application context
 * is set once by the audio cache service when it is created; before that no network is reported.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // Only the application context is kept, so this static field never holds the service
        // itself.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null)
            return null;
        ConnectivityManager connectivity =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network.
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiAvailable() {
        NetworkInfo info = activeNetwork();
        // Only TYPE_WIFI counts; a connected network of any other type gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when there is an active network that is available, connected or not yet.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // This can be true while isOnline() is still false, during connecting.
        return info != null && info.isAvailable();
    }
}
