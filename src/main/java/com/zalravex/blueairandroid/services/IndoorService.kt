package com.zalravex.blueairandroid.services

import android.content.ContentResolver
import android.content.ContentValues
import android.os.Bundle

import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.device.DeviceInformation
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.DeviceAutoModeUpdatedBus
import com.zalravex.blueairandroid.event_busses.DeviceFanSpeedUpdatedBus
import com.zalravex.blueairandroid.models.DeviceInfo
import com.zalravex.blueairandroid.models.DeviceNotifThresh
import com.zalravex.blueairandroid.models.ScheduleAware
import com.zalravex.blueairandroid.models.ScheduleSense
import com.zalravex.blueairandroid.utilities.CursorUtils
import com.zalravex.blueairandroid.utilities.Log
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.domain.DeviceStatus

import java.util.Date

import kotlin.io.use
import kotlin.jvm.JvmField

import rx.Completable
import rx.Single

/**
 * Subclasses supply the device calls. This base class reads and writes the local device table
 * through the content resolver and wraps each blocking call in an Rx type.
 */
abstract class IndoorService(protected val contentResolver: ContentResolver) {

    companion object {

        private val LOG_TAG: String by lazy { IndoorService::class.java.simpleName }

        /**
         * These keys are public mutable static fields for Java callers. Any code can reassign one,
         * and every later reader sees the new value.
         */
        @JvmField var DEVICE_INFO_NAME = "name"
        @JvmField var DEVICE_INFO_SERIAL = "serial"
        @JvmField var DEVICE_INFO_FILTER = "filterType"
        @JvmField var DEVICE_INFO_PURCHASE_DATE = "purchaseDate"
        @JvmField var DEVICE_INFO_DEALER_NAME = "dealerName"
        @JvmField var DEVICE_INFO_DEALER_COUNTRY = "dealerCountry"
        @JvmField var DEVICE_FAN_USAGE = "fan_usage"
        @JvmField var DEVICE_INFO_FILTER_TRIGGER = "auto_mode_dependency"
        /**
         * A compile-time constant, so its value is copied into each caller. Unlike the keys above,
         * it cannot be reassigned at runtime.
         */
        const val DEVICE_INIT_USAGE_PERIOD = "init_usage_period"

        @JvmField var MODE_AUTO = "auto"
        @JvmField var MODE_MANUAL = "manual"
    }

