/*
 * Base receiver for outdoor list load broadcasts, registered and unregistered through static
 * helpers that filter on OutdoorListLoadBroadcastNotifier.kBroadcastAction. onReceive stores the
 * message and calls progressSuccess or progressFail. It then calls progressFinally with a flag
 * telling which branch ran.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.IntDef;
import android.support.v4.content.LocalBroadcastManager;

import com.zalravex.blueairandroid.utilities.Log;

public abstract class OutdoorListLoadBroadcastReceiver extends BroadcastReceiver {
    private final String LOG_TAG = OutdoorListLoadBroadcastReceiver.class.getSimpleName();

    @IntDef({FAIL, SUCCESS})
    public @interface ProgressResult {}
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;

    protected String message;

    public static void registerReceiver(Context context, OutdoorListLoadBroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(receiver, new IntentFilter(OutdoorListLoadBroadcastNotifier.kBroadcastAction));
    }

    public static void unregisterReceiver(Context context, OutdoorListLoadBroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context)
                .unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Received Outdoor Login List Load complete broadcast");

        // A missing result reads as FAIL, so a broadcast without one takes the failure branch.
        int result = intent.getIntExtra(OutdoorListLoadBroadcastNotifier.kBroadcastResult, FAIL);
        message = intent.getStringExtra(OutdoorListLoadBroadcastNotifier.kBroadcastMessage);

        switch (result) {
            case SUCCESS:
                progressSuccess();
                break;
            case FAIL:
            default:
                progressFail();
                break;
        }

        // The flag mirrors the switch and is true only for SUCCESS (1). For example, results 0 and
        // 5 both ran progressFail and pass false.
        progressFinally(result == SUCCESS);
    }

    protected abstract void progressSuccess();
    protected abstract void progressFail();
    protected abstract void progressFinally(boolean isSuccess);
}
