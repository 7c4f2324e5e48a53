/*
 * Turns raw sensor readings into what gauges and lists show: percentages, severity labels and band
 * colors. It picks these by locating the value among integer thresholds stored as Android array
 * resources. It also converts between pollutant concentrations and AQI by linear interpolation
 * over the double threshold tables inherited from SensorRangeUtilsCommon. Indoor callers pass a
 * column name, which getIndoorThresholdsArrayId resolves to a resource id; 0 means no gauge and
 * leads to an empty, zero or error result. Readings equal to CursorUtils.HACKY_ERROR_FLOAT are
 * treated as missing data throughout, and VOC_MIN_VALUE_NOT_BOTTOM_SCALED is mutable shared state
 * that bottomScaleVoc reads on every call.
 */
package com.zalravex.blueairandroid.utilities

import android.content.Context

import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.helpers.PreferenceHelper

import java.util.Arrays

object SensorRangeUtils : SensorRangeUtilsCommon() {

    @JvmField
    var VOC_MIN_VALUE_NOT_BOTTOM_SCALED = 125
    /**
     * Java-visible breakpoint value; bottomScaleVoc does not read it and takes its breakpoint as
     * an argument instead.
     */
    @JvmField
    var VOC_SCALE_DEFAULT_BREAKPOINT = 200
    /**
     * Upper cap applied by both checkDataMaxValueList and checkDataMaxValueMiniGauge.
     */
    private var MAX_POLLUTANT_VALUE = 9999

    /**
     * Matches the column case-insensitively; only co2, voc and parts_per_million have indoor gauge
     * thresholds, so temperature, humidity and anything else yield 0, which the callers here treat
     * as having no thresholds.
     */
    @JvmStatic
    fun getIndoorThresholdsArrayId(
        column: String, shouldBottomScaleVoc: Boolean
    ): Int {
        if ("co2".equals(column, ignoreCase = true)) {
            return R.array.co2_gauge_threshold_indoor
        } else if ("voc".equals(column, ignoreCase = true)) {
            return getIndoorThresholdsArrayIdVoc(shouldBottomScaleVoc)
        } else if ("parts_per_million".equals(column, ignoreCase = true)) {
            return R.array.pm_gauge_threshold_indoor
        }
        return 0
    }

    /**
     * VOC has two threshold sets, and the flag picks the one matching bottom-scaled readings.
     */
    @JvmStatic
    fun getIndoorThresholdsArrayIdVoc(shouldBottomScale: Boolean): Int {
        return if (shouldBottomScale) R.array.voc_gauge_threshold_indoor else R.array.voc_gauge_threshold_indoor_not_scaled
    }

    /**
     * Temperature reads the Fahrenheit preference on each call, so the unit follows the current
     * setting; unknown columns give 0.
     */
    @JvmStatic
    fun getIndoorUnitsId(column: String): Int {
        if ("co2".equals(column, ignoreCase = true)) {
            return R.string.co2_units
        } else if ("voc".equals(column, ignoreCase = true)) {
            return R.string.voc_units
        } else if ("parts_per_million".equals(column, ignoreCase = true)) {
            return R.string.pm_units
        } else if ("temperature".equals(column, ignoreCase = true)) {
            return if (PreferenceHelper.isFahrenheit()) R.string.temperature_unit_f else R.string.temperature_unit_c
        } else if ("humidity".equals(column, ignoreCase = true)) {
            return R.string.humidity_units
        }
        return 0
    }

    /**
     * Columns without thresholds return the error sentinel, so callers must check for
     * HACKY_ERROR_FLOAT rather than treat the result as a percentage.
     */
    @JvmStatic
    fun percentageFromIndoorRange(
        context: Context, value: Float, column: String, shouldBottomScaleVoc: Boolean
    ): Float {
        val resourceId = getIndoorThresholdsArrayId(column, shouldBottomScaleVoc)
        if (resourceId != 0) {
            val intArray = context.resources.getIntArray(resourceId)
            return percentageFromRange(value, intArray)
        }
        return CursorUtils.HACKY_ERROR_FLOAT
    }

