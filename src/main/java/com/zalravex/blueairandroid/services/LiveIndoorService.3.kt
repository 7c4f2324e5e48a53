package com.zalravex.blueairandroid.services

import android.text.TextUtils
import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.DeviceFilterUsageUpdateBus
import com.zalravex.blueairandroid.event_busses.DeviceInitUsagePeriodBus
import com.zalravex.blueairandroid.event_busses.DeviceSettingsDataRequestedBus
import com.zalravex.blueairandroid.utilities.Log
import com.quarorix.liblabclient.exception.core.ExceptionLab
import java.util.ArrayList
import java.util.Date

class LiveIndoorService(
    private val userService: UserService,
    private val apiService: ZalravexApiIndoorService
) : IndoorService() {

    private fun getDeviceSettingsAttributes(deviceUUID: String) {
        Log.d(LOG_TAG, "getDeviceSettingsAttributes(deviceUUID=" + deviceUUID)
        // Without an active user, nothing is fetched and no bus event is sent.
        if (userService.expectActiveUserCheck()) {
            // The compatibility type is looked up once before the loop and reused for every
            // brightness attribute.
            val deviceCompatibility = getDeviceCompatibilityFromUuid(deviceUUID)
            val device = apiService.getDevice(deviceUUID)
            if (device != null) {
                try {
                    val attribs = device.GetAttributes()
                    if (attribs != null) {
                        for (attribute in attribs) {
                            // Local column, new value and update function for each handled attribute
                            val attribInfo: Triple<String, String?, (String) -> Unit>? = when (attribute.name) {
                                "fan_speed" -> Triple(
                                    "s_fan_speed",
                                    attribute.currentValue,
                                    { fspeed: String -> updateDeviceFanSpeed(deviceUUID, fspeed) })

                                "mode" -> Triple(
                                    "s_auto",
                                    attribute.currentValue,
                                    { mode: String -> updateDeviceMode(deviceUUID, mode) })

                                "brightness" -> {
                                    Triple(
                                        "s_led_brightness",
                                        attribute.currentValue?.let {
                                            // Brightness is converted to a level before the
                                            // comparison, so the stored s_led_brightness always
                                            // holds the level and not the raw value.
                                            convertBrightnessToLevel(
                                                deviceCompatibility,
                                                it
                                            )
                                        },
                                        { brightness: String ->
                                            updateDeviceBrightness(
                                                deviceUUID,
                                                brightness
                                            )
                                        })
                                }

                                "child_lock" -> {
                                    Triple("s_childlock", attribute.currentValue, { childLock: String ->
                                        updateDeviceChildLock(
                                            deviceUUID,
                                            childLock
                                        )
                                    })
                                }

                                else -> null
                            }
                            if (attribInfo != null) {
                                val (attribName, valNew, updateFun) = attribInfo
                                // Attributes with a null or empty value are skipped, so the local
                                // column keeps its last known value.
                                if (attribName.length > 0 && valNew != null && valNew.length > 0) {
                                    // Writing only on change avoids redundant database updates for
                                    // unchanged settings.
                                    if (!isDevicePropertyTheSame(deviceUUID, attribName, valNew)) {
                                        updateFun(valNew)
                                        Log.d(LOG_TAG, "getDeviceSettingsAttributes: successfully updated " + attribName + ".")
                                    } else {
                                        Log.d(LOG_TAG, "getDeviceSettingsAttributes: " + attribName + " value did not change. No need to update.")
                                    }
                                }
                            } else {
                                Log.d(LOG_TAG, "getDeviceSettingsAttributes: atrib " + attribute.name + " is not handled")
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure stops the remaining attributes of this device. It is logged here
                    // and not rethrown, so fetchDeviceSettingsLatest still reports success.
                    Log.e(LOG_TAG, "Failed getDeviceSettingsAttributes for device $deviceUUID.", t)
                }
            }
        }
    }
    private fun convertBrightnessToLevel(deviceType: Int, brightness: String): String {
        var brightnessLevel = brightness
        val isAware = deviceType == 1
        if (isAware) {
            try {
                // Only compatibility type 1 is rescaled: the raw value is divided by 25 and
                // rounded, so "100" becomes "4" and "60" (2.4) becomes "2". Any other type keeps
                // the raw string.
                brightnessLevel = Math.round(brightness.toFloat() / 25.0).toString()
                Log.d(LOG_TAG, "Convert aware brightness:" + brightness + " to level " + brightnessLevel)
            } catch (exc: NullPointerException) {
                Log.d(LOG_TAG, "Can't decode brightness " + brightness)
            } catch (exc1: NumberFormatException) {
                Log.d(LOG_TAG, "Can't decode brightness " + brightness)
            }
        }
        return brightnessLevel
    }

    private fun convertBrightnessToLevel(deviceType: String, brightness: String): String {
        // The model string is mapped to a compatibility type, so the same rescaling rule applies.
        val deviceModel = DeviceUtils.getDeviceCompatibilityFromModel(deviceType)
        return convertBrightnessToLevel(deviceModel, brightness)
    }

    private fun getDeviceBrightness(deviceUUID: String, deviceType: String) {
        val brightness = getDeviceAttribute(deviceUUID, "brightness")
        Log.d(LOG_TAG, "Success getting brightness for device.")
        if (brightness == null) {
            Log.d(LOG_TAG, "Brightness is null.")
        } else if (!TextUtils.isEmpty(brightness)) {
            val brightnessLevel = convertBrightnessToLevel(deviceType, brightness)
            // The change check uses the converted level, matching what the attribute sync stores.
            if (!isDevicePropertyTheSame(deviceUUID, "s_led_brightness", brightnessLevel)) {
                updateDeviceBrightness(deviceUUID, brightnessLevel)
            } else {
                Log.d(LOG_TAG, "Brightness value did not change. No need to update.")
            }
        } else {
            Log.d(LOG_TAG, "Brightness value is empty. No changes made")
        }
    }
    private fun getAgeOfDeviceSync(deviceUUID: String): Long {
        Log.d(LOG_TAG, "getAgeOfDeviceSync(" + deviceUUID + ")")
        val projection = arrayOf("last_sync_date")
        val query = contentResolver.query(
            ZalravexContract.DeviceEntry.getContentUri(),
            projection,
            "uuid=?",
            arrayOf(deviceKeyForUUID(deviceUUID).toString()),
            "last_sync_date DESC"
        )
        return query?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Both values are seconds since the epoch, so the difference is the age in
                // seconds.
                val dateTimef = (Date().time / 1000).toLong()
                val lastSyncDate = cursor.getInt(0).toLong()
                // Data age in seconds
                dateTimef - lastSyncDate
            } else {
                // A missing row or a null cursor reports a huge age, so callers treat the device
                // as never synced and stale.
                Int.MAX_VALUE.toLong()
            }
        } ?: Int.MAX_VALUE.toLong()
    }
    private fun getFilterDays(usageString: String?): Int {
        var days = 0
        if (usageString != null && usageString.length > 0) {
            val usageArray = ArrayList(
                listOf(
                    *usageString
                        .split(";".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                )
            )
            // The fifth ';'-separated field counts fan usage in five-minute units. With fewer than
            // five fields the result stays 0 days.
            if (usageArray.size > 0 && usageArray.size >= 5) {
                val totalUsageFiveMins = usageArray[4].toInt()
                val totalMins = totalUsageFiveMins * 5
                // For example, 8640 units is 43200 minutes, or 30 whole days, leaving 180 - 30 =
                // 150 days. Partial days are floored, so they never reduce the count.
                val totalDays = Math
                    .floor(totalMins / (60.0 * 24.0))
                days = 180 - totalDays.toInt()
                // Usage beyond 180 days is clamped so the stored value is never negative.
                if (days <= 0) {
                    days = 0
                }
            }
        }
        return days
    }

    internal fun updateDeviceFilterUsage(deviceUUID: String, filterUsage: String) {
        // The value is stored before it is published, so subscribers reading the database see the
        // new value.
        updateDeviceSingleValue(deviceUUID, "filter_usage", filterUsage)
        DeviceFilterUsageUpdateBus.getInstance().onNext(deviceUUID, filterUsage)
    }

    override fun fetchFilterUsage(deviceUUID: String) {
        val fanUsage = getDeviceAttribute(deviceUUID, DEVICE_FAN_USAGE)
        if (fanUsage != null) {
            val filterDays = getFilterDays(fanUsage)
            Log.d(LOG_TAG, "Success getting " + deviceUUID + " filter usage. Days left: " + filterDays + ", fanUsage = " + fanUsage)
            // The computed days left, not the raw usage string, is what is stored and broadcast.
            updateDeviceFilterUsage(deviceUUID, filterDays.toString())
        }
    }

    internal fun updateInitUsagePeriod(deviceUUID: String, initUsagePeriod: String) {
        updateDeviceSingleValue(deviceUUID, "init_usage_period", initUsagePeriod)
        DeviceInitUsagePeriodBus.onNext(deviceUUID, initUsagePeriod)
    }

    override fun fetchInitUsagePeriod(deviceUUID: String) {
        Log.d(LOG_TAG, "fetchInitUsagePeriod start")
        val initUsagePeriod = apiService.getDevice(deviceUUID)?.GetInfo()?.initUsagePeriod
        if (initUsagePeriod != null) {
            Log.d(LOG_TAG, "fetchInitUsagePeriod: deviceUUID = " + deviceUUID + ", initUsagePeriod = " + initUsagePeriod)
            // A null device, info or period leaves the stored value and the bus untouched.
            updateInitUsagePeriod(deviceUUID, initUsagePeriod.toString())
        }
    }

    override fun fetchFanSpeed(deviceUUID: String) {
        val fanSpeed = getDeviceAttribute(deviceUUID, "fan_speed")
        Log.d(LOG_TAG, "Success getting fan speed for device.")
        if (fanSpeed == null) {
            Log.d(LOG_TAG, "Fan speed is null.")
        } else if (!isDevicePropertyTheSame(deviceUUID, "s_fan_speed", fanSpeed)) {
            updateDeviceFanSpeed(deviceUUID, fanSpeed)
        } else {
            Log.d(LOG_TAG, "Fan speed value did not change. No need to update.")
        }
    }

    private fun getSenseChildLock(deviceUUID: String) {
        val childLock = getDeviceAttribute(deviceUUID, "child_lock")
        Log.d(LOG_TAG, "Success getting child lock status for device.")
        if (childLock == null) {
            Log.d(LOG_TAG, "Child lock is null.")
        } else if (!isDevicePropertyTheSame(deviceUUID, "s_childlock", childLock)) {
            updateDeviceChildLock(deviceUUID, childLock)
        } else {
            Log.d(LOG_TAG, "Child lock value did not change. No need to update.")
        }
    }

    override fun fetchDeviceMode(deviceUUID: String) {
        val mode = getDeviceAttribute(deviceUUID, "mode")
        Log.d(LOG_TAG, "Success getting link mode for device.")
        if (mode == null) {
            Log.d(LOG_TAG, "Mode is null.")
        } else if (!isDevicePropertyTheSame(deviceUUID, "s_auto", mode)) {
            updateDeviceMode(deviceUUID, mode)
            Log.d(LOG_TAG, "Link mode: $mode")
        } else {
            Log.d(LOG_TAG, "Link mode did not change. No need to update.")
        }
    }

    private fun getLinkForDevice(deviceUUID: String) {
        if (userService.expectActiveUserCheck()) {
            val device = apiService.getDevice(deviceUUID)
            if (device != null) {
                try {
                    val awareLinks = device.GetLinks()
                    Log.d(LOG_TAG, "Successfully fetched sense links to awares.")
                    if (awareLinks != null && !awareLinks.isEmpty()) {
                        if (awareLinks.size > 1) {
                            Log.i(LOG_TAG, "Found " + awareLinks.size + " links to the sense (" + deviceUUID + "), only link the first one locally.")
                        }
                        // Only the first link is stored in s_linked_device. Any others are
                        // ignored.
                        val awareUUID = awareLinks[0]
                        if (!isDevicePropertyTheSame(deviceUUID, "s_linked_device", awareUUID)) {
                            updateLinkedDevice(deviceUUID, awareUUID)
                        } else {
                            Log.d(LOG_TAG, "Linked device did not change. No need to update.")
                        }
                    }
                } catch (exc: ExceptionLab) {
                    Log.e(LOG_TAG, "Failed to get sense links.", exc)
                }
            }
        }
    }

    override fun fetchDeviceSettingsLatest(deviceUUID: String) {
        if (userService.expectActiveUserCheck()) {
            val dataAge = getAgeOfDeviceData(deviceUUID)
            Log.d(LOG_TAG, "fetchDeviceSettingsLatest: dataAge: " + dataAge)
            // Consider device settings data too old if older than 5 min, and fetch new
            if (dataAge > 5L * 60L) {
                val device = apiService.getDevice(deviceUUID)
                if (device != null) {
                    try {
                        getDeviceSettingsAttributes(deviceUUID)
                        val deviceCompatibility = getDeviceCompatibilityFromUuid(deviceUUID)
                        // The link lookup runs only for devices without a sensor.
                        if (!DeviceUtils.isDeviceWithSensor(deviceCompatibility)) {
                            getLinkForDevice(deviceUUID)
                        }
                        // The bus reports success once the settings and link steps return.
                        // Failures caught inside them do not change this flag.
                        DeviceSettingsDataRequestedBus.getInstance().trigger(DeviceSettingsDataRequestedBus.Value(deviceUUID, true))
                    } catch (exc: ExceptionLab) {
                        Log.e(LOG_TAG, "Failed to fetch latest settings for device $deviceUUID.", exc)
                        DeviceSettingsDataRequestedBus.getInstance().trigger(DeviceSettingsDataRequestedBus.Value(deviceUUID, false))
                    }
                }
            } else {
                Log.d(LOG_TAG, "Data age too young to update device $deviceUUID.")
                // Fresh local data still reports success, so listeners waiting on the request are
                // released.
                DeviceSettingsDataRequestedBus.getInstance().trigger(DeviceSettingsDataRequestedBus.Value(deviceUUID, true))
            }
        }
    }
}
