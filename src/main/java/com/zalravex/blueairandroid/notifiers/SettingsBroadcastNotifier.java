/*
 * Sends settings results over LocalBroadcastManager as an int code plus a message under this
 * class's action, and SettingsBroadcastReceiver decodes them.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class SettingsBroadcastNotifier {

    private static final String LOG_TAG = SettingsBroadcastNotifier.class.getSimpleName();

    public static final String kBroadcastAction = SettingsBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";
    public static final String kBroadcastResult = SettingsBroadcastNotifier.class.getSimpleName() + "kBroadcastResult";
    public static final String kBroadcastMessage = SettingsBroadcastNotifier.class.getSimpleName() + "kBroadcastMessage";

    private LocalBroadcastManager mLocalBroadcastManager;

    public SettingsBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * The code is passed as given: the receiver treats 1 as success, 2 as a message and any other
     * value as failure.
     */
    public void broadcastProgressResult(int result, String message) {
        Intent i = new Intent(kBroadcastAction)
                .putExtra(kBroadcastResult, result)
                .putExtra(kBroadcastMessage, message);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * Code 2 makes SettingsBroadcastReceiver call settingsShowMessage rather than the success or
     * failure callback; settingsFinally still runs afterwards.
     */
    public void broadcastProgressNotification(String message) {
        Intent i = new Intent(kBroadcastAction)
                .putExtra(kBroadcastResult, 2)
                .putExtra(kBroadcastMessage, message);
        mLocalBroadcastManager.sendBroadcast(i);
    }
}