    /**
     * Counts are the lengths of the severity string arrays, which may differ from the number of
     * threshold ranges; getPositionBasedOnValuePositionInThresholds rescales between the two.
     */
    @JvmStatic
    fun getSeverityCount(context: Context, indoor: Boolean): Int {
        return if (indoor) getIndoorSeverityCount(context) else getOutdoorSeverityCount(context)
    }

    fun getOutdoorSeverityCount(context: Context): Int {
        return context.resources.getStringArray(R.array.severity_strings_outdoor).size
    }

    fun getIndoorSeverityCount(context: Context): Int {
        return context.resources.getStringArray(R.array.severity_strings_indoor).size
    }
    /**
     * A column without thresholds returns an empty string, the same result as a missing reading.
     */
    @JvmStatic
    fun mapValueToSeverityIndoor(
        context: Context, value: Float, column: String, shouldBottomScale: Boolean
    ): String {
        val indoorThresholdsArrayId = getIndoorThresholdsArrayId(column, shouldBottomScale)
        return if (indoorThresholdsArrayId != 0) mapValueToSeverityIndoor(
            context, value, indoorThresholdsArrayId
        ) else ""
    }

    @JvmStatic
    fun mapValueToSeverityIndoor(context: Context, value: Float, thresholdsArrayId: Int): String {
        return mapValueToSeverity(
            context, value, R.array.severity_strings_indoor, thresholdsArrayId
        )
    }

    @JvmStatic
    fun mapValueToSeverityOutdoor(context: Context, value: Float, thresholdsArrayId: Int): String {
        return mapValueToSeverity(
            context, value, R.array.severity_strings_outdoor, thresholdsArrayId
        )
    }

    /**
     * Without a thresholds id the value is treated as an AQI and banded by aqi_gauge_threshold.
     */
    @JvmStatic
    fun mapValueToSeverityOutdoor(context: Context, value: Float): String {
        return mapValueToSeverity(
            context, value, R.array.severity_strings_outdoor, R.array.aqi_gauge_threshold
        )
    }

    /**
     * The number of labels sets how many positions the range index is spread over, so label arrays
     * and threshold arrays can differ in length.
     */
    private fun mapValueToSeverity(
        context: Context, value: Float, severity_array_id: Int, thresholdsArrayId: Int
    ): String {
        if (value == CursorUtils.HACKY_ERROR_FLOAT) {
            return ""
        }
        val severity = context.resources.getStringArray(severity_array_id)
        val thresholds = context.resources.getIntArray(thresholdsArrayId)
        return severity[getPositionBasedOnValuePositionInThresholds(value, thresholds, severity.size)]
    }
    @JvmStatic
    fun mapValueToColorOutdoor(context: Context, value: Float, thresholdsArrayId: Int): Int {
        return mapValueToColor(
            context, value, R.array.gauge_band_colors_outdoor, thresholdsArrayId
        )
    }

    @JvmStatic
    fun mapValueToColorOutdoor(context: Context, value: Float): Int {
        return mapValueToColor(
            context, value, R.array.gauge_band_colors_outdoor, R.array.aqi_gauge_threshold
        )
    }
    /**
     * Returns 0, a fully transparent ARGB value, for columns without thresholds.
     */
    @JvmStatic
    fun mapValueToColorIndoor(
        context: Context, value: Float, measureType: String, shouldBottomScale: Boolean
    ): Int {
        val thresholdsArrayId = getIndoorThresholdsArrayId(measureType, shouldBottomScale)
        return if (thresholdsArrayId != 0) mapValueToColor(
            context, value, R.array.gauge_band_2color_indoor, thresholdsArrayId
        ) else 0
    }
    /**
     * Same lookup as mapValueToColorIndoor but with the graph palette, so the graph and gauge can
     * use different numbers of colors over the same thresholds.
     */
    @JvmStatic
    fun mapValueToGraphColorIndoor(
        context: Context, value: Float, measureType: String, shouldBottomScale: Boolean
    ): Int {
        val thresholdsArrayId = getIndoorThresholdsArrayId(measureType, shouldBottomScale)
        return if (thresholdsArrayId != 0) mapValueToColor(
            context, value, R.array.gauge_band_colors_indoor_graph, thresholdsArrayId
        ) else 0
    }

