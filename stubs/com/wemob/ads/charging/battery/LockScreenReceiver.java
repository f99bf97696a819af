package com.wemob.ads.charging.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the ad SDK's LockScreenReceiver, which SdkCore registers by reflection: it logs what it receives.
 */
public class LockScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LockScreenReceiver", "received " + intent.getAction());
    }
}
