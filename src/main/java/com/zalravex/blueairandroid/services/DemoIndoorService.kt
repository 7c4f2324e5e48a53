/*
 * Stands in for the live indoor service. It lets the app run against device state kept on the
 * device instead of a server. Fetch, add and remove calls do nothing or return null, false or
 * fixed values. Calls that change a setting write it through the update helpers in this class, so
 * screens reading that state see the change. Linking and unlinking also post an event on
 * DeviceLinkedBus after the state is written.
 */
package com.zalravex.blueairandroid.services

import android.content.ContentResolver
import android.os.Bundle

import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.device.DeviceInformation
import com.zalravex.blueairandroid.event_busses.DeviceLinkedBus
import com.zalravex.blueairandroid.models.DeviceInfo
import com.zalravex.blueairandroid.models.DeviceNotifThresh
import com.zalravex.blueairandroid.models.ScheduleAware
import com.zalravex.blueairandroid.models.ScheduleSense
import com.zalravex.blueairandroid.utilities.Log
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.domain.DeviceStatus

/**
 * The content resolver is only passed on to IndoorService.
 */
class DemoIndoorService(contentResolver: ContentResolver) : IndoorService(contentResolver) {
    /**
     * No device info is loaded, so callers always get null here.
     */
    override fun fetchDeviceInfo(deviceUUID: String): Bundle? {
        return null
    }


    override fun fetchFilterUsage(deviceUUID: String) {
    }

    override fun fetchInitUsagePeriod(deviceUUID: String) {
    }


    override fun fetchFanSpeed(deviceUUID: String) {
    }

    override fun fetchDeviceMode(deviceUUID: String) {
    }

    override fun fetchDeviceSensorDataLatest(deviceUUID: String) {
    }

    override fun setDeviceInfoAttributes(deviceUUID: String, attrs: Map<String, String>) {
    }

    override fun setDeviceOrder(deviceOrder: Map<String, Int>) {
    }

    override fun getVerifiedDeviceInfoData(deviceInformation: DeviceInformation): DeviceInfoData? {
        return null
    }

    override fun addDeviceRemote(deviceUUid: String) {
    }

    override fun addDeviceLocal(deviceInfoData: DeviceInfoData) {
    }

    override fun initNewDevice(deviceInfoData: DeviceInfoData) {
    }

    override fun setDeviceInfo(deviceInfo: DeviceInfo) {
    }

    override fun setFilterType(uuid: String, filter: String) {
    }

    override fun fetchDeviceSettingsLatest(deviceUUID: String) {
    }

    override fun getNightSettings(deviceUUID: String) {
    }

    override fun getDeviceDataFromLast(deviceUUID: String) {
    }

    /**
     * Reports success without loading any device list.
     */
    override fun getDeviceListForActiveUser(): Boolean = true

    override fun updateDeviceStatusLocal(deviceUUID: String, deviceStatus: DeviceStatus) {
    }

    override fun setDeviceMode(deviceUUID: String, mode: String) {
        updateDeviceMode(deviceUUID, mode)
    }

    /**
     * Any fan speed change also forces manual mode, written after the speed.
     */
    override fun setFanSpeed(deviceUUID: String, fanSpeed: String) {
        updateDeviceFanSpeed(deviceUUID, fanSpeed)
        updateDeviceMode(deviceUUID, MODE_MANUAL)
    }

    /**
     * Only the UUID is logged. A null deviceUUID returns without any change, and awareDeviceUUID
     * is only logged. The link is cleared and the mode set to manual before the bus is told, so
     * listeners read the updated state.
     */
    override fun unlinkAwareFromDevice(deviceUUID: String?, awareDeviceUUID: String?) {
        Log.d(LOG_TAG, "unlinkAwareFromDevice($deviceUUID, $awareDeviceUUID)")

        if(deviceUUID == null) return

        updateLinkedDevice(deviceUUID, null)
        updateDeviceMode(deviceUUID, MODE_MANUAL)
        DeviceLinkedBus.getInstance().onUnLink(deviceUUID)
    }

    /**
     * The aware UUID is stored as the linked device of the sense device before the link event is
     * posted.
     */
    override fun linkAwareToSense(senseDeviceUUID: String, awareDeviceUUID: String) {
        Log.d(LOG_TAG, "linkAwareToSense($senseDeviceUUID, $awareDeviceUUID)")

        updateLinkedDevice(senseDeviceUUID, awareDeviceUUID)
        DeviceLinkedBus.getInstance().onLink(senseDeviceUUID, awareDeviceUUID)
    }

