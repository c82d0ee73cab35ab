package com.cydevia.lagudbagindas;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers from the system's ConnectivityManager, through the running application. */
final class NetworkChecker {
    private NetworkChecker() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** Downloads start by themselves only on a connected network that is not metered. */
    static boolean canAutoDownload() {
        // A connected but metered network, such as a capped mobile plan, blocks automatic
        // downloads.
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