    /**
     * Missing readings get gauge_error_outdoor on indoor and outdoor calls alike; otherwise the
     * color array length decides how the range index is rescaled.
     */
    private fun mapValueToColor(
        context: Context, value: Float, colors_array_id: Int, thresholdsArrayId: Int
    ): Int {
        return if (value == CursorUtils.HACKY_ERROR_FLOAT) {
            context.resources.getColor(R.color.gauge_error_outdoor)
        } else {
            val color = context.resources.getIntArray(colors_array_id)
            val thresholds = context.resources.getIntArray(thresholdsArrayId)
            color[getPositionBasedOnValuePositionInThresholds(value, thresholds, color.size)]
        }
    }
    // figure out where value fits in thresholds
    private fun getPositionBasedOnValuePositionInThresholds(
        value: Float, thresholds: IntArray, availPositions: Int
    ): Int {
        val threshPos = getValuePositionInThresholdRanges(value, thresholds)
        val availThreshRangePositions = thresholds.size - 1
        // When the palette or label count differs from the number of ranges, the range index is
        // stretched proportionally: with five thresholds (four ranges) and two colors, index 1
        // gives 1/3 of 1, rounding to 0, and index 2 gives 2/3, rounding to 1.
        if (availPositions != availThreshRangePositions) {
            val maxThreshPos = availThreshRangePositions - 1
            val posPerc = threshPos.toDouble() / maxThreshPos
            val maxPos = availPositions - 1
            return Math.round(maxPos * posPerc).toInt()
        }
        return threshPos
    }

    /**
     * Range i runs from thresholds[i] up to thresholds[i+1], and scanning downward returns the
     * highest start not above the value: for thresholds 0, 50, 100, 150, a value of 75 gives 1,
     * 150 or more gives 2, and anything below 0 falls back to 0.
     */
    private fun getValuePositionInThresholdRanges(value: Float, thresholds: IntArray): Int {
        assert(thresholds.size >= 2)
        // last element in thresholds is the ceiling value so we ignore it
        for (index in thresholds.size - 2 downTo 0) {
            if (value >= thresholds[index]) {
                return index
            }
        }
        return 0
    }

    /**
     * Finds the AQI bracket containing iAQI and maps it linearly onto the matching concentration
     * bracket in low and high; a null iAQI comes back as null.
     */
    @JvmStatic
    fun convertIAQIToMeasurement(iAQI: Double?, low: DoubleArray, high: DoubleArray): Double? {
        var result = iAQI
        if (iAQI != null) {
            val indexOfAQI =
                SensorRangeUtilsCommon.findIndexOfMeasurement(iAQI, AQI_LOW, AQI_HIGH)
            val CLow = low[indexOfAQI]
            val Chigh = high[indexOfAQI]

            val Ilow = AQI_LOW[indexOfAQI]
            val Ihigh = AQI_HIGH[indexOfAQI]

            // If the bracket were AQI 51 to 100 over 12 to 35, an iAQI of 75.5 gives 24.5 × 23 /
            // 49 + 12 = 23.5.
            result =
                (iAQI - Ilow) * (Chigh - CLow) / (Ihigh - Ilow) + CLow
        }
        return result
    }

    /**
     * The aqi type is already an index and is only truncated, so value must not be null there;
     * other types use the unscaled VOC lows, and an unknown type throws from the threshold lookup.
     */
    @JvmStatic
    fun convertMeasurementToiAQI(measureType: String, value: Double?): Int {
        return if ("aqi" == measureType) value!!.toInt()
        else SensorRangeUtilsCommon.convertMeasurementToiAQI(
            value,
            getThresholdsLow(measureType, false),
            getThresholdsHigh(measureType)
        )
    }
    /**
     * A missing reading maps to index 0 rather than to an error value.
     */
    @JvmStatic
    fun convertMeasurementToiAQI(value: Float, low: DoubleArray, high: DoubleArray): Int {
        return if (value == CursorUtils.HACKY_ERROR_FLOAT) 0
        else SensorRangeUtilsCommon.convertMeasurementToiAQI(value.toDouble(), low, high)
    }