    /**
     * Only the night mode flag is cleared; stored schedule values stay as they were.
     */
    override fun disableNightMode(deviceUUID: String) {
        updateDeviceNightModeState(deviceUUID, false)
    }

    override fun setChildLock(deviceUUID: String, childLockOn: Boolean) {
        Log.d(LOG_TAG, "setChildLock($deviceUUID, $childLockOn)")
        // The lock is stored as the string "1" when on and "0" when off.
        updateDeviceChildLock(deviceUUID, if (childLockOn) "1" else "0")
    }

    override fun removeDeviceForActiveUser(deviceUUID: String) {
    }

    /**
     * Ignores the UUID and builds a new list on each call, so a caller may change it freely. It
     * holds three entries: PM2.5 with minimum 60, VOC with minimum 310, and humidity with range 25
     * to 65.
     */
    override fun getDeviceNotificationThresholds(deviceUuid: String): MutableList<DeviceNotifThresh> {
        val notifList = arrayListOf<DeviceNotifThresh>()
        notifList.add(DeviceNotifThresh.minVal(DeviceNotifThresh.SENSOR_PM25, 60))
        notifList.add(DeviceNotifThresh.minVal(DeviceNotifThresh.SENSOR_VOC, 310))
        notifList.add(DeviceNotifThresh.minMaxVal(DeviceNotifThresh.SENSOR_HUM, 25, 65))
        return notifList
    }

    /**
     * Nothing is stored, so a later read still returns the fixed list.
     */
    override fun setDeviceNotificationThresholds(deviceUuid: String, clientNotifList: List<DeviceNotifThresh>) {
    }

    /**
     * deviceType is only logged, and the level is stored as its decimal text, for example 3
     * becomes "3".
     */
    override fun setDeviceBrightness(deviceUUID: String, brightnessLevel: Int, deviceType: String) {
        Log.d(LOG_TAG, "setDeviceBrightness($deviceUUID, $brightnessLevel, $deviceType)")
        updateDeviceBrightness(deviceUUID, brightnessLevel.toString())
    }

    /**
     * Each schedule field is written under its own key, and the night mode flag comes last.
     * Passing active as false stores the schedule but leaves night mode off.
     */
    override fun addAwareScheduledJob(deviceUUID: String, scheduleAware: ScheduleAware, active: Boolean) {
        updateDeviceSingleValue(deviceUUID, "n_days_of_the_week", scheduleAware.activeDaysString)
        updateDeviceSingleValue(deviceUUID, "n_start_time", scheduleAware.startTime)
        updateDeviceSingleValue(deviceUUID, "n_end_time", scheduleAware.endTime)
        updateDeviceSingleValue(deviceUUID, "n_led_brightness", scheduleAware.brightnessLevelActive.toString())
        updateDeviceNightModeState(deviceUUID, active)
    }

    /**
     * Writes the same keys as the aware schedule and adds the active fan level under n_fan_speed.
     */
    override fun addSenseScheduledJob(deviceUUID: String, scheduleSense: ScheduleSense, active: Boolean) {
        updateDeviceSingleValue(deviceUUID, "n_days_of_the_week", scheduleSense.activeDaysString)
        updateDeviceSingleValue(deviceUUID, "n_start_time", scheduleSense.startTime)
        updateDeviceSingleValue(deviceUUID, "n_end_time", scheduleSense.endTime)
        updateDeviceSingleValue(deviceUUID, "n_led_brightness", scheduleSense.brightnessLevelActive.toString())
        updateDeviceSingleValue(deviceUUID, "n_fan_speed", scheduleSense.fanLevelActive.toString())
        updateDeviceNightModeState(deviceUUID, active)
    }

    override fun getVerifiedDeviceInfo(deviceInformation: DeviceInformation): DeviceInformation? {
        return null
    }

    /**
     * Always reports that the device is not yet associated.
     */
    override fun deviceAlreadyAssociatedWithUser(deviceUUID: String): Boolean {
        return false
    }

    companion object {
        /**
         * The simple class name is worked out on first use and then reused.
         */
        private val LOG_TAG by lazy { DemoIndoorService::class.java.simpleName }
    }

    /**
     * The column is ignored, and the same indoor VOC threshold array is returned for each one.
     */
    override fun getIndoorThresholdsArrayId(column: String): Int {
        return R.array.voc_gauge_threshold_indoor
    }
}
