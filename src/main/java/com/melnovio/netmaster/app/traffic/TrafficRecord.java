/*
 * Immutable snapshot of the device's total and mobile receive and transmit counters, with the
 * network's type and state, the counters' boot time and the moment it was taken. It is written to,
 * and rebuilt from, the records table of TrafficDatabase, whose columns follow the constructor's
 * argument order.
 */
package com.melnovio.netmaster.app.traffic;

import android.net.NetworkInfo;

/**
 * Device counters at one moment, with the active network and the boot time of the counter run.
 * The state is parsed from its name, so records read back from the database compare with ==.
 */
public class TrafficRecord {
    private final int type;
    private final NetworkInfo.State state;
    private final long totalRxBytes;
    private final long totalTxBytes;
    private final long mobileRxBytes;
    private final long mobileTxBytes;
    private final long bootTime;
    private final long time;

    public TrafficRecord(int type, String state, long totalRxBytes, long totalTxBytes,
                         long mobileRxBytes, long mobileTxBytes, long bootTime, long time) {
        this.type = type;
        // valueOf throws IllegalArgumentException for a name that is not a NetworkInfo.State
        // constant and NullPointerException for null, so a bad row fails here rather than later.
        this.state = NetworkInfo.State.valueOf(state);
        this.totalRxBytes = totalRxBytes;
        this.totalTxBytes = totalTxBytes;
        this.mobileRxBytes = mobileRxBytes;
        this.mobileTxBytes = mobileTxBytes;
        this.bootTime = bootTime;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public NetworkInfo.State getState() {
        return state;
    }

    public long getTotalRxBytes() {
        return totalRxBytes;
    }

    public long getTotalTxBytes() {
        return totalTxBytes;
    }

    public long getMobileRxBytes() {
        return mobileRxBytes;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    public long getBootTime() {
        return bootTime;
    }

    public long getTime() {
        return time;
    }
}
