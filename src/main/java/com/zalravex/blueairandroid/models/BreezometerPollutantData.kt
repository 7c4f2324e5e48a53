/*
 * Holds one set of pollutant concentrations with an AQI and a Breezometer date string.
 * parseFromApi builds it from a library BreezoMeterStationData record, and toBAStastionData turns
 * it into the app's BAStationData. Absent pollutants are stored as CursorUtils.HACKY_ERROR_FLOAT,
 * and the AQI is recomputed with BAStationData.getCalculatedAQI.
 */
package com.zalravex.blueairandroid.models

import com.zalravex.blueairandroid.data.CommonData
import com.zalravex.blueairandroid.utilities.CursorUtils
import com.zalravex.blueairandroid.utilities.TimeUtils
import com.quarorix.liblabclient.domain.outdoor.BreezoMeterStationData

data class BreezometerPollutantData(
    val aqi: Float,
    val co: Float?,
    val no2: Float?,
    val o3: Float?,
    val pm10: Float?,
    val pm25: Float?,
    val so2: Float?,
    val datetime: String
) {

    @JvmOverloads
    fun toBAStastionData(
        station: BreezometerStation,
        aggregator: Int = CommonData.DataAggregation.FASTEST.value
    ): BAStationData {
        val baStation = station.toBAStastion()
        return toBAStastionData(baStation, aggregator)
    }

    @JvmOverloads
    fun toBAStastionData(
        station: BAStation,
        aggregator: Int = CommonData.DataAggregation.FASTEST.value
    ): BAStationData {
        // Each absent pollutant is stored as HACKY_ERROR_FLOAT but counts as 0f in the AQI, so a
        // reading with only pm25 still gets an AQI from that value. The four slots after no2 are
        // always filled with HACKY_ERROR_FLOAT. The date string is converted to Unix time.
        return BAStationData(
            station,
            o3 ?: CursorUtils.HACKY_ERROR_FLOAT,
            so2 ?: CursorUtils.HACKY_ERROR_FLOAT,
            pm25 ?: CursorUtils.HACKY_ERROR_FLOAT,
            pm10 ?: CursorUtils.HACKY_ERROR_FLOAT,
            co ?: CursorUtils.HACKY_ERROR_FLOAT,
            BAStationData.getCalculatedAQI(
                o3 ?: 0f,
                so2 ?: 0f,
                pm25 ?: 0f,
                pm10 ?: 0f,
                (co ?: 0f) / 1000f,
                no2 ?: 0f
            ).toFloat(),
            no2 ?: CursorUtils.HACKY_ERROR_FLOAT,
            CursorUtils.HACKY_ERROR_FLOAT,
            CursorUtils.HACKY_ERROR_FLOAT,
            CursorUtils.HACKY_ERROR_FLOAT,
            CursorUtils.HACKY_ERROR_FLOAT,
            aggregator,
            TimeUtils.unixTimeFromBreezometerDate(datetime)
        )
    }

    companion object {
        fun parseFromApi(data: BreezoMeterStationData): BreezometerPollutantData {

            // The AQI is computed from the concentrations rather than read from the API. CO is
            // divided by 1000 first, so 2500 enters as 2.5.
            val aqi = BAStationData.getCalculatedAQI(
                data.pollutants?.o3?.concentration ?: 0f,
                data.pollutants?.so2?.concentration ?: 0f,
                data.pollutants?.pm25?.concentration ?: 0f,
                data.pollutants?.pm10?.concentration ?: 0f,
                (data.pollutants?.co?.concentration ?: 0f)/1000f,
                data.pollutants?.no2?.concentration ?: 0f
            )

            // If pollutants is null, all six fields are null and the AQI comes from all zeros.
            return BreezometerPollutantData(
                aqi.toFloat(),
                data.pollutants?.co?.concentration,
                data.pollutants?.no2?.concentration,
                data.pollutants?.o3?.concentration,
                data.pollutants?.pm10?.concentration,
                data.pollutants?.pm25?.concentration,
                data.pollutants?.so2?.concentration,
                data.datetime
            )
        }
    }
}
