/*
 * Turns system and alarm broadcasts into traffic bookkeeping on the TrafficMonitor singleton.
 * register listens for screen-off, shutdown, connectivity and the two end-of-day actions, and
 * remembers the active network in the shared static lastNetwork. scheduleAlarm and cancelAlarm
 * manage daily repeating alarms that deliver those actions back to this class. onReceive saves a
 * byte-counter snapshot on shutdown and on connectivity change, closes the day on the count alarm,
 * and asks for the listener notice on the notify alarm. It also starts, ends or updates per-app
 * counting depending on whether mobile data is active.
 */
package com.melnovio.netmaster.app.traffic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemClock;

import com.melnovio.netmaster.analytics.Analytics;
import com.melnovio.netmaster.app.network.NetworkChangeHandler;
import com.melnovio.netmaster.app.network.NetworkMonitor;
import com.melnovio.netmaster.app.service.BroadcastReceiver;
import com.melnovio.netmaster.util.DebugLog;

import java.util.Calendar;
import java.util.Date;

public class TrafficBroadCastReceiver extends BroadcastReceiver {
    static final String ACTION_END_DAY_COUNT = "network.speed.booster.master.vpn.share.wifi.key.end_day_count";

    static final String ACTION_END_DAY_NOTIFY = "network.speed.booster.master.vpn.share.wifi.key.end_day_notify";

    /**
     * Actions registered in register; the notify action is added there on its own. Screen-off has
     * no branch in onReceive, so it reaches the final else and triggers an update while on mobile.
     */
    public static final String[] actions = new String[]{
            Intent.ACTION_SCREEN_OFF, Intent.ACTION_SHUTDOWN,
            ConnectivityManager.CONNECTIVITY_ACTION, ACTION_END_DAY_COUNT
    };
    /**
     * Network seen at the last reported change; onReceive compares against it so that only real
     * switches reach the network handlers.
     */
    public static NetworkInfo lastNetwork;

    public static BroadcastReceiver register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TrafficBroadCastReceiver.ACTION_END_DAY_NOTIFY);

        for (String s : actions) {
            filter.addAction(s);
        }
        BroadcastReceiver receiver = new TrafficBroadCastReceiver();
        context.registerReceiver(receiver, filter);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeds lastNetwork so the first connectivity broadcast is compared with the network that
        // was active at registration.
        lastNetwork = cm.getActiveNetworkInfo();
        return receiver;
    }

    public static void cancelAlarm(Context context, String action) {
        DebugLog.debug("action: " + action + " canceled! ");
        // The explicit component plus the action identify the alarm. With request code 0 and no
        // flags, a PendingIntent built the same way in scheduleAlarm is matched here, so only the
        // alarm for this action is canceled.
        Intent intent = new Intent(context, TrafficBroadCastReceiver.class);
        intent.setAction(action);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
    }

    public static void scheduleAlarm(Context context, String action, long ts) {
        DebugLog.debug("action: " + action + ", trigger at " + new Date(ts));
        Intent intent = new Intent(context, TrafficBroadCastReceiver.class);
        intent.setAction(action);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Repeats every 24 hours from ts and wakes the device; a ts already in the past fires at
        // once, then daily.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, ts, AlarmManager.INTERVAL_DAY, pi);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Day end: a counter snapshot is queued first, then the day's per-app totals are closed;
        // both run on the monitor's single executor in that order.
        if (action.equals(ACTION_END_DAY_COUNT)) {
            TrafficRecord record = TrafficMonitor.getInstance(context).currentSnapshot();
            TrafficMonitor.getInstance(context).addRecord(record);
            TrafficMonitor.getInstance(context).execute(new Runnable() {
                @Override
                public void run() {
                    TrafficMonitor.getInstance(context).finishPreviousDay();
                }
            });
        } else if (action.equals(ACTION_END_DAY_NOTIFY)) {
            TrafficMonitor.getInstance(context).execute(new Runnable() {
                @Override
                public void run() {
                    TrafficMonitor.getInstance(context).notifyListener();
                }
            });
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            // Device counters restart after a reboot, so the current values are stored before
            // shutdown.
            TrafficRecord record = TrafficMonitor.getInstance(context).currentSnapshot();
            TrafficMonitor.getInstance(context).addRecord(record);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            NetworkInfo networkInfo = null;
            try {
                Bundle extras = intent.getExtras();
                networkInfo = (NetworkInfo) extras.get("networkInfo");

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Reports a change only when a network appears or disappears, or when a connected
                // network has a different type from the last one. For example, mobile to Wi-Fi is
                // reported, but a Wi-Fi reconnect is not.
                if ((activeNetwork != null || lastNetwork != null)
                        && (activeNetwork == null || lastNetwork == null || ((activeNetwork.getState() == NetworkInfo.State.CONNECTED) && (activeNetwork.getType() != lastNetwork.getType())))) {
                    lastNetwork = activeNetwork;
                    NetworkMonitor.getInstance().onNetworkChanged(activeNetwork, true);
                    NetworkChangeHandler.getInstance().onNetworkChanged(activeNetwork);
                }
                Calendar calendar = Calendar.getInstance();
                long currentTimeMillis = System.currentTimeMillis();
                long elapsedMillis = SystemClock.elapsedRealtime();
                // Boot time is wall clock minus time since boot, e.g. 1,000,000,000 minus 400,000
                // gives 999,600,000; the usage queries group records by it.
                calendar.setTimeInMillis(currentTimeMillis - elapsedMillis);
                // The record uses the network carried by the broadcast, not the active one read
                // above.
                TrafficRecord record = new TrafficRecord(
                        networkInfo.getType(), networkInfo.getState().name(),
                        TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
                        TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes(),
                        calendar.getTimeInMillis(), currentTimeMillis
                );
                TrafficMonitor.getInstance(context).addRecord(record);
            } catch (Exception e) {
                Analytics.getInstance().logError("CONNECTIVITY_ACTION", "get null networkInfo: " + e.toString());
                DebugLog.error(e.toString());
            }

            // Mobile data active starts per-app counting; any other state ends it.
            if (TrafficMonitor.getInstance(context).isMobileConnected()) {
                TrafficMonitor.getInstance(context).dispatchAction(TrafficMonitor.TrafficAction.START_COUNT);
            } else {
                TrafficMonitor.getInstance(context).dispatchAction(TrafficMonitor.TrafficAction.END_COUNT);
            }
        } else {
            // The remaining registered action, screen off, refreshes per-app totals while on
            // mobile.
            if (TrafficMonitor.getInstance(context).isMobileConnected()) {
                TrafficMonitor.getInstance(context).dispatchAction(TrafficMonitor.TrafficAction.UPDATE);
            }
        }
    }
}
