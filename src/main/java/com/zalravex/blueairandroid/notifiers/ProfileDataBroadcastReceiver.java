/*
 * Base receiver for profile update broadcasts, registered and unregistered through static helpers
 * that filter on ProfileDataBroadcastNotifier.kBroadcastAction. onReceive copies the message and
 * the update stage into fields. It then calls progressSuccess for result 1 or progressFail
 * otherwise, and calls progressFinally afterwards in every case.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalravex.blueairandroid.utilities.Log;

public abstract class ProfileDataBroadcastReceiver extends BroadcastReceiver {
    private final String LOG_TAG = ProfileDataBroadcastReceiver.class.getSimpleName();

    protected String message;
    /**
     * Public field holding the stage from the most recent broadcast; it is 0 before any broadcast
     * arrives or when the intent lacked the extra.
     */
    public int updateStage;

    public static void registerReceiver(Context context, ProfileDataBroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(receiver, new IntentFilter(ProfileDataBroadcastNotifier.kBroadcastAction));
    }

    public static void unregisterReceiver(Context context, ProfileDataBroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context)
                .unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Received progress broadcast");

        // A missing result reads as 0 and takes the failure branch, as does any value other than
        // 1, for example 2.
        int result = intent.getIntExtra(ProfileDataBroadcastNotifier.kBroadcastResult, 0);
        message = intent.getStringExtra(ProfileDataBroadcastNotifier.kBroadcastMessage);
        updateStage = intent.getIntExtra(ProfileDataBroadcastNotifier.kBroadcastType, 0);

        // 1 means success, anything else is a failure
        if (result == 1) {
            progressSuccess();
        } else {
            progressFail();
        }

        progressFinally();
    }

    protected abstract void progressSuccess();
    protected abstract void progressFail();
    protected abstract void progressFinally();
}
