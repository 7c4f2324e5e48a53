/*
 * Base receiver for the broadcasts sent by ProgressBroadcastNotifier. Subclasses register an
 * instance through the static helpers, and each matching Intent becomes a success or failure
 * callback followed by a final callback.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalravex.blueairandroid.utilities.Log;

public abstract class ProgressBroadcastReceiver extends BroadcastReceiver {

    private final String LOG_TAG = ProgressBroadcastReceiver.class.getSimpleName();

    protected String message;

    /**
     * The filter matches only the notifier's action. Pair each registration with
     * unregisterReceiver for the same instance.
     */
    public static void registerReceiver(Context context, ProgressBroadcastReceiver progressBroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(progressBroadcastReceiver, new IntentFilter(ProgressBroadcastNotifier.kBroadcastAction));
    }

    public static void unregisterReceiver(Context context, ProgressBroadcastReceiver progressBroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressBroadcastReceiver);
    }

    protected abstract void progressSuccess();

    protected abstract void progressFail();

    protected abstract void progressFinally();

    @Override
    public void onReceive(Context context, Intent i) {
        Log.d(LOG_TAG, "Received progress broadcast");
        int result = i.getIntExtra(ProgressBroadcastNotifier.kBroadcastResult, 0);
        // The message is stored before any callback runs so subclasses can read it. A result of 1
        // means success; any other value goes to progressFail, including the default 0 when the
        // extra is absent. progressFinally follows either way.
        message = i.getStringExtra(ProgressBroadcastNotifier.kBroadcastMessage);
        if (result == 1) {
            progressSuccess();
        } else {
            progressFail();
        }
        progressFinally();
    }
}
