/*
 * Implements OutdoorService against a remote outdoor API client. It keeps three things in step
 * through the content resolver: local outdoor station rows, a user-to-station favourites table
 * with display order, and per-station measurement rows. Raw station records come from
 * apiService.outdoor, are checked for required fields, and are turned into station and pollutant
 * models. Measurements are refetched only when forced or stale, replace the stored date range they
 * cover, and are announced through broadcastService. Favourite changes run under
 * lockForCityAndStation. For a logged-in user the whole station list is pushed remotely before the
 * local row changes, while a logged-out user only changes local rows.
 */
package com.zalravex.blueairandroid.services

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.support.v4.util.ArrayMap

import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.event_busses.StationLastDataUpdatedBus
import com.zalravex.blueairandroid.event_busses.UserStationAddedBus
import com.zalravex.blueairandroid.event_busses.UserStationListRequestedBus
import com.zalravex.blueairandroid.event_busses.UserStationRemovedBus
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.BAServiceStationData
import com.zalravex.blueairandroid.models.BreezometerPollutantData
import com.zalravex.blueairandroid.models.BreezometerStation
import com.zalravex.blueairandroid.models.BreezometerStationData
import com.zalravex.blueairandroid.utilities.ZalravexApiUtils
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.NetworkUtilities
import com.quarorix.liblabclient.Outdoor
import com.quarorix.liblabclient.breezometerDataHistoric
import com.quarorix.liblabclient.breezometerDataLast
import com.quarorix.liblabclient.breezometerDataLastDelCache
import com.quarorix.liblabclient.domain.outdoor.BreezoMeterStationData
import com.quarorix.liblabclient.exception.core.ExceptionLab

/**
 * The outdoor API client is kept in apiService, while every other dependency is passed straight to
 * the OutdoorService base, whose members (contentResolver, userService, broadcastService,
 * lockForCityAndStation and the station lookup helpers) this class uses throughout.
 */
