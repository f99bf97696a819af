/*
 * Runs once per process start: it initializes the ad SDK, then gives the traffic monitor a
 * UsageNotifier, so the monitor's daily notify alarm ends in a posted notification.
 */
package com.melnovio.netmaster.app;

import android.app.Application;

import com.melnovio.netmaster.app.traffic.TrafficMonitor;

import unnamed.SdkCore;

/**
 * The application class: starts the ad SDK and the traffic monitor.
 */
public class NetMasterApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SdkCore.getInstance().init(this);
        TrafficMonitor.getInstance(this).setUsageListener(new UsageNotifier(this));
    }
}
