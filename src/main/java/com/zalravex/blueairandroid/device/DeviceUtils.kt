package com.zalravex.blueairandroid.device

import android.support.annotation.IntDef
import android.support.annotation.StringRes
import android.util.SparseBooleanArray
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.models.BADevice
import com.zalravex.blueairandroid.models.BADeviceCareData
import com.zalravex.blueairandroid.models.ScheduleDevice
import com.quarorix.liblabclient.domain.DeviceInfoData
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

/**
 * Device compatibility codes: 1 Aware (sensor, no filter), 2 Sense, 3 Classic (no sensor board),
 * 30 Joy, 100 Classic I (sensor board), 101 Classic 05 (sensor board with the new sensors, which
 * need no learning period), 0 unknown. The backend names each model by a compatibility string.
 */
object DeviceUtils {
    const val DEMO_DEVICE_LEARNING_UUID = "2507576707301CE9"

    private const val UNKNOWN = 0
    private const val AWARE = 1
    private const val SENSE = 2
    private const val CLASSIC = 3
    private const val JOY = 30
    private const val CLASSIC_I = 100
    private const val CLASSIC_05 = 101

    private val BACKEND_COMPATIBILITY = mapOf(
        AWARE to "aware", SENSE to "sense", CLASSIC to "classic", JOY to "joy",
        CLASSIC_I to "classic_i", CLASSIC_05 to "classic_05"
    )
    private val MODEL_NAMES = mapOf(
        AWARE to "Aware", SENSE to "Sense+", CLASSIC to "Classic", JOY to "Joy",
        CLASSIC_I to "Classic I", CLASSIC_05 to "Classic 05"
    )

    // Sensor devices learn their environment for this many days after they are first used.
    private const val LEARNING_DAYS = 7
    private const val DAY_SECONDS = 24 * 60 * 60L

    /**
     * Setting groups of the settings screen: fan speed with auto mode, brightness, child lock,
     * night mode, linked device.
     */
    @IntDef(1, 2, 3, 4, 5)
    @Retention(AnnotationRetention.SOURCE)
    annotation class DeviceSetting

    class AddDeviceBackendException(message: String) : Exception(message)

    /**
     * The code for a backend compatibility string (any case); 0 for null or an unknown string.
     */
    @JvmStatic
    fun getDeviceCompatibilityFromModel(compatibility: String?): Int =
        BACKEND_COMPATIBILITY.entries.firstOrNull { it.value.equals(compatibility?.trim(), ignoreCase = true) }?.key
            ?: UNKNOWN

    /**
     * The backend string for a code; "" for an unknown code.
     */
    fun getDeviceCompatibilityForBackend(code: Int): String = BACKEND_COMPATIBILITY[code] ?: ""

    /**
     * The code itself when it is a known one, else 0.
     */
    fun castDeviceCompatibility(code: Int): Int = if (BACKEND_COMPATIBILITY.containsKey(code)) code else UNKNOWN

    fun isUnknown(code: Int): Boolean = castDeviceCompatibility(code) == UNKNOWN

    fun isAware(code: Int): Boolean = code == AWARE

    fun isSense(code: Int): Boolean = code == SENSE

    fun isJoy(code: Int): Boolean = code == JOY

    fun isClassic(code: Int): Boolean = code == CLASSIC || code == CLASSIC_I || code == CLASSIC_05

    fun isClassicWithSensorBoard(code: Int): Boolean = code == CLASSIC_I || code == CLASSIC_05

    fun isClassicWithoutSensorBoard(code: Int): Boolean = code == CLASSIC

    @JvmStatic
    fun isClassicWithNewSensors(code: Int): Boolean = code == CLASSIC_05

    @JvmStatic
    fun isDeviceWithSensor(code: Int): Boolean = isAware(code) || isClassicWithSensorBoard(code)

    fun isDeviceWithFilter(code: Int): Boolean = isSense(code) || isClassic(code) || isJoy(code)

    fun getDeviceModelNameForDisplay(code: Int): String = MODEL_NAMES[code] ?: "Unknown"