    /**
     * Returns the list of stored devices.
     */
    val deviceUUIDs: List<String>
        get() {
            Log.d(LOG_TAG, "getDeviceUUIDs")
            val deviceUUIDs = ArrayList<String>()
            val projection = arrayOf("uuid")
            // A null cursor from the resolver yields an empty list rather than an error. Rows come
            // back sorted by display_order, lowest first.
            contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), projection, null, null, "display_order ASC")?.use { cursor ->
                while (cursor.moveToNext()) {
                    val deviceUUID = CursorUtils.getString("uuid", cursor)
                    Log.d(LOG_TAG, "deviceUUID: $deviceUUID")
                    deviceUUIDs.add(deviceUUID)
                }
            }

            return deviceUUIDs
        }

    /**
     * A device requires learning unless a stored AIM serial number is found for it.
     */
    fun doesDeviceRequireLearning(uuid: String): Boolean {
        Log.d(LOG_TAG, "does device require learning")
        val projection = arrayOf<String>("uuid", "aim_serial_number")
        val selection = "uuid =?"
        val selectionArgs = arrayOf<String>(uuid)
        // Starts as true, so any device without a row with a non-empty serial counts as needing
        // learning.
        var doesDeviceRequireLearning = true

        contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), projection, selection, selectionArgs, "display_order ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                val aimSerialNumber = CursorUtils.getString("aim_serial_number", cursor)
                Log.d(LOG_TAG, "aimSerialNumber: $aimSerialNumber")
                if (!aimSerialNumber.isEmpty()) {
                    doesDeviceRequireLearning = false
                }
            }
            // Because use is inline, this return leaves the whole function while use still closes
            // the cursor. With several matching rows, any one non-empty serial is enough to skip
            // learning.
            return doesDeviceRequireLearning
        }

        // Reached only when the query returns no cursor at all. A cursor with no matching rows
        // returns true from the line above.
        return true
    }

    /**
     * Returns the device information (Name, Serial number, Filter type, etc.).
     *
     * @param deviceUUID The device UUID.
     * @return A Bundle containing the device static info.
     */
    abstract fun fetchDeviceInfo(deviceUUID: String): Bundle?

    fun fetchDeviceInfoAsync(deviceUUID: String): Single<Bundle> {
        // The fetch runs only on subscription, on the subscribing thread unless a scheduler is
        // applied. An exception thrown by fetchDeviceInfo arrives as onError.
        return Single.fromCallable { fetchDeviceInfo(deviceUUID) }
    }

    /**
     * Fetches the filter usage
     *
     * @param deviceUUID The device UUID.
     */
    abstract fun fetchFilterUsage(deviceUUID: String)

    fun fetchFilterUsageAsync(deviceUUID: String): Completable {
        // Whatever the blocking call returns is dropped, and only completion or an error reaches
        // the subscriber. The other Completable wrappers below work the same way.
        return Completable.fromCallable { fetchFilterUsage(deviceUUID) }
    }

    /**
     * Fetches the initial usage period
     *
     * @param deviceUUID The device UUID.
     */
    abstract fun fetchInitUsagePeriod(deviceUUID: String)

    fun fetchInitUsagePeriodAsync(deviceUUID: String): Completable {
        return Completable.fromCallable { fetchInitUsagePeriod(deviceUUID) }
    }

    /**
     * Fetches the fan speed
     *
     * @param deviceUUID The device UUID.
     */
    abstract fun fetchFanSpeed(deviceUUID: String)

    fun fetchFanSpeedAsync(deviceUUID: String): Completable {
        return Completable.fromCallable { fetchFanSpeed(deviceUUID) }
    }

    /**
     * Fetches the device mode (auto or manual).
     *
     * @param deviceUUID The device UUID.
     */
    abstract fun fetchDeviceMode(deviceUUID: String)
    fun fetchDeviceModeAsync(deviceUUID: String): Completable {
        return Completable.fromCallable { fetchDeviceMode(deviceUUID) }
    }

    /**
     * Fetches the device latest sensor data
     *
     * @param deviceUUID The device UUID.
     */
    abstract fun fetchDeviceSensorDataLatest(deviceUUID: String)
    fun fetchDeviceSensorDataLatestAsync(deviceUUID: String): Completable {
        return Completable.fromCallable { fetchDeviceSensorDataLatest(deviceUUID) }
    }

    /**
     * Set device name, filter type one at a time
     *
     * @param deviceUUID The device UUID.
     */
    abstract fun setDeviceInfoAttributes(deviceUUID: String, attrs: Map<String, String>)

    fun setDeviceInfoAttributesAsync(deviceUUID: String, attrs: Map<String, String>): Completable {
        return Completable.fromCallable { setDeviceInfoAttributes(deviceUUID, attrs) }
    }

    /**
     * Sets the device order to the indicated in the Map
     *
     * @param deviceOrder A Map containing all the device UUID (key) ids and the desired order (value)
     */
    abstract fun setDeviceOrder(deviceOrder: Map<String, Int>)

    fun setDeviceOrderAsync(deviceOrder: Map<String, Int>): Completable {
        return Completable.fromCallable { setDeviceOrder(deviceOrder) }
    }

    /**
     * Update any given column for a device.
     * @param deviceUUID The device UUID.
     * @param column Column to update
     * @param value Value of the column
     */
    protected fun updateDeviceSingleValue(deviceUUID: String, column: String, value: String?) {
        Log.d(LOG_TAG, "updateDeviceSingleValue " + column)
        // Stored in whole seconds, not milliseconds. For example, 1700000000123 ms becomes
        // 1700000000.
        val now = Date().time / 1000

        val updateValues = ContentValues()
        // Every single-column update also refreshes last_sync_date, so one row change carries both
        // values.
        updateValues.put("last_sync_date", now)
        // A null value writes SQL NULL into the column, which is how updateLinkedDevice clears a
        // link.
        updateValues.put(column, value)

        val nRowsUpdated = contentResolver.update(
            ZalravexContract.DeviceEntry.getContentUri(),
            updateValues,
            "uuid=?",
            arrayOf(deviceUUID)
        )

        // A miss is only logged, never thrown, so callers and the async wrappers cannot tell that
        // nothing was written.
        if (nRowsUpdated == 0) {
            Log.e(
                LOG_TAG,
                "Device with UUID=$deviceUUID could not be updated."
            )
        }
    }

    fun setDeviceInfoAsync(deviceInfo: DeviceInfo): Completable {
        return Completable.fromCallable { setDeviceInfo(deviceInfo) }
    }

    /**
     * Sets the device information
     *
     * @param deviceInfo Object with user modifiable data.
     */
    abstract fun setDeviceInfo(deviceInfo: DeviceInfo)
    fun setFilterTypeAsync(uuid: String, filter: String): Completable {
        return Completable.fromCallable { setFilterType(uuid, filter) }
    }

    abstract fun setFilterType(uuid: String, filter: String)

    /**
     * Returns the device compatibility derived from the stored compatibility value
     *
     * @param deviceUUID The device UUID.
     * @return The device compatibility, 0 if the device is not found
     */
    fun getDeviceCompatibilityFromUuidAsync(deviceUUID: String): Single<Int> {
        // This runs the blocking query only when subscribed and emits 0 when the device is not
        // found.
        return Single.fromCallable { getDeviceCompatibilityFromUuid(deviceUUID) }
    }

    fun getDeviceCompatibilityFromUuid(deviceUUID: String): Int {
        // Stays 0 when the query gives no cursor or no row matches the UUID.
        var deviceCompatibility = 0
        val projection = arrayOf("compatibility")
        val cursor = contentResolver.query(
                ZalravexContract.DeviceEntry.getContentUri(),
                projection, "uuid=?",
                arrayOf(deviceUUID), null)

        cursor?.use {
            if (it.moveToFirst()) {
                // Index 0 is the compatibility column, since the projection holds only that one
                // column.
                val deviceCompatibilityString = it.getString(0)
                deviceCompatibility = DeviceUtils.getDeviceCompatibilityFromModel(deviceCompatibilityString)
            }
        }

        return deviceCompatibility
    }


    /**
     * Update device brightness
     *
     * @param deviceUUID The device UUID.
     */
    protected fun updateDeviceBrightness(deviceUUID: String, brightness: String) {
        Log.d(LOG_TAG, "updateDeviceBrightness($deviceUUID, $brightness)")
        updateDeviceSingleValue(deviceUUID, "s_led_brightness", brightness)
    }

    /**
     * Update device fan speed
     *
     * @param deviceUUID The device UUID.
     */
    fun updateDeviceFanSpeed(deviceUUID: String, fanSpeed: String) {
        Log.d(LOG_TAG, "updateDeviceFanSpeed($deviceUUID, $fanSpeed)")
        updateDeviceSingleValue(deviceUUID, "s_fan_speed", fanSpeed)
        // The bus is told of the new speed even when the row update matched nothing, because
        // updateDeviceSingleValue does not report failure.
        DeviceFanSpeedUpdatedBus.getInstance().onNext(deviceUUID, fanSpeed)
    }

    /**
     * Update device child lock setting
     *
     * @param deviceUUID The device UUID.
     */
    protected fun updateDeviceChildLock(deviceUUID: String, childLock: String) {
        Log.d(LOG_TAG, "updateDeviceChildLock($deviceUUID, $childLock)")
        updateDeviceSingleValue(deviceUUID, "s_childlock", childLock)
    }

    /**
     * Update device mode
     *
     * @param deviceUUID The device UUID.
     */
    fun updateDeviceMode(deviceUUID: String, mode: String) {
        Log.d(LOG_TAG, "updateDeviceMode($deviceUUID, $mode)")
        updateDeviceSingleValue(deviceUUID, "s_auto", mode)
        // The mode event is published after the store write and regardless of whether any row was
        // updated.
        DeviceAutoModeUpdatedBus.getInstance().onNext(deviceUUID, mode)
    }

    /**
     * update linked device
     *
     * @param deviceUUID The device UUID.
     */
    protected fun updateLinkedDevice(deviceUUID: String, linkDeviceUUID: String?) {
        Log.d(LOG_TAG, "updateLinkedDevice($deviceUUID, $linkDeviceUUID)")
        updateDeviceSingleValue(deviceUUID, "s_linked_device", linkDeviceUUID)
    }

    fun fetchDeviceSettingsLatestAsync(deviceUUID: String): Completable {
        return Completable.fromCallable { fetchDeviceSettingsLatest(deviceUUID) }
    }

    //region Settings API =======================================
    abstract fun getNightSettings(deviceUUID: String)
    /**
     * Gets the device settings (fan speed, device mode, etc.)
     *
     * @param deviceUUID The device UUID
     */
    abstract fun fetchDeviceSettingsLatest(deviceUUID: String)

    fun getDeviceDataFromLastAsync(deviceUUID: String): Completable {
        return Completable.fromCallable { getDeviceDataFromLast(deviceUUID) }
    }

    /**
     * Gets the accumulated statistics of this device.
     *
     * @param deviceUUID The device UUID.
     */
    abstract fun getDeviceDataFromLast(deviceUUID: String)
    abstract fun getDeviceListForActiveUser(): Boolean

    fun getDeviceListForActiveUserAsync(): Single<Boolean> {
        return Single.fromCallable { getDeviceListForActiveUser() }
    }


    //region Device API ========================================
    /**
     * Saves the added device to the current user.
     *
     * @param deviceInfoData The Device object that was successfully added.
     */
    abstract fun addDeviceLocal(deviceInfoData: DeviceInfoData)

    /**
     * Retrieves the verified device info data
     *
     * @param deviceInformation The initial device information
     * @return The device info data, or null
     */
    abstract fun getVerifiedDeviceInfoData(deviceInformation: DeviceInformation): DeviceInfoData?

    /**
     * Retrieves the device information from the verified device info data
     *
     * @param deviceInformation The current information about the device
     * @return An object with the verified device attributes
     */
    abstract fun getVerifiedDeviceInfo(deviceInformation: DeviceInformation): DeviceInformation?

    /**
     * Adds this device to the current user
     *
     * @param deviceUUid The device UUID
     */
    abstract fun addDeviceRemote(deviceUUid: String)

    /**
     * Initializes this device's information
     *
     * @param deviceInfoData The object with the device information and current sensor data
     */
    abstract fun initNewDevice(deviceInfoData: DeviceInfoData)

    /**
     * Gets the stored status of a device, or "unknown" when none is found.
     *
     * @param deviceUuid UUID of the device queried.
     */
    fun getDeviceOnlineStatus(deviceUuid: String): String {
        val selection = "uuid =?"
        val cursor = contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), arrayOf("status"),
                selection, arrayOf(deviceUuid), null)

        // Both a null cursor and a cursor with no rows give "unknown". Only the first matching row
        // is read.
        return cursor?.use {
            if (it.moveToFirst()) CursorUtils.getString("status", it) else "unknown"
        } ?: "unknown"
    }

    /**
     * Get the string array identifier for the given column
     * @param column The threshold column
     */
    abstract fun getIndoorThresholdsArrayId(column: String): Int

    abstract fun getDeviceNotificationThresholds(deviceUuid: String): List<DeviceNotifThresh>
    fun setDeviceModeAsync(deviceUUID: String, mode: String): Completable {
        return Completable.fromCallable { setDeviceMode(deviceUUID, mode) }
    }

    /**
     * Set device mode
     *
     * @param deviceUUID The device UUID.
     */
    abstract fun setDeviceMode(deviceUUID: String, mode: String)

    fun setFanSpeedAsync(deviceUUID: String, fanSpeed: String): Completable {
        return Completable.fromCallable { setFanSpeed(deviceUUID, fanSpeed) }
    }

    /**
     * Set fan speed
     *
     * @param deviceUUID The device UUID.
     * @param fanSpeed The fan speed.
     */
    abstract fun setFanSpeed(deviceUUID: String, fanSpeed: String)

    /**
     * Either UUID may be null here, and it is passed on unchanged to the subclass.
     */
    fun unlinkAwareFromDeviceAsync(deviceUUID: String?, awareDeviceUUID: String?): Completable {
        return Completable.fromCallable { unlinkAwareFromDevice(deviceUUID, awareDeviceUUID) }
    }

    //region Smart functions
    /**
     * Unlinks an Aware device from the device owner.
     *
     * @param deviceUUID The device UUID to unlink.
     * @param awareDeviceUUID The aware device UUID.
     */
    abstract fun unlinkAwareFromDevice(deviceUUID: String?, awareDeviceUUID: String?)

    fun linkAwareToSenseAsync(senseDeviceUUID: String, awareDeviceUUID: String): Completable {
        return Completable.fromCallable { linkAwareToSense(senseDeviceUUID, awareDeviceUUID) }
    }

    /**
     * Links an Aware device to the device owner.
     *
     * @param senseDeviceUUID The device UUID to link.
     * @param awareDeviceUUID The aware device UUID.
     */
    abstract fun linkAwareToSense(senseDeviceUUID: String, awareDeviceUUID: String)

    fun setChildLockAsync(deviceUUID: String, childLockOn: Boolean): Completable {
        return Completable.fromCallable { setChildLock(deviceUUID, childLockOn) }
    }

    abstract fun setChildLock(deviceUUID: String, childLockOn: Boolean)

    fun removeDeviceForActiveUserAsync(deviceUUID: String): Completable {
        return Completable.fromCallable { removeDeviceForActiveUser(deviceUUID) }
    }

    abstract fun removeDeviceForActiveUser(deviceUUID: String)

    fun setDeviceBrightnessAsync(deviceUUID: String, brightnessLevel: Int, deviceType: String): Completable {
        return Completable.fromCallable { setDeviceBrightness(deviceUUID, brightnessLevel, deviceType) }
    }

    abstract fun setDeviceBrightness(deviceUUID: String, brightnessLevel: Int, deviceType: String)

    //region Night mode ========================================
    abstract fun disableNightMode(deviceUUID: String)
    protected fun updateDeviceNightModeState(deviceUUID: String, active: Boolean) {
        Log.d(LOG_TAG, "updateDeviceNightModeState($deviceUUID, $active)")
        // The flag is stored as the text "1" or "0", not as a boolean.
        updateDeviceSingleValue(deviceUUID, "n_active", if (active) "1" else "0")
    }

    abstract fun setDeviceNotificationThresholds(deviceUuid: String, clientNotifList: List<DeviceNotifThresh>)
    abstract fun addSenseScheduledJob(deviceUUID: String, scheduleSense: ScheduleSense, active: Boolean)
    abstract fun addAwareScheduledJob(deviceUUID: String, scheduleAware: ScheduleAware, active: Boolean)

    // region Not related
    abstract fun deviceAlreadyAssociatedWithUser(deviceUUID: String): Boolean
    abstract fun updateDeviceStatusLocal(deviceUUID: String, deviceStatus: DeviceStatus)
}
