package com.zalravex.blueairandroid.services

import android.content.res.Resources
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.DeviceLinkedBus
import com.zalravex.blueairandroid.event_busses.DeviceStatusUpdatedBus
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils
import com.quarorix.liblabclient.Device
import com.quarorix.liblabclient.domain.Attribute
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.domain.DeviceStatus
import com.quarorix.liblabclient.exception.core.ExceptionLab
import java.util.Date
import java.util.regex.Pattern

// LiveIndoorService manages indoor devices: device modes, fan speeds and attributes,
// linking and unlinking aware devices, and removing or resetting night mode schedules.
// Members used here and declared elsewhere in the class:
// private fun getDeviceSingleValue(deviceUUID: String, columnName: String): String
// private fun isDevicePropertyTheSame(deviceUUID: String, columnName: String, valueToCheck: String): Boolean
// private fun convertBrightnessToLevel(deviceType: String, brightness: String): String
// private fun convertBrightnessToLevel(deviceCompat: Int, brightness: String): String
// companion object Companion (LOG_TAG, ATTRIBUTE_MODE, ATTRIBUTE_BRIGHTNESS, ATTRIBUTE_FAN_SPEED)
class LiveIndoorService(
    private val resources: Resources,
    private val userService: UserService,
    private val apiService: ZalravexApiIndoorService,
    private val broadcastService: BroadcastService,
    private val analyticsService: AnalyticsService
) : IndoorService() {

    override fun updateDeviceStatusLocal(deviceUUID: String, deviceStatus: DeviceStatus) {
        Log.d(LOG_TAG, "updateDeviceStatus($deviceUUID, $deviceStatus)")

        // Any status not listed here is stored and published as "unknown".
        val statusStringValue = when (deviceStatus) {
            DeviceStatus.OK -> "ok"
            DeviceStatus.NOT_REGISTERED -> "not_registered"
            DeviceStatus.NOT_CONFIGURED -> "not_configured"
            DeviceStatus.UNKNOWN_DEVICE -> "unknown_device"
            DeviceStatus.DISCONNECTED -> "disconnected"
            else -> "unknown"
        }

        // The local write is skipped when unchanged, but the bus below is notified on every call.
        if (!isDevicePropertyTheSame(deviceUUID, "status", statusStringValue)) {
            updateDeviceSingleValue(deviceUUID, "status", statusStringValue)
        } else {
            Log.d(LOG_TAG, "Status value did not change. No need to update.")
        }

        // Publish the status on the device status bus
        DeviceStatusUpdatedBus.getInstance()
            .onNext(deviceUUID, statusStringValue)
    }

    /**
     * Returns false without an active user or device. Only ExceptionLab is caught; other
     * exceptions reach the caller.
     */
    private fun setDeviceAttribute(deviceObject: Device?, attributeName: String, attributeValue: String): Boolean {
        Log.d(LOG_TAG,
            "setDeviceAttribute() with deviceObject =" + deviceObject +
                ", attributeName=" + attributeName +
                ", " + attributeValue)

        if (!userService.expectActiveUserCheck()) {
            return false
        }

        if (deviceObject == null) {
            return false
        }

        try {
            deviceObject.SetAttributeCurrentValue(attributeName, attributeValue)
            Log.d(LOG_TAG, "Successfully set attribute for device.")
            return true
        } catch (e: ExceptionLab) {
            Log.e(LOG_TAG, "Failed to set attribute for device.", e)
        }
        return false
    }

    private fun setDeviceAttribute(deviceUUID: String, attributeName: String, attributeValue: String): Boolean {
        Log.d(LOG_TAG,
            "setDeviceAttribute() with deviceUUID=" +
                deviceUUID + ", attributeName=" + attributeName + ", " + attributeValue)
        var success = false
        // The device is not fetched without an active user. The overload called below checks the
        // user again.
        if (userService.expectActiveUserCheck()) {
            val deviceObject = apiService.getDevice(deviceUUID)
            success = setDeviceAttribute(deviceObject, attributeName, attributeValue)
        }
        return success
    }

    /**
     * Results are broadcast with 1 for success and 0 for failure. The local mode is written only
     * after the device accepted it.
     */
    override fun setDeviceMode(deviceUUID: String, mode: String) {
        Log.d(LOG_TAG, "setDeviceMode($deviceUUID, $mode)")
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
        } else if (setDeviceAttribute(deviceUUID, ATTRIBUTE_MODE, mode)) {
            updateDeviceMode(deviceUUID, mode)
            val message =
                resources.getString(R.string.device_setting_information_success)
            broadcastService.broadcastSettingsResult(1, message)
        } else {
            Log.e(LOG_TAG, "Failed to set mode for device.")
            val message =
                resources.getString(R.string.device_setting_information_failure)
            broadcastService.broadcastSettingsResult(0, message)
        }
    }

    override fun setFanSpeed(deviceUUID: String, fanSpeed: String) {
        Log.d(LOG_TAG, "setFanSpeed($deviceUUID, $fanSpeed)")
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
        } else if (setDeviceAttribute(deviceUUID, "fan_speed", fanSpeed)) {
            updateDeviceFanSpeed(deviceUUID, fanSpeed)
            // Setting a fan speed moves the device to manual mode locally. The write is skipped
            // when the stored "s_auto" value already equals MODE_MANUAL.
            if (!isDevicePropertyTheSame(deviceUUID, "s_auto", MODE_MANUAL)) {
                updateDeviceMode(deviceUUID, MODE_MANUAL)
            }
            val message =
                resources.getString(R.string.device_setting_information_success)
            broadcastService.broadcastSettingsResult(1, message)
        } else {
            Log.e(LOG_TAG, "Failed to set the fan speed for device.")
            val message =
                resources.getString(R.string.device_setting_information_failure)
            broadcastService.broadcastSettingsResult(0, message)
        }
    }

    override fun unlinkAwareFromDevice(deviceUUID: String?, awareDeviceUUID: String?) {
        Log.d(LOG_TAG, "unlinkAwareFromDevice($deviceUUID, $awareDeviceUUID)")
        // Null IDs are reported to analytics at level 5 and return without any settings result.
        if (deviceUUID == null || awareDeviceUUID == null) {
            analyticsService.log(5, LOG_TAG,
                "null input for unlinkAwareFromDevice(): deviceUUID = $deviceUUID, awareDeviceUUID = $awareDeviceUUID")
            return
        }
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
        } else {
            // An unknown device ends the call with no broadcast at all.
            val sense = apiService.getDevice(deviceUUID)
            if (sense != null) {
                try {
                    sense.Unlink(awareDeviceUUID)
                    updateLinkedDevice(deviceUUID, null)
                    // setDeviceMode broadcasts its own settings result, so a successful unlink
                    // emits two results.
                    setDeviceMode(deviceUUID, MODE_MANUAL)
                    Log.d(LOG_TAG, "Successfully unlinked aware to device.")
                    val message =
                        resources.getString(R.string.device_setting_information_success)
                    broadcastService.broadcastSettingsResult(1, message)
                    // Listeners hear of the unlink only after the remote unlink and local updates
                    // succeed.
                    DeviceLinkedBus.getInstance().onUnLink(deviceUUID)
                } catch (e: ExceptionLab) {
                    analyticsService.error(e, "Failed to unlink aware to sense.")
                    Log.e(LOG_TAG, "Failed to unlink aware to sense.", e)
                    val message =
                        resources.getString(R.string.device_setting_information_failure)
                    broadcastService.broadcastSettingsResult(0, message)
                }
            }
        }
    }

    override fun linkAwareToSense(senseDeviceUUID: String, awareDeviceUUID: String) {
        Log.d(LOG_TAG, "linkAwareToSense($senseDeviceUUID, $awareDeviceUUID)")
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
        } else {
            // An unknown sense device ends the call with no broadcast. Unlike unlink, a link
            // failure is not sent to analytics.
            val sense = apiService.getDevice(senseDeviceUUID)
            if (sense != null) {
                try {
                    sense.Link(awareDeviceUUID)
                    Log.d(LOG_TAG, "Successfully linked aware to sense.")
                    // The local link is recorded only after Link returns without an ExceptionLab.
                    updateLinkedDevice(senseDeviceUUID, awareDeviceUUID)
                    val message =
                        resources.getString(R.string.device_setting_information_success)
                    broadcastService.broadcastSettingsResult(1, message)
                    DeviceLinkedBus.getInstance()
                        .onLink(senseDeviceUUID, awareDeviceUUID)
                } catch (e: ExceptionLab) {
                    Log.e(LOG_TAG, "Failed to link aware to sense.", e)
                    val message =
                        resources.getString(R.string.device_setting_information_failure)
                    broadcastService.broadcastSettingsResult(0, message)
                }
            }
        }
    }

    override fun disableNightMode(deviceUUID: String) {
        Log.d(LOG_TAG, "disableNightMode of $deviceUUID")
        removeDeviceScheduledJobs(deviceUUID)
    }

    fun removeDeviceScheduledJobs(deviceUUID: String) {
        removeDeviceScheduledJobs(deviceUUID, false)
    }

    /**
     * Removes every daily job on the device, not only the night-mode ones. The stored brightness
     * and fan job IDs are used only to clear their columns. With reschedulingActiveJob true, the
     * device attributes are reset whatever the job times are. Without an active user, or when the
     * device is not found, a failure result is broadcast and nothing is removed.
     */
    fun removeDeviceScheduledJobs(deviceUUID: String, reschedulingActiveJob: Boolean) {
        Log.d(LOG_TAG,
            "removeDeviceScheduledJobs: ($deviceUUID), reschedulingActiveJob = $reschedulingActiveJob")
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
            return
        }

        // Starts true when rescheduling, so no job's time window is examined in that case.
        var hasAbortedJobRequiringReset: Boolean = reschedulingActiveJob

        val currentJobIdBrightness = getDeviceSingleValue(deviceUUID, "n_brightness_jobid")
        val currentJobIdFanSpeed = getDeviceSingleValue(deviceUUID, "n_fan_jobid")
        val deviceObject = apiService.getDevice(deviceUUID)

        if (deviceObject == null) {
            val message =
                resources.getString(R.string.device_setting_information_failure)
            broadcastService.broadcastSettingsResult(0, message)
            return
        }
        try {
            // Remove all existing jobs.
            val jobs = deviceObject.GetDeviceDailyJobs()
            // Two-digit hours and minutes, for example "18:28". The first hour digit is limited to
            // 0-2, so "29:00" still matches. It is compiled once, outside the loop.
            val timePattern = "^([0-2][0-9]):([0-5][0-9])$" // "18:28"
            val hhmm = Pattern.compile(timePattern)
            // Taken once so every job is compared against the same instant.
            val now = Date()

            for (job in jobs) {
                if (job.id == currentJobIdBrightness) {
                    deviceObject.RemoveDeviceJob(currentJobIdBrightness)
                    Log.d(LOG_TAG, "Successfully removed brightness job.")
                    updateDeviceBrightnessJobID(deviceUUID, "")
                } else if (job.id == currentJobIdFanSpeed) {
                    deviceObject.RemoveDeviceJob(currentJobIdFanSpeed)
                    Log.d(LOG_TAG, "Successfully removed fan speed job.")
                    updateDeviceFanSpeedJobID(deviceUUID, "")
                } else {
                    deviceObject.RemoveDeviceJob(job.id)
                }
                // Once one job covers the current time, later jobs skip the time check and its log
                // line. The flag can only go from false to true.
                if (!hasAbortedJobRequiringReset) {
                    // Determine if the job covers the current time.
                    hasAbortedJobRequiringReset =
                        hasAbortedJobRequiringReset
                            || DeviceUtils.isInNightModeScheduledTime(now,
                            job.daysOfWeek,
                            job.startTime,
                            job.endTime,
                            hhmm
                        )
                    Log.d(LOG_TAG,
                        ("removeDeviceScheduledJobs: job: " +
                            " startTime = " + job.startTime +
                            ", endTime = " + job.endTime +
                            ", daysOfWeek = " + job.daysOfWeek +
                            ", hasAbortedJobRequiringReset = " + hasAbortedJobRequiringReset
                        )
                    )
                }
            }

            // Runs only after all jobs are removed, so the defaults are written with no schedule
            // left to override them.
            if (hasAbortedJobRequiringReset) {
                resetDeviceAttrsOnAbortNightmode(deviceUUID)
            }
            val message =
                resources.getString(R.string.device_setting_information_success)
            broadcastService.broadcastSettingsResult(1, message)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to remove existing jobs.")
            val message =
                resources.getString(R.string.device_setting_information_failure)
            broadcastService.broadcastSettingsResult(0, message)
        }
    }

    /**
     * Sets brightness and fan speed back to their attribute default values. It returns silently on
     * a null or empty UUID or an unknown device. Every Throwable is logged and reported to
     * analytics, and no settings result is broadcast.
     */
    fun resetDeviceAttrsOnAbortNightmode(deviceUUID: String) {
        if (StringUtils.isNullOrEmpty(deviceUUID)) {
            return
        }

        Log.d(LOG_TAG, "resetDeviceAttrsOnAbortNightmode($deviceUUID)")
        val deviceObject = apiService.getDevice(deviceUUID) ?: return

        try {
            var deviceInfo: DeviceInfoData? = null
            val attrs: List<Attribute>? = deviceObject.GetAttributes()
            val resetAttrs =
                setOf(ATTRIBUTE_BRIGHTNESS, ATTRIBUTE_FAN_SPEED)

            attrs?.forEach { attr ->
                val name = attr.name
                if (resetAttrs.contains(name)) {
                    val value = attr.defaultValue

                    Log.d(LOG_TAG,
                        "resetDeviceAttrsOnAbortNightmode: attr name = $name, value = $value")

                    // GetInfo is fetched once, and only if a brightness or fan speed attribute is
                    // present.
                    if (null == deviceInfo) {
                        deviceInfo = deviceObject.GetInfo()
                    }

                    // Fan speed is left untouched on devices whose compatibility counts as aware.
                    // deviceInfo was assigned just above.
                    if (ATTRIBUTE_FAN_SPEED == name  // 'when' not applicable to this usage.
                        && DeviceUtils.isAware(DeviceUtils.getDeviceCompatibilityFromModel(
                            deviceInfo!!.getCompatibility()))) {
                        return@forEach
                    }

                    Log.d(LOG_TAG,
                        "resetDeviceAttrsOnAbortNightmode: reset device $name to $value")
                    // The local value changes only when the device accepted the new value.
                    // Brightness is stored as a level converted through the device compatibility,
                    // while fan speed is stored as the raw default.
                    if (setDeviceAttribute(deviceObject, name, value)) {
                        when (attr.name) {
                            ATTRIBUTE_BRIGHTNESS -> {
                                // The brightness column is not updated when GetInfo returned null.
                                deviceInfo?.let{
                                    val brightnessLevel = convertBrightnessToLevel(it.compatibility, value)
                                    Log.d(LOG_TAG,
                                            "resetDeviceAttrsOnAbortNightmode: reset DB brightness to $brightnessLevel" +
                                            ", orig brightness = ${attr.defaultValue}, compat = ${it.compatibility}")
                                    updateDeviceBrightness(deviceUUID, brightnessLevel)
                                }

                            }
                            ATTRIBUTE_FAN_SPEED -> {
                                Log.d(LOG_TAG,
                                    "resetDeviceAttrsOnAbortNightmode: reset DB fan_speed to ${attr.defaultValue}")

                                updateDeviceFanSpeed(deviceUUID, attr.defaultValue)
                            }
                            else -> Unit
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "resetDeviceAttrsOnAbortNightmode fail", t)
            analyticsService.error(t, "resetDeviceAttrsOnAbortNightmode fail")
        }
    }

    /**
     * An empty job ID marks that no brightness job is stored.
     */
    private fun updateDeviceBrightnessJobID(
        deviceUUID: String,
        brightnessJobID: String
    ) {
        Log.d(LOG_TAG,
            "Night: updateDeviceBrightnessJobID($deviceUUID, $brightnessJobID)")
        updateDeviceSingleValue(deviceUUID, "n_brightness_jobid", brightnessJobID)
    }

    /**
     * An empty job ID marks that no fan speed job is stored.
     */
    private fun updateDeviceFanSpeedJobID(
        deviceUUID: String,
        fanSpeedJobID: String
    ) {
        Log.d(LOG_TAG, "Night: updateDeviceFanSpeedJobID($deviceUUID, $fanSpeedJobID)")
        updateDeviceSingleValue(deviceUUID, "n_fan_jobid", fanSpeedJobID)
    }

}
