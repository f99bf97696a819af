/*
 * Implemented by UsageNotifier, which NetMasterApp registers with the traffic monitor at startup.
 */
package com.melnovio.netmaster.app.traffic;

import android.graphics.drawable.Drawable;

/**
 * Told at the daily notify alarm of today's per-app mobile total and up to three app icons.
 */
public interface UsageListener {
    void onUsageNotify(long totalBytes, Drawable[] icons);
}
