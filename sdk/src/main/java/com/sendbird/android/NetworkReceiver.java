package com.sendbird.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network, from the Android connectivity service.
 */
class NetworkReceiver {
    boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) SendBird.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as disconnected. This needs an init that
        // takes a Context; otherwise the app context is null.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