    /**
     * Returns the highest index whose threshold is at most value, or 0 when value is below all of
     * them; unlike getValuePositionInThresholdRanges, it also considers the last element.
     */
    private fun findIndex(value: Double, thresholds: DoubleArray): Int {
        val position = 0
        for (index in thresholds.size - 1 downTo 0) {
            if (value >= thresholds[index]) {
                return index
            }
        }
        return position
    }
    /**
     * Uses the truncated official tables, so the index never points into the extra entries.
     */
    @JvmStatic
    fun findIndexOfMeasurement(measureType: String, value: Double, shouldBottomScale: Boolean): Int {
        val low = getOfficialThresholdsLow(measureType, shouldBottomScale)
        val high = getOfficialThresholdsHigh(measureType)
        return SensorRangeUtilsCommon.findIndexOfMeasurement(value, low, high)
    }
    /**
     * The last official high is the overall maximum because getOfficialThresholdsHigh copies it
     * into its final slot.
     */
    @JvmStatic
    fun getMaxValueForMeasurement(measureType: String): Double {
        return if (hasMeasurementThresholds(measureType)) {
            val highVals = getOfficialThresholdsHigh(measureType)
            highVals[highVals.size - 1]
        } else Double.MAX_VALUE
    }
    /**
     * Indexes past the end are clamped to the last high value; index must not be negative.
     */
    @JvmStatic
    fun getHighValueForMeasurement(measureType: String, index: Int): Double {
        val highVals = getOfficialThresholdsHigh(measureType)
        val highsSize = highVals.size
        return if (index < highsSize) highVals[index] else highVals[highVals.size - 1]
    }
    /**
     * Keeps the first OFFICIAL_THRESHOLD_SIZE highs but puts the table's final value in the last
     * kept slot, so the top band reaches the full maximum; if the size were 6 and a table had 8
     * entries, the result would hold entries 0 to 4 and then entry 7.
     */
    @JvmStatic
    fun getOfficialThresholdsHigh(threshType: String): DoubleArray {
        val threshs = getThresholdsHigh(threshType)
        val size = threshs.size
        return if (size > OFFICIAL_THRESHOLD_SIZE) {
            val result = DoubleArray(OFFICIAL_THRESHOLD_SIZE)
            System.arraycopy(threshs, 0, result, 0, OFFICIAL_THRESHOLD_SIZE)
            // the last official threshold keeps the overall maximum
            result[OFFICIAL_THRESHOLD_SIZE - 1] = threshs[threshs.size - 1]
            result
        } else threshs
    }

    /**
     * Names match exactly, including case, unlike the indoor column lookups; parts_per_million
     * maps to the indoor PM2.5 table.
     */
    fun getThresholdsHigh(threshType: String): DoubleArray {
        return when (threshType) {
            "CO" -> CO_HIGH
            "O3" -> O3_HIGH
            "NO2" -> NO2_HIGH
            "SO2" -> SO2_HIGH
            "aqi" -> AQI_HIGH
            "co2" -> CO2_HIGH
            "voc" -> VOC_HIGH
            "parts_per_million_10" -> PM10_HIGH
            "parts_per_million_25" -> PM25_HIGH
            "parts_per_million" -> PM25_INDOOR_HIGH
            else -> throw RuntimeException("getThresholdsHigh: threshType $threshType is not known")
        }
    }

    /**
     * Truncates without the override used for the highs, so the last official band starts at its
     * own official low.
     */
    fun getOfficialThresholdsLow(threshType: String, shouldBottomScaleVoc: Boolean): DoubleArray {
        var threshs = getThresholdsLow(threshType, shouldBottomScaleVoc)
        if (threshs != null && threshs.size > OFFICIAL_THRESHOLD_SIZE) {
            // keep only the official thresholds
            threshs = Arrays.copyOfRange(threshs, 0, OFFICIAL_THRESHOLD_SIZE)
        }
        return threshs
    }

