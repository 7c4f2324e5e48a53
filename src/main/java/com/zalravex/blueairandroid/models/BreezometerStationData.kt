/*
 * Pairs a station with its readings and converts both into one BAStationData.
 */
package com.zalravex.blueairandroid.models

data class BreezometerStationData(
    val station: BreezometerStation,
    val data: BreezometerPollutantData
) {
    fun toBAStationData(): BAStationData {
        return data.toBAStastionData(station.toBAStastion())
    }
}
