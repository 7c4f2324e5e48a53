package com.zalravex.blueairandroid.utilities

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates in the database are Unix seconds. BreezoMeter sends "yyyy-MM-dd'T'HH:mm:ss" in UTC, and
 * station data keeps its date as "yyyy-MM-dd HH:mm:ss" in UTC until it is stored.
 */
object TimeUtils {
    private const val BREEZOMETER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    private const val STATION_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    private const val DISPLAY_DATE_FORMAT = "yyyy-MM-dd HH:mm"
    // A station reading older than one day counts as expired.
    private const val STATION_EXPIRY_SECONDS = 24 * 60 * 60L

    private fun utcFormat(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    /**
     * Demo data is stored with fixed old dates. Each one is moved by the time between the latest
     * demo date and now, so the latest reading reads as now. A latest date that is not known yet
     * (not positive) leaves the date as stored.
     */
    fun convertDemoDate(date: Long, demoLatest: Long): Long =
        if (demoLatest > 0) date + nowSeconds() - demoLatest else date

    /**
     * The date shown in demo mode, in seconds: now, where convertDemoDate puts the latest reading.
     */
    val demoDate: Long
        get() = nowSeconds()

    /**
     * Seconds to local "yyyy-MM-dd HH:mm".
     */
    fun getDateStringFromLong(date: Long): String =
        SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.getDefault()).format(Date(date * 1000))

    /**
     * Hour of an "HH:mm" string, or defaultHour when it cannot be read.
     */
    fun getHours(time: String?, defaultHour: Int): Int = timePart(time, 0) ?: defaultHour

    fun getMinutes(time: String?, defaultMinutes: Int): Int = timePart(time, 1) ?: defaultMinutes

    private fun timePart(time: String?, index: Int): Int? =
        time?.split(":")?.getOrNull(index)?.trim()?.toIntOrNull()

    /**
     * Milliseconds from second to first: positive when first is later.
     */
    fun getTimeDifference(first: Date, second: Date): Long = first.time - second.time

    fun checkStationExpiredDate(dateSec: Long): Boolean = nowSeconds() - dateSec > STATION_EXPIRY_SECONDS

    /**
     * BreezoMeter date to the station date format, or null when it cannot be read.
     */
    fun convertBreezometerDate(date: String?): String? =
        parse(date, BREEZOMETER_DATE_FORMAT)?.let { utcFormat(STATION_DATE_FORMAT).format(it) }

    /**
     * Station date to Unix seconds; 0 when it cannot be read.
     */
    fun unixTimeFromDate(date: String?): Long = parse(date, STATION_DATE_FORMAT)?.let { it.time / 1000 } ?: 0L

    fun unixTimeFromBreezometerDate(date: String?): Long =
        parse(date, BREEZOMETER_DATE_FORMAT)?.let { it.time / 1000 } ?: 0L

    private fun parse(date: String?, pattern: String): Date? {
        if (date == null) {
            return null
        }
        return try {
            utcFormat(pattern).parse(date)
        } catch (e: ParseException) {
            Log.w("TimeUtils", "cannot read date $date", e)
            null
        }
    }
}
