package com.wemob.ads.ooa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the ad SDK's OOASwitchReceiver, which SdkCore registers by reflection: it logs what it receives.
 */
public class OOASwitchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OOASwitchReceiver", "received " + intent.getAction());
    }
}
