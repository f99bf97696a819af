/*
 * A lazily created singleton keeps the last NetworkInfo passed to onNetworkChanged and logs it.
 * getNetwork returns that value, which is null before the first call and after a call with no
 * network.
 */
package com.melnovio.netmaster.app.network;

import android.net.NetworkInfo;

import com.melnovio.netmaster.util.DebugLog;

/**
 * Keeps the active network it is told of.
 */
public class NetworkMonitor {
    private static NetworkMonitor instance;
    private NetworkInfo network;

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    /**
     * The changed flag is only logged; the stored network is replaced either way.
     */
    public void onNetworkChanged(NetworkInfo networkInfo, boolean changed) {
        network = networkInfo;
        DebugLog.debug("NetworkMonitor: " + (networkInfo == null ? "none" : networkInfo.getTypeName()) + ", changed: " + changed);
    }

    public NetworkInfo getNetwork() {
        return network;
    }
}
