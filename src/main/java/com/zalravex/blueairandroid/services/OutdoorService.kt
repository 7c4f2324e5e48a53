/*
 * Serves outdoor air-quality stations by reverse-geocoding BreezoMeter station coordinates into
 * city and station names, and by reading and writing the location, location-data, user and
 * favourite-station tables through the ContentResolver. Names come from the Android Geocoder or
 * from mbGeoService. Each synchronous method has an RxJava 1 Single or Completable wrapper that
 * runs it only when subscribed, on whatever scheduler the caller picks. Subclasses supply network
 * fetching, favourite changes and ordering. They build on the protected helpers here, which look
 * up a station's location key, which must exist before its data can be stored, and replace data
 * rows by date range.
 */
package com.zalravex.blueairandroid.services

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.location.Address
import android.location.Geocoder
import com.zalravex.blueairandroid.BuildConfig
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.ZalravexContract.FavouriteStationEntry
import com.zalravex.blueairandroid.data.ZalravexContract.LocationDataEntry
import com.zalravex.blueairandroid.data.ZalravexContract.LocationEntry
import com.zalravex.blueairandroid.data.ZalravexContract.UserEntry
import com.zalravex.blueairandroid.data.CommonData.DataAggregation
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.BAServiceStationData
import com.zalravex.blueairandroid.models.BAStation
import com.zalravex.blueairandroid.models.BreezometerPollutantData
import com.zalravex.blueairandroid.models.BreezometerStation
import com.zalravex.blueairandroid.models.BreezometerStationData
import com.zalravex.blueairandroid.models.MbGeoLocations
import com.zalravex.blueairandroid.models.MbLocationFeatures
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.TimeUtils
import com.quarorix.liblabclient.Outdoor.DataInterval
import com.quarorix.liblabclient.domain.outdoor.BreezoMeterStationData
import retrofit2.Response
import rx.Completable
import rx.Single
import java.util.Date

/**
 * Abstract base class. mbGeoService and locationService are private, so subclasses reach geocoding
 * only through the protected and public methods below.
 */
