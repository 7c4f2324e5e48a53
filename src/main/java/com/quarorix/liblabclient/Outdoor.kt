package com.quarorix.liblabclient

import com.quarorix.liblabclient.domain.AuthData
import com.quarorix.liblabclient.domain.outdoor.BreezoMeterStationData

/**
 * Outdoor air quality seen by one user: /v2/outdoor/{email}/.
 */
class Outdoor(sUserEmail: String) : ApiClient("outdoor", sUserEmail) {

    enum class DataInterval(val value: String) {
        LAST("last"), DAY("day"), WEEK("week"), MONTH("month")
    }

    class BreezometerStationsData : ArrayList<BreezoMeterStationData>()

    /**
     * Public, with named parameters, for the extension functions of OutdoorExtensions.kt.
     */
    public override fun <T> prepRequest(httpMethod: String, urlKey: String, url: String, responseType: Class<T>): T =
        super.prepRequest(httpMethod, urlKey, url, responseType)

    /**
     * Data of the given stations, one entry per id in the same order.
     */
    fun <T> stationData(stationIds: List<Int>, interval: DataInterval, type: Class<T>): List<T>? =
        prepRequestList(GET, "OutdoorLabHost", "stations/" + stationIds.joinToString(",") + "/?interval=" + interval.value, type)

    fun <T> stationData(stationId: Int, interval: DataInterval, type: Class<T>): List<T>? =
        stationData(listOf(stationId), interval, type)

    companion object {
        @JvmStatic
        fun Build(sUserEmail: String, JwToken: String): Outdoor = ApiClient.Build(sUserEmail, JwToken, Outdoor::class.java)

        @JvmStatic
        fun Build(sUserEmail: String, cAuthData: AuthData): Outdoor = ApiClient.Build(sUserEmail, cAuthData, Outdoor::class.java)
    }
}
