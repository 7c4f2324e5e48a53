/*
 * Describes a Breezometer station by id, coordinates and names, and converts it to a BAStation.
 */
package com.zalravex.blueairandroid.models

data class BreezometerStation(
    val stationId: Long,
    val lat: Double,
    val lon: Double,
    val countryName: String?,
    val cityName: String?,
    val stationName: String
) {
    /**
     * Returns a copy that keeps every field except lat and lon.
     */
    fun copyWithCoords(nuLat: Double, nuLon: Double): BreezometerStation {

        return this.copy(lat = nuLat, lon = nuLon)
    }

    fun toBAStastion(): BAStation {
        // Uses id -1, passes cityName twice, and turns the id and coordinates into strings.
        return BAStation(
            -1,
            cityName,
            cityName,
            stationName,
            stationId.toString(),
            lat.toString(),
            lon.toString()
        )
    }

}
