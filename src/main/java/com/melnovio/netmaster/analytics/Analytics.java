/*
 * Writes events at info level and errors at warning level to the Android log under one tag, as
 * "category: text", through one shared instance.
 */
package com.melnovio.netmaster.analytics;

import android.util.Log;

/**
 * Records events and errors in the log; no analytics service is reached.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics instance;

    /**
     * Synchronized so that two threads making the first call cannot each create an instance; every
     * later call returns the one built first.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(String category, String text) {
        Log.i(TAG, category + ": " + text);
    }

    public void logError(String category, String text) {
        Log.w(TAG, category + ": " + text);
    }
}