class LiveOutdoorService (
    context: Context,
    resources: Resources,
    contentResolver: ContentResolver,
    val apiService: ZalravexApiOutdoorService,
    userService: UserService,
    broadcastService: BroadcastService,
    mbGeoService: MbGeoService,
    locationService: LocationService
    ) :
    OutdoorService(
        context,
        resources,
        contentResolver,
        userService,
        broadcastService,
        mbGeoService,
        locationService) {

    companion object {
        /**
         * Computed on first access and then reused as the tag for every log line in this class.
         */
        val LOG_TAG: String by lazy { LiveOutdoorService::class.java.simpleName }
        /**
         * Staleness threshold compared against getAgeOfStationData in getOutdoorStationData, in
         * seconds: 3 * 60 * 60 = 10800.
         */
        private const val DATA_UPDATE_WAIT_PERIOD_LOCATION: Long =
            3 * 60 * 60   // 3 hours
    }

    /**
     * Fetches raw records near a coordinate and returns null for an empty list, a null client or
     * any thrown error, so callers only test for null. Otherwise it returns the non-empty list.
     */
    private fun fetchRawBreezometerStationData(lat: Double, lng: Double, interval:Outdoor.DataInterval, delCache:Boolean = false): List<BreezoMeterStationData>? {
        Log.d(LOG_TAG, "fetchRawBreezometerStationData: lat = " + lat + ", lon = " + lng + ", interval = " + interval + ", delCache = " + delCache)
        try {
            // The pair picks the endpoint. LAST with delCache false uses the latest-data call, and
            // LAST with true uses the cache-clearing variant. Every other interval falls to the
            // historic call whatever delCache is.
            var data: List<BreezoMeterStationData>? = when (Pair(interval, delCache)) {
                Outdoor.DataInterval.LAST to false -> {
                    // If apiService.outdoor is null the safe call yields null, which ends in the
                    // null return below.
                    apiService.outdoor?.breezometerDataLast(lat, lng)
                }
                Outdoor.DataInterval.LAST to true -> {
                    apiService.outdoor?.breezometerDataLastDelCache(lat, lng)
                }
                else -> {
                    apiService.outdoor?.breezometerDataHistoric(lat, lng)
                }
            }
            Log.d(LOG_TAG, "fetchRawBreezometerStationData: dataList.size = ${data?.size ?: 0}, data = $data")
            if (data!=null && data.size > 0) {
                Log.d(LOG_TAG, "fetchRawBreezometerStationData: dataList[0].coords = " + data[0].lat + ", " + data[0].lon)
                Log.d(LOG_TAG, "fetchRawBreezometerStationData: stationId" + data[0].stationId)
                return data
            }
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "fetchLatestRawBreezometerStationData failed", t)
        }
        return null
    }

    /**
     * Batch variant used by fetchFavouriteStationsForActiveUser. It asks for all ids in one
     * request and returns null on an empty result, a null client or any error.
     */
    private fun fetchRawBreezometerStationListData(stationIdList: List<Int>, interval: Outdoor.DataInterval): List<BreezoMeterStationData>? {
        Log.d(LOG_TAG, "fetchRawBreezometerStationListData: stationIdList = " + stationIdList + ", interval = " + interval)
        var data: List<BreezoMeterStationData>? = null
        try {
            data = apiService.outdoor?.stationData(stationIdList, interval, BreezoMeterStationData::class.java)
            Log.d(LOG_TAG, "fetchRawBreezometerStationListData: dataList = $data, size = ${data?.size ?: 0}")
            if (data!=null && data.size > 0) {
                Log.d(LOG_TAG, "fetchRawBreezometerStationListData: dataList[0].coords = " + data[0].lat + ", " + data[0].lon)
                return data
            }
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "fetchLatestRawBreezometerStationData failed", t)

        }
        return null
    }

    /**
     * Single-station variant by id, with the same null-on-empty-or-failure contract as the
     * coordinate overload.
     */
    private fun fetchRawBreezometerStationData(stationId: Int, interval: Outdoor.DataInterval): List<BreezoMeterStationData>? {
        Log.d(LOG_TAG, "fetchRawBreezometerStationData: stationId = " + stationId + ", interval = " + interval)
        var data: List<BreezoMeterStationData>? = null
        try {
            data = apiService.outdoor?.stationData(stationId, interval, BreezoMeterStationData::class.java)
            Log.d(LOG_TAG, "fetchRawBreezometerStationData: dataList = $data, size = ${data?.size ?: 0}")
            if (data!=null && data.size > 0) {
                Log.d(LOG_TAG, "fetchRawBreezometerStationData: dataList[0].coords = " + data[0].lat + ", " + data[0].lon)
                return data
            }
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "fetchLatestRawBreezometerStationData failed", t)

        }
        return null
    }

    /**
     * Builds a station-plus-pollutant model from the first record near the coordinate. It returns
     * null when nothing came back or that record lacks a required field. It also returns null when
     * getBreezometerStation yields no station.
     */
    override fun fetchLatestBreezometerStationData(lat: Double, lon: Double, delCache:Boolean): BreezometerStationData? {
        val data = fetchRawBreezometerStationData(lat, lon, Outdoor.DataInterval.LAST, delCache)
        // Only data[0] is used; any further records in the list are ignored here.
        return if (data != null && (data.size > 0) && breezometerStationDataNotNull(data[0])) {
            getBreezometerStation(data[0])?.let { station ->
                val pollutData = BreezometerPollutantData.parseFromApi(data[0])
                BreezometerStationData(station, pollutData)
            }
        } else null
    }

    /**
     * Fetches the latest record near the coordinate, without clearing the cache, and writes its
     * station row through addBreezometerStationToDb. It returns the station id as text, or null
     * when no valid record or station came back.
     */
    override fun addLatestBreezometerStationToDb(lat: Double, lon: Double): String? {
        val data = fetchRawBreezometerStationData(lat, lon, Outdoor.DataInterval.LAST)
        Log.d(LOG_TAG, "addLatestBreezometerStationToDb: data = $data")
        return if (data != null && (data.size > 0) && breezometerStationDataNotNull(data[0])) {
            getBreezometerStation(data[0])?.let { station ->
                addBreezometerStationToDb(station)
                station.stationId.toString()
            }
        } else null
    }

    /**
     * Fetches one station by id and hands only the first record to the record overload; an empty
     * or failed fetch passes null, which yields null.
     */
    private fun addLatestBreezometerStationToDb(stationId: Int): String? {
        val data = fetchRawBreezometerStationData(stationId, Outdoor.DataInterval.LAST)
        return addLatestBreezometerStationToDb(if (data != null && (data.size > 0)) data[0] else null)
    }

    /**
     * Shared tail of the id and batch paths. It writes the station row only for a record that
     * passes breezometerStationDataNotNull and maps to a station, then returns its id as text.
     */
    private fun addLatestBreezometerStationToDb(data: BreezoMeterStationData?): String? {
        Log.d(LOG_TAG, "addLatestBreezometerStationToDb: stationIddata = $data")
        return if (data != null && breezometerStationDataNotNull(data)) {
            getBreezometerStation(data)?.let { station ->
                addBreezometerStationToDb(station)
                station.stationId.toString()
            }
        } else null
    }


    /**
     * Converts every record near the coordinate for the given interval into pollutant data,
     * keeping their order. It returns null when the fetch gave nothing.
     */
    private fun fetchBreezometerPollutantData(lat: Double, lon: Double, interval: Outdoor.DataInterval): List<BreezometerPollutantData>? {
        Log.d(LOG_TAG, "fetchBreezometerPollutantData: lat = " + lat + ", lon = " + lon + ", interval = " + interval)
        val data: List<BreezoMeterStationData>? = fetchRawBreezometerStationData(lat, lon, interval)
        return if (data != null && (data.size > 0)) {
            data.map{ BreezometerPollutantData.parseFromApi(it) }
        } else null
    }

    /**
     * Only builds the update operation and applies nothing, so callers collect these and run them
     * in one applyBatch. The row is matched by the active user key and the station id.
     */
    private fun updateStationDisplayOrder(stationID: String, displayOrder: Int): ContentProviderOperation {
        Log.d(LOG_TAG, "updateStationDisplayOrder(" + stationID + ", " + displayOrder + ")")
        return ContentProviderOperation
            .newUpdate(ZalravexContract.FavouriteStationEntry.getContentUri())
            .withSelection("user_id = ? AND station_id=?",
                arrayOf<String>(PreferenceHelper.getActiveUserKey().toString(), stationID))
            .withValue("display_order", displayOrder)
            .build()
    }

    /**
     * Sends the ordered id list to the user profile under STATION_ORDER_KEY; the position in the
     * array is the order.
     */
    private fun setStationOrderRemote(sortedStations: Array<String>) {
        userService.setUserDisplayOrderRemote(STATION_ORDER_KEY, sortedStations)
    }

    /**
     * Rewrites display_order for the active user's local stations. Stations present in
     * stationOrder are sorted by their mapped value and renumbered 0..n-1; stations missing from
     * the map are left untouched. Example: local [3, 7, 9] and map {"7": 5, "3": 2} give "3" order
     * 0 and "7" order 1, while 9 keeps its old value.
     */
    override fun setOutdoorStationOrder(stationOrder: Map<String, Int>) {
        Log.d(LOG_TAG, "setOutdoorStationOrder()")
        synchronized(lockForCityAndStation) {
            val stations: List<Long> = getCurrentStationIDsForActiveUser()
            val sortedStations = stations.map{ elem -> elem.toString()}.filterNot { elem -> !stationOrder.contains(elem) }.sortedBy { elem -> stationOrder[elem] }
            val operations = ArrayList<ContentProviderOperation>()
            for ((index, userStation) in sortedStations.withIndex()) {
                operations.add(updateStationDisplayOrder(userStation, index))
                Log.d(LOG_TAG, "setOutdoorStationOrder: $userStation: index = $index, order = ${stationOrder.get(userStation)}")
            }
            // A failed batch is only logged. The remote order is still sent and success is still
            // broadcast afterwards.
            try {
                contentResolver.applyBatch(
                    ZalravexContract.getContentAuthority(),
                    operations
                )
            } catch (e: Exception) {
                Log.e(LOG_TAG, "applyBatch failed", e)
            }
            setStationOrderRemote(sortedStations.toTypedArray())
            broadcastService.broadcastProgress(1, R.string.station_reorder_success)
        }
    }

    /**
     * Inserts the local mapping row only if it is not there yet. When no order was given, it then
     * rebuilds the whole order so the new station comes first. UNKNOWN_DISPLAY_ORDER means no order
     * was given and one is derived below.
     */
    private fun setFavouriteStationForActiveUser(stationID: String, desiredDisplayOrder: Int) {
        Log.d(LOG_TAG, "setFavouriteStationForActiveUser(" + stationID + ")")
        var displayOrder = desiredDisplayOrder
        if (!isFavouriteStationOfActiveUser(stationID)) {
            if (displayOrder == UNKNOWN_DISPLAY_ORDER) {
                // With no order given, the new row's order is the number of rows this unfiltered
                // query over the favourites URI returns. A failed query counts as 0.
                val stationCountCursor: Cursor? = try {
                    contentResolver.query(
                        ZalravexContract.FavouriteStationEntry.getContentUri(), null, null, null, null)
                } catch (e: Exception) {
                    Log.d(LOG_TAG, "setFavouriteStationForActiveUser: get station count query failed", e)
                    null
                }
                displayOrder = stationCountCursor?.count ?: 0
                stationCountCursor?.close()
            }
            val contentValues = ContentValues()
            contentValues.put("user_id", PreferenceHelper.getUserDbKey())
            contentValues.put("station_id", stationID)
            contentValues.put("display_order", displayOrder)
            contentResolver.insert(ZalravexContract.FavouriteStationEntry.getContentUri(), contentValues)
            // A caller-supplied order is final, so the reorder below runs only when the order was
            // derived.
            if (desiredDisplayOrder != UNKNOWN_DISPLAY_ORDER) return

            // move the newly added (last) station to the front
            val stationOrder = getCurrentStationIDsForActiveUser().toMutableList()
            // This assumes getCurrentStationIDsForActiveUser lists the row just inserted last.
            // Example: [4, 8, 2] becomes [2, 4, 8] and gets orders 0, 1, 2.
            stationOrder.add(0, stationOrder.get(stationOrder.size - 1))
            stationOrder.removeAt(stationOrder.size - 1)
            val newOrder = ArrayMap<String, Int>()
            for (index in stationOrder.indices) {
                newOrder[stationOrder[index].toString()] = index
            }
            // setOutdoorStationOrder takes lockForCityAndStation again. JVM monitors are
            // reentrant, so calling it while the public overload already holds that lock does not
            // block.
            setOutdoorStationOrder(newOrder)

        } else {
            Log.d(LOG_TAG, "User-Station mapping already exists.")
        }
    }

    /**
     * Deletes only the active user's mapping row for this station; the station's location row
     * stays.
     */
    private fun removeFavouriteStationForActiveUserFromDb(stationID: String) {
        Log.d(LOG_TAG, "removeFavouriteStationForActiveUserFromDb(" + stationID + ")")
        contentResolver.delete(ZalravexContract.FavouriteStationEntry.getContentUri(),
                "user_id=? AND station_id=?",
                arrayOf<String?>(PreferenceHelper.getActiveUserKey().toString(), stationID))
    }

    /**
     * Returns the position of the first null entry, or -1 when there is none.
     */
    private fun indexOfNullFavouriteStation (stations: List<Long>): Int {
        stations.forEachIndexed { index, stationId ->
            if (stationId == null)
                return index
        }
        return -1
    }

    private fun assertNonNullFavouriteStations(stations: List<Long>) {
        assert(indexOfNullFavouriteStation(stations) == -1)
    }

    /**
     * For a logged-in user the remote list (current local ids plus the new one) is stored first.
     * The local row is written only if that call does not throw ExceptionLab, so a remote failure
     * leaves local state unchanged. A logged-out user gets the local row only. Both paths add the
     * station at the front of the order and fire UserStationAddedBus.
     */
    override fun setFavouriteStationForActiveUser (stationID: String) {
        Log.d(LOG_TAG, "setFavouriteStationForActiveUser(" + stationID + ")")
        synchronized(lockForCityAndStation) {
            if (PreferenceHelper.isLoggedIn()) {
                if (!isFavouriteStationOfActiveUser(stationID)) {
                    val stations: MutableList<Long> = getCurrentStationIDsForActiveUser().toMutableList()
                    // stationID must be numeric text; toLong() throws for anything else, and that
                    // exception is not caught here.
                    stations.add(stationID.toLong())
                    val user = userService.user
                    // With no user object, nothing is stored and no progress is broadcast.
                    if (user != null) {
                        try {
                            assertNonNullFavouriteStations(stations)
                            // The whole list is sent, not only the new id, so the remote list
                            // mirrors local favourites plus this station.
                            user.AddUserCities(stations)
                            setFavouriteStationForActiveUser(stationID, UNKNOWN_DISPLAY_ORDER)
                            val message = resources.getString(R.string.add_station_to_user_profile_success)
                            Log.d(LOG_TAG, message)
                            broadcastService.broadcastProgress(1, message)
                            UserStationAddedBus.getInstance().trigger(stationID)
                        } catch (e: ExceptionLab) {
                            val message = resources.getString(R.string.add_station_to_user_profile_failure)
                            Log.e(LOG_TAG, message, e)
                            broadcastService.broadcastProgress(0, message)
                        }
                    }
                } else {
                    val message = resources.getString(R.string.add_station_already_mapped)
                    Log.d(LOG_TAG, message)
                    broadcastService.broadcastProgress(0, message)
                }
            } else {

                setFavouriteStationForActiveUser(stationID, UNKNOWN_DISPLAY_ORDER)
                val message = resources.getString(R.string.add_station_to_user_profile_success)
                broadcastService.broadcastProgress(1, message)
                UserStationAddedBus.getInstance().trigger(stationID)
                Log.d(LOG_TAG, message)
            }
        }
    }

    /**
     * Upserts the station's location row. If no row exists for the station id, it inserts one.
     * Otherwise it updates the existing row by its _id, so one station never gets two location
     * rows.
     */
    override fun addBreezometerStationToDb(station: BreezometerStation): Unit {
        Log.d(LOG_TAG, "addBreezometerStationToDb(" + station + ")")

        synchronized(lockForCityAndStation) {

            val stationRowId = getLocationKeyForStationID(station.stationId.toString())
            Log.d(LOG_TAG, "addBreezometerStationToDb: stationRowId = $stationRowId")
            val contentValues = buildContentValuesForBreezometerStation(station)
            Log.d(LOG_TAG, "addBreezometerStationToDb: contentValues = $contentValues")
            if (stationRowId == UNKNOWN_LOCATION_KEY) {
                Log.d(LOG_TAG, "addBreezometerStationToDb: station is NOT known")
                contentResolver.insert(ZalravexContract.LocationEntry.getContentUri(), contentValues)
            } else {
                Log.d(LOG_TAG, "addBreezometerStationToDb: station is known")
                contentResolver.update(ZalravexContract.LocationEntry.getContentUri(),
                    contentValues,
                    "_id=?",
                    arrayOf<String?>(stationRowId.toString()))
            }
        }
    }

    /**
     * Mirrors the add path. A logged-in user has the remaining ids stored remotely before the
     * local mapping is deleted, and any failure, missing user or unmapped station broadcasts
     * "Station not removed". A logged-out user has the local mapping deleted directly.
     */
    override fun removeFavouriteStationFromActiveUser (stationID: String) {
        Log.d(LOG_TAG, "removeFavouriteStationFromActiveUser(" + stationID + ")")
        synchronized(lockForCityAndStation) {
            if (PreferenceHelper.isLoggedIn()) {
                if (isFavouriteStationOfActiveUser(stationID)) {
                    // Ids are compared as text, so stationID must match the decimal form of the
                    // stored Long.
                    val stations = getCurrentStationIDsForActiveUser().filter { elem -> elem.toString() != stationID }
                    val user = userService.user
                    if (user != null) {
                        try {
                            assertNonNullFavouriteStations(stations)
                            user.AddUserCities(stations)
                            removeFavouriteStationForActiveUserFromDb(stationID)
                            Log.d(LOG_TAG, "Success removing station from user profile.")
                            broadcastService.broadcastProgress(1, R.string.station_removed_success)
                            UserStationRemovedBus.getInstance().trigger(stationID)
                        } catch (e: ExceptionLab) {
                            Log.e(LOG_TAG, "Failed to remove station from user profile.", e)
                            broadcastService.broadcastProgress(0, "Station not removed")
                        }
                    } else {
                        Log.d(LOG_TAG, "Station not removed, no user.")
                        broadcastService.broadcastProgress(0, "Station not removed")
                    }
                } else {
                    Log.d(LOG_TAG, "Station not mapped to active user.")
                    broadcastService.broadcastProgress(0, "Station not removed")
                }
            } else {
                removeFavouriteStationForActiveUserFromDb(stationID)
                Log.d(LOG_TAG, "Remove station for non logged in user.")
                broadcastService.broadcastProgress(1, "Station removed")
                UserStationRemovedBus.getInstance().trigger(stationID)
            }
        }
    }

    /**
     * Reconciles local favourites with the remote list. It adds station rows and mappings for
     * remote ids, updates the order of ones already mapped, and removes local mappings the remote
     * list no longer has. It returns true only after the remote list was read. It returns false
     * when logged in without a user object or when reading fails. The logged-out path returns
     * false as well, since success is never set there.
     */
    override fun fetchFavouriteStationsForActiveUser (): Boolean {
        var success = false
        synchronized(lockForCityAndStation) {
            var anyNotFound = false
            if (PreferenceHelper.isLoggedIn()) {
                val currentStationIDs = getCurrentStationIDsForActiveUser().toMutableList()
                Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: current stations = $currentStationIDs")
                // With no user object the method returns false at once, without broadcasting or
                // signalling the bus.
                val user = userService.user ?: return success
                try {
                    val stationIDList = user.GetUserCities()
                    // The batch fetch is tried only on a first load, when there are no local
                    // stations and the remote list is not empty. Its result is kept only if it has
                    // exactly one record per id, because records are later paired with ids by
                    // position.
                    val stationIDListData = if ((currentStationIDs.size == 0) && (stationIDList.size > 0)) {
                        fetchRawBreezometerStationListData(stationIDList.map { it.toInt() }, Outdoor.DataInterval.LAST)?.takeIf { data -> (data.size == stationIDList.size) }
                    } else {
                        null
                    }
                    Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: stationIDListData = $stationIDListData")
                    success = true
                    Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: fetched " + stationIDList.size + " stations.")
                    // Maps station id text to its remote display order; ids missing from it fall
                    // back to UNKNOWN_DISPLAY_ORDER below.
                    val displayOrders = getStationOrderRemote(stationIDList)
                    Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: displayOrders = $displayOrders")
                    val knownStationUpdateOperations = ArrayList<ContentProviderOperation>()
                    stationIDList.forEachIndexed { index, stationID ->
                        val foundCity = currentStationIDs.remove(stationID)
                        anyNotFound = anyNotFound || !foundCity
                        Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: stationID = $stationID, was present = $foundCity")
                        val stationIdString = stationID.toString()
                        val displayOrder = displayOrders[stationIdString] ?: UNKNOWN_DISPLAY_ORDER
                        if (!isStationInDb(stationIdString)) {
                            Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: station not in db, add!")
                            // A failure here is logged and skipped, so one bad station does not
                            // stop the rest of the list.
                            try {
                                if (stationIDListData != null) {
                                    Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: add station from batch")
                                    // index is the position in stationIDList, which matches the
                                    // batch only because its size was checked above.
                                    addLatestBreezometerStationToDb(stationIDListData.get(index))
                                } else {
                                    Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: add station from new fetch")
                                    addLatestBreezometerStationToDb(stationID.toInt())
                                }
                            } catch (e: Exception) {
                                Log.w(LOG_TAG, "fetchFavouriteStationsForActiveUser: addLatestBreezometerStationToDb failed", e)
                            }
                        } else {
                            Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: station in db, chill")
                        }
                        // Existing mappings are reordered in one batch. New mappings go through
                        // the private overload, which inserts the row and rewrites the whole order
                        // when no remote order is known.
                        if(foundCity) {
                            Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUser: updateStationDisplayOrder for $stationIdString to order $displayOrder")
                            knownStationUpdateOperations.add(updateStationDisplayOrder(stationIdString, displayOrder))
                        } else {
                            // With a remote order, the private overload inserts the row at that
                            // order and stops. Without one, it derives an order and moves the
                            // station to the front.
                            setFavouriteStationForActiveUser(stationIdString, displayOrder)
                        }
                    }
                    if (knownStationUpdateOperations.size > 0) {
                        try {
                            contentResolver.applyBatch(ZalravexContract.getContentAuthority(), knownStationUpdateOperations)
                        } catch (e: Exception) {
                            Log.e(LOG_TAG, "fetchFavouriteStationsForActiveUser: applyBatch failed", e)
                        }
                    }
                    setOutdoorFirstLoadComplete()
                    // true signals a changed list: some remote id was new locally, or some local
                    // id is no longer remote.
                    UserStationListRequestedBus.success(anyNotFound || currentStationIDs.size > 0)
                } catch (e: ExceptionLab) {
                    Log.e(LOG_TAG, "fetchFavouriteStationsForActiveUser: Failed to get stations for active user.", e)
                    broadcastService.broadcastOutdoorLoad(false, R.string.outdoor_load_failed)
                    UserStationListRequestedBus.fail()
                } catch (t: NumberFormatException) {
                    Log.e(LOG_TAG, "fetchFavouriteStationsForActiveUser: GetUserCities failed", t)
                    broadcastService.broadcastOutdoorLoad(false, R.string.outdoor_load_failed)
                    UserStationListRequestedBus.fail()
                }

                // stations left over are no longer mapped remotely
                if (success && NetworkUtilities.isNetworkConnected(context)) {
                    // Removal needs network connectivity. It runs after the try, only when the
                    // remote list was read.
                    for (stationID in currentStationIDs) {
                        removeFavouriteStationForActiveUserFromDb(stationID.toString())
                    }
                }
            } else {
                // Logged-out users have no remote list, so each local id is only passed through
                // the private overload with no order. That overload inserts nothing for a station
                // already mapped.
                val currentStationIDs = getCurrentStationIDsForActiveUser()
                for (stationID in currentStationIDs) {
                    val stationAsString = stationID.toString()
                    setFavouriteStationForActiveUser(stationAsString, UNKNOWN_DISPLAY_ORDER)
                }
                broadcastService.broadcastOutdoorLoad(true, R.string.outdoor_first_load_completed)
                UserStationListRequestedBus.success(false)
                Log.d(LOG_TAG, "Stations for user not user logged in.")
            }
        }
        return success
    }

    /**
     * Looks up the station's provider and coordinates in the local database and fetches fresh data
     * for it. Only provider "BM" is handled, through a coordinate fetch. It returns null for an
     * unknown provider, missing coordinates, a null client or an empty fetch.
     */
    private fun getOutdoorStationDataFromProvider(stationID: String, interval: Outdoor.DataInterval): List<BAServiceStationData>?{

        var stationData: List<BAServiceStationData>? = null
        // A logged-out user gets the dummy client from ZalravexApiUtils. The value is only tested
        // for null; the fetch itself goes through fetchBreezometerPollutantData.
        val outdoor: Outdoor? = if (PreferenceHelper.isLoggedIn())
            apiService.outdoor else ZalravexApiUtils.createZalravexOutdoorDummy()
        if (outdoor != null) {
            val stationInfo = getStationDBInfo(stationID, listOf<String>("provider", "latitude", "longitude"))
            when(stationInfo["provider"]) {
                "BM" -> {
                    val lat = stationInfo["latitude"]
                    val lon = stationInfo["longitude"]
                    Log.d(LOG_TAG, "getOutdoorStationDataFromProvider: BM -> lat = " + lat + ", lon = " + lon)
                    if (lat != null && lon != null) {
                        val breezometerPollutDataList = fetchBreezometerPollutantData(lat.toDouble(), lon.toDouble(), interval)
                        if (breezometerPollutDataList != null) {
                            stationData = convertBreezometerData(breezometerPollutDataList)
                        }
                    }
                }
                else-> {
                    Log.w(LOG_TAG, "getOutdoorStationDataFromProvider: provider " + stationInfo["provider"] + " is not known")
                }
            }
        }

        return stationData
    }

    /**
     * Replaces stored rows for one station and aggregation with the given list. It deletes every
     * stored row whose date lies inside the list's date span, then bulk-inserts the new rows. It
     * returns true only when rows were written.
     */
    private fun addStationData(stationID: String, stationDataList: List<BAServiceStationData>,interval: Outdoor.DataInterval): Boolean {
        Log.d(LOG_TAG, "addStationData()")
        var dataAdded = false
        val locationKey = getLocationKeyForStationID(stationID)
        // UNKNOWN_LOCATION_KEY means the station has no location row, so there is nowhere to attach
        // data and nothing is written.
        if (locationKey == UNKNOWN_LOCATION_KEY) {
            Log.d(LOG_TAG, "Don't fetch data" + " locationKey: " + locationKey + ", size: " + stationDataList.size)
        } else {
            Log.d(LOG_TAG, "locationKey: " + locationKey + ", size: " + stationDataList.size)
            // One ContentValues per entry, in list order, each tagged with the location key and
            // the aggregation for this interval.
            val locationDataContentValues = arrayOfNulls<ContentValues>(stationDataList.size)
            for (i in stationDataList.indices) {
                locationDataContentValues[i] = buildContentValuesForStationData(locationKey, stationDataList[i],interval)
            }
            if(locationDataContentValues.size > 0) {
                // The span is taken from the first and last entries only, so the list is expected
                // to be ordered by date in either direction. A row without a "date" value makes
                // the !! throw.
                var startUnixTime = locationDataContentValues[locationDataContentValues.size - 1]?.getAsInteger("date")!!.toLong()
                var endUnixTime = locationDataContentValues[0]?.getAsInteger("date")!!.toLong()
                // Swapping makes the span work for either order. For example, a last date of 1000
                // and a first date of 400 give the delete range 400 to 1000.
                if (startUnixTime > endUnixTime){
                    val tmp = startUnixTime
                    startUnixTime = endUnixTime
                    endUnixTime = tmp
                }
                Log.d(LOG_TAG, "Delete in range: $startUnixTime - $endUnixTime")
                // delete all old data first
                contentResolver.delete(ZalravexContract.LocationDataEntry.getContentUri(),
                    "location_id=? AND aggregation=? AND date >=? AND date <=?",
                    arrayOf<String?>(locationKey.toString(), aggregationTypeFromInterval(interval).value.toString(), startUnixTime.toString(), endUnixTime.toString()))

                // now insert new data
                contentResolver.bulkInsert(ZalravexContract.LocationDataEntry.getContentUri(), locationDataContentValues)

                dataAdded = true
            }
        }
        return dataAdded
    }

    /**
     * Returns freshly fetched data only when it refetched; on the cached path it returns null and
     * only broadcasts, so callers read stored rows themselves. A refetch happens when force is set
     * or the stored data is older than DATA_UPDATE_WAIT_PERIOD_LOCATION. For example, an age of
     * 5000 skips the fetch and an age of 20000 triggers it.
     */
    override fun getOutdoorStationData(stationID: String, interval: Outdoor.DataInterval, force: Boolean): List<BAServiceStationData>? {
        Log.d(LOG_TAG, "getOutdoorStationData(" + stationID + ", " + interval + ")")
        var stationData: List<BAServiceStationData>? = null
        val dataAge = getAgeOfStationData(stationID, interval)
        // An age of Int.MAX_VALUE is taken to mean nothing is stored for this station and
        // interval.
        var hasData = dataAge != Int.MAX_VALUE.toLong()
        Log.d(LOG_TAG, "getOutdoorStationData: stationID (" + stationID + ") dataAge = " + dataAge + " interval is " + interval)
        if (force || dataAge > DATA_UPDATE_WAIT_PERIOD_LOCATION) {
            try {
                 stationData = getOutdoorStationDataFromProvider(stationID, interval)
                // A result counts only if its first entry reports hasData; otherwise the fetch is
                // treated as failed and nothing is written.
                if (stationData!=null && (stationData.size > 0 && stationData[0].hasData)) {
                    Log.d(LOG_TAG, "getOutdoorStationData: updated station: $stationID station data: ${stationData[0].station_name}")
                    hasData = addStationData(stationID, stationData,interval)
                    broadcastService.broadcastOutdoorData(true, R.string.station_data_success, stationID, aggregationTypeFromInterval(interval).value, hasData)
                    // Only LAST updates are pushed to StationLastDataUpdatedBus, carrying the
                    // first, newest-as-returned, entry.
                    if (interval == Outdoor.DataInterval.LAST) {
                        StationLastDataUpdatedBus.onNext(stationID, stationData[0])
                    }
                } else {
                    Log.e(LOG_TAG, "getOutdoorStationData: Failed to get station data.")
                    broadcastService.broadcastOutdoorData(false, R.string.station_data_fail, stationID, aggregationTypeFromInterval(interval).value, hasData)
                }
            } catch (e: ExceptionLab) {
                Log.e(LOG_TAG, "getOutdoorStationData: Failed to get station data.", e)
                broadcastService.broadcastOutdoorData(false, R.string.station_data_fail, stationID, aggregationTypeFromInterval(interval).value, hasData)
            }
        } else {
            Log.d(LOG_TAG, "getOutdoorStationData: Data too young too update.")
            broadcastService.broadcastOutdoorData(true, R.string.station_data_success, stationID, aggregationTypeFromInterval(interval).value, hasData)

        }

        return stationData
    }

    /**
     * Required-field check used before building a station. It returns false if the country name,
     * latitude, longitude, timestamp or aqi is null, and true otherwise.
     */
    private fun breezometerStationDataNotNull(data: BreezoMeterStationData): Boolean {
        val stationId = data.stationId
        return if (
            data.country_name == null ||
            data.lat == null ||
            data.lon == null ||
            data.datetime == null ||
            data.breezometer_aqi == null) {
            false
        } else true
    }

}
