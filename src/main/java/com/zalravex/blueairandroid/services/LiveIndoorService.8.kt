package com.zalravex.blueairandroid.services

import android.content.res.Resources
import android.database.Cursor
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.device.DeviceInformation
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.ScheduleAware
import com.zalravex.blueairandroid.models.ScheduleSense
import com.zalravex.blueairandroid.utilities.Log
import com.quarorix.liblabclient.domain.DeviceIdentifiers
import com.quarorix.liblabclient.exception.core.ExceptionLab

class LiveIndoorService(
    private val resources: Resources,
    private val userService: UserService,
    private val apiService: ZalravexApiIndoorService,
    private val broadcastService: BroadcastService
) : IndoorService() {

    companion object {
        private val LOG_TAG by lazy { LiveIndoorService::class.java.simpleName }
    }

    override fun addAwareScheduledJob(deviceUUID: String, scheduleAware: ScheduleAware, active: Boolean) {
        Log.d(LOG_TAG, "Night: addAwareScheduledJob($deviceUUID)")
        // Nothing is changed when there is no active user.
        if (!userService.expectActiveUserCheck()) return

        // Existing jobs are cleared before new ones are created, so that GetDeviceDailyJobs later
        // lists only this schedule's jobs.
        if (hasActiveScheduledJobs(deviceUUID)) {
            Log.d(LOG_TAG, "addAwareScheduledJobSync: hasActiveScheduledJobs!")
            removeDeviceScheduledJobs(deviceUUID, true)
        }

        val deviceDailyJobConfigList = createAwareSchedule(deviceUUID, scheduleAware, active)
        // An Aware schedule is one composite job. Any other count aborts before anything is
        // scheduled or stored, though existing jobs may already be removed.
        if (deviceDailyJobConfigList.size != 1) {
            Log.e(LOG_TAG, "Night: Incorrect number of jobs for the Aware device.")
            return
        }

        if (active) {
            if (!scheduleAware.anyWeekdaySet()) {
                updateDeviceNightModeState(deviceUUID, false)
                Log.d(LOG_TAG, "Night: no week days were set so set night mode off")
                // The generic failure result (0) is followed by a second result (2) carrying the
                // no-weekdays message.
                broadcastService.broadcastSettingsResult(0, resources.getString(R.string.device_setting_information_failure))
                broadcastService.broadcastSettingsResult(2, resources.getString(R.string.no_weekdays_set))
            } else {
                // An unknown device ends the call silently, with no result broadcast and no stored
                // values.
                val apiDevice = apiService.getDevice(deviceUUID) ?: return
                try {
                    apiDevice.CompositeScheduleJob(deviceDailyJobConfigList[0])
                    val jobs = apiDevice.GetDeviceDailyJobs()
                    // The backend count must equal the local config count. The earlier removal of
                    // existing jobs is what lets this check mean "all new jobs were accepted".
                    if (jobs.size != deviceDailyJobConfigList.size) { // can't set scheduled jobs
                        updateDeviceNightModeState(deviceUUID, false)
                        Log.w(LOG_TAG, "Night: Try to set jobs but failed, mismatch between the local and backend jobs.")
                        broadcastService.broadcastSettingsResult(0, resources.getString(R.string.device_setting_information_failure))
                        return
                    }
                    updateDeviceBrightnessJobID(deviceUUID, jobs[0].id)
                    updateDeviceNightModeState(deviceUUID, active)
                    broadcastService.broadcastSettingsResult(1, resources.getString(R.string.device_setting_information_success))
                } catch (e: ExceptionLab) {
                    updateDeviceNightModeState(deviceUUID, false)
                    Log.e(LOG_TAG, "Night: Failed to schedule job for device.", e)
                    broadcastService.broadcastSettingsResult(0, resources.getString(R.string.device_setting_information_failure))
                }
            }
        }
        // The schedule values are stored even when inactive, when no weekday is set, or after a
        // scheduling exception. The earlier returns (wrong config count, unknown device, count
        // mismatch) skip this.
        updateDeviceSingleValue(deviceUUID, "n_days_of_the_week", scheduleAware.getActiveDaysString())
        updateDeviceSingleValue(deviceUUID, "n_start_time", scheduleAware.getStartTime())
        updateDeviceSingleValue(deviceUUID, "n_end_time", scheduleAware.getEndTime())
        updateDeviceSingleValue(deviceUUID, "n_led_brightness", scheduleAware.getBrightnessLevelActive().toString())
    }

    override fun addSenseScheduledJob(deviceUUID: String, scheduleSense: ScheduleSense, active: Boolean) {
        Log.d(LOG_TAG, "Night: addSenseScheduledJob($deviceUUID)")
        if (!userService.expectActiveUserCheck()) return

        if (hasActiveScheduledJobs(deviceUUID)) {
            Log.d(LOG_TAG, "addSenseScheduledJobSync: hasActiveScheduledJobs!")
            removeDeviceScheduledJobs(deviceUUID, true)
        }

        val deviceDailyJobConfigList = createSenseSchedule(deviceUUID, scheduleSense, active)
        // A Sense schedule needs two configs. The first is sent as a composite job and the second
        // as a plain daily job.
        if (deviceDailyJobConfigList.size != 2) {
            Log.e(LOG_TAG, "Night: Incorrect number of jobs for the Sense device.")
            return
        }

        if (active) {
            if (!scheduleSense.anyWeekdaySet()) {
                updateDeviceNightModeState(deviceUUID, false)
                Log.d(LOG_TAG, "Night: no week days were set so set night mode off")
                broadcastService.broadcastSettingsResult(0, resources.getString(R.string.device_setting_information_failure))
                broadcastService.broadcastSettingsResult(2, resources.getString(R.string.no_weekdays_set))
            } else {
                val apiDevice = apiService.getDevice(deviceUUID) ?: return
                try {
                    apiDevice.CompositeScheduleJob(deviceDailyJobConfigList[0])
                    apiDevice.ScheduleDeviceDailyJob(deviceDailyJobConfigList[1])
                    val jobs = apiDevice.GetDeviceDailyJobs()
                    if (jobs.size != deviceDailyJobConfigList.size) { // can't set scheduled jobs
                        updateDeviceNightModeState(deviceUUID, false)
                        Log.w(LOG_TAG, "Night: Try to set jobs but failed, mismatch between the local and backend jobs.")
                        broadcastService.broadcastSettingsResult(0, resources.getString(R.string.device_setting_information_failure))
                        return
                    }
                    // Job ids are taken by position, which assumes the backend lists jobs in the
                    // order they were scheduled. Index 0 is brightness and index 1 is fan speed.
                    updateDeviceBrightnessJobID(deviceUUID, jobs[0].id)
                    updateDeviceFanSpeedJobID(deviceUUID, jobs[1].id)
                    updateDeviceNightModeState(deviceUUID, active)
                    broadcastService.broadcastSettingsResult(1, resources.getString(R.string.device_setting_information_success))
                } catch (e: ExceptionLab) {
                    updateDeviceNightModeState(deviceUUID, false)
                    Log.e(LOG_TAG, "Night: Failed to schedule job for device.", e)
                    broadcastService.broadcastSettingsResult(0, resources.getString(R.string.device_setting_information_failure))
                }
            }
        }
        updateDeviceSingleValue(deviceUUID, "n_days_of_the_week", scheduleSense.getActiveDaysString())
        updateDeviceSingleValue(deviceUUID, "n_start_time", scheduleSense.getStartTime())
        updateDeviceSingleValue(deviceUUID, "n_end_time", scheduleSense.getEndTime())
        updateDeviceSingleValue(deviceUUID, "n_led_brightness", scheduleSense.getBrightnessLevelActive().toString())
        updateDeviceSingleValue(deviceUUID, "n_fan_speed", scheduleSense.getFanLevelActive().toString())
    }

    /**
     * The result is null on any failure, including a device the API does not return, because the
     * resulting null-assertion exception is caught too. On success the same object is returned,
     * with its id replaced when the backend reports a different uuid.
     */
    override fun getVerifiedDeviceInfo(deviceInformation: DeviceInformation): DeviceInformation? {
        try {
            val deviceUuid = deviceInformation.id
            val device = apiService.getDevice(deviceUuid)!!
            val verified = device.repairIdentifiers(DeviceIdentifiers(deviceUuid, deviceInformation.macAddress))
            if (deviceUuid != verified.uuid) {
                Log.d(LOG_TAG, "switch device's incorrect uuid ${deviceUuid} with verified uuid ${verified.uuid}")
                deviceInformation.id = verified.uuid
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "verifyDeviceUuid failed", e)
            return null
        }
        return deviceInformation
    }

    override fun deviceAlreadyAssociatedWithUser(deviceUUID: String): Boolean {
        // The user key is turned into a string because selection arguments are strings.
        val cursor: Cursor? = contentResolver.query(
            ZalravexContract.DeviceEntry.getContentUri(), null,
            "uuid=? and user_id=?", arrayOf(deviceUUID, "" + PreferenceHelper.getUserDbKey()), null)
        // A null cursor counts as "not associated". `use` closes the cursor after counting.
        return cursor?.let { c ->
            c.use { it.count > 0 }
        } ?: false
    }

    /**
     * Reads and writes of lastAttempt are synchronized on this instance, so retry from one thread
     * is seen by readers on another.
     */
    data class DeviceStatusQuery(private var lastAttempt: Long, val expire: Long) {
        @get:Synchronized
        val lastAttemptTimestamp: Long
            get() = lastAttempt

        @Synchronized
        fun retry(timestamp: Long) {
            lastAttempt = timestamp
        }
    }
}
