/*
 * Sends in-process progress results through LocalBroadcastManager: each call packs an int result
 * code and a message into an Intent under this class's action, and ProgressBroadcastReceiver
 * filters for that action and reads back the same extras.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class ProgressBroadcastNotifier {
    private static final String LOG_TAG = ProgressBroadcastNotifier.class.getSimpleName();

    /**
     * Keys are prefixed with the simple class name, and the receiver filters and reads with these
     * exact constants, so renaming the class changes them on both ends.
     */
    public static final String kBroadcastAction = ProgressBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";
    public static final String kBroadcastResult = ProgressBroadcastNotifier.class.getSimpleName() + "kBroadcastResult";
    public static final String kBroadcastMessage = ProgressBroadcastNotifier.class.getSimpleName() + "kBroadcastMessage";

    private LocalBroadcastManager mLocalBroadcastManager;

    public ProgressBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void broadcastProgressResult(int result, String message) {
        Intent i = new Intent(kBroadcastAction)
                .putExtra(kBroadcastResult, result)
                .putExtra(kBroadcastMessage, message);
        mLocalBroadcastManager.sendBroadcast(i);
    }
}
