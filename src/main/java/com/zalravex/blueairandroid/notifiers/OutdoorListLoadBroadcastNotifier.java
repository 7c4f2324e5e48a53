/*
 * Signals the end of an outdoor list load as an in-process broadcast carrying a FAIL or SUCCESS
 * result and a message, under keys prefixed with the simple class name.
 * OutdoorListLoadBroadcastReceiver filters on kBroadcastAction and reads both extras under these
 * same keys.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class OutdoorListLoadBroadcastNotifier {
    private static final String LOG_TAG = OutdoorListLoadBroadcastNotifier.class.getSimpleName();

    public static final String kBroadcastAction = OutdoorListLoadBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";

    public static final String kBroadcastResult = OutdoorListLoadBroadcastNotifier.class.getSimpleName() + "kBroadcastResult";
    public static final String kBroadcastMessage = OutdoorListLoadBroadcastNotifier.class.getSimpleName() + "kBroadcastMessage";

    private LocalBroadcastManager mLocalBroadcastManager;

    public OutdoorListLoadBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * result is annotated with the receiver's ProgressResult, so lint flags any int other than
     * FAIL (0) or SUCCESS (1).
     */
    public void broadcastProgressResult(@OutdoorListLoadBroadcastReceiver.ProgressResult int result, String message) {
        Intent intent = new Intent(kBroadcastAction)
                .putExtra(kBroadcastResult, result)
                .putExtra(kBroadcastMessage, message);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
