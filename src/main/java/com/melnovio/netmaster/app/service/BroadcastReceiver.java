package com.melnovio.netmaster.app.service;

/**
 * Base of the app's broadcast receivers.
 */
public abstract class BroadcastReceiver extends android.content.BroadcastReceiver {
}
