/*
 * Static logging helpers that write under one fixed tag unless the caller gives its own.
 */
package com.melnovio.netmaster.util;

import android.util.Log;

public final class DebugLog {
    private static final String TAG = "NetMaster";

    private DebugLog() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        // An empty tag falls back to the shared tag; a null tag throws NullPointerException.
        Log.e(tag.isEmpty() ? TAG : tag, msg);
    }

    /**
     * Logs the name of the method that calls it.
     */
    public static void trace() {
        // Index 0 is trace itself, so index 1 is its caller; the length check covers a shortened
        // stack.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 1) {
            Log.d(TAG, stack[1].getClassName() + "." + stack[1].getMethodName() + "()");
        }
    }
}
