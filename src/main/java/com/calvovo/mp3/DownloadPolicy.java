/*
 * Decides whether the device's active network is a connected Wi-Fi network. It reaches the system
 * connectivity service through the application object that currentApplication looks up by
 * reflection, since callers pass in no Context.
 */
package com.calvovo.mp3;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** When queued downloads may start: on Wi-Fi. */
final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean isOnWifi() {
        Application application = currentApplication();
        ConnectivityManager connectivity = application != null ? (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static Application currentApplication() {
        try {
            // Any reflective failure yields null, which makes isOnWifi answer false instead of
            // throwing.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