    /**
     * VOC is the only type whose lows depend on the bottom-scaling flag; the highs never do.
     */
    fun getThresholdsLow(measureType: String, shouldBottomScaleVoc: Boolean): DoubleArray {
        return when (measureType) {
            "CO" -> CO_LOW
            "O3" -> O3_LOW
            "NO2" -> NO2_LOW
            "SO2" -> SO2_LOW
            "aqi" -> AQI_LOW
            "co2" -> CO2_LOW
            "voc" -> getVocLow(shouldBottomScaleVoc)
            "parts_per_million_10" -> PM10_LOW
            "parts_per_million_25" -> PM25_LOW
            "parts_per_million" -> PM25_INDOOR_LOW
            else -> throw RuntimeException("getThresholdsLow: measureType $measureType is not known")
        }
    }
    /**
     * Only the exact names temperature and humidity lack thresholds; any other string returns
     * true, even one the threshold lookups would reject.
     */
    @JvmStatic
    fun hasMeasurementThresholds(measureType: String): Boolean {
        return "temperature" != measureType && "humidity" != measureType && "temperature" != measureType && "humidity" != measureType
    }
    /**
     * Truncates toward zero before capping: 42.9 becomes 42 and 12345.7 becomes 9999.
     */
    @JvmStatic
    fun checkDataMaxValueList(pollutant: Float): Int {
        var pollutantValue = pollutant.toInt()
        if (pollutantValue > MAX_POLLUTANT_VALUE) {
            pollutantValue = MAX_POLLUTANT_VALUE
        }
        return pollutantValue
    }
    /**
     * Keeps the fractional value; the negated comparison also catches NaN, which fails every
     * comparison, so NaN is capped to 9999 while the error sentinel passes through unchanged.
     */
    @JvmStatic
    fun checkDataMaxValueMiniGauge(pollutant: Float): Float {
        // no pollutant data check
        var pollutantValue = pollutant
        if (pollutant == CursorUtils.HACKY_ERROR_FLOAT) pollutantValue =
            CursorUtils.HACKY_ERROR_FLOAT
        // cap pollutant value at MAX_POLLUTANT_VALUE
        else if (!(pollutant <= MAX_POLLUTANT_VALUE)) pollutantValue =
            MAX_POLLUTANT_VALUE.toFloat()
        return pollutantValue
    }
    /**
     * Splits progress 0 to 100 into six equal bands of 100/6 and interpolates inside the band from
     * minThresh to maxThresh at the same index, so both arrays need at least six entries.
     */
    @JvmStatic
    fun getSeekbarValue(progress: Int, minThresh: DoubleArray, maxThresh: DoubleArray): Float {
        var index = 0
        var startingPercent = 0f

        if (0 <= progress.toDouble() && progress.toDouble() < 100.0 / 6) {
            index = 0
            startingPercent = 0f
        } else if (100.0 / 6 <= progress.toDouble() && progress.toDouble() < 100.0 / 3) {
            index = 1
            startingPercent = (100.0 / 6).toFloat()
        } else if (100.0 / 3 <= progress.toDouble() && progress.toDouble() < 50) {
            index = 2
            startingPercent = (100.0 / 3).toFloat()
        } else if (50 <= progress.toDouble() && progress.toDouble() < 200.0 / 3) {
            index = 3
            startingPercent = 50.0f
        } else if (200.0 / 3 <= progress.toDouble() && progress.toDouble() < 250.0 / 3) {
            index = 4
            startingPercent = (200.0 / 3).toFloat()
        } else if (250.0 / 3 <= progress.toDouble()) {
            index = 5
            startingPercent = (250.0 / 3).toFloat()
        }

        // For progress 25, band 1 starts at 16.67, so the result lies halfway between minThresh[1]
        // and maxThresh[1]; negative progress matches no branch and extrapolates band 0 below
        // minThresh[0].
        return minThresh.get(index).toFloat() + (progress - startingPercent) * (maxThresh.get(index)
            .toFloat() - minThresh.get(index).toFloat()) / (100.0 / 6).toFloat()
    }
    /**
     * Stretches readings below the breakpoint linearly so the minimum maps to 0 and the breakpoint
     * maps to itself; with 125 and 200, x is 200/75 ≈ 2.667 and y ≈ 333.3, so 162.5 becomes 100,
     * and readings below 125 come out negative.
     */
    @JvmStatic
    fun bottomScaleVoc(dataValue: Double, breakpoint: Double): Double {
        val k = VOC_MIN_VALUE_NOT_BOTTOM_SCALED
        var result = dataValue

        // A breakpoint equal to the minimum would make the denominator zero, so the value is then
        // returned unchanged.
        if (dataValue < breakpoint && breakpoint != k.toDouble()) {
            val x = breakpoint / (breakpoint - k)
            val y = x * breakpoint - breakpoint
            result = x * dataValue - y
        }

        return result
    }
}
