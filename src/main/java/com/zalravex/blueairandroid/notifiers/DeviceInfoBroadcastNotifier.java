/*
 * Sends in-process broadcasts reporting the outcome of a device info step, which
 * DeviceInfoBroadcastReceiver listens for on kBroadcastAction. Each call builds an Intent carrying
 * an int result and a message, and the three-argument overload also attaches a Bundle. Delivery
 * goes through LocalBroadcastManager, so only receivers registered through it in the same process
 * get the intent.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class DeviceInfoBroadcastNotifier {
    private static final String LOG_TAG = DeviceInfoBroadcastNotifier.class.getSimpleName();

    /**
     * Each key is the simple class name plus a suffix; for example, kBroadcastAction is
     * "DeviceInfoBroadcastNotifierkBroadcastAction". Receivers must read extras under exactly
     * these keys.
     */
    public static final String kBroadcastAction = DeviceInfoBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";
    public static final String kBroadcastResult = DeviceInfoBroadcastNotifier.class.getSimpleName() + "kBroadcastResult";
    public static final String kBroadcastMessage = DeviceInfoBroadcastNotifier.class.getSimpleName() + "kBroadcastMessage";
    public static final String kBroadcastData = DeviceInfoBroadcastNotifier.class.getSimpleName() + "kBroadcastData";

    private LocalBroadcastManager mLocalBroadcastManager;

    public DeviceInfoBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * No bundle is attached here, so the receiver's getBundleExtra yields null and
     * deviceInfoSuccess gets null args. The receiver treats result 1 as success.
     */
    public void broadcastProgressResult(int result, String message) {
        Intent intent = new Intent(kBroadcastAction)
                .putExtra(kBroadcastResult, result)
                .putExtra(kBroadcastMessage, message);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void broadcastProgressResult(int result, String message, Bundle args) {
        Intent intent = new Intent(kBroadcastAction)
                .putExtra(kBroadcastResult, result)
                .putExtra(kBroadcastMessage, message)
                .putExtra(kBroadcastData, args);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
