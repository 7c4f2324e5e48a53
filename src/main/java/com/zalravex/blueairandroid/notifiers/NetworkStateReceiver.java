/*
 * Subclasses override connected() to act on the online flag that onReceive works out for each
 * broadcast; the default only logs it.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.NetworkUtilities;

/**
 * Hears the system's connectivity changes and reports each one to connected() with whether the
 * device is now online. Pair registerReceiver with unregisterReceiver.
 */
public abstract class NetworkStateReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = NetworkStateReceiver.class.getSimpleName();

    public static void registerReceiver(Context context, NetworkStateReceiver receiver) {
        // The filter admits only the connectivity-change action, so this registration delivers no
        // other broadcast to onReceive.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregisterReceiver(Context context, NetworkStateReceiver receiver) {
        // Android throws IllegalArgumentException if this receiver is not registered with the
        // given context.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The online flag is read fresh from NetworkUtilities on each broadcast, not taken from
        // the intent.
        connected(context, intent, NetworkUtilities.INSTANCE.isNetworkConnected(context));
    }

    protected void connected(Context context, Intent intent, boolean isConnected) {
        Log.d(LOG_TAG, "connected: " + isConnected);
    }
}
