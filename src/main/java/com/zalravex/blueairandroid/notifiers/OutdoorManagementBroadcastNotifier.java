/*
 * Broadcasts the results of two station lookups, the best station for a city and the nearest
 * station to a location, on one shared action. Each broadcast carries a Type telling which lookup
 * finished, a Status derived from whether a station id was found, and the id itself. Listeners on
 * kBroadcastAction tell the two lookups apart by the Type extra. Status and Type are enums, so
 * they travel as Serializable extras.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class OutdoorManagementBroadcastNotifier {
    private static final String LOG_TAG = OutdoorManagementBroadcastNotifier.class.getSimpleName();

    public static final String kBroadcastAction = OutdoorManagementBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";

    /**
     * Unlike the action key, these keys use Class.toString, which adds "class " and the full
     * package name, giving for example "class
     * com.zalravex.blueairandroid.notifiers.OutdoorManagementBroadcastNotifierkBroadcastExtendedDataStatus".
     * Readers must use these constants rather than rebuild the strings.
     */
    public static final String kBroadcastExtendedDataStationID = OutdoorManagementBroadcastNotifier.class.toString() + "kBroadcastExtendedDataStationID";
    public static final String kBroadcastExtendedDataType      = OutdoorManagementBroadcastNotifier.class.toString() + "kBroadcastExtendedDataType";
    public static final String kBroadcastExtendedDataStatus    = OutdoorManagementBroadcastNotifier.class.toString() + "kBroadcastExtendedDataStatus";

    public enum Status {
        SUCCESS,
        ERROR
    }

    public enum Type {
        BEST_STATION_FOR_CITY,
        NEAREST_STATION_TO_LOCATION
    }

    private LocalBroadcastManager mLocalBroadcastManager;

    public OutdoorManagementBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void broadcastBestCityStationResult(String bestStationID) {
        // Only null counts as ERROR, so an empty id string still reports SUCCESS. The id extra is
        // put even when it is null.
        Status status = null != bestStationID ? Status.SUCCESS : Status.ERROR;

        Intent intent = new Intent(kBroadcastAction)
                .putExtra(kBroadcastExtendedDataStatus, status)
                .putExtra(kBroadcastExtendedDataType, Type.BEST_STATION_FOR_CITY)
                .putExtra(kBroadcastExtendedDataStationID, bestStationID);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void broadcastNearestStationToLocationResult(String nearestStationID) {
        // Follows the same rule as the city lookup and differs only in the Type sent.
        Status status = null != nearestStationID ? Status.SUCCESS : Status.ERROR;

        Intent intent = new Intent(kBroadcastAction)
                .putExtra(kBroadcastExtendedDataStatus, status)
                .putExtra(kBroadcastExtendedDataType, Type.NEAREST_STATION_TO_LOCATION)
                .putExtra(kBroadcastExtendedDataStationID, nearestStationID);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
