/*
 * Base receiver for outdoor data load broadcasts, registered and unregistered through the static
 * helpers, which filter on OutdoorDataBroadcastNotifier.kBroadcastAction. onReceive overwrites
 * message, stationId, interval and hasData from the intent. It then calls progressSuccess or
 * progressFail, and calls progressFinally afterwards in every case, so subclasses read the latest
 * broadcast's values from those fields.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.IntDef;
import android.support.v4.content.LocalBroadcastManager;

import com.zalravex.blueairandroid.utilities.Log;

public abstract class OutdoorDataBroadcastReceiver extends BroadcastReceiver {
    private final String LOG_TAG = OutdoorDataBroadcastReceiver.class.getSimpleName();

    /**
     * Lint limits annotated ints to these two values; at runtime the switch in onReceive sends any
     * other value to progressFail as well.
     */
    @IntDef({FAIL, SUCCESS})
    public @interface ProgressResult {}
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;

    protected String message;
    /**
     * These initial values hold only until the first broadcast. After that, each field reflects
     * the last intent, and stationId becomes null if that intent lacked the extra.
     */
    protected String stationId = "";
    protected int interval = 0;
    protected boolean hasData = false;

    public static void registerReceiver(Context context, OutdoorDataBroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(receiver, new IntentFilter(OutdoorDataBroadcastNotifier.kBroadcastAction));
    }

    public static void unregisterReceiver(Context context, OutdoorDataBroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context)
                .unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Received Outdoor data Load complete broadcast");

        // A missing result defaults to FAIL, and unknown values fall to the default branch; for
        // example, 2 calls progressFail.
        int result = intent.getIntExtra(OutdoorDataBroadcastNotifier.kBroadcastResult, FAIL);
        message = intent.getStringExtra(OutdoorDataBroadcastNotifier.kBroadcastMessage);
        stationId = intent.getStringExtra(OutdoorDataBroadcastNotifier.kBroadcastStationId);
        interval = intent.getIntExtra(OutdoorDataBroadcastNotifier.kBroadcastInterval, 0);
        hasData = intent.getBooleanExtra(OutdoorDataBroadcastNotifier.kHasData, false);

        switch (result) {
            case SUCCESS:
                progressSuccess();
                break;
            case FAIL:
            default:
                progressFail();
                break;
        }

        progressFinally();
    }

    protected abstract void progressSuccess();
    protected abstract void progressFail();
    protected abstract void progressFinally();
}
