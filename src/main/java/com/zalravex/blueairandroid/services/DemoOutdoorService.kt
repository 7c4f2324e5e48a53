/*
 * Stands in for the live outdoor service. Nearly every call only logs its arguments. Reads return
 * null or success, and writes store nothing. The one exception is adding the latest station, which
 * returns a fixed station ID only for the built-in location coordinates.
 */
package com.zalravex.blueairandroid.services

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources

import com.zalravex.blueairandroid.models.BAServiceStationData
import com.zalravex.blueairandroid.models.BreezometerStation
import com.zalravex.blueairandroid.models.BreezometerStationData
import com.zalravex.blueairandroid.utilities.Log
import com.quarorix.liblabclient.Outdoor

class DemoOutdoorService(
        context: Context,
        resources: Resources,
        contentResolver: ContentResolver,
        userService: UserService,
        broadcastService: BroadcastService,
        mbGeoService: MbGeoService,
        locationService: LocationService
) : OutdoorService(context, resources, contentResolver, userService, broadcastService, mbGeoService, locationService) {

    /**
     * Never fetches anything, so the result is always null, whatever delCache is.
     */
    override fun fetchLatestBreezometerStationData(lat: Double, lon: Double, delCache: Boolean): BreezometerStationData? {
        Log.d(LOG_TAG, "fetchLatestBreezometerStationData($lat, $lon)")

        var result : BreezometerStationData? = null

        return result
    }

    override fun addLatestBreezometerStationToDb(lat: Double, lon: Double): String? {
        Log.d(LOG_TAG, "addLatestBreezometerStationToDb($lat, $lon)")
        // The coordinates must exactly match both values in OutdoorService. Any other location,
        // even a nearby one, gets null.
        if (lat == OutdoorService.MY_LOC_LAT_HARDCODED && lon == OutdoorService.MY_LOC_LON_HARDCODED) {
            return "2026356"
        } else {
            return null
        }
    }

    override fun setOutdoorStationOrder(stationOrder: Map<String, Int>) {
        Log.d(LOG_TAG, "setOutdoorStationOrder($stationOrder)")
    }

    override fun setFavouriteStationForActiveUser(stationID: String) {
        Log.d(LOG_TAG, "setFavouriteStationForActiveUser($stationID)")
    }

    override fun addBreezometerStationToDb(station: BreezometerStation) {
        Log.d(LOG_TAG, "addBreezometerStationToDb($station)")
    }

    override fun removeFavouriteStationFromActiveUser(stationID: String) {
        Log.d(LOG_TAG, "removeFavouriteStationFromActiveUser($stationID)")
    }

    /**
     * Reports success without fetching favourites.
     */
    override fun fetchFavouriteStationsForActiveUser(): Boolean {
        Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser()")
        return true
    }

    /**
     * force is not logged, and no data is returned for any station or interval.
     */
    override fun getOutdoorStationData(stationID: String, interval: Outdoor.DataInterval, force: Boolean): MutableList<BAServiceStationData>? {
        Log.d(LOG_TAG, "getOutdoorStationData($stationID, $interval)")
        return null
    }

    companion object {
        /**
         * Public, unlike the private tag of the indoor demo service.
         */
        val LOG_TAG by lazy { DemoOutdoorService::class.java.simpleName }
    }
}
