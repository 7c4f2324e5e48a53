/*
 * Base receiver for device info broadcasts. Subclasses are registered through registerReceiver,
 * which filters on DeviceInfoBroadcastNotifier.kBroadcastAction, and removed with
 * unregisterReceiver. onReceive stores the message in a field, then calls exactly one of
 * deviceInfoSuccess or deviceInfoFail, and calls deviceInfoFinally afterwards in every case.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zalravex.blueairandroid.utilities.Log;

public abstract class DeviceInfoBroadcastReceiver extends BroadcastReceiver {
    private final String LOG_TAG = DeviceInfoBroadcastReceiver.class.getSimpleName();

    protected String message;

    public static void registerReceiver(Context context, DeviceInfoBroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(receiver, new IntentFilter(DeviceInfoBroadcastNotifier.kBroadcastAction));
    }

    public static void unregisterReceiver(Context context, DeviceInfoBroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context)
                .unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Received settings broadcast");

        // A missing result extra reads as 0, which the switch routes to deviceInfoFail.
        int result = intent.getIntExtra(DeviceInfoBroadcastNotifier.kBroadcastResult, 0);
        // The message is stored before the callbacks so they can read it. It is null when the
        // intent has no message, and it stays until the next broadcast overwrites it.
        message = intent.getStringExtra(DeviceInfoBroadcastNotifier.kBroadcastMessage);
        Bundle args = intent.getBundleExtra(DeviceInfoBroadcastNotifier.kBroadcastData);

        // 1 means success, anything else is a failure
        switch (result) {
            case 1:
                deviceInfoSuccess(args);
                break;
            default:
                deviceInfoFail();
                break;
        }

        deviceInfoFinally();
    }

    protected abstract void deviceInfoSuccess(Bundle args);
    protected abstract void deviceInfoFail();
    protected abstract void deviceInfoFinally();
}