    @StringRes
    fun getDeviceNameResForDisplay(code: Int): Int = when (code) {
        AWARE -> R.string.device_model_aware
        SENSE -> R.string.device_model_sense
        CLASSIC -> R.string.device_model_classic
        JOY -> R.string.device_model_joy
        CLASSIC_I -> R.string.device_model_classic_i
        CLASSIC_05 -> R.string.device_model_classic_05
        else -> R.string.device_model_unknown
    }

    /**
     * The learning overlay replaces sensor data while a sensor device that needs learning still
     * has learning days left, where the app configuration allows it.
     */
    fun shouldShowExtraCalibrationUi(careData: BADeviceCareData?, allowed: Boolean, device: BADevice?): Boolean =
        allowed && device != null && careData?.deviceInitUsagePeriod != null
                && isDeviceWithSensor(device.deviceCompatibilityCode) && device.requiresLearning()
                && careData.learningDaysRemaining > 0

    fun isTempHumPollutant(sensorName: String?): Boolean =
        "temperature".equals(sensorName, ignoreCase = true) || "humidity".equals(sensorName, ignoreCase = true)

    /**
     * initUsagePeriod is the time in seconds the device has been in use. For example one and a
     * half days of use leave 6 of 7 learning days.
     */
    fun learningDaysRemaining(initUsagePeriod: Long): Int =
        maxOf(0L, LEARNING_DAYS - initUsagePeriod / DAY_SECONDS).toInt()

    fun initUsagePeriodForDaysRemaining(days: Int): Long = (LEARNING_DAYS - days) * DAY_SECONDS

    fun getIsAutoModeSettingOn(autoMode: String?): Boolean = "auto".equals(autoMode, ignoreCase = true)

    /**
     * True when now falls in [start, end) on an active day. A window that crosses midnight
     * (21:00 to 07:00) belongs to the day it starts on. Days are Calendar numbers (Sunday = 1);
     * times must match hhmm (hours in group 1, minutes in group 2) with hours below 24.
     */
    fun isInNightModeScheduledTime(now: Date, daysOfWeek: Set<Int>?, start: String?, end: String?, hhmm: Pattern): Boolean {
        val startMinute = minuteOfDay(start, hhmm) ?: return false
        val endMinute = minuteOfDay(end, hhmm) ?: return false
        if (daysOfWeek == null) {
            return false
        }
        val cal = Calendar.getInstance().apply { time = now }
        val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val today = cal.get(Calendar.DAY_OF_WEEK)
        val yesterday = if (today == Calendar.SUNDAY) Calendar.SATURDAY else today - 1
        return when {
            startMinute <= endMinute -> minute >= startMinute && minute < endMinute && today in daysOfWeek
            minute >= startMinute -> today in daysOfWeek
            else -> minute < endMinute && yesterday in daysOfWeek
        }
    }

    private fun minuteOfDay(time: String?, hhmm: Pattern): Int? {
        val matcher = hhmm.matcher(time ?: return null)
        if (!matcher.matches()) {
            return null
        }
        val hours = matcher.group(1).toInt()
        return if (hours < 24) hours * 60 + matcher.group(2).toInt() else null
    }

    /**
     * Active days keyed 0 = Monday .. 6 = Sunday to the Calendar numbers of the true ones.
     */
    fun mapNightModeActiveDaysToDaysOfWeek(activeDays: SparseBooleanArray): Set<Int> =
        (0 until activeDays.size()).filter { activeDays.valueAt(it) }
            .map { ScheduleDevice.convertDayIndexToSundayStart(activeDays.keyAt(it)) }.toSet()

    /**
     * Backend device info from what the device told the app while pairing.
     */
    fun getDeviceInfoData(deviceInformation: DeviceInformation): DeviceInfoData = DeviceInfoData().apply {
        uuid = deviceInformation.id
        name = deviceInformation.name
        mac = deviceInformation.macAddress
        model = deviceInformation.model
        compatibility = deviceInformation.compatibility
        timezone = deviceInformation.timeZone
    }
}
