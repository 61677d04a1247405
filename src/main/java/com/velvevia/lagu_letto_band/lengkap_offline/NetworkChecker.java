package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioplayerApplication hands it the
 * application context once, when the process starts.
 */
final class NetworkChecker {
    private static Context context;

    static void init(final Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isConnected() {
        final ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
