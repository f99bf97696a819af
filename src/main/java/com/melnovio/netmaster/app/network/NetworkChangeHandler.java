/*
 * Shared handler for network changes; it only logs the new network's type name, or "none" when
 * there is no active network.
 */
package com.melnovio.netmaster.app.network;

import android.net.NetworkInfo;

import com.melnovio.netmaster.util.DebugLog;

public class NetworkChangeHandler {
    private static NetworkChangeHandler instance;

    public static synchronized NetworkChangeHandler getInstance() {
        if (instance == null) {
            instance = new NetworkChangeHandler();
        }
        return instance;
    }

    public void onNetworkChanged(NetworkInfo networkInfo) {
        DebugLog.debug("NetworkChangeHandler: " + (networkInfo == null ? "none" : networkInfo.getTypeName()));
    }
}
