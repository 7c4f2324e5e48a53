package com.zalravex.blueairandroid.services

import android.content.res.Resources
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.UserDeviceRemovedBus
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.DeviceNotifThresh
import com.zalravex.blueairandroid.models.ScheduleAware
import com.zalravex.blueairandroid.models.ScheduleDevice
import com.zalravex.blueairandroid.models.ScheduleSense
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.SensorRangeUtils
import com.zalravex.blueairandroid.utilities.SensorRangeUtilsCommon
import com.zalravex.blueairandroid.utilities.StringUtils
import com.quarorix.liblabclient.domain.DailyJobConfig
import com.quarorix.liblabclient.domain.JobType
import com.quarorix.liblabclient.domain.NotificationThreshold
import com.quarorix.liblabclient.domain.NotificationsConfig
import com.quarorix.liblabclient.domain.NotificationsFlags
import com.quarorix.liblabclient.exception.core.ExceptionLab
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone
import java.util.regex.Pattern

class LiveIndoorService(
    private val resources: Resources,
    private val userService: UserService,
    private val apiService: ZalravexApiIndoorService,
    private val broadcastService: BroadcastService,
    private val analyticsService: AnalyticsService,
    private val appConfigService: AppConfigService
) : IndoorService() {

    override fun setChildLock(deviceUUID: String, childLockOn: Boolean) {
        Log.d(LOG_TAG, "setChildLock($deviceUUID, $childLockOn)")

        // Without an active user the device is never contacted, and the failure is reported with
        // code 0.
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
        } else {
            // The device expects the child lock as "1" or "0"
            val childLockValue = if (childLockOn) "1" else "0"

            val result = setDeviceAttribute(deviceUUID, ATTRIBUTE_CHILD_LOCK, childLockValue)
            if (result) {
                // The local state changes only after the device accepted the new value.
                updateDeviceChildLock(deviceUUID, childLockValue)
                broadcastService.broadcastSettingsResult(
                    1,
                    resources.getString(R.string.device_setting_information_success)
                )
            } else {
                // Handle failure response
                Log.e(LOG_TAG, "Failed to set the child lock for device.")
                broadcastService.broadcastSettingsResult(
                    0,
                    resources.getString(R.string.device_setting_information_failure)
                )
            }
        }
    }

    override fun removeDeviceForActiveUser(deviceUUID: String) {
        Log.d(LOG_TAG, "removeDeviceForActiveUser()")

        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastProgress(0, "Device not removed")
        } else {
            val owner = apiService.getOwner()

            if (owner == null) {
                broadcastService.broadcastProgress(0, "Device not removed")
            } else {
                try {
                    val device = apiService.getDevice(deviceUUID)
                    // Attributes are reset while the user still owns the device. If the device is
                    // not found, the reset is skipped but the release still goes ahead.
                    device?.ResetAttributes()
                    // Release comes before any local cleanup, so a failed release leaves local
                    // state untouched.
                    owner.Release(deviceUUID)

                    Log.d(LOG_TAG, "Success releasing device from user.")

                    removeDeviceLocal(deviceUUID)
                    removeFromDeviceOrderRemote(deviceUUID)

                    broadcastService
                        .broadcastProgress(
                            1,
                            R.string.device_removed_success
                        )
                    // Listeners hear about the removal only after the local and remote device
                    // lists are updated.
                    UserDeviceRemovedBus.getInstance().trigger(deviceUUID)
                } catch (e: ExceptionLab) {
                    // Only ExceptionLab is turned into a failure broadcast; other exceptions
                    // propagate to the caller.
                    Log.e(LOG_TAG, "Failed to release device from user.", e)
                    broadcastService.broadcastProgress(0, "Device not removed")
                }
            }
        }
    }

    override fun getDeviceNotificationThresholds(deviceUuid: String): List<DeviceNotifThresh> {
        val device = apiService.getDevice(deviceUuid)

        val notifConfig =
            device?.getNotificationsConfig()

        Log.d(
            LOG_TAG, "getDeviceNotificationThresholdsSync: flags = "
                    + (if (notifConfig != null) notifConfig.getNotificationsFlags() else null)
                    + ", thresh = "
                    + (if (notifConfig != null) notifConfig.getThreshold() else null)
        )

        // check for corrupt NotificationsFlags
        val notifFlags =
            if (notifConfig != null && notifConfig.getThreshold() != null)
                // Flags are only trusted together with a threshold list; without one, an empty
                // flag set pairs with an empty list.
                notifConfig.getNotificationsFlags()
            else
                NotificationsFlags()
        val notifList: List<NotificationThreshold> = if (notifConfig != null && notifConfig.getThreshold() != null)
            notifConfig.getThreshold()
        else
            ArrayList<NotificationThreshold>()

        // convert to local class
        val clientNotifList = DeviceNotifThresh.fromService(notifList)
        Log.d(LOG_TAG, "getDeviceNotificationThresholdsSync: clientNotifList = $clientNotifList")
        // if corrupt, set device notification thresholds to what is in notifList
        var fixCorruptData = false
        for (clientNotif in clientNotifList) {
            // A sensor missing from the flags counts as off.
            val flagBollean = notifFlags[clientNotif.sensorFlag]
            var flag = flagBollean ?: false
            // The flag must match whether the threshold holds a value; the first mismatch is
            // enough to rewrite everything.
            if (flag != clientNotif.hasValue()) {
                Log.d(
                    LOG_TAG, "getDeviceNotificationThresholdsSync: flag "
                            + notifFlags[clientNotif.sensorFlag]
                            + " does not match values "
                            + clientNotif
                )
                fixCorruptData = true
                break
            }
        }
        if (fixCorruptData) {
            Log.d(LOG_TAG, "getDeviceNotificationThresholdsSync: fix corrupt data")
            // The thresholds win: the flags are rebuilt from them. This is reached only when the
            // device and its threshold list were both found, because otherwise the list is empty
            // and the loop never runs.
            setDeviceNotificationThresholds(deviceUuid, clientNotifList)
        }

        return clientNotifList
    }

    private fun getNotificationValueForEvent(
        value: Int,
        minArray: DoubleArray,
        maxArray: DoubleArray
    ): String {
        // Rounds to the nearest whole number, so 12.5 becomes "13".
        return Math.round(SensorRangeUtils.getSeekbarValue(value, minArray, maxArray)).toString()
    }

    // Maps each sensor threshold to its notification event value
    private fun notificationEventHandling(
        deviceThresholds: List<DeviceNotifThresh>,
        doesDeviceRequireLearning: Boolean
    ): MutableMap<String, String> {
        val evtNotifsList = HashMap<String, String>()

        for (deviceThresh in deviceThresholds) {
            // Sensors not listed here add no entry.
            when (deviceThresh.sensor) {
                "pm" -> evtNotifsList.put(
                    deviceThresh.sensor,
                    if (deviceThresh.hasValue()) getNotificationValueForEvent(
                        deviceThresh.high.toInt(),
                        SensorRangeUtilsCommon.PM25_INDOOR_LOW,
                        SensorRangeUtilsCommon.PM25_INDOOR_HIGH
                    ) else ""
                )

                "voc" -> {
                    // The bottom of the VOC scale is used when the config asks for it or the
                    // device needs no learning.
                    evtNotifsList.put(
                        deviceThresh.sensor,
                        if (deviceThresh.hasValue()) getNotificationValueForEvent(
                            deviceThresh.high.toInt(),
                            SensorRangeUtilsCommon.getVocLow(appConfigService.shouldBottomScaleVoc() || !doesDeviceRequireLearning),
                            SensorRangeUtilsCommon.VOC_HIGH
                        ) else ""
                    )
                }

                "hum" -> {
                    // Humidity and temperature get separate "_low" and "_high" keys, and each key
                    // appears only when its bound is set.
                    if (deviceThresh.lowIsSet) {
                        evtNotifsList.put(
                            deviceThresh.sensor + "_low",
                            deviceThresh.low.toString()
                        )
                    }
                    if (deviceThresh.highIsSet) {
                        evtNotifsList.put(
                            deviceThresh.sensor + "_high",
                            deviceThresh.high.toString()
                        )
                    }
                }

                "tmp" -> {
                    if (deviceThresh.lowIsSet) {
                        evtNotifsList.put(
                            deviceThresh.sensor + "_low",
                            deviceThresh.low.toString()
                        )
                    }
                    if (deviceThresh.highIsSet) {
                        evtNotifsList.put(
                            deviceThresh.sensor + "_high",
                            deviceThresh.high.toString()
                        )
                    }
                }

                else -> {}
            }
        }

        return evtNotifsList
    }

    override fun setDeviceNotificationThresholds(
        deviceUuid: String,
        clientNotifList: List<DeviceNotifThresh>
    ) {
        val device = (apiService.getDevice(deviceUuid))

        Log.d(
            LOG_TAG,
            "setDeviceNotificationThresholdsSync: submit $clientNotifList"
        )

        val notifList =
            DeviceNotifThresh.toService(clientNotifList)

        val evtNotifsList = HashMap<String, String>()
        val notifFlags = NotificationsFlags()

        for (clientNotif in clientNotifList) {
            // Each flag mirrors whether its sensor has a value, which is the pairing the getter
            // checks for.
            notifFlags.put(clientNotif.sensorFlag, clientNotif.hasValue())
            evtNotifsList.put(
                clientNotif.sensor,
                if (clientNotif.hasValue()) clientNotif.high.toString() else ""
            )
        }

        Log.d(
            LOG_TAG,
            "setDeviceNotificationThresholdsSync: flags = $notifFlags, thresh = $notifList"
        )

        val notifConfig = NotificationsConfig()
        notifConfig.setNotificationsFlags(notifFlags)
        notifConfig.setThreshold(notifList)
        // Throws NullPointerException when getDevice finds no device for this UUID.
        device!!.setNotificationsConfig(notifConfig)
    }

    override fun setDeviceBrightness(
        deviceUUID: String,
        brightnessLevel: Int,
        deviceType: String
    ) {
        Log.d(
            LOG_TAG,
            "setDeviceBrightness($deviceUUID, $brightnessLevel, $deviceType)"
        )
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
        } else {
            // convert the level to a value appropriate for this device
            val brightness = convertLevelToBrightness(brightnessLevel, deviceType)

            val brightnessStringValue = brightness.toString()

            val result =
                setDeviceAttribute(deviceUUID, ATTRIBUTE_BRIGHTNESS, brightnessStringValue)

            if (result) {
                // The local copy keeps the level, not the converted value. For example, an Aware
                // level 2 is sent as 50 but stored as "2".
                updateDeviceBrightness(deviceUUID, brightnessLevel.toString())
                broadcastService.broadcastSettingsResult(
                    1,
                    resources.getString(R.string.device_setting_information_success)
                )
            } else {
                // Handle failure response
                Log.e(LOG_TAG, "Failed to set the brightness for the device.")
                broadcastService.broadcastSettingsResult(
                    0,
                    resources.getString(R.string.device_setting_information_failure)
                )
            }
        }
    }

    // Aware devices take the brightness in steps of 25 per level, capped at 100
    private fun convertLevelToBrightness(brightnessLevel: Int, deviceType: String): Int {
        var brightness = brightnessLevel
        if (DeviceUtils.getDeviceCompatibilityFromModel(deviceType) == 1) {
            // Level 3 gives 75, and level 5 gives 125, which is capped at 100. Negative levels are
            // not clamped.
            brightness = Math.min(brightnessLevel * 25.0, 100.0).toInt()

            Log.d(
                LOG_TAG,
                "Convert aware brightness level:" + brightnessLevel + " to brightness " + brightness
            )
        }
        return brightness
    }

    override fun getIndoorThresholdsArrayId(column: String): Int {
        return SensorRangeUtils.getIndoorThresholdsArrayId(
            column,
            appConfigService.shouldBottomScaleVoc()
        )
    }


    /*
       Returns true if one of the device's daily jobs is scheduled for the current time.
    */
    fun hasActiveScheduledJobs(deviceUUID: String): Boolean {
        Log.d(LOG_TAG, "hasActiveScheduledJobs($deviceUUID)")

        // A null or empty UUID returns false without calling the API.
        if (StringUtils.isNullOrEmpty(deviceUUID)) {
            return false
        }

        val device = apiService.getDevice(deviceUUID)
            ?: run {
                analyticsService.log(
                    5, LOG_TAG,
                    "createZalravexDevice() returned null-device in hasActiveScheduledJobs()"
                )
                // An unknown device is logged and treated as having no active job.
                return false
            }

        val jobs = device.GetDeviceDailyJobs()
            ?: return false

        if (jobs.isNotEmpty()) {
            // Accepts HH:mm with hours 00-29; any tighter range check is left to
            // isInNightModeScheduledTime. It is compiled once and reused for every job.
            val timeMatcher = Pattern.compile("^([0-2][0-9]):([0-5][0-9])$")
            // One timestamp is used so every job is judged against the same instant.
            val currentTime = Date()
            for (dailyJob in jobs) {
                val daysOfWeek = dailyJob.daysOfWeek
                val startTime = dailyJob.startTime
                val endTime = dailyJob.endTime

                if (DeviceUtils.isInNightModeScheduledTime(
                        currentTime, daysOfWeek, startTime, endTime, timeMatcher
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    private fun createAnInstructionlessDailyJob(
        deviceUUID: String,
        resume: Boolean
    ): DailyJobConfig {
        val apiJob = DailyJobConfig()

        apiJob.id = ""

        // Falls back to user ID 0 when nobody is logged in.
        apiJob.userId =
            if (PreferenceHelper.isLoggedIn()) PreferenceHelper.getUserID() else 0

        apiJob.uuid = deviceUUID
        apiJob.canOverlap = true
        // A job built without resume starts paused.
        apiJob.paused = !resume
        apiJob.jobType = JobType.SIMPLE_DAILY


        val tz = TimeZone.getDefault()
        // Records the phone's default time zone as it is at build time.
        apiJob.timeZone = tz.getID()

        // Start with empty days and instructions.
        apiJob.daysOfWeek = HashSet()
        // Starts as empty mutable maps so the schedule builders can add attrName and attrValue.
        // End instructions stay empty.
        apiJob.instructions = HashMap()
        apiJob.doOnEndInstructions = HashMap()
        return apiJob
    }

    private fun appendScheduleToDailyJob(apiJob: DailyJobConfig, schedule: ScheduleDevice) {
        // Each call overwrites the times, while days accumulate in the set, so a repeated day is
        // stored once.
        apiJob.startTime = schedule.getStartTime()
        apiJob.endTime = schedule.getEndTime()

        val activeDays = schedule.getActiveDays()

        val sparseArrayLength = activeDays.size()
        // Walks positions 0 to size-1, reading each entry by its index.
        for (daysArrayIndex in 0..<sparseArrayLength) {
            if (activeDays[daysArrayIndex]) {
                // The job expects days counted from Sunday.
                apiJob.daysOfWeek.add(ScheduleDevice.convertDayIndexToSundayStart(daysArrayIndex))
            }
        }
    }

    private fun createAwareSchedule(
        deviceUUID: String,
        scheduleAware: ScheduleAware,
        resume: Boolean
    ): List<DailyJobConfig> {
        val apiJobs: MutableList<DailyJobConfig> = ArrayList()

        /* Brightness Updates */

        val apiJobBrightness = createAnInstructionlessDailyJob(deviceUUID, resume)
        appendScheduleToDailyJob(apiJobBrightness, scheduleAware)
        apiJobBrightness.instructions["attrName"] = ATTRIBUTE_BRIGHTNESS
        // Aware levels go through the same scaling as setDeviceBrightness, whereas the Sense
        // schedule sends its level unscaled.
        apiJobBrightness.instructions["attrValue"] = convertLevelToBrightness(
            scheduleAware.getBrightnessLevelActive(),
            DeviceUtils.getDeviceCompatibilityForBackend(1)
        ).toString()
        apiJobs.add(apiJobBrightness)

        return apiJobs
    }

    private fun createSenseSchedule(
        deviceUUID: String,
        scheduleSense: ScheduleSense,
        resume: Boolean
    ): List<DailyJobConfig> {
        val apiJobs: MutableList<DailyJobConfig> = ArrayList()

        /* Brightness Updates */

        val apiJobBrightness = createAnInstructionlessDailyJob(deviceUUID, resume)
        appendScheduleToDailyJob(apiJobBrightness, scheduleSense)
        apiJobBrightness.instructions["attrName"] = ATTRIBUTE_BRIGHTNESS
        // The raw level is sent with no conversion.
        apiJobBrightness.instructions["attrValue"] =
            scheduleSense.getBrightnessLevelActive().toString()
        apiJobs.add(apiJobBrightness)

        /* Fan Speed Updates */
        val apiJob = createAnInstructionlessDailyJob(deviceUUID, resume)
        appendScheduleToDailyJob(apiJob, scheduleSense)
        apiJob.instructions["attrName"] = ATTRIBUTE_FAN_SPEED
        apiJob.instructions["attrValue"] = scheduleSense.getFanLevelActive().toString()
        apiJobs.add(apiJob)

        return apiJobs
    }

    companion object {
        val LOG_TAG: String = LiveIndoorService::class.java.simpleName

        /**
         * Must be assigned before any setter or schedule builder reads it, because reading an
         * unassigned lateinit throws UninitializedPropertyAccessException.
         */
        private lateinit var ATTRIBUTE_FAN_SPEED: String
        private lateinit var ATTRIBUTE_BRIGHTNESS: String
        private lateinit var ATTRIBUTE_CHILD_LOCK: String
    }
}
