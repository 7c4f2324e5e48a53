/*
 * Reports the end of an outdoor data load for one station as an in-process broadcast that
 * OutdoorDataBroadcastReceiver filters on. Each broadcast carries a FAIL or SUCCESS result, a
 * message, the station id, an int interval and a flag saying whether data came back, under keys
 * built from the simple class name. The receiver copies every extra into its fields before calling
 * its callbacks.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class OutdoorDataBroadcastNotifier {
    private static final String LOG_TAG = OutdoorDataBroadcastNotifier.class.getSimpleName();

    public static final String kBroadcastAction = OutdoorDataBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";

    public static final String kBroadcastResult = OutdoorDataBroadcastNotifier.class.getSimpleName() + "kBroadcastResult";
    public static final String kBroadcastMessage = OutdoorDataBroadcastNotifier.class.getSimpleName() + "kBroadcastMessage";
    public static final String kBroadcastStationId = OutdoorDataBroadcastNotifier.class.getSimpleName() + "kBroadcastStationId";
    public static final String kBroadcastInterval = OutdoorDataBroadcastNotifier.class.getSimpleName() + "kBroadcastInterval";
    public static final String kHasData = OutdoorDataBroadcastNotifier.class.getSimpleName() + "kHasData";

    private final LocalBroadcastManager mLocalBroadcastManager;

    public OutdoorDataBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * result and hasData are sent separately, so a SUCCESS broadcast can still report hasData
     * false. The receiver branches only on result and leaves hasData for subclasses to read.
     */
    public void broadcastProgressResult(@OutdoorDataBroadcastReceiver.ProgressResult int result, String message, String stationId, int interval, boolean hasData) {
        Intent intent = new Intent(kBroadcastAction)
                .putExtra(kBroadcastResult, result)
                .putExtra(kBroadcastMessage, message)
                .putExtra(kBroadcastStationId, stationId)
                .putExtra(kBroadcastInterval, interval)
                .putExtra(kHasData, hasData)
                ;
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