abstract class OutdoorService(
        protected val context: Context,
        protected val resources: Resources,
        protected val contentResolver: ContentResolver,
        protected val userService: UserService,
        protected val broadcastService: BroadcastService,
        private val mbGeoService: MbGeoService,
        private val locationService: LocationService) {

    /**
     * Created on first use, so code paths that only use mbGeoService never build a Geocoder.
     */
    protected val geocoder: Geocoder by lazy { Geocoder(context) }

    /**
     * Fallback text for every city or station name that cannot be resolved, read from resources
     * once and then reused.
     */
    protected val namePlaceholder: String by lazy {
        resources.getString(R.string.dash_placeholder)
    }

    /**
     * Single.fromCallable defers the call until subscription, and an exception thrown inside
     * reaches the subscriber as an error instead of the caller.
     */
    fun fetchLatestBreezometerStationDataAsync(lat: Double, lon: Double, delCache: Boolean): Single<BreezometerStationData?> {
        return Single.fromCallable { fetchLatestBreezometerStationData(lat, lon, delCache) }
    }

    fun addLatestBreezometerStationToDbAsync(lat: Double, lon: Double): Single<String?> {
        return Single.fromCallable { addLatestBreezometerStationToDb(lat, lon) }
    }

    /**
     * Completable.fromCallable ignores the returned value and completes once
     * addBreezometerStationToDb returns, or signals an error if it throws.
     */
    fun addBreezometerStationToDbAsync(station: BreezometerStation): Completable {
        return Completable.fromCallable { addBreezometerStationToDb(station) }
    }

    /**
     * The map goes from station id string to display position, the same shape that
     * getStationOrderRemote produces.
     */
    fun setOutdoorStationOrderAsync(stationOrder: Map<String, Int>): Completable {
        return Completable.fromCallable { setOutdoorStationOrder(stationOrder) }
    }

    abstract fun setOutdoorStationOrder(stationOrder: Map<String, Int>)

    fun fetchFavouriteStationsForActiveUserAsync(): Single<Boolean> {
        return Single.fromCallable { fetchFavouriteStationsForActiveUser() }
    }

    /**
     * The property is read at subscription time, not when this Single is created, so it reflects
     * the database at that moment.
     */
    fun getFavouriteStationsForActiveUserAsync(): Single<List<BAStation>> {
        return Single.fromCallable { favouriteStationsForActiveUser }
    }

    /**
     * Each access runs a fresh query and builds a new list. Nothing is cached between calls.
     */
    val favouriteStationsForActiveUser: List<BAStation>
        get() {
            Log.d(LOG_TAG, "getFavouriteStationsForActiveUser()")

            // The active user key is converted to Long to build the user-with-locations URI, and
            // rows come back sorted by display_order ascending, so the list is in the user's
            // display order.
            val userStationsCursor: Cursor? = try {
                contentResolver.query(
                        UserEntry.buildUriWithLocations(PreferenceHelper.getActiveUserKey().toLong()),
                        BAStation.PROJECTION,
                        null,
                        null,
                        "display_order ASC")
            } catch (e: Exception) {
                // A failed query is logged and treated like an empty result, so callers get an
                // empty list rather than an exception.
                Log.e(LOG_TAG, "getFavouriteStationsForActiveUser DB call failed", e)
                null
            }

            val stations = ArrayList<BAStation>()

            // use closes the cursor even if populateFromCursor throws. A null cursor skips the
            // block and yields the empty list.
            userStationsCursor?.use { cursor ->
                if (cursor.count > 0) {
                    while (cursor.moveToNext()) {
                        cursor.run {
                            // populateFromCursor reads the row the cursor currently points at,
                            // which is why it runs inside the moveToNext loop.
                            val station = BAStation.populateFromCursor(cursor)
                            stations.add(station)
                        }
                    }
                }
            }
            return stations
        }

    fun setFavouriteStationForActiveUserAsync(stationID: String): Completable {
        return Completable.fromCallable { setFavouriteStationForActiveUser(stationID) }
    }

    fun removeFavouriteStationFromActiveUserAsync(stationID: String): Completable {
        return Completable.fromCallable { removeFavouriteStationFromActiveUser(stationID) }
    }

    abstract fun setFavouriteStationForActiveUser(stationID: String)

    abstract fun removeFavouriteStationFromActiveUser(stationID: String)


    /**
     * force is passed through to subclasses unchanged. Every convenience method below defaults it
     * to false.
     */
    abstract fun getOutdoorStationData(stationID: String, interval: DataInterval, force: Boolean): List<BAServiceStationData>?

    fun getOutdoorStationData(stationID: String, interval: DataInterval): List<BAServiceStationData>? {
        // Two-argument form for callers that never force.
        return getOutdoorStationData(stationID, interval, false)
    }

    fun getOutdoorStationDataForLastAsync(stationID: String): Single<List<BAServiceStationData>?> {
        return Single.fromCallable { getOutdoorStationDataForLast(stationID) }
    }

    fun getOutdoorStationDataForMonthAsync(stationID: String): Single<List<BAServiceStationData>?> {
        return Single.fromCallable { getOutdoorStationDataForMonth(stationID) }
    }

    @JvmOverloads
    fun getOutdoorStationDataForLast(stationID: String, force: Boolean = false): List<BAServiceStationData>? {
        return getOutdoorStationData(stationID, DataInterval.LAST, force)
    }

    @JvmOverloads
    fun getOutdoorStationDataForDay(stationID: String, force: Boolean = false): List<BAServiceStationData>? {
        return getOutdoorStationData(stationID, DataInterval.DAY, force)
    }

    @JvmOverloads
    fun getOutdoorStationDataForWeek(stationID: String, force: Boolean = false): List<BAServiceStationData>? {
        return getOutdoorStationData(stationID, DataInterval.WEEK, force)
    }

    @JvmOverloads
    fun getOutdoorStationDataForMonth(stationID: String, force: Boolean = false): List<BAServiceStationData>? {
        return getOutdoorStationData(stationID, DataInterval.MONTH, force)
    }

    /**
     * Google path of getBreezometerStation: resolves at most one address. A null result means the
     * geocoder itself threw, and that is what triggers the second attempt in
     * getBreezometerStation.
     */
    fun geocodeBreezometerGoogle(data: BreezoMeterStationData): BreezometerStation? {
        val addressList: List<Address> = try {
            // The maximum of 1 asks for a single result, and a null list from the platform is
            // turned into an empty one, so the checks below only have to handle size.
            geocoder.getFromLocation(data.lat, data.lon, 1) ?: emptyList()
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "geocodeBreezometerGoogle: geocoder.getFromLocation failed", t)
            // Returning null here, rather than placeholders, lets getBreezometerStation retry
            // through mbGeoService.
            return null
        }
        // With no address, both getCityName and getStationName fall back to namePlaceholder, so an
        // empty result still yields a station.
        val address: Address? = if (addressList.size > 0) addressList[0] else null

        if (address != null) {
            Log.d(LOG_TAG, "geocodeBreezometerGoogle: "
                    + "address: locality = " + address.locality
                    + ", subLocality = " + address.subLocality
                    + ",  thoroughfare = " + address.thoroughfare
                    + ",  subThoroughfare = " + address.subThoroughfare
                    + ",  adminArea = " + address.adminArea
                    + ",  subAdminArea = " + address.subAdminArea
                    + ",  premises = " + address.premises
                    + ",  featureName = " + address.featureName)
        }

        // Only the names come from geocoding. The id, coordinates and country name are copied from
        // the BreezoMeter data.
        val cityName = getCityName(address)
        val stationName = getStationName(address)
        return BreezometerStation(
                data.stationId,
                data.lat,
                data.lon,
                data.country_name, cityName, stationName)
    }

    /**
     * Picks the first non-empty value of locality, then subAdminArea, then adminArea. For example,
     * an empty locality with subAdminArea "X" gives "X". If all three are empty or the address is
     * null, the result is namePlaceholder.
     */
    fun getCityName(address: Address?): String {
        return if (address != null) {
            when {
                !address.locality.isNullOrEmpty() -> address.locality
                !address.subAdminArea.isNullOrEmpty() -> address.subAdminArea
                !address.adminArea.isNullOrEmpty() -> address.adminArea
                else -> namePlaceholder
            }
        } else {
            namePlaceholder
        }
    }

    /**
     * Builds a station name from featureName and thoroughfare. For example, featureName "12" with
     * thoroughfare "Main St" gives "12 Main St", while equal values give just the featureName.
     */
    fun getStationName(address: Address?): String {
        return if (address != null) {
            // featureName takes priority. Without it, thoroughfare alone is used, and without
            // both, the placeholder.
            if (!address.featureName.isNullOrEmpty()) {
                // append the thoroughfare unless the feature name already is the thoroughfare
                if (!address.thoroughfare.isNullOrEmpty() && address.featureName != address.thoroughfare) {
                    Log.d(LOG_TAG, "Station is throughfare: " + address.thoroughfare)
                    address.featureName + " " + address.thoroughfare
                } else {
                    address.featureName
                }
            } else if (!address.thoroughfare.isNullOrEmpty()) {
                // Reached only when featureName is empty, so the thoroughfare stands alone.
                address.thoroughfare
            } else {
                namePlaceholder
            }
        } else {
            namePlaceholder
        }
    }

    /**
     * mbGeoService path: unlike the Google path, this never returns null. Any failure only leaves
     * placeholder names, so getBreezometerStation's loop always ends after this runs.
     */
    fun geocodeBreezometerMb(data: BreezoMeterStationData): BreezometerStation? {
        var locs: MbGeoLocations? = null
        try {
            // execute() is a synchronous Retrofit call that blocks the calling thread until the
            // response arrives.
            val resp: Response<MbGeoLocations> = mbGeoService.getLocations(
                    data.lat.toString(),
                    data.lon.toString()).execute()
            // A non-success response and a thrown exception both leave locs null, which keeps both
            // names at namePlaceholder.
            if (resp.isSuccessful) {
                locs = resp.body()
            }
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "geocodeBreezometerMb: mbGeoService.getLocations failed", t)
        }

        // Defaults that survive when no feature of the wanted type is found.
        var cityName: String = namePlaceholder
        var stationName: String = namePlaceholder

        if (locs != null) {
            var cityFeature: MbLocationFeatures?
            var stationFeature: MbLocationFeatures?

            val features = locs.features

            // find the city name
            cityFeature = features.firstOrNull {it.place_type.contains("locality")}
            // City preference runs locality, then place, then region, then country. The first
            // feature whose place_type list contains the type wins, in the order features were
            // returned.
            if (cityFeature == null) {
                cityFeature = features.firstOrNull {it.place_type.contains("place")}
            }
            if (cityFeature == null) {
                cityFeature = features.firstOrNull {it.place_type.contains("region")}
            }
            if (cityFeature == null) {
                cityFeature = features.firstOrNull {it.place_type.contains("country")}
            }

            if (cityFeature != null) {
                cityName = cityFeature.text
            }

            // find the station name
            stationFeature = features.firstOrNull {it.place_type.contains("address")}
            // Station preference starts with an address feature, whose text is used directly.
            if (stationFeature != null) {
                stationName = stationFeature.text
            } else {
                // fall back to the address of a point of interest
                stationFeature = features.firstOrNull {it.place_type.contains("poi")

                }

                // A poi feature counts only if it carries properties.address. Otherwise the search
                // moves on to neighborhood, then locality.
                if (stationFeature != null
                        && stationFeature.properties.address != null) {
                    stationName = stationFeature.properties.address!!
                } else {
                    // fall back to the neighborhood, then the locality
                    stationFeature = features.firstOrNull {it.place_type.contains("neighborhood")}

                    // locality may serve as both city and station name when nothing more specific
                    // exists.
                    if (stationFeature == null) {
                        stationFeature = features.firstOrNull {it.place_type.contains("locality")}
                    }

                    if (stationFeature != null) {
                        // If no neighborhood or locality feature exists either, stationName stays
                        // namePlaceholder.
                        stationName = stationFeature.text
                    }
                }
            }
        }
        // Built even when both names are placeholders.
        return BreezometerStation(
                data.stationId,
                data.lat,
                data.lon,
                data.country_name, cityName, stationName)
    }


    /**
     * Chooses a geocoder and retries once. The first attempt uses mbGeoService for the "tv"
     * flavor, inside China, or when PreferenceHelper.getMapboxMap() is set, and the Google
     * Geocoder otherwise.
     */
    protected fun getBreezometerStation(data: BreezoMeterStationData): BreezometerStation? {
        Log.d(LOG_TAG, "getBreezometerStation: stationID = " + data.stationId
                + ", countryName " + data.country_name
                + ", lat = " + data.lat
                + ", lon = " + data.lon
                + ", date = " + data.datetime
                + ", aqi = " + data.breezometer_aqi)

        // Counts attempts. A value above 0 forces the mbGeoService branch, so a failed Google
        // attempt is retried through mbGeoService.
        var geocodeAttempts = 0
        var breezoStation: BreezometerStation? = null
        do {
            // The flavor is compared case-insensitively, so "TV" and "tv" both select the
            // mbGeoService branch.
            if ("tv".equals(BuildConfig.FLAVOR, ignoreCase = true) || locationService.isInChina || PreferenceHelper.getMapboxMap() || geocodeAttempts > 0) {
                Log.d(LOG_TAG, "getBreezometerStation: In china, or on android tv, or geocodeAttempts " + geocodeAttempts + " > 0 -- use mb geo")
                breezoStation = geocodeBreezometerMb(data)
            } else {
                Log.d(LOG_TAG, "getBreezometerStation: NOT in china -- use google")
                breezoStation = geocodeBreezometerGoogle(data)
            }
            // The loop runs at most twice. Because geocodeBreezometerMb never returns null, a
            // first attempt through mbGeoService always ends the loop.
            geocodeAttempts++
        } while (breezoStation == null && geocodeAttempts < 2)

        return breezoStation
    }


    /**
     * Reverse-geocodes a location into a station named after its locality.
     * @param latitude latitude of the location
     * @param longitude longitude of the location
     * @return station The BA station of the location
     */
    fun getGeocodedStationForCountry(latitude: Double, longitude: Double): BAStation {
        // Stays namePlaceholder unless a lookup below finds a name.
        var cityName: String = namePlaceholder

        // Unlike getBreezometerStation, this ignores the getMapboxMap preference and never falls
        // back from one geocoder to the other.
        if ("tv".equals(BuildConfig.FLAVOR, ignoreCase = true) || locationService.isInChina) {

            var locs: MbGeoLocations? = null
            try {
                val resp: Response<MbGeoLocations> = mbGeoService.getLocations(
                        latitude.toString(),
                        longitude.toString())
                        .execute()

                if (resp.isSuccessful) {
                    locs = resp.body()
                }
            } catch (t: Throwable) {
                Log.e(LOG_TAG, "geocodeBreezometerMb: mbGeoService.getLocations failed", t)
            }

            // Same city chain as geocodeBreezometerMb: locality, place, region, country.
            if (locs != null) {

                var feature: MbLocationFeatures?
                val features = locs.features

                // find the city name
                feature = features.firstOrNull {it.place_type.contains("locality")}
                if (feature == null) {
                    feature = features.firstOrNull {it.place_type.contains("place")}
                }
                if (feature == null) {
                    feature = features.firstOrNull {it.place_type.contains("region")}
                }
                if (feature == null) {
                    feature = features.firstOrNull {it.place_type.contains("country")}
                }
                if (feature != null) {
                    cityName = feature.text
                }
            }

        } else {
            var addressList: List<Address>
            try {
                addressList = geocoder.getFromLocation(latitude, longitude, 1) ?: emptyList()
            } catch (t: Throwable) {
                Log.e(LOG_TAG, "geocodeBreezometerGoogle: geocoder.getFromLocation failed", t)
                // A failed Geocoder call is logged and treated as no address, instead of returning
                // null as geocodeBreezometerGoogle does.
                addressList = emptyList()
            }

            val address: Address? = if (addressList.size > 0) addressList[0] else null
            // Only locality is used here. subAdminArea and adminArea are not consulted, unlike
            // getCityName.
            cityName = address?.locality ?: namePlaceholder

        }

        // The station gets id 0 and coordinates stored as strings, with no station or country
        // details.
        return BAStation(0, cityName, null, null, null,
                latitude.toString(), longitude.toString())
    }

    fun isFavouriteStationOfActiveUserAsync(stationID: String): Single<Boolean> {
        return Single.fromCallable { isFavouriteStationOfActiveUser(stationID) }
    }


    /**
     * True only if a favourite row exists for the active user and this station id. A failed query
     * counts as not a favourite.
     */
    fun isFavouriteStationOfActiveUser(stationID: String): Boolean {
        Log.d(LOG_TAG, "isFavouriteStationOfActiveUser($stationID)")
        val userKey = PreferenceHelper.getActiveUserKey()

        Log.d(LOG_TAG, "userKey: $userKey")
        // A null projection returns every column. Only the row count matters here.
        val userStationsCursor: Cursor? = try {
            contentResolver.query(
                    FavouriteStationEntry.getContentUri(),
                    null,
                    "user_id = ? AND station_id = ? ",
                    arrayOf(PreferenceHelper.getActiveUserKey().toString(), stationID),
                    null)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "isFavouriteStationOfActiveUser db call failed", e)
            null
        }

        // use is inline, so the return inside leaves this function and still closes the cursor.
        userStationsCursor?.use {
            return it.count > 0
        }
        return false
    }


    /**
     * Checks the location table, not favourites, so a station may be stored without being a
     * favourite of any user.
     */
    fun isStationInDb(stationID: String): Boolean {
        Log.d(LOG_TAG, "isStationInDb($stationID)")
        val stationsCursor: Cursor? = try {
            contentResolver.query(
                    LocationEntry.getContentUri(),
                    arrayOf<String>("station_id"),
                    "station_id = ?",
                    arrayOf(stationID),
                    null)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "isStationInDb db call failed", e)
            null
        }

        stationsCursor?.use {
            return it.count > 0
        }
        return false
    }

    abstract fun addLatestBreezometerStationToDb(lat: Double, lon: Double): String?
    abstract fun addBreezometerStationToDb(station: BreezometerStation)
    abstract fun fetchLatestBreezometerStationData(lat: Double, lon: Double, delCache: Boolean): BreezometerStationData?
    abstract fun fetchFavouriteStationsForActiveUser(): Boolean

    /**
     * Returns the station ids of the active user's favourites in display_order. A failed query
     * gives an empty list.
     */
    protected fun getCurrentStationIDsForActiveUser(): List<Long> {
        Log.d(LOG_TAG, "getCurrentStationIDsForActiveUser()")
        val projection = arrayOf("station_id")
        val userStationsCursor: Cursor? = try {
            contentResolver.query(
                    FavouriteStationEntry.getContentUri(),
                    projection,
                    "user_id=?",
                    arrayOf(PreferenceHelper.getActiveUserKey().toString()),
                    "display_order ASC")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "getCurrentStationIDsForActiveUser DB call failed", e)
            null
        }

        val stationIDs = ArrayList<Long>()

        userStationsCursor?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    cursor.run {
                        // Column 0 is station_id, the only column in the projection.
                        stationIDs.add(cursor.getLong(0))
                    }
                }
            }
        }
        return stationIDs
    }

    /**
     * Builds a location row for a BreezoMeter station. Coordinates are stored as strings, and the
     * provider is always "BM".
     */
    protected fun buildContentValuesForBreezometerStation(station: BreezometerStation): ContentValues {
        val contentValues = ContentValues()

        contentValues.put("station_id", station.stationId)
        contentValues.put("latitude", station.lat.toString())
        contentValues.put("longitude", station.lon.toString())
        contentValues.put("provider", "BM")
        // Null names are omitted rather than written as null, so on an update any existing value
        // for that column is left unchanged.
        if (station.cityName != null) {
            contentValues.put("city_name", station.cityName)
        }
        if (station.stationName != null) {
            contentValues.put("station_name", station.stationName)
        }
        if (station.countryName != null) {
            contentValues.put("country", station.countryName)
        }
        return contentValues
    }

    /**
     * Maps a station id to the location row's _id. When there is no row, a failed query, or an
     * unexpected column count, it returns UNKNOWN_LOCATION_KEY (-1).
     */
    protected fun getLocationKeyForStationID(stationID: String): Int {
        val projection = arrayOf("_id")
        val cursor: Cursor? = try {
            contentResolver.query(
                    LocationEntry.getContentUri(),
                    projection,
                    "station_id=?",
                    arrayOf(stationID), null)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "getLocationKeyForStationID db query failed", e)
            null
        }

        // Only the first matching row is read. The columnCount check guards that column 0 is the
        // requested _id.
        cursor?.use { cursor ->
            if (cursor.count > 0 && cursor.moveToFirst() && cursor.columnCount == 1) {
                return cursor.getInt(0)
            }
        }

        return UNKNOWN_LOCATION_KEY
    }

    /**
     * Returns the remote display order of the stations, with stations that have
     * no remote order appended after the end of the list.
     *
     * @param stationList ids of the stations to order
     * @return a map of station ids to their display order
     */
    protected fun getStationOrderRemote(stationList: List<Long>): Map<String, Int> {
        // Starts from the remote map stored under STATION_ORDER_KEY, copied so it can be extended.
        val displayOrder = userService.getUserDisplayOrderMapRemote(OutdoorService.STATION_ORDER_KEY).toMutableMap()

        // Stations missing from the remote map are numbered from the list size upward. For
        // example, ids [5, 7, 9] with remote {"5": 0} give "7" → 3 and "9" → 4.
        var lastOrder = stationList.size
        for (it in stationList) {
            if (!displayOrder.containsKey(it.toString())) {
                displayOrder.put(it.toString(), lastOrder)
                lastOrder++
            }
        }
        Log.d(LOG_TAG, "getStationOrderRemote: " + displayOrder)
        return displayOrder
    }

    /**
     * The preference is written before the broadcast, so a receiver reacting to it already sees
     * the first load marked complete.
     */
    protected fun setOutdoorFirstLoadComplete() {
        PreferenceHelper.setBool(resources.getString(R.string.key_first_outdoor_load_complete), true)
        broadcastService.broadcastOutdoorLoad(true, R.string.outdoor_first_load_completed)
    }

    /**
     * Maps a request interval to the stored aggregation. DAY, WEEK and MONTH map one to one.
     */
    protected fun aggregationTypeFromInterval(interval: DataInterval): DataAggregation {
        return when (interval) {
            DataInterval.DAY -> DataAggregation.DAY
            DataInterval.WEEK -> DataAggregation.WEEK
            DataInterval.MONTH -> DataAggregation.MONTH
            // LAST, and any other interval, reads and writes FASTEST rows.
            DataInterval.LAST -> DataAggregation.FASTEST
            else -> DataAggregation.FASTEST
        }
    }

    /**
     * Age in seconds of the newest stored row for this station and interval's aggregation.
     */
    protected fun getAgeOfStationData(stationID: String, interval: DataInterval): Long {
        Log.d(LOG_TAG, "getAgeOfStationData($stationID)")
        val projection = arrayOf("date")
        val locationDataCursor: Cursor? = try {
            // A station without a location row is queried with key -1 as is. The "date DESC" sort
            // puts the newest row first.
            contentResolver.query(
                    LocationDataEntry.getContentUri(),
                    projection,
                    "location_id = ? AND aggregation = ? ",
                    arrayOf(getLocationKeyForStationID(stationID).toString(), aggregationTypeFromInterval(interval).value.toString()),
                    "date DESC")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "getAgeOfStationData db query failed", e)
            null
        }
        locationDataCursor?.use {
            if (it.count > 0 && it.moveToFirst()) {

                if (it.columnCount > 0) {
                    // Current time in Unix seconds, to match the stored date. For example, now
                    // 1000 and a stored 400 give an age of 600.
                    val now = Date().time / 1000
                    val lastStationDataDate = it.getInt(0).toLong()
                    return now - lastStationDataDate
                }
            }
        }
        // With no data, the age is Long.MAX_VALUE, so any "older than" comparison by the caller
        // treats the station as stale.
        return java.lang.Long.MAX_VALUE
    }

    /**
     * @param stationId   id of the station that we use to find the entry i db.
     * @param columnList is a list of columns that you want returned
     * @return A map of column-names -to-values of all columns found in the station
     * data or an empty map if the station is in the db, but no matching column
     * is found, or -- for any other reason the cursor got nothing.
     * null string values are never added to the map
     */
    protected fun getStationDBInfo(stationId: String, columnList: List<String>): Map<String, String> {

        // Stays null if the query throws. use is then skipped and the empty map is returned.
        var cursor: Cursor? = null

        try {
            val uri = LocationEntry.getContentUri()

            cursor = contentResolver.query(
                    uri,
                    columnList.toTypedArray(),
                    "station_id=?",
                    arrayOf(stationId),
                    null)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "getStationDBInfo: db query failed", e)
        }
        // LinkedHashMap keeps the entries in column order of the cursor.
        val info = LinkedHashMap<String, String>()
        cursor?.use {
            if (it.count > 0 && it.moveToFirst()) {
                // Only the first matching row is read. Null columns are skipped, not stored as
                // null.
                for (i in 0 until it.columnCount) {
                    if (!it.isNull(i)) {
                        info[it.getColumnName(i)] = it.getString(i)
                    }
                }
            }
        }

        return info
    }

    /**
     * Converts BreezoMeter pollutant rows one by one, keeping input order. A null pollutant leaves
     * that field unset on the BAServiceStationData.
     */
    fun convertBreezometerData(bmDataList: List<BreezometerPollutantData>): List<BAServiceStationData> {
        val dataList = ArrayList<BAServiceStationData>()

        for (it in bmDataList) {
            val data = BAServiceStationData()

            // aqi is truncated to Int, and the date is parsed by TimeUtils.convertBreezometerDate.
            data.setAqi_value(it.aqi.toInt())
            data.setDate(TimeUtils.convertBreezometerDate(it.datetime))
            if (it.co != null) {
                data.setCO_value((it.co / CO_CONVERSION).toDouble())
            }
            if (it.no2 != null) {
                data.setN02_value(it.no2.toDouble())
            }
            if (it.o3 != null) {
                data.setO3_value(it.o3.toDouble())
            }
            if (it.pm10 != null) {
                data.setPm10_value(it.pm10.toDouble())
            }
            if (it.pm25 != null) {
                data.setPm25_value(it.pm25.toDouble())
            }
            if (it.so2 != null) {
                data.setS02_value(it.so2.toDouble())
            }

            // Rows for which hasData() is false are dropped, so the output can be shorter than the
            // input.
            if (data.hasData()) {
                dataList.add(data)
            }
        }
        return dataList
    }

    /**
     * Builds one location-data row. The aggregation column comes from the interval, which lets
     * DAY, WEEK, MONTH and FASTEST rows of the same station coexist.
     */
    protected fun buildContentValuesForStationData(locationKey: Int, stationData: BAServiceStationData, interval: DataInterval): ContentValues {
        val contentValues = ContentValues()

        contentValues.put("location_id", locationKey)
        // A Date is stored as Unix time via TimeUtils. Without one, airDate is stored as its
        // string form.
        if (stationData.date != null) {
            val date = stationData.date
            contentValues.put("date", TimeUtils.unixTimeFromDate(date))
        } else {
            contentValues.put("date", stationData.airDate.toString())
        }
        contentValues.put("O3", stationData.O3_value)
        contentValues.put("temperature", stationData.temp_c)
        contentValues.put("temperature_min", stationData.temperature_min_c)
        contentValues.put("temperature_max", stationData.temperature_max_c)
        contentValues.put("parts_per_million_25", stationData.pm25_value)
        contentValues.put("parts_per_million_10", stationData.pm10_value)
        contentValues.put("humidity", stationData.relative_humidity)
        contentValues.put("CO", stationData.CO_value)
        contentValues.put("weather", stationData.weather)
        contentValues.put("aqi", stationData.calculatedAQI)
        contentValues.put("aqi_category", stationData.aqi_category)
        contentValues.put("NO2", stationData.n02_value)
        contentValues.put("SO2", stationData.S02_value)
        contentValues.put("aggregation", aggregationTypeFromInterval(interval).value)

        return contentValues
    }

    /**
     * Replaces the stored data of the station within the date range of the new data
     * (same aggregation) with the new station data.
     *
     * @param stationID       id of the station containing the data
     * @param stationDataList the new list of station data
     * @param interval        type of the data (LAST, DAY, WEEK, MONTH)
     * @return True if the data has been added - false if station not found or the list is empty
     */
    private fun addStationData(stationID: String, stationDataList: List<BAServiceStationData>, interval: DataInterval): Boolean {
        Log.d(LOG_TAG, "addStationData()")

        var dataAdded = false
        // The station must already have a location row. Otherwise the key is UNKNOWN_LOCATION_KEY
        // and nothing is written.
        val locationKey = getLocationKeyForStationID(stationID)

        // UNKNOWN_LOCATION_KEY: the station has no location row, so nothing is deleted or
        // inserted and false is returned. An empty list also returns false without touching the
        // database.
        if (locationKey == UNKNOWN_LOCATION_KEY) {
            Log.d(LOG_TAG, "Don't fetch data locationKey: $locationKey, size: ${stationDataList.size}")

        } else {
            Log.d(LOG_TAG, "locationKey: $locationKey, size: ${stationDataList.size}")

            // One ContentValues per data item, keeping list order, so the first and last entries
            // bound the date range.
            val locationDataContentValues = Array(stationDataList.size) { buildContentValuesForStationData(locationKey, stationDataList[it], interval) }

            if (!locationDataContentValues.isEmpty()) {
                // The range is taken from the last and first entries and swapped if needed. For
                // example, dates 2000 first and 1000 last give start 1000 and end 2000.
                var startUnixTime: Long = locationDataContentValues[locationDataContentValues.size-1].getAsInteger("date").toLong()
                var endUnixTime: Long = locationDataContentValues[0].getAsInteger("date").toLong()
                if (startUnixTime > endUnixTime) {
                    val temp = startUnixTime
                    startUnixTime = endUnixTime
                    endUnixTime = temp
                }
                Log.d(LOG_TAG, "Delete in range: $startUnixTime - $endUnixTime")

                // Rows of the same location and aggregation within the inclusive range are removed
                // first, so re-inserting overlapping data does not leave duplicate dates.
                contentResolver.delete(LocationDataEntry.getContentUri(),
                        "location_id=? AND aggregation=? AND date >=? AND date <=?",
                        arrayOf(locationKey.toString(),
                                aggregationTypeFromInterval(interval).value.toString(),
                                startUnixTime.toString(),
                                endUnixTime.toString()))

                // Delete and insert are separate provider calls with no transaction here, so a
                // failure between them can leave the range empty.
                contentResolver.bulkInsert(LocationDataEntry.getContentUri(), locationDataContentValues)

                dataAdded = true
            }
        }

        return dataAdded
    }

    fun getBAStationFromDBAsync(stationID: String): Single<BAStation?> {
        return Single.fromCallable { getBAStationFromDB(stationID) }
    }

    /**
     * Returns the first location row for this station id as a BAStation, or null when none is
     * found or the query fails.
     */
    fun getBAStationFromDB(stationID: String): BAStation? {
        val cursor: Cursor? = try {
            contentResolver.query(
                    LocationEntry.getContentUri(),
                    BAStation.PROJECTION,
                    "station_id = ? ",
                    arrayOf(stationID), null)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "getBAStationFromDB fail", e)
            null
        }

        cursor?.use { cursor ->
            if (cursor.count > 0) {
                // moveToFirst must succeed before populateFromCursor reads the row.
                if (cursor.moveToFirst() && cursor.columnCount > 0) {
                    val station = BAStation.populateFromCursor(cursor)
                    return station
                }
            }
        }
        return null
    }

    /**
     * Shared by all instances. The setters are private, so the values cannot be changed from
     * outside the companion.
     */
    companion object {
        /**
         * Lazy, so the simple class name is looked up only when first logged.
         */
        val LOG_TAG: String by lazy { OutdoorService::class.java.simpleName }

        /**
         * Sentinel from getLocationKeyForStationID meaning no location row. It makes
         * addStationData skip writing.
         */
        @JvmStatic
        protected var UNKNOWN_LOCATION_KEY: Int = -1
            private set
        @JvmStatic
        protected var UNKNOWN_DISPLAY_ORDER = -1
            private set
        /**
         * Key under which the remote display-order map is read in getStationOrderRemote.
         */
        @JvmStatic
        protected var STATION_ORDER_KEY = "cities"
            private set

        /**
         * A single object in the companion, so every instance and subclass that synchronizes on it
         * uses the same monitor.
         */
        @JvmStatic
        protected val lockForCityAndStation: Any = Any()

        @JvmStatic
        var MY_LOC_LAT_HARDCODED = 59.336834733264546
            private set
        @JvmStatic
        var MY_LOC_LON_HARDCODED = 8.062352240085602
            private set

        /**
         * Divisor applied to BreezoMeter CO values in convertBreezometerData.
         */
        @JvmStatic
        var CO_CONVERSION = 1000
            private set
    }

}
