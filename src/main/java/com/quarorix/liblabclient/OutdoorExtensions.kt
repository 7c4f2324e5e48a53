package com.quarorix.liblabclient

import com.quarorix.liblabclient.domain.outdoor.BreezoMeterStationData

/**
 * Get Breezometer station data for a given set of coordinates.
 *
 * The station data for the location definded by the latitude and longitude will be returned,
 * as well as other stations located within the radius defined by the range.
 * @param lat Latitude
 * @param lon Longitude
 * @param range Range (in km) around the coordinates where to look for Breezometer stations
 * @param ttl Time To Live of the data (in seconds)
 * @param interval Interval parameter of the pollution call
 */
fun Outdoor.breezometerDataAlt(
    lat: Double,
    lon: Double,
    range: Double,
    ttl: Long? = null,
    interval: String? = null
): List<BreezoMeterStationData> {
    // Doubles go in via toString: lat 48.85, lon 2.35, range 0.3 give
    // "pollution/48.85/2.35?range=0.3".
    var qparams = "pollution/{lat}/{lon}?range={range}".replace("{lat}", lat.toString())
        .replace("{lon}", lon.toString()).replace("{range}", range.toString())

    // range always starts the query string, so later parameters are joined with "&"; a ttl of 1800
    // adds "&ttl=1800", and null adds nothing.
    ttl?.let {
        qparams += "&ttl={ttl}".replace("{ttl}", ttl.toString());
    }

    interval?.let{
        // interval is appended exactly as given, with no encoding.
        qparams += "&interval={interval}".replace("{interval}", interval);
    }

    // The host comes from the "OutdoorLabHost" key, and the response is parsed as
    // BreezometerStationsData, which is a list of station data.
    return prepRequest(
        httpMethod = ApiClient.GET,
        urlKey = "OutdoorLabHost",
        url = qparams,
        responseType = Outdoor.BreezometerStationsData::class.java
    )
}

/**
 * Get last Breezometer station data for a given set of coordinates. Up to 0.3km away from the given location.
 * @param lat Latitude
 * @param lon Longitude
 */
fun Outdoor.breezometerDataLast(lat: Double, lon: Double): List<BreezoMeterStationData> =
    breezometerDataAlt(lat, lon, 0.3)

/**
 * Get last Breezometer station data for a given set of coordinates. Up to 0.3km away from the given location.
 * Requests the data with a TTL of half an hour.
 * @param lat Latitude
 * @param lon Longitude
 */
fun Outdoor.breezometerDataLastDelCache(lat: Double, lon: Double): List<BreezoMeterStationData> =
    breezometerDataAlt(lat, lon, 0.3, 3600 / 2)

/**
 * Get one month of Breezometer station data for a given set of coordinates. Up to 0.3km away from the given location.
 * @param lat Latitude
 * @param lon Longitude
 */
fun Outdoor.breezometerDataHistoric(lat: Double, lon: Double): List<BreezoMeterStationData> =
    breezometerDataAlt(lat, lon, 0.3, interval = Outdoor.DataInterval.MONTH.value)
