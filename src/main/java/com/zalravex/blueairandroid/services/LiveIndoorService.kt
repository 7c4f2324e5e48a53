/*
 * Keeps a local content-provider copy of a user's indoor air devices in step with a remote device
 * API, and pushes user changes back to that API. Reads follow one pattern: get a Device from
 * apiService, pull info, attributes, data points or daily jobs, and write local columns only when
 * the stored value differs. Each result is then reported through broadcastService codes or an
 * event bus. Writes go the other way: the attribute or job is sent to the backend first, and the
 * local row is updated only when that call succeeds. Device display order is held both in the
 * display_order column and in a remote list under one key, so adding, sorting and removing touch
 * both. Most public calls first require userService.expectActiveUserCheck() to pass.
 */
package com.zalravex.blueairandroid.services

import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.database.Cursor

import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils
import com.quarorix.liblabclient.domain.DeviceDataList
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.exception.core.ExceptionLab
import com.zalravex.blueairandroid.device.DeviceInformation
import com.zalravex.blueairandroid.event_busses.DeviceInfoUpdatedBus
import com.zalravex.blueairandroid.models.BADevice
import com.zalravex.blueairandroid.models.DeviceInfo
import com.zalravex.blueairandroid.models.DeviceNotifThresh
import com.zalravex.blueairandroid.event_busses.DeviceFilterUsageUpdateBus
import com.zalravex.blueairandroid.event_busses.DeviceInitUsagePeriodBus
import com.zalravex.blueairandroid.event_busses.DeviceSettingsDataRequestedBus
import com.zalravex.blueairandroid.data.CommonData
import com.zalravex.blueairandroid.event_busses.DeviceNightModeDataRequestedBus
import com.zalravex.blueairandroid.event_busses.DeviceSensorDataRequestedBus
import com.zalravex.blueairandroid.models.BADeviceNightData
import com.zalravex.blueairandroid.models.ScheduleAware
import com.zalravex.blueairandroid.models.ScheduleDevice
import com.zalravex.blueairandroid.models.ScheduleSense
import com.zalravex.blueairandroid.utilities.CursorUtils
import com.quarorix.liblabclient.domain.DatapointStrip
import com.quarorix.liblabclient.domain.SimpleDatapoint
import com.zalravex.blueairandroid.data.CommonData.ACCEPTED_SAMPLING_DAY_GOOD
import com.zalravex.blueairandroid.data.CommonData.ACCEPTED_SAMPLING_WEEK_GOOD
import com.zalravex.blueairandroid.data.CommonData.DataAggregation
import com.zalravex.blueairandroid.data.CommonData.DataSamplingQuality
import com.zalravex.blueairandroid.data.CommonData.DataSamplingQuality.BASIC
import com.zalravex.blueairandroid.data.CommonData.DataSamplingQuality.GOOD
import com.zalravex.blueairandroid.data.CommonData.EXPECTED_SAMPLING_DAY_BASIC
import com.zalravex.blueairandroid.data.CommonData.EXPECTED_SAMPLING_DAY_GOOD
import com.zalravex.blueairandroid.data.CommonData.EXPECTED_SAMPLING_WEEK_BASIC
import com.zalravex.blueairandroid.data.CommonData.EXPECTED_SAMPLING_WEEK_GOOD
import com.zalravex.blueairandroid.event_busses.UserDeviceListRequestedBus
import com.zalravex.blueairandroid.utilities.ZalravexApiUtils
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.event_busses.DeviceLinkedBus
import com.zalravex.blueairandroid.event_busses.DeviceStatusUpdatedBus
import com.quarorix.liblabclient.Device
import com.quarorix.liblabclient.domain.Attribute
import com.quarorix.liblabclient.domain.DeviceStatus
import com.zalravex.blueairandroid.event_busses.UserDeviceRemovedBus
import com.zalravex.blueairandroid.utilities.SensorRangeUtils
import com.zalravex.blueairandroid.utilities.SensorRangeUtilsCommon
import com.quarorix.liblabclient.domain.DailyJobConfig
import com.quarorix.liblabclient.domain.JobType
import com.quarorix.liblabclient.domain.NotificationThreshold
import com.quarorix.liblabclient.domain.NotificationsConfig
import com.quarorix.liblabclient.domain.NotificationsFlags
import com.quarorix.liblabclient.domain.DeviceIdentifiers

import java.util.concurrent.ConcurrentHashMap
import java.util.ArrayList
import java.util.Date
import java.util.regex.Pattern
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone

/**
 * contentResolver is handed to IndoorService and used through it for every local query. The other
 * constructor values supply string resources, the active-user check, the remote device API, stomp
 * registration, result broadcasts, analytics logging and app configuration flags.
 */
class LiveIndoorService(contentResolver: ContentResolver,
                        private val resources: Resources,
                        private val userService: UserService,
                        /*** Live Indoor Services ***/
                        private val apiService: ZalravexApiIndoorService,
                        private val stompService: StompService,
                        /*** Common Services ***/
                        private val broadcastService: BroadcastService,
                        private val analyticsService: AnalyticsService,
                        private val appConfigService: AppConfigService
) :IndoorService(contentResolver) {

    companion object {
        private val LOG_TAG: String by lazy { LiveIndoorService::class.java.simpleName }
        /**
         * Key under which userService reads and writes the remote device display order; fetch,
         * set, add and remove all use this same key, so the remote list stays a single shared
         * list.
         */
        private val DEVICE_ORDER_KEY = "zalravex_device_order"
        /**
         * Attribute key names:
         */
        private val ATTRIBUTE_FAN_SPEED = "fan_speed"
        /**
         * Backend attribute names; getDeviceSettingsAttributes maps fan speed, mode, brightness
         * and child lock to the local columns s_fan_speed, s_auto, s_led_brightness and
         * s_childlock.
         */
        private val ATTRIBUTE_MODE = "mode"
        private val ATTRIBUTE_BRIGHTNESS = "brightness"
        private val ATTRIBUTE_CHILD_LOCK = "child_lock"
        /**
         * Instruction key that holds the attribute value inside a daily job; the schedule builders
         * write it next to the literal "attrName" key, and getNightSettings reads it back.
         */
        private val ATTRIBUTE_VALUE = "attrValue"
        private val DATA_UPDATE_WAIT_PERIOD_DEVICE: Long = 300

        /**
         * Sentinel order meaning "no known position"; buildContentValuesForDevice replaces it with
         * the current row count so the device is appended, and getDeviceListForActiveUser uses it
         * when the remote order has no entry.
         */
        private val UNKNOWN_DISPLAY_ORDER = -1
        private val BRIGHTNESS_LEVELS = 5
        private val BRIGHTNESS_MIN = 0.0
        private val BRIGHTNESS_SCALE_FACTOR = 25.0
        private val BRIGHTNESS_MAX = 100.0
        // Notification name suffixes
        private val NOTIF_HIGH="_high"
        /**
         * Suffixes added to humidity and temperature sensor names in notificationEventHandling, so
         * one sensor can carry separate low and high event entries.
         */
        private val NOTIF_LOW="_low"
    }

    /**
     * A concurrent map, so entries can be read and replaced from several threads without outside
     * locking; each DeviceStatusQuery value also guards its own timestamp with synchronized
     * accessors.
     */
    private val mDeviceOfflineQueries = ConcurrentHashMap<String, DeviceStatusQuery>()

    /**
     * Builds the uuid-to-position map used when syncing devices. It starts from the remote order,
     * and any backend device missing from it is placed after all listed ones at deviceCount +
     * index. Example: remote {A:0, B:1} and backend list [A, B, C, D] give C:4 and D:5. Gaps in
     * the numbers do no harm, because positions are only compared or stored, never used as
     * indexes. A null list returns the remote map unchanged.
     */
    private fun fetchDeviceOrder(apiDevices: DeviceDataList?): Map<String, Int> {
        // toMutableMap makes a new map, so the entries added below do not change the map
        // userService returned.
        val deviceOrder = userService.getUserDisplayOrderMapRemote(DEVICE_ORDER_KEY).toMutableMap()
        // add any devices that are not part of the order, but do exist
        if (apiDevices != null) {
            val deviceCount = apiDevices.size
            apiDevices.filter { !deviceOrder.containsKey(it.uuid) }
                    .forEachIndexed { index, apiDevice ->
                        deviceOrder[apiDevice.uuid] = deviceCount + index
                    }
        }
        Log.d(LOG_TAG, "fetchDeviceOrder: " + deviceOrder)
        return deviceOrder
    }

    /**
     * Use service to pull info and attributes of a device
     * @param deviceUUID
     * @return bundle
     */
    override fun fetchDeviceInfo(deviceUUID: String): Bundle? {
        var dataBundle: Bundle?

        var name = ""
        var serial = ""
        var filter = ""
        var filterTrigger = ""
        var date = ""
        var dealerName = ""
        var dealerCountry = ""
        var fanUsage = ""

        try {
            dataBundle = Bundle()

            val device = apiService.getDevice(deviceUUID)
            if (device != null) {
                // Separate try so that a failing GetInfo leaves name as "" while the attribute
                // loop below still runs.
                try {
                    val info = device.GetInfo()
                    if (info != null) {
                        name = info.name
                    }
                } catch (ex: ExceptionLab) {
                    Log.e(LOG_TAG, "" + ex.message, ex)
                }

                // An ExceptionLab thrown here is not caught by the inner try; it reaches the outer
                // catch, which discards the whole bundle.
                val attributes = device.GetAttributes()
                if (attributes != null && attributes.size > 0) {
                    for (attribute in attributes) {
                        val attributeName = attribute.name
                        when (attributeName) {

                            DEVICE_INFO_SERIAL -> {
                                serial = attribute.currentValue

                            }
                            DEVICE_INFO_FILTER -> {
                                filter = attribute.currentValue

                            }
                            DEVICE_INFO_FILTER_TRIGGER -> {
                                filterTrigger = attribute.currentValue

                            }
                            DEVICE_INFO_PURCHASE_DATE -> {
                                date = attribute.currentValue

                            }
                            DEVICE_INFO_DEALER_NAME -> {
                                dealerName = attribute.currentValue

                            }
                            DEVICE_INFO_DEALER_COUNTRY -> {
                                dealerCountry = attribute.currentValue

                            }
                            DEVICE_FAN_USAGE -> {
                                // The stored value is not the raw usage string but the number of
                                // filter days left, for example a fifth field of 8640 five-minute
                                // units gives "150".
                                val tempLong = getFilterDays(attribute.currentValue)
                                fanUsage = tempLong.toString()

                            }
                        }
                    }
                }
            }

            dataBundle!!.putString(DEVICE_INFO_NAME, name)
            dataBundle.putString(DEVICE_INFO_SERIAL, serial)
            dataBundle.putString(DEVICE_INFO_FILTER, filter)
            dataBundle.putString(DEVICE_INFO_FILTER_TRIGGER, filterTrigger)
            dataBundle.putString(DEVICE_INFO_PURCHASE_DATE, date)
            dataBundle.putString(DEVICE_INFO_DEALER_NAME, dealerName)
            dataBundle.putString(DEVICE_INFO_DEALER_COUNTRY, dealerCountry)
            dataBundle.putString(DEVICE_FAN_USAGE, fanUsage)
            val message = "Successfully pulled device data"
            // Code 1 reports success to listeners even when the device was not found and every
            // field is empty.
            broadcastService.broadcastDeviceResult(1, message, dataBundle)
            Log.d(LOG_TAG, message)

        } catch (ex: ExceptionLab) {

            dataBundle = null
            val message = "Failed to pull device attributes"
            broadcastService.broadcastDeviceResult(0, message)
            Log.d(LOG_TAG, message)
        }

        return dataBundle
    }

    /*
     * Sending new device info to the back end.
     * @param deviceUuid The Uuid of device being communicated with.
     * @param attrs The hashMap of attributes that are being sent to the backend
     *
     */
    override fun setDeviceInfoAttributes(deviceUUID: String, attrs: Map<String, String>) {
        for ((key, value) in attrs) {
            setDeviceInfoAttribute(deviceUUID, key, value)
        }
    }

    /**
     * Add a key&value pair to the datapoint
     * @param deviceUUID
     * @param attributeName
     * @param attributeValue
     */
    fun setDeviceInfoAttribute(deviceUUID: String, attributeName: String, attributeValue: String) {
        if (setDeviceAttribute(deviceUUID, attributeName, attributeValue)) {
            val message = "Attribute " + attributeName + " added successfully"
            broadcastService.broadcastDeviceResult(1, message)
            Log.d(LOG_TAG, "Attribute $attributeName added successfully")
        } else {
            val message = attributeName + " failed to add attribute."
            broadcastService.broadcastDeviceResult(0, message)
            Log.d(LOG_TAG, attributeName + " failed to add attribute.")

        }
    }

    /**
     * Compare fields from deviceInfoData with columns in database
     * @param deviceInfoData
     * @return
     */
    private fun doesDeviceInfoMatchDBSchema(deviceInfoData: DeviceInfoData?): Boolean {
        if (null == deviceInfoData) {
            return false
        }
        return if (null == deviceInfoData.uuid || null == deviceInfoData.mac) {
            false
        } else true
    }

    /**
     * Check whether a device with the given UUID is stored locally
     */
    private fun doesDeviceExist(deviceUUID: String): Boolean {
        val cursor = contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), null,
                "uuid=?", arrayOf(deviceUUID), null)
        return cursor?.use { it.count > 0 } ?: false
    }


    /**
     * Form ContentValue pairs for a device
     */
    private fun buildContentValuesForDevice(deviceUUID: String,
                                            deviceInfoData: DeviceInfoData,
                                            shouldUpdateOrder: Boolean,
                                            resetStatus: Boolean,
                                            activeDeviceCount: Int): ContentValues {

        val deviceValues = ContentValues()
        deviceValues.put("user_id", PreferenceHelper.getUserDbKey())
        deviceValues.put("uuid", deviceUUID)
        deviceValues.put("timezone", deviceInfoData.timezone)
        deviceValues.put("name", deviceInfoData.name)
        deviceValues.put("model",
                if (deviceInfoData.model == null) "" else deviceInfoData.model)
        deviceValues.put("mac_address", deviceInfoData.mac)
        deviceValues.put("firmware", deviceInfoData.firmware)
        deviceValues.put("mcu_firmware", deviceInfoData.mcuFirmware)
        deviceValues.put("last_sync_date", deviceInfoData.lastSyncDate)
        deviceValues.put("install_date", deviceInfoData.installationDate)
        deviceValues.put("init_usage_period", deviceInfoData.initUsagePeriod)
        deviceValues.put("compatibility", deviceInfoData.compatibility)
        deviceValues.put("last_calib_date", deviceInfoData.lastCalibrationDate)

        deviceValues.put("aim_serial_number", deviceInfoData.aimSerialNumber)
        deviceValues.put("aim_update_date", deviceInfoData.aimUpdateDate)

        val deviceCompatibility = deviceInfoData.compatibility
        // Compatibility code 1 is the same value that convertBrightnessToLevel and
        // convertLevelToBrightness test, so is_aware agrees with the brightness scaling used for
        // this device.
        val isAware = DeviceUtils.getDeviceCompatibilityFromModel(deviceCompatibility) == 1

        if (resetStatus) {
            deviceValues.put("status", "unknown")
        }
        // Assign Default Location
        deviceValues.put("s_location", "Home")
        deviceValues.put("is_aware", if (isAware) "1" else "0")

        var displayOrder = activeDeviceCount
        if (shouldUpdateOrder) {
            if (displayOrder == UNKNOWN_DISPLAY_ORDER) {
                // Append after the devices already stored
                val cursor = contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), null, null, null, null)
                // The count is taken before the insert in addDeviceLocal, and it covers every row
                // in the table, not only the active user's.
                val deviceCount = cursor?.use { it.count } ?: 0
                displayOrder = deviceCount
            }
            deviceValues.put("display_order", displayOrder)
        }
        return deviceValues
    }

    /**
     * Set the display order of a single device
     * @param uuid
     * @param displayOrder
     */
    private fun updateDeviceDisplayOrder(uuid: String, displayOrder: Int) {
        Log.d(LOG_TAG, "updateDeviceDisplayOrder($uuid, $displayOrder)")
        val values = ContentValues()
        values.put("display_order", displayOrder)
        contentResolver.update(ZalravexContract.DeviceEntry.getContentUri(), values,
                "uuid=?", arrayOf(uuid))
    }

    /*
     * Update the order of all devices in content resolver
     * @param sortedDevices this is a list of devices after being sorted
     */
    private fun setDeviceOrderLocal(sortedDevices: Array<String>) {
        // Update content resolver
        for (i in sortedDevices.indices) {
            updateDeviceDisplayOrder(sortedDevices[i], i)
        }
    }

    /**
     * Update the new device order (deviceMap) in remote backend
     * @param sortedDevices array of devices
     */
    private fun setDeviceOrderRemote(sortedDevices: Array<String>) {
        userService.setUserDisplayOrderRemote(DEVICE_ORDER_KEY, sortedDevices)
    }


    /**
     * Reorder a list of devices by their UUID. Stores the order locally, then remotely.
     * @param deviceOrder
     */
    override fun setDeviceOrder(deviceOrder: Map<String, Int>) {
        Log.d(LOG_TAG, "setDeviceOrder()")
        val unsortedDeviceUUIDs = deviceUUIDs
        val sortedDevices = sortDevices(unsortedDeviceUUIDs, deviceOrder)
        setDeviceOrderLocal(sortedDevices)
        setDeviceOrderRemote(sortedDevices)
        broadcastService.broadcastProgress(1, com.zalravex.blueairandroid.R.string.device_reorder_success)
    }

    /**
     * Filters before sorting so getValue never meets a missing key. Example: stored [A, B, C] and
     * map {C:0, A:5} give [C, A], and B is dropped. Devices with equal positions keep their stored
     * order, because sortedWith is stable.
     */
    private fun sortDevices(unsortedDeviceUUIDs: List<String>, deviceOrderMap: Map<String, Int>): Array<String> {
        return unsortedDeviceUUIDs
                .filter { uuid -> deviceOrderMap[uuid] != null }
                .sortedWith(Comparator { left, right ->
                    deviceOrderMap.getValue(left).compareTo(deviceOrderMap.getValue(right))
                })
                .toTypedArray()
    }

    /**
     * Gate for the retry loop in getVerifiedDeviceInfoData: a null result or one failing the
     * compatibility and MAC rule counts as a failed attempt and triggers another try.
     */
    private fun isValidBackendDeviceInfoData(deviceInfoData: DeviceInfoData?): Boolean {

        val isValid: Boolean
        if (deviceInfoData == null) {
            Log.d(LOG_TAG, "isValidBackendDeviceInfoData: deviceInfoData is null!")
            isValid = false
        } else {

            val compatibility = deviceInfoData.compatibility
            val mac = deviceInfoData.mac
            // Rejects a missing or empty compatibility, the value "quarorix", and an empty or
            // missing MAC.
            isValid = !(StringUtils.isNullOrEmpty(compatibility) || "quarorix" == compatibility)
                    && StringUtils.isNonEmpty(mac)

            Log.d(LOG_TAG, "isValidBackendDeviceInfoData: compatibility = $compatibility, mac = $mac")

        }

        return isValid
    }

    /**
     * Polls the backend until its info for the device passes isValidBackendDeviceInfoData, with up
     * to 5 attempts. There is no wait before the first attempt and 20 s before each later one, so
     * the calling thread can block for 80 s of sleep alone. Any exception, including a missing
     * Device, only counts as a failed attempt. On success five backend fields overwrite the
     * locally built data and everything else comes from deviceInformation. After five failures it
     * returns null.
     */
    override fun getVerifiedDeviceInfoData(deviceInformation: DeviceInformation): DeviceInfoData? {
        // 1000 * 20 ms is 20 s between attempts.
        val RETRY_DELAY = 1000 * 20
        val RETRY_MAX = 5
        val deviceUuid = deviceInformation.id
        var deviceInfoData = DeviceUtils.getDeviceInfoData(deviceInformation)

        Log.d(LOG_TAG, "getVerifiedDeviceInfoData: initial info: deviceUuid = $deviceUuid, deviceInformation = $deviceInformation, deviceInfoData = $deviceInfoData")

        var valid = false
        var deviceInfoDataBack: DeviceInfoData? = null
        var i = 0
        do {
            ++i
            try {
                if (i > 1) {
                    Thread.sleep(RETRY_DELAY.toLong())
                }
                // If getDevice returns null, the !! throws inside the try, so the attempt is
                // logged and retried, not fatal.
                val device = apiService.getDevice(deviceUuid)!!
                deviceInfoDataBack = device.GetInfo()
                valid = isValidBackendDeviceInfoData(deviceInfoDataBack)
                Log.d(LOG_TAG, "getVerifiedDeviceInfoData: device.GetInfo() went through, isValidBackendDeviceInfoData = $valid, backendDeviceInfo = $deviceInfoDataBack")
            } catch (e: Exception) {
                Log.w(LOG_TAG, "getVerifiedDeviceInfoData: loop exception", e)
            }

            Log.d(LOG_TAG, "getVerifiedDeviceInfoData: attempt $i, success = $valid")
        } while (!valid && i < RETRY_MAX)

        if (valid) {
            Log.d(LOG_TAG, "Success getting ${deviceInfoData.compatibility} DeviceInfo for UUID: $deviceUuid")
            // Only compatibility, mac, initUsagePeriod and the two aim fields come from the
            // backend; name, timezone and the other fields keep the values read from
            // deviceInformation.
            deviceInfoData.compatibility = deviceInfoDataBack!!.compatibility
            deviceInfoData.mac = deviceInfoDataBack.mac
            deviceInfoData.initUsagePeriod = deviceInfoDataBack.initUsagePeriod
            deviceInfoData.aimSerialNumber = deviceInfoDataBack.aimSerialNumber
            deviceInfoData.aimUpdateDate = deviceInfoDataBack.aimUpdateDate
            return deviceInfoData
        } else {
            return null
        }
    }

    /**
     * An empty id is not sent. initNewDevice passes first = true so a freshly added device goes to
     * the front of the remote list.
     */
    fun addToDeviceOrderRemote(deviceId: String, first: Boolean) {
        if (!StringUtils.isNullOrEmpty(deviceId)) {
            userService.addItemToUserDisplayOrderRemote(DEVICE_ORDER_KEY, deviceId, first)
        }
    }

    /**
     * Registers the uuid with the backend owner. A missing owner becomes an
     * AddDeviceBackendException, and an ExceptionLab from Add reaches the caller unchanged.
     */
    override fun addDeviceRemote(deviceUUid: String) {
        val owner = apiService.owner

        if (owner != null)
            owner.Add(deviceUUid)
        else
            throw DeviceUtils.AddDeviceBackendException("owner is null")
    }

    /**
     * Uses the unknown-order sentinel, so buildContentValuesForDevice appends the row after those
     * already stored before the reordering in the overload below.
     */
    override fun addDeviceLocal(deviceInfoData: DeviceInfoData) {
        addDeviceLocal(deviceInfoData.uuid!!, deviceInfoData, UNKNOWN_DISPLAY_ORDER)
    }

    /**
     * Inserts the row with status reset and an order, then moves the uuid to the front of the
     * stored list and drops the list's last entry before renumbering 0..n-1. Example: if
     * deviceUUIDs reads [A, B, N] right after N is inserted, it becomes [N, A, N, B]... after the
     * add and drop it is [N, A, B]. With a single stored device no renumbering is done.
     */
    fun addDeviceLocal(deviceUUID: String, deviceInfoData: DeviceInfoData, displayOrder: Int) {
        Log.d(LOG_TAG, "addNewDevice(), deviceUUID = $deviceUUID, mac = ${deviceInfoData.mac}")

        contentResolver.insert(ZalravexContract.DeviceEntry.getContentUri(),
                buildContentValuesForDevice(deviceUUID, deviceInfoData, true, true, displayOrder))

        val deviceOrder = deviceUUIDs.toMutableList()
        if (deviceOrder.size > 1) {
            // Shift device order down
            deviceOrder.add(0, deviceUUID)
            deviceOrder.removeAt(deviceOrder.size - 1)
            setDeviceOrderLocal(deviceOrder.toTypedArray())
        }
    }

    /**
     * Sets up a device after it has been added. The steps run in this order: push info to the
     * backend, put the device first in the remote order, fetch its latest data point, write the
     * default night schedule locally, reset backend attributes, then clear notification thresholds
     * or set auto_mode_dependency by device type. Nothing is caught here, so a failure in any step
     * stops the later ones and reaches the caller. The uuid and the Device must both exist,
     * because both are dereferenced with !!.
     */
    override fun initNewDevice(deviceInfoData: DeviceInfoData) {
        val deviceUuid = deviceInfoData.uuid!!
        val device = apiService.getDevice(deviceUuid)!!
        device.SetInfo(deviceInfoData)

        addToDeviceOrderRemote(deviceUuid, true)

        // fetch data
        fetchDeviceSensorDataLatest(deviceUuid)

        setNightmodeInitialState(deviceUuid)

        device.ResetAttributes()

        // reset notification thresholds to empty values for Aware and sensor-board Classic devices
        val compatibilityMode = DeviceUtils.getDeviceCompatibilityFromModel(deviceInfoData.compatibility!!)
        val isAwareOrClassic = DeviceUtils.isAware(compatibilityMode) || DeviceUtils.isClassicWithSensorBoard(compatibilityMode)
        if (isAwareOrClassic) {
            // Reads the current thresholds and writes back an empty value for each sensor, so the
            // set of sensors stays the same while every value is cleared.
            val deviceNotificationThresholds = device.getDeviceNotificationThresholds(deviceUuid)
            val clientData = DeviceNotifThresh.fromService(deviceNotificationThresholds)
            val deviceNThreshEmpty = ArrayList<DeviceNotifThresh>()

            for (item in clientData) {
                val newVal = DeviceNotifThresh.emptyVal(item.sensor!!)
                deviceNThreshEmpty.add(newVal)
            }
            device.setDeviceNotificationThresholds(deviceUuid, DeviceNotifThresh.toService(deviceNThreshEmpty))
        }

        if (DeviceUtils.isSense(compatibilityMode) || DeviceUtils.isClassic(compatibilityMode)) {
            // Uses the Device overload of setDeviceAttribute, so it reuses the Device already
            // fetched and the result is not broadcast.
            setDeviceAttribute(device, "auto_mode_dependency", "pm")
        }
    }

    /**
     * Deletes only the device table row; sensor data rows keyed by the device's _id are not
     * removed by this call.
     */
    private fun removeDeviceLocal(deviceUUID: String) {
        Log.d(LOG_TAG, "removeDeviceLocal($deviceUUID)")
        contentResolver.delete(ZalravexContract.DeviceEntry.getContentUri(), "uuid=?", arrayOf(deviceUUID))
    }

    /**
     * Wraps the single id in a list so both paths share one remote call.
     */
    private fun removeFromDeviceOrderRemote(deviceId: String) {
        val remDeviceIds = ArrayList<String>()
        remDeviceIds.add(deviceId)

        removeFromDeviceOrderRemote(remDeviceIds)
    }

    private fun removeFromDeviceOrderRemote(deviceIds: List<String>){
        userService.removeItemFromUserDisplayOrderRemote(DEVICE_ORDER_KEY, deviceIds)
    }

    /**
     * Returns the column from the first row matching the uuid; a missing row, a null cursor or a
     * NULL column all give null.
     */
    private fun getDeviceSingleValue(deviceUUID: String, columnName: String): String? {
        Log.d(LOG_TAG, "getDeviceSingleValue")

        val projection = arrayOf(columnName)
        val selection = "uuid=?"
        val selectionArgs = arrayOf(deviceUUID)
        val queryUri = ZalravexContract.DeviceEntry.getContentUri()

        var result: String? = null

        contentResolver.query(queryUri, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                result = cursor.getString(0)
            }
        }

        return result
    }

    /**
     * A null stored value never equals the non-null value passed in, so the first write for a
     * column always happens; callers use this to skip redundant writes and bus events.
     */
    private fun isDevicePropertyTheSame(deviceUUID: String, columnName: String, valueToCheck: String): Boolean {
        val currentValue = getDeviceSingleValue(deviceUUID, columnName)
        return valueToCheck == currentValue
    }

    //<editor-fold desc="Manage local device store">

    private fun updateDeviceInfoLocal(deviceInfo: DeviceInfo?) {
        if (deviceInfo != null) {
            updateDeviceSingleValue(deviceInfo.uuid!!, "name", deviceInfo.name)
            updateDeviceSingleValue(deviceInfo.uuid!!, "timezone", deviceInfo.timezone)
            updateDeviceSingleValue(deviceInfo.uuid!!, "mac_address", deviceInfo.mac)
            updateDeviceSingleValue(deviceInfo.uuid!!, "model", deviceInfo.model)
            updateDeviceSingleValue(deviceInfo.uuid!!, "firmware", deviceInfo.firmware)
            updateDeviceSingleValue(deviceInfo.uuid!!, "mcu_firmware", deviceInfo.mcuFirmware)
            updateDeviceSingleValue(deviceInfo.uuid!!, "compatibility", deviceInfo.compatibility)
            setFilterType(deviceInfo.uuid!!, deviceInfo.filterType, false)
        }
    }
    //</editor-fold>

    override fun setDeviceInfo(deviceInfo: DeviceInfo) {
        try {
            val uuid = deviceInfo.uuid!!
            val device = apiService.getDevice(uuid)
            val dev = DeviceInfoData()
            dev.name = deviceInfo.name
            dev.timezone = deviceInfo.timezone
            dev.mac = deviceInfo.mac
            dev.model = deviceInfo.model
            dev.firmware = deviceInfo.firmware
            dev.mcuFirmware = deviceInfo.mcuFirmware
            dev.compatibility = deviceInfo.compatibility
            dev.initUsagePeriod = deviceInfo.initUsagePeriod
            device?.SetInfo(dev)

            updateDeviceInfoLocal(deviceInfo)

            val message = "DeviceName updated successfully"
            val action = 1

            broadcastService.broadcastDeviceResult(action, message)

            dev.uuid = deviceInfo.uuid

            deviceInfo.apply {
                // A null aimUpdateDate is published as 0.
                val deviceData = BADevice(0, uuid, name, compatibility,
                        filterType, aimSerialNumber, aimUpdateDate ?: 0)
                DeviceInfoUpdatedBus.getInstance().onNext(deviceData)
            }

            Log.d(LOG_TAG, "DeviceName updated successfully")

        } catch (e: ExceptionLab) {
            Log.e(LOG_TAG, ""+e.message, e)

            val message = "DeviceName failed to update"
            val action = 0

            broadcastService.broadcastDeviceResult(action, message)

            Log.d(LOG_TAG, "DeviceName failed to update")
        }
    }

    /**
     * Public path: the change is published on the device info bus.
     */
    override fun setFilterType(uuid: String, filter: String) {
        setFilterType(uuid, filter, true)
    }

    /**
     * A null or empty filter is ignored, and so is a value equal to the stored one, so no write
     * and no bus event happen in either case. On a real change with notifyChange true, the whole
     * row is read back so the published BADevice holds every current column, not just filter_type.
     * The sync paths pass false so bulk updates do not fire one event per device.
     */
    internal fun setFilterType(deviceUUID: String, filter: String?, notifyChange: Boolean) {
        if (filter != null && filter.isNotEmpty()) {
            if (isDevicePropertyTheSame(deviceUUID, "filter_type", filter)) {
                Log.d(LOG_TAG, "setFilterType: ignore since same")
            } else {
                updateDeviceSingleValue(deviceUUID, "filter_type", filter)
                Log.d(LOG_TAG, "setFilterType: changed with $filter")

                if (notifyChange) {
                    var device: BADevice? = null
                    contentResolver.query(
                        ZalravexContract.DeviceEntry.getContentUri(),
                        BADevice.PROJECTION, "uuid=?", arrayOf(deviceUUID), null)?.use { c ->
                        if (c.moveToFirst()) {
                            device = BADevice.populateFromCursor(c)
                        }
                    }

                    if (device != null) {
                        Log.d(LOG_TAG, "setFilterType: notify device info changed, $device")
                        DeviceInfoUpdatedBus.getInstance().onNext(device!!)
                    }
                }
            }
        }
    }

    /**
     * Returns the local _id primary key, which the data-point table stores as device_id, or -1
     * when the uuid has no row; queries then use "-1" and match nothing.
     */
    private fun deviceKeyForUUID(deviceUUID: String): Int {
        val projection = arrayOf("_id")
        val selection = "uuid=?"
        val selectionArgs = arrayOf(deviceUUID)

        val queryUri = ZalravexContract.DeviceEntry.getContentUri()

        var result = -1

        contentResolver.query(queryUri, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst() && cursor.columnCount == 1) {
                result = cursor.getInt(0)
            }
        }

        return result
    }

    /**
     * Age in seconds of the newest stored data point, from date DESC and the first row. Example:
     * if the newest row is 400 s old, it returns 400. With no rows it returns Int.MAX_VALUE, so
     * callers treat the data as stale and fetch.
     */
    private fun getAgeOfDeviceData(deviceUUID: String): Long {

        Log.d(LOG_TAG, "getAgeOfDeviceData($deviceUUID)")

        val projection = arrayOf("date")
        val selection = "device_id=?"
        val selectionArgs = arrayOf(deviceKeyForUUID(deviceUUID).toString())
        val sortOrder = "date DESC"

        val queryUri = ZalravexContract.DeviceDataEntry.getContentUri()

        var results: Long = Integer.MAX_VALUE.toLong()

        contentResolver.query(queryUri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val dataDate = cursor.getInt(0).toLong()


                // Date().time is in milliseconds, so dividing by 1000 gives seconds to match the
                // stored date.
                val currentTime = Date().time / 1000L

                results = currentTime - dataDate
            }
        }

        return results
    }

    /**
     * Returns the attribute's currentValue, or null when there is no active user, no Device, no
     * such attribute, or an ExceptionLab. Callers cannot tell these cases apart.
     */
    private fun getDeviceAttribute(deviceUUID:String, attributeName:String): String? {

        Log.d(LOG_TAG, "getDeviceAttribute(deviceUUID=$deviceUUID, attributeName=$attributeName")
        var attributeValue: String? = null

        if (userService.expectActiveUserCheck()) {

            val device = apiService.getDevice(deviceUUID)
            try {
                device?.apply {
                    var attribute = GetAttribute(attributeName)
                    Log.d(LOG_TAG, "getDeviceAttribute(deviceUUID=$deviceUUID, attributeName=$attributeName) = $attribute")
                    if (attribute != null) {
                        attributeValue = attribute.currentValue
                        Log.d(LOG_TAG, "Successfully fetched attribute for device=$deviceUUID Attribute=$attributeName Value=$attributeValue")
                    } else {
                        Log.e(LOG_TAG, "Failed to fetch attribute for device. Attribute is null. device=$deviceUUID Attribute=$attributeName")
                    }
                }

            } catch (e: ExceptionLab) {
                Log.e(LOG_TAG, "Failed to fetch attribute for device.", e)
            }

        }

        return attributeValue

    }

    /**
     * Pulls all backend attributes once and, for the four handled names, updates the matching
     * local column through its updater when the new value is non-empty and differs from the stored
     * one. Brightness is converted to a level before the comparison, so the column always holds a
     * level, for example 50 becomes "2" on compatibility 1. Any Throwable ends the loop, so
     * attributes after a failing one are not processed.
     */
    private fun getDeviceSettingsAttributes(deviceUUID: String) {
        Log.d(LOG_TAG, "getDeviceSettingsAttributes(deviceUUID=" + deviceUUID)
        if (userService.expectActiveUserCheck()) {
            // Read from the local row and used only by the brightness conversion below.
            val deviceCompatibility = getDeviceCompatibilityFromUuid(deviceUUID)
            val device = apiService.getDevice(deviceUUID)
            if (device != null) {
                try {
                    val attribs = device.GetAttributes()
                    if (attribs != null) {
                        for (attribute in attribs) {
                            // Local column, new value and update function for each handled attribute
                            val attribInfo: Triple<String, String?, (String) -> Unit>? = when (attribute.name) {
                                ATTRIBUTE_FAN_SPEED -> Triple(
                                    "s_fan_speed",
                                    attribute.currentValue,
                                    { fspeed: String -> updateDeviceFanSpeed(deviceUUID, fspeed) })

                                ATTRIBUTE_MODE -> Triple(
                                    "s_auto",
                                    attribute.currentValue,
                                    { mode: String -> updateDeviceMode(deviceUUID, mode) })

                                ATTRIBUTE_BRIGHTNESS -> {
                                    Triple(
                                        "s_led_brightness",
                                        attribute.currentValue?.let {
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

                                ATTRIBUTE_CHILD_LOCK -> {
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
                                // Null or empty backend values never overwrite a stored setting.
                                if (attribName.length > 0 && valNew != null && valNew.length > 0) {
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
                    Log.e(LOG_TAG, "Failed getDeviceSettingsAttributes for device $deviceUUID.", t)
                }
            }
        }
    }
    /**
     * For compatibility 1 only, a 0-100 brightness becomes a level by rounding brightness / 25.
     * For example "60" gives 2.4, which rounds to "2", and "63" gives 2.52, which rounds to "3". A
     * string that is not a number is logged and returned unchanged, as is any value for other
     * device types.
     */
    private fun convertBrightnessToLevel(deviceType: Int, brightness: String): String {
        var brightnessLevel = brightness
        val isAware = deviceType == 1
        if (isAware) {
            try {
                brightnessLevel = Math.round(brightness.toFloat() / 25.0).toString()
                Log.d(LOG_TAG, "Convert aware brightness:" + brightness + " to level " + brightnessLevel)
            } catch (exc: NullPointerException) {
                Log.d(LOG_TAG, "Can't decode brightness " + brightness)
            } catch (exc: NumberFormatException) {
                Log.d(LOG_TAG, "Can't decode brightness " + brightness)
            }
        }
        return brightnessLevel
    }

    /**
     * Maps a model or compatibility string to its numeric code, then applies the numeric rule
     * above.
     */
    private fun convertBrightnessToLevel(deviceType: String, brightness: String): String {
        val deviceModel = DeviceUtils.getDeviceCompatibilityFromModel(deviceType)
        return convertBrightnessToLevel(deviceModel, brightness)
    }

    /**
     * Same read-convert-compare flow as the brightness branch of getDeviceSettingsAttributes, for
     * a single attribute, with the device type passed in as a string.
     */
    private fun getDeviceBrightness(deviceUUID: String, deviceType: String) {
        val brightness = getDeviceAttribute(deviceUUID, ATTRIBUTE_BRIGHTNESS)
        Log.d(LOG_TAG, "Success getting brightness for device.")
        if (brightness == null) {
            Log.d(LOG_TAG, "Brightness is null.")
        } else if (!TextUtils.isEmpty(brightness)) {
            val brightnessLevel = convertBrightnessToLevel(deviceType, brightness)
            if (!isDevicePropertyTheSame(deviceUUID, "s_led_brightness", brightnessLevel)) {
                updateDeviceBrightness(deviceUUID, brightnessLevel)
            } else {
                Log.d(LOG_TAG, "Brightness value did not change. No need to update.")
            }
        } else {
            Log.d(LOG_TAG, "Brightness value is empty. No changes made")
        }
    }
    /**
     * Seconds since last_sync_date of the row the query finds; no row or no cursor gives
     * Int.MAX_VALUE, the same "stale" value that getAgeOfDeviceData uses.
     */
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
                val dateTimef = (Date().time / 1000).toLong()
                val lastSyncDate = cursor.getInt(0).toLong()
                // Data age in seconds
                dateTimef - lastSyncDate
            } else {
                Int.MAX_VALUE.toLong()
            }
        } ?: Int.MAX_VALUE.toLong()
    }
    /**
     * Turns a semicolon-separated usage string into filter days left. The fifth field counts
     * 5-minute units, and days left are 180 minus whole days of use, floored at 0. Example: 8640
     * units × 5 = 43,200 min = 30 days, so 150 is returned; 60,000 units gives 208 days, so 0.
     * Null, empty or fewer than five fields give 0. A fifth field that is not an integer throws
     * NumberFormatException to the caller.
     */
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
            if (usageArray.size > 0 && usageArray.size >= 5) {
                val totalUsageFiveMins = usageArray[4].toInt()
                // Int multiplication; the division below uses 60.0 * 24.0, so it is done in
                // floating point before floor.
                val totalMins = totalUsageFiveMins * 5
                val totalDays = Math
                    .floor(totalMins / (60.0 * 24.0))
                days = 180 - totalDays.toInt()
                if (days <= 0) {
                    days = 0
                }
            }
        }
        return days
    }

    /**
     * Stores days left, not the raw usage string, then publishes the same value with the uuid.
     */
    internal fun updateDeviceFilterUsage(deviceUUID: String, filterUsage: String) {
        updateDeviceSingleValue(deviceUUID, "filter_usage", filterUsage)
        DeviceFilterUsageUpdateBus.getInstance().onNext(deviceUUID, filterUsage)
    }

    /**
     * A null attribute leaves the stored filter_usage unchanged and publishes nothing.
     */
    override fun fetchFilterUsage(deviceUUID: String) {
        val fanUsage = getDeviceAttribute(deviceUUID, DEVICE_FAN_USAGE)
        if (fanUsage != null) {
            val filterDays = getFilterDays(fanUsage)
            Log.d(LOG_TAG, "Success getting " + deviceUUID + " filter usage. Days left: " + filterDays + ", fanUsage = " + fanUsage)
            updateDeviceFilterUsage(deviceUUID, filterDays.toString())
        }
    }

    /**
     * Writes the column and then publishes on the init-usage-period bus, in that order, so
     * listeners reading the database see the new value.
     */
    internal fun updateInitUsagePeriod(deviceUUID: String, initUsagePeriod: String) {
        updateDeviceSingleValue(deviceUUID, "init_usage_period", initUsagePeriod)
        DeviceInitUsagePeriodBus.onNext(deviceUUID, initUsagePeriod)
    }

    override fun fetchInitUsagePeriod(deviceUUID: String) {
        Log.d(LOG_TAG, "fetchInitUsagePeriod start")
        // Safe calls mean a missing Device or info gives no update, while an ExceptionLab from
        // GetInfo is not caught here and reaches the caller.
        val initUsagePeriod = apiService.getDevice(deviceUUID)?.GetInfo()?.initUsagePeriod
        if (initUsagePeriod != null) {
            Log.d(LOG_TAG, "fetchInitUsagePeriod: deviceUUID = " + deviceUUID + ", initUsagePeriod = " + initUsagePeriod)
            updateInitUsagePeriod(deviceUUID, initUsagePeriod.toString())
        }
    }

    /**
     * Fetches one attribute and writes it only when it differs from the stored column; the
     * "Success" log runs even when the value is null.
     */
    override fun fetchFanSpeed(deviceUUID: String) {
        val fanSpeed = getDeviceAttribute(deviceUUID, ATTRIBUTE_FAN_SPEED)
        Log.d(LOG_TAG, "Success getting fan speed for device.")
        if (fanSpeed == null) {
            Log.d(LOG_TAG, "Fan speed is null.")
        } else if (!isDevicePropertyTheSame(deviceUUID, "s_fan_speed", fanSpeed)) {
            updateDeviceFanSpeed(deviceUUID, fanSpeed)
        } else {
            Log.d(LOG_TAG, "Fan speed value did not change. No need to update.")
        }
    }

    /**
     * Same pattern as fetchFanSpeed, for the child lock attribute and the s_childlock column.
     */
    private fun getSenseChildLock(deviceUUID: String) {
        val childLock = getDeviceAttribute(deviceUUID, ATTRIBUTE_CHILD_LOCK)
        Log.d(LOG_TAG, "Success getting child lock status for device.")
        if (childLock == null) {
            Log.d(LOG_TAG, "Child lock is null.")
        } else if (!isDevicePropertyTheSame(deviceUUID, "s_childlock", childLock)) {
            updateDeviceChildLock(deviceUUID, childLock)
        } else {
            Log.d(LOG_TAG, "Child lock value did not change. No need to update.")
        }
    }

    /**
     * Same pattern for the mode attribute; the stored s_auto value is the raw backend mode string.
     */
    override fun fetchDeviceMode(deviceUUID: String) {
        val mode = getDeviceAttribute(deviceUUID, ATTRIBUTE_MODE)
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

    /**
     * Keeps only the first link returned and stores its uuid in s_linked_device. An empty or null
     * list leaves any stored link untouched, so this method never clears a link;
     * unlinkAwareFromDevice does that.
     */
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

    /**
     * Refreshes settings only when the newest stored sensor data point is older than 300 s.
     * Example: an age of 200 s reports success at once without a backend call, while 301 s, or no
     * data at all, fetches attributes. For devices without a sensor it also fetches links. The bus
     * reports true, or false on an ExceptionLab. With no active user or no Device, no bus event is
     * sent.
     */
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
                        if (!DeviceUtils.isDeviceWithSensor(deviceCompatibility)) {
                            getLinkForDevice(deviceUUID)
                        }
                        DeviceSettingsDataRequestedBus.getInstance().trigger(DeviceSettingsDataRequestedBus.Value(deviceUUID, true))
                    } catch (exc: ExceptionLab) {
                        Log.e(LOG_TAG, "Failed to fetch latest settings for device $deviceUUID.", exc)
                        DeviceSettingsDataRequestedBus.getInstance().trigger(DeviceSettingsDataRequestedBus.Value(deviceUUID, false))
                    }
                }
            } else {
                Log.d(LOG_TAG, "Data age too young to update device $deviceUUID.")
                DeviceSettingsDataRequestedBus.getInstance().trigger(DeviceSettingsDataRequestedBus.Value(deviceUUID, true))
            }
        }
    }

    private fun setNightmodeInitialState(deviceUUID: String) {
        // Compatibility comes from the local row, then validData supplies default night values for
        // that type.
        val deviceCompat = DeviceUtils.castDeviceCompatibility(getDeviceCompatibilityFromUuid(deviceUUID))
        val deviceNightData = BADeviceNightData.validData(deviceUUID, deviceCompat, null)

        // Builds a schedule with active = false, so the add call below removes any existing jobs
        // and writes the n_ columns, but sends no new job to the backend.
        if (DeviceUtils.isAware(deviceCompat)) {
            val aware = ScheduleAware()
            aware.activeDays = deviceNightData.activeDays
            aware.setBrightnessLevelActive(deviceNightData.brightness)
            aware.endTime = deviceNightData.endTime
            aware.startTime = deviceNightData.startTime

            addAwareScheduledJob(deviceUUID, aware, false)
        } else {
            val sense = ScheduleSense()
            sense.activeDays = deviceNightData.activeDays
            sense.setBrightnessLevelActive(deviceNightData.brightness)
            sense.endTime = deviceNightData.endTime
            sense.startTime = deviceNightData.startTime
            sense.setFanLevelActive(deviceNightData.fanSpeed)

            addSenseScheduledJob(deviceUUID, sense, false)
        }
    }


    /**
     * Writes all six night-mode columns in one update. The brightness is stored as a level through
     * convertBrightnessToLevel for deviceType, while fan speed, times, active flag and days are
     * stored as given.
     */
    private fun setDeviceNightDataLocal(
        deviceUUID: String,
        endTime: String,
        startTime: String,
        brightness: String,
        fanSpeed: String,
        active: String,
        daysOfWeek: String,
        deviceType: String
    ) {
        val localValues = ContentValues()

        localValues.put("n_led_brightness", convertBrightnessToLevel(deviceType, brightness))
        localValues.put("n_fan_speed", fanSpeed)
        localValues.put("n_start_time", startTime)
        localValues.put("n_end_time", endTime)
        localValues.put("n_active", active)
        localValues.put("n_days_of_the_week", daysOfWeek)
        val deviceUUIDValues = arrayOf(deviceUUID)
        contentResolver.update(ZalravexContract.DeviceEntry.getContentUri(), localValues, "uuid = ?", deviceUUIDValues)
    }

    /**
     * Rebuilds local night-mode columns from the backend daily jobs. Times and weekdays come from
     * the first job only. Brightness and fan speed come from whichever jobs carry those attribute
     * names, with later jobs winning. Night mode is stored as active ("1") whenever any job
     * exists, and turned off when none do. The bus reports true in both cases and false on an
     * ExceptionLab. A missing Device returns without any event.
     */
    override fun getNightSettings(deviceUUID: String) {
        var endTime: String
        var startTime: String
        var brightness = ""
        var fanSpeed = ""
        val device = apiService.getDevice(deviceUUID)

        if (device == null) {
            return
        }

        try {
            val dailyJobs = device.GetDeviceDailyJobs()
            if (dailyJobs != null && dailyJobs.size > 0) {
                endTime = dailyJobs[0].endTime
                startTime = dailyJobs[0].startTime

                val scheduleDevice = ScheduleDevice()
                val daysOfWeek = dailyJobs[0].daysOfWeek
                val activeDays = ScheduleDevice.convertJobConfigWeekdays(daysOfWeek)

                scheduleDevice.activeDays = activeDays
                run{
                    var i = 0
                    val len = dailyJobs.size
                    while (i < len) {
                        val instructions = dailyJobs[i].instructions
                        // Each instruction entry is destructured as (key, value), and only the
                        // value is checked against the attribute names. Example: {attrName:
                        // brightness, attrValue: 50} matches brightness, so the inner loop takes
                        // "50" from the attrValue key.
                        for ((_, attributeName) in instructions) {
                            if (!attributeName.isNullOrEmpty()) {
                                if (attributeName == ATTRIBUTE_BRIGHTNESS) {
                                    for ((key, value) in instructions) {
                                        if (key == ATTRIBUTE_VALUE) {
                                            brightness = value
                                        }
                                    }
                                } else if (attributeName == ATTRIBUTE_FAN_SPEED) {
                                    for ((key, value) in instructions) {
                                        if (key == ATTRIBUTE_VALUE) {
                                            fanSpeed = value
                                        }
                                    }
                                }
                            }
                        }
                        i++
                    }
                }


                val weekDays = ScheduleDevice.convertActiveDaysToString(activeDays)
                val active = "1"

                // A second backend call, needed only for the compatibility string that converts
                // the brightness to a level.
                val deviceInfoData = device.GetInfo()
                setDeviceNightDataLocal(deviceUUID, endTime, startTime, brightness, fanSpeed,
                        active, weekDays, deviceInfoData.compatibility)
                Log.d(LOG_TAG, "Night: getNightSettings jobs received " + dailyJobs.size
                        + " night mode active=" + active)
            } else {
                Log.d(LOG_TAG, "Night: getNightSettings no jobs received switch night off")
                updateDeviceNightModeState(deviceUUID, false)
            }

            DeviceNightModeDataRequestedBus.getInstance().trigger(DeviceNightModeDataRequestedBus.Value(deviceUUID, true))
        } catch (e: ExceptionLab) {
            Log.d(LOG_TAG, "" + e.message)
            DeviceNightModeDataRequestedBus.getInstance().trigger(DeviceNightModeDataRequestedBus.Value(deviceUUID, false))
        }

    }

    /**
     * Passes the cursor utilities' error sentinel as the order, so the display_order comparison is
     * skipped and that column is never written.
     */
    private fun updateDeviceChangedValuesForInfo(deviceUUID: String, deviceInfo: DeviceInfoData?) {
        updateDeviceChangedValuesForInfoAndOrder(deviceUUID, deviceInfo, CursorUtils.HACKY_ERROR_INT)
    }

    /**
     * Adds the column to values when the stored value is NULL or differs; a null new value is
     * ignored, so this path never clears a column.
     */
    private fun compareAndUpdateContentValueIfDifferent(position: Int, columnKey: String,
                                                        cursor: Cursor, value: String?, values: ContentValues) {
        if (value != null) {
            if (CursorUtils.getString(position, columnKey, cursor) == null || CursorUtils.getString(position, columnKey, cursor) != value) {
                Log.d(LOG_TAG, "Change value from " + CursorUtils.getString(position, columnKey, cursor)
                        + " to " + value + " in column " + columnKey)
                values.put(columnKey, value)
            }
        }
    }

    /**
     * Long version of the same rule, used for install and calibration dates, usage period and
     * display order.
     */
    private fun compareAndUpdateContentValueIfDifferent(position: Int, columnKey: String,
                                                        cursor: Cursor, value: Long?, values: ContentValues) {
        if (value != null) {
            Log.d(LOG_TAG, "new Long value is: " + CursorUtils.getLong(position, columnKey, cursor))
            if (value != CursorUtils.getLong(position, columnKey, cursor)) {
                Log.d(LOG_TAG, "Change value from " + CursorUtils.getLong(position, columnKey, cursor) + " to " + value + " in column " + columnKey)
                values.put(columnKey, value)
            }
        }
    }

    /**
     * Turns a strip into one row per data point. sensors gives the sensor key for each index, and
     * each data point array holds values in that same order. Example: sensors [time, pm, tmp] with
     * point [t, 12.0, 21.5] gives date t as an Int, parts_per_million "12.0" and temperature
     * "21.5". Unknown sensor keys are skipped. A null value for a known key throws through the !!.
     */
    private fun buildContentValuesForDeviceDataPoint(deviceUUID: String,
                                                     currentData: DatapointStrip,
                                                     aggregate: CommonData.DataAggregation): Array<ContentValues> {
        val listOfContentValues = ArrayList<ContentValues>()
        var date:Int
        for (dataPoint in currentData.datapoints!!) {
            val localValues = ContentValues()
            // deviceKeyForUUID runs one query per data point; a uuid with no row stores device_id
            // -1.
            localValues.put("device_id", deviceKeyForUUID(deviceUUID))
            for ((dataPointID, dataPointKey) in currentData.sensors!!.withIndex()) {
                val dataPointValue = dataPoint[dataPointID]

                when (dataPointKey) {
                    "co2" -> localValues.put("co2", dataPointValue!!.toString())
                    "pm" -> localValues.put("parts_per_million", dataPointValue!!.toString())
                    "tmp" -> localValues.put("temperature", dataPointValue!!.toString())
                    "hum" -> localValues.put("humidity", dataPointValue!!.toString())
                    "voc" -> localValues.put("voc", dataPointValue!!.toString())
                    "time" -> {
                        date = dataPointValue!!.toInt()
                        localValues.put("date", date)
                    }
                    "allpollu" -> localValues.put("all_pollution", dataPointValue!!.toString())
                }

                // The same aggregation value is put once per sensor; putting it again only
                // overwrites the same key.
                localValues.put("aggregation", aggregate.value)
            }
            listOfContentValues.add(localValues)
        }
        return listOfContentValues.toTypedArray()
    }

    /**
     * Single-row version for one SimpleDatapoint. Only non-null sensor fields are stored, each as
     * a float string, so absent sensors stay NULL in the row and the date is always set.
     */
    private fun buildContentValuesForDeviceDataPoint(deviceUUID: String,
                                                     currentData: SimpleDatapoint,
                                                     aggregate: CommonData.DataAggregation): Array<ContentValues> {
        val listOfContentValues = ArrayList<ContentValues>()

        val localValues = ContentValues()

        localValues.put("device_id", deviceKeyForUUID(deviceUUID))

        localValues.put("date", currentData.time)
        if (currentData.pm != null) {
            localValues.put("parts_per_million", currentData.pm.toFloat().toString())
        }
        if (currentData.tmp != null) {
            localValues.put("temperature", currentData.tmp.toFloat().toString())
        }
        if (currentData.hum != null) {
            localValues.put("humidity", currentData.hum.toFloat().toString())
        }
        if (currentData.co2 != null) {
            localValues.put("co2", currentData.co2.toFloat().toString())
        }
        if (currentData.voc != null) {
            localValues.put("voc", currentData.voc.toFloat().toString())
        }
        if (currentData.allpollu != null) {
            localValues.put("all_pollution", currentData.allpollu.toFloat().toString())
        }
        localValues.put("aggregation", aggregate.value)
        listOfContentValues.add(localValues)
        return listOfContentValues.toTypedArray()
    }

    /**
     * Replaces, rather than duplicates, a fetched span. Rows with the same device and aggregation
     * whose date lies between the first and last built rows are deleted, then the new rows are
     * bulk inserted. This relies on the strip being ordered oldest first; with a reversed order
     * the range is empty, nothing is deleted, and rows can repeat.
     */
    private fun addDeviceDataPoints(deviceUUID: String, dataPoints: DatapointStrip?,
                                    dataAggregation: CommonData.DataAggregation) {
        Log.d(LOG_TAG, "addDeviceDataPoints()")
        if (dataPoints!= null && dataPoints.datapoints != null) {
            val devicePointContentValues = buildContentValuesForDeviceDataPoint(deviceUUID, dataPoints, dataAggregation)

            if (!devicePointContentValues.isEmpty()) {
                contentResolver.delete(ZalravexContract.DeviceDataEntry.getContentUri(), "device_id=? AND aggregation=? AND date>=? AND date<=?", arrayOf(deviceKeyForUUID(deviceUUID).toString(), dataAggregation.value.toString(), devicePointContentValues[0]["date"].toString(), devicePointContentValues[devicePointContentValues.size - 1]["date"].toString()))

                contentResolver.bulkInsert(ZalravexContract.DeviceDataEntry.getContentUri(), devicePointContentValues)
            } else {
                Log.e(LOG_TAG, "devicePointContent contained no values - DeviceUUID:$deviceUUID")
            }
        } else {
            Log.e(LOG_TAG, "datapointStrip or datapoints null - DeviceUUID:$deviceUUID")
        }
    }

    /**
     * Inserts without deleting first, so fetching the same latest point twice stores it twice.
     */
    private fun addDeviceDataPoints(deviceUUID: String, dataPoints: SimpleDatapoint?,
                                    dataAggregation: CommonData.DataAggregation) {
        Log.d(LOG_TAG, "addDeviceDataPoints: deviceUUID = "+deviceUUID+", dataAggregation = " + dataAggregation)
        if (dataPoints!= null) {
            val devicePointContentValues = buildContentValuesForDeviceDataPoint(deviceUUID, dataPoints, dataAggregation)
            if (!devicePointContentValues.isEmpty()) {
                contentResolver.bulkInsert(ZalravexContract.DeviceDataEntry.getContentUri(), devicePointContentValues)
            } else {
                Log.e(LOG_TAG, "devicePointContent contained no values - DeviceUUID:$deviceUUID")
            }
        } else {
            Log.e(LOG_TAG, "datapointStrip or datapoints null - DeviceUUID:$deviceUUID")
        }
    }

    /**
     * Reads the stored row, collects only the columns whose backend value is non-null and
     * different, and issues one update, so unchanged devices cause no write. Example: stored name
     * "Bedroom" and backend name "Office" write only name. No row, null info or no differences
     * mean no update. A failure while reading is logged, and whatever was collected before it is
     * still written.
     */
    private fun updateDeviceChangedValuesForInfoAndOrder(deviceUUID: String,
                                                         deviceInfo: DeviceInfoData?,
                                                         displayOrder: Int) {
        Log.d(LOG_TAG, "updateDeviceChangedValuesForInfo()")
        val values = ContentValues()

        val cursor = contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), null, "uuid=?", arrayOf(deviceUUID), null)
        if (cursor != null) {
            try {
                cursor.use {
                    if (it.count > 0) {
                        if (deviceInfo != null) {
                            compareAndUpdateContentValueIfDifferent(0, "name", it, deviceInfo.name, values)
                            compareAndUpdateContentValueIfDifferent(0, "timezone", it, deviceInfo.timezone, values)
                            compareAndUpdateContentValueIfDifferent(0, "mac_address", it, deviceInfo.mac, values)
                            compareAndUpdateContentValueIfDifferent(0, "compatibility", it, deviceInfo.compatibility, values)

                            compareAndUpdateContentValueIfDifferent(0, "model", it, deviceInfo.model, values)
                            compareAndUpdateContentValueIfDifferent(0, "install_date", it, deviceInfo.installationDate, values)
                            compareAndUpdateContentValueIfDifferent(0, "init_usage_period", it, deviceInfo.initUsagePeriod, values)

                            compareAndUpdateContentValueIfDifferent(0, "firmware", it, deviceInfo.firmware, values)
                            compareAndUpdateContentValueIfDifferent(0, "mcu_firmware", it, deviceInfo.mcuFirmware, values)
                            compareAndUpdateContentValueIfDifferent(0, "mcu_firmware", it, deviceInfo.mcuFirmware, values)
                            compareAndUpdateContentValueIfDifferent(0, "last_calib_date", it, deviceInfo.lastCalibrationDate, values)
                            compareAndUpdateContentValueIfDifferent(0, "aim_serial_number", it, deviceInfo.aimSerialNumber, values)
                            compareAndUpdateContentValueIfDifferent(0, "aim_update_date", it, deviceInfo.aimUpdateDate, values)

                            if (displayOrder != CursorUtils.HACKY_ERROR_INT) {
                                compareAndUpdateContentValueIfDifferent(0, "display_order", it, displayOrder.toLong(), values)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.w(LOG_TAG, "updateDeviceChangedValuesForInfo fail", e)
            }
        }


        if (values.size() > 0) {
            contentResolver.update(ZalravexContract.DeviceEntry.getContentUri(), values, "uuid=?", arrayOf(deviceUUID))
        }
    }

    /**
     * For devices with sensors only, fetches the latest data point, stores it under FASTEST
     * aggregation and reports on the sensor bus whether a point came back. dataPointsNotified
     * stops a second, failing event after the success event has been sent. Devices without
     * sensors, or without a Device, get no event.
     */
    override fun fetchDeviceSensorDataLatest(deviceUUID: String) {
        var dataPointsNotified = false
        val device = apiService.getDevice(deviceUUID)
        if (device != null) {
            val deviceCompatiblity = getDeviceCompatibilityFromUuid(deviceUUID)
            if (DeviceUtils.isDeviceWithSensor(deviceCompatiblity)) {
                // Get the latest data point.
                try {
                    val dpStrip = device.GetDatapointLast(0, 0)
                    Log.d(LOG_TAG, "Success getting latest data point for device.")
                    addDeviceDataPoints(deviceUUID, dpStrip, CommonData.DataAggregation.FASTEST)
                    dataPointsNotified = true
                    DeviceSensorDataRequestedBus.getInstance().trigger(DeviceSensorDataRequestedBus.Value(deviceUUID, dpStrip != null,
                            CommonData.DataAggregation.FASTEST))
                } catch (e: ExceptionLab) {
                    Log.e(LOG_TAG, "Failed to fetch latest data point for device.", e)
                    if (!dataPointsNotified) {
                        DeviceSensorDataRequestedBus.getInstance().trigger(DeviceSensorDataRequestedBus.Value(deviceUUID, false,
                                CommonData.DataAggregation.FASTEST))
                    }
                }
            }
        }
    }

    /**
     * Returns the stored calibration date, or the cursor utilities' error long when the device has
     * no row; getDeviceDataFromLast checks for that value.
     */
    private fun getLastCalibrationDate(deviceUUID: String): Long {
        val dateColumn = Array(1) { "last_calib_date" }

        contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), dateColumn, "uuid=?", arrayOf(deviceUUID), null).use { cursor -> return if (cursor != null && cursor.moveToFirst()) CursorUtils.getLong(0, "last_calib_date", cursor) else CursorUtils.HACKY_ERROR_LONG }
    }

    /**
     * Counts the locally stored data points of a device with the given aggregation
     * whose date lies between startDate and endDate (both inclusive).
     */
    private fun getDeviceDataDateSpanRowCount(
        deviceUUID: String,
        startDate: Long,
        endDate: Long,
        aggregation: DataAggregation
    ): Int {
        Log.d(LOG_TAG, "getDeviceDataSingleValue")
        val projection = arrayOf("date")
        val cursor: Cursor? = contentResolver.query(
            ZalravexContract.DeviceDataEntry.getContentUri(),
            projection,
            "device_id=? AND aggregation=? AND date>=? AND date<=?",
            arrayOf(
                deviceKeyForUUID(deviceUUID).toString(),
                "" + aggregation.value,
                "" + startDate,
                "" + endDate
            ),
            "date DESC"
        )
        // A null cursor counts as zero rows, which makes the span look empty and leads to a fetch.
        return cursor?.use { it.count } ?: 0
    }

    /**
     * Deletes the locally stored data points of a device that are older than the given date.
     *
     * @return number of deleted rows
     */
    private fun deleteOldDataPoints(deviceUUID: String, olderThanDeleteDate: Long): Int {
        return contentResolver.delete(
            ZalravexContract.DeviceDataEntry.getContentUri(),
            "device_id=? AND date<?",
            arrayOf(deviceKeyForUUID(deviceUUID).toString(), "" + olderThanDeleteDate)
        )
    }

    /**
     * Fetches the sampling qualities that are still missing for the given date span:
     * BASIC and GOOD if basic sampling is missing, otherwise only GOOD if that is missing.
     */
    private fun getDeviceData(
        deviceUUID: String,
        startDate: Long,
        endDate: Long,
        hasSamplingBase: Boolean,
        hasSamplingGood: Boolean
    ) {
        // Example: a span with no basic data gets a BASIC fetch and then a GOOD fetch; a span with
        // basic but not good data gets only GOOD; a span with both gets nothing.
        if (!hasSamplingBase) {
            getDeviceData(deviceUUID, startDate, endDate, BASIC)
            getDeviceData(deviceUUID, startDate, endDate, GOOD)
        } else if (!hasSamplingGood) {
            getDeviceData(deviceUUID, startDate, endDate, GOOD)
        }
    }

    /**
     * Gets device data from the API for the given period of time.
     * It will add device data from the API to the local database as result
     *
     * @param deviceUUID uuid of the device to get data from.
     * @param startDate start date (in unix time)
     * @param endDate end date (in unix time)
     * @param dataSampling sampling quality of the requested data points
     */
    private fun getDeviceData(
        deviceUUID: String,
        startDate: Long,
        endDate: Long,
        dataSampling: DataSamplingQuality,
    ) {
        // Every fetch here is stored and reported as MONTH whatever the sampling quality, so the
        // MONTH row counts in getDeviceDataFromLast include both BASIC and GOOD results.
        var dataAggregation = DataAggregation.MONTH

        if (!userService.expectActiveUserCheck()) {
            return
        }

        val deviceCompat = getDeviceCompatibilityFromUuid(deviceUUID)
        // Only compatibility 1 and classic devices with a sensor board pass; others return without
        // a fetch or a bus event.
        if (deviceCompat != 1
            && !DeviceUtils.isClassicWithSensorBoard(
                DeviceUtils.castDeviceCompatibility(deviceCompat))
        ) {
            Log.d(
                    LOG_TAG,
                "getDeviceData: Can only fetch data for Aware and Classic (with sensor board) devices."
            )
            return
        }
        val sampleInterval = dataSampling.value

        Log.d(
            LOG_TAG,
            "getDeviceData: with deviceUUID=" + deviceUUID
                    + ", startDate=" + startDate
                    + ", endDate=" + endDate
                    + ", dataSampling = " + dataSampling
                    + ", sampleInterval = " + sampleInterval
                    + ", dataAggregation = " + dataAggregation
        )

        val device = apiService.getDevice(deviceUUID)
        if ( device != null ) {
            try {
                // The quality enum's value is passed as the sample interval, so BASIC and GOOD
                // differ only in the interval requested.
                val datapointStrip = device.GetDatapoint(startDate, endDate, sampleInterval)
                if ( datapointStrip != null && datapointStrip.datapoints.size > 0) {
                    Log.d(
                        LOG_TAG,
                        "getDeviceData: Success getting data points, size() = " + datapointStrip.datapoints.size
                    )
                    addDeviceDataPoints(deviceUUID, datapointStrip, dataAggregation)
                } else if ( datapointStrip == null ) {
                    Log.d(
                            LOG_TAG,
                            "getDeviceData: GetDatapoint returned a null"
                    )
                } else {
                    Log.d(
                            LOG_TAG,
                            "getDeviceData: GetDatapoint returned no results"
                    )
                }
                // Sent after every call that returns, reporting success when a strip came back,
                // even an empty one.
                DeviceSensorDataRequestedBus.getInstance().trigger(
                    DeviceSensorDataRequestedBus.Value(
                        deviceUUID,
                        ( datapointStrip != null ),
                        dataAggregation
                    )
                )
            } catch (e: ExceptionLab) {
                Log.e(
                    LOG_TAG,
                    "getDeviceData: Failed to fetch data points for device.",
                    e
                )
                DeviceSensorDataRequestedBus.getInstance().trigger(
                    DeviceSensorDataRequestedBus.Value(
                        deviceUUID,
                        false,
                        dataAggregation
                    )
                )
            }
        }
    }

    /**
     * Tops up 31 days of history, split into five spans: the last day, the rest of the last week,
     * weeks 2 and 3, and an oldest span of 10 days. It does this by counting stored MONTH rows per
     * span against thresholds and fetching only what is short. Data older than 31 days is deleted.
     * When a calibration date is known and less than two days old, all stored points are deleted
     * first, so every count stays zero and the whole month is fetched again.
     */
    override fun getDeviceDataFromLast(deviceUUID: String) {
        Log.d(LOG_TAG, "getDeviceDataFromLast($deviceUUID)")
        val calibQueryStart = System.currentTimeMillis()
        val lastCalibDate = getLastCalibrationDate(deviceUUID)
        Log.d(LOG_TAG, "getDeviceDataFromLast: getLastCalibrationDate durat = " + (System.currentTimeMillis() - calibQueryStart))
        // All spans are in seconds, matching endDate. monthAgo is 31 days (2,678,400 s), weekAgo
        // is 604,800 s and daySeconds is 86,400 s.
        val monthAgo = 60 * 60 * 24 * 31
        val weekAgo = 60 * 60 * 24 * 7
        val daySeconds = 60 * 60 * 24

        val endDate = Date().time / 1000
        // weekAgo4Date is 31 days back while weekAgo3Date is 21 days back, so the oldest span is
        // 864,000 s, or 10 days, not a week.
        val weekAgo4Date = endDate - monthAgo
        val weekAgo3Date = endDate - weekAgo * 3
        val weekAgo2Date = endDate - weekAgo * 2
        val weekAgo1Date = endDate - weekAgo
        val yesterdayDate = endDate - daySeconds

        var week4Count = 0
        var week3Count = 0
        var week2Count = 0
        var week1Count = 0
        var countDay = 0

        Log.d(LOG_TAG, "getDeviceDataFromLast: lastCalibDate = $lastCalibDate, endDate = $endDate, endDate-lastCalibDate = ${(endDate - lastCalibDate) / (60*60*24)}, isInvalidData = ${endDate - lastCalibDate < daySeconds * 2}")
        //XXX: if lastCalibDate is invalid then don't delete all data, count the stored data per span instead
        val countDeletedOld = if ( lastCalibDate != CursorUtils.HACKY_ERROR_LONG && endDate - lastCalibDate < daySeconds * 2) {
            // Deletes every point dated before now, in all aggregations. Example: a calibration 1
            // day ago is under the two-day limit, so the store is emptied and the counts stay 0.
            deleteOldDataPoints(deviceUUID, endDate)
        } else {
            countDay = getDeviceDataDateSpanRowCount(
                deviceUUID,
                yesterdayDate,
                endDate,
                DataAggregation.MONTH
            )
            week1Count = getDeviceDataDateSpanRowCount(
                deviceUUID,
                weekAgo1Date,
                yesterdayDate,
                DataAggregation.MONTH
            )
            week2Count = getDeviceDataDateSpanRowCount(
                deviceUUID,
                weekAgo2Date,
                weekAgo1Date,
                DataAggregation.MONTH
            )
            week3Count = getDeviceDataDateSpanRowCount(
                deviceUUID,
                weekAgo3Date,
                weekAgo2Date,
                DataAggregation.MONTH
            )
            week4Count = getDeviceDataDateSpanRowCount(
                deviceUUID,
                weekAgo4Date,
                weekAgo3Date,
                DataAggregation.MONTH
            )
            deleteOldDataPoints(deviceUUID, weekAgo4Date)
        }
        Log.d(LOG_TAG, "getDeviceDataFromLast: deleteOldDataPoints count = $countDeletedOld")

        val hasDaySamplingBase = countDay >= EXPECTED_SAMPLING_DAY_BASIC
        val hasDaySamplingGood = countDay >= ACCEPTED_SAMPLING_DAY_GOOD
        // The first-week tests add the day count, so they cover the whole last 7 days, not only
        // days 2 to 7.
        val has1SamplingBase = countDay + week1Count >= EXPECTED_SAMPLING_WEEK_BASIC
        val has1SamplingGood = countDay + week1Count >= ACCEPTED_SAMPLING_WEEK_GOOD
        val has2SamplingBase = week2Count >= EXPECTED_SAMPLING_WEEK_BASIC
        val has2SamplingGood = week2Count >= ACCEPTED_SAMPLING_WEEK_GOOD
        val has3SamplingBase = week3Count >= EXPECTED_SAMPLING_WEEK_BASIC
        val has3SamplingGood = week3Count >= ACCEPTED_SAMPLING_WEEK_GOOD
        val has4SamplingBase = week4Count >= EXPECTED_SAMPLING_WEEK_BASIC
        val has4SamplingGood = week4Count >= ACCEPTED_SAMPLING_WEEK_GOOD

        val hasSomeBasic = hasDaySamplingBase || has1SamplingBase || has2SamplingBase || has3SamplingBase || has4SamplingBase
        val hasAllBasic = hasDaySamplingBase && has1SamplingBase && has2SamplingBase && has3SamplingBase && has4SamplingBase
        val hasAllGood = hasDaySamplingGood && has1SamplingGood && has2SamplingGood && has3SamplingGood && has4SamplingGood

        Log.d(LOG_TAG, "getDeviceDataFromLast: EXPECTED_SAMPLING_DAY_BASIC = $EXPECTED_SAMPLING_DAY_BASIC\n" +
                ", EXPECTED_SAMPLING_DAY_GOOD = $EXPECTED_SAMPLING_DAY_GOOD\n" +
                ", ACCEPTED_SAMPLING_DAY_GOOD = $ACCEPTED_SAMPLING_DAY_GOOD\n" +
                ", EXPECTED_SAMPLING_WEEK_BASIC = $EXPECTED_SAMPLING_WEEK_BASIC\n" +
                ", EXPECTED_SAMPLING_WEEK_GOOD = $EXPECTED_SAMPLING_WEEK_GOOD\n" +
                ", ACCEPTED_SAMPLING_DAY_GOOD = $ACCEPTED_SAMPLING_WEEK_GOOD"
        )

        Log.d(LOG_TAG, "getDeviceDataFromLast: hasSomeBasic = $hasSomeBasic, hasAllBasic = $hasAllBasic, hasAllGood = $hasAllGood\n" +
                ", dayCount = $countDay, hasSamplingBase = $hasDaySamplingBase, hasSamplingGood = $hasDaySamplingGood\n" +
                ", week1Count = $week1Count, hasSamplingBase = $has1SamplingBase, hasSamplingGood = $has1SamplingGood\n" +
                ", week2Count = $week2Count, hasSamplingBase = $has2SamplingBase, hasSamplingGood = $has2SamplingGood\n" +
                ", week3Count = $week3Count, hasSamplingBase = $has3SamplingBase, hasSamplingGood = $has3SamplingGood\n" +
                ", week4Count = $week4Count, hasSamplingBase = $has4SamplingBase, hasSamplingGood = $has4SamplingGood"
        )

        // Nothing reaches the basic threshold in any span, so one BASIC request covers all 31
        // days, followed by five GOOD requests, one per span.
        if ( !hasSomeBasic ) {
            getDeviceData(deviceUUID, weekAgo4Date, endDate, BASIC)
            getDeviceData(deviceUUID, yesterdayDate, endDate, GOOD)
            getDeviceData(deviceUUID, weekAgo1Date, yesterdayDate, GOOD)
            getDeviceData(deviceUUID, weekAgo2Date, weekAgo1Date, GOOD)
            getDeviceData(deviceUUID, weekAgo3Date, weekAgo2Date, GOOD)
            getDeviceData(deviceUUID, weekAgo4Date, weekAgo3Date, GOOD)
        } else if ( !hasAllGood ) {
            getDeviceData(deviceUUID, yesterdayDate, endDate, hasDaySamplingBase, hasDaySamplingGood)
            getDeviceData(deviceUUID, weekAgo1Date, yesterdayDate, has1SamplingBase, has1SamplingGood)
            getDeviceData(deviceUUID, weekAgo2Date, weekAgo1Date, has2SamplingBase, has2SamplingGood)
            getDeviceData(deviceUUID, weekAgo3Date, weekAgo2Date, has3SamplingBase, has3SamplingGood)
            getDeviceData(deviceUUID, weekAgo4Date, weekAgo3Date, has4SamplingBase, has4SamplingGood)
        } else {
            DeviceSensorDataRequestedBus.getInstance().trigger(
                DeviceSensorDataRequestedBus.Value(
                    deviceUUID,
                    true,
                    DataAggregation.MONTH
                )
            )
        }
    }

    /**
     * Retrieves list of devices and basic information for active user
     * It will add device data from the API to the local database as result
     *
     * @return true if information for at least one device matched the DB's schema and was stored, otherwise false
     */
    override fun getDeviceListForActiveUser(): Boolean {
        Log.d(LOG_TAG, "getDeviceListForActiveUser")

        var success = false
        if (!userService.expectActiveUserCheck()) {
            return success
        }
        val owner = apiService.owner
        if ( owner != null ) {
            try {
                // Starts as every locally stored uuid; each uuid the backend returns is removed,
                // so after the loop it holds only devices the backend no longer lists.
                val listUserDeviceIds = deviceUUIDs.toMutableList()
                val listNewDeviceIds = mutableListOf<String>()
                val deviceDataList = owner.GetDevice()
                Log.d(
                    LOG_TAG,
                    "Success getting the device list for the user: " + deviceDataList!!
                )
                val deviceOrder = fetchDeviceOrder(deviceDataList)

                // Retrieve detailed device information for device, add/update if appropriate
                if ( deviceDataList.isNotEmpty() ) {
                    for (deviceData in deviceDataList) {
                        val deviceUUID = deviceData.uuid
                        // Devices missing from the order map get -1, which
                        // buildContentValuesForDevice turns into the current row count.
                        val displayOrder = Integer.valueOf(deviceOrder[deviceUUID] ?: UNKNOWN_DISPLAY_ORDER)

                        if (listUserDeviceIds.contains(deviceUUID)) {
                            Log.d(LOG_TAG, "fetched old user device")
                            listUserDeviceIds.remove(deviceUUID)
                        } else {
                            Log.d(LOG_TAG, "fetched new device")
                            listNewDeviceIds.add(deviceUUID)
                        }

                        val device = apiService.getDevice(deviceData.uuid)
                        Log.d(LOG_TAG, "Device data list size: " + deviceDataList.size)
                        if (device != null) {
                            try {
                                val deviceInfoData = device.GetInfo()
                                if ( deviceInfoData == null ) {
                                    Log.e( LOG_TAG, "Device, " + device.toString() + ", GetInfo() returned no data. ( deviceInfoData == null )" )
                                    // A device whose info is null is skipped, but it was already
                                    // counted as old or new above, so it is neither deleted nor
                                    // left out of stomp registration.
                                    continue
                                }

                                // Caches the Device under the uuid from its info, which can differ
                                // from the list's uuid.
                                apiService.setDevice(deviceInfoData.uuid, device)
                                if ( doesDeviceInfoMatchDBSchema(deviceInfoData) ) {
                                    Log.d(
                                        LOG_TAG,
                                        "getDeviceListForActiveUser: Success getting device information."
                                    )
                                    success = true

                                    Log.d(
                                        LOG_TAG,
                                        "getDeviceListForActiveUser: deviceInfoData:" +
                                                deviceInfoData.model + ", " + deviceInfoData.name + ", " +
                                                deviceInfoData.mac + ", " + deviceInfoData.compatibility + ", " +
                                                deviceInfoData.firmware
                                    )

                                    if (doesDeviceExist(deviceUUID)) {
                                        // Existing rows get only the changed columns, including
                                        // display_order; new rows are inserted with that order and
                                        // then renumbered by addDeviceLocal.
                                        updateDeviceChangedValuesForInfoAndOrder(
                                            deviceUUID,
                                            deviceInfoData,
                                            displayOrder
                                        )
                                    } else {
                                        addDeviceLocal(deviceUUID, deviceInfoData, displayOrder)
                                    }

                                    val attrInfo = device.GetAttribute(DEVICE_INFO_FILTER)
                                    if (attrInfo != null) {
                                        // notifyChange false keeps a full list sync from
                                        // publishing one info event per device.
                                        setFilterType(deviceUUID, attrInfo.currentValue, false)
                                    }
                                } else {
                                    val warnMsg = "getDeviceListForActiveUser: Device information does not match DB's schema" +
                                            ", deviceInfoData.notNull() = " + true +
                                            ", uuid = " + deviceUUID + " " +
                                            ", mac = " + deviceInfoData.mac + " " +
                                            ", compatibility = " + deviceInfoData.compatibility

                                    analyticsService.log(5, LOG_TAG, warnMsg)
                                    Log.w(LOG_TAG, warnMsg)
                                }
                            } catch (e: ExceptionLab) {
                                // A failure for one device is logged and the loop moves on to the
                                // next device.
                                ZalravexApiUtils.checkUserUnauthorised(e)
                                Log.e(
                                    LOG_TAG,
                                    "Failed to get device information",
                                    e
                                )
                            }
                        }
                    }
                }


                // Every uuid not stored before is registered, whether or not its info was stored.
                listNewDeviceIds.forEach {
                    stompService.registerDeviceForStomp(it)
                }

                for (thisUUID in listUserDeviceIds) {
                    removeDeviceLocal(thisUUID)
                }

                // Devices the backend no longer lists are deleted locally and removed from the
                // remote order in one call.
                removeFromDeviceOrderRemote(listUserDeviceIds)
                // Reports whether the list changed, meaning any device was added or removed, not
                // whether the call succeeded.
                UserDeviceListRequestedBus.getInstance().success(
                    listUserDeviceIds.size>0||listNewDeviceIds.size>0
                )
            } catch (e: ExceptionLab) {
                ZalravexApiUtils.checkUserUnauthorised(e)
                Log.e(
                    LOG_TAG,
                    "Failed to retrieve device list for user ",
                    e
                )
                UserDeviceListRequestedBus.getInstance().fail()
            }
        }
        return success
    }

    // LiveIndoorService manages indoor devices: device modes, fan speeds and attributes,
    // linking and unlinking aware devices, and removing or resetting night mode schedules.
    // Members used here and declared elsewhere in the class:
    // private fun getDeviceSingleValue(deviceUUID: String, columnName: String): String
    // private fun isDevicePropertyTheSame(deviceUUID: String, columnName: String, valueToCheck: String): Boolean
    // private fun convertBrightnessToLevel(deviceType: String, brightness: String): String
    // private fun convertBrightnessToLevel(deviceCompat: Int, brightness: String): String
    // companion object Companion (LOG_TAG, ATTRIBUTE_MODE, ATTRIBUTE_BRIGHTNESS, ATTRIBUTE_FAN_SPEED)
    override fun updateDeviceStatusLocal(deviceUUID: String, deviceStatus: DeviceStatus) {
        Log.d(LOG_TAG, "updateDeviceStatus($deviceUUID, $deviceStatus)")

        // Any other status value maps to "unknown", the same value buildContentValuesForDevice
        // writes when it resets a new device.
        val statusStringValue = when (deviceStatus) {
            DeviceStatus.OK -> "ok"
            DeviceStatus.NOT_REGISTERED -> "not_registered"
            DeviceStatus.NOT_CONFIGURED -> "not_configured"
            DeviceStatus.UNKNOWN_DEVICE -> "unknown_device"
            DeviceStatus.DISCONNECTED -> "disconnected"
            else -> "unknown"
        }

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
     * Returns false without a backend call when there is no active user or no Device, and false
     * when the backend throws an ExceptionLab; true only when the value was set.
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

    /**
     * Looks up the Device for the uuid and delegates. The active-user check runs here and again in
     * the overload.
     */
    private fun setDeviceAttribute(deviceUUID: String, attributeName: String, attributeValue: String): Boolean {
        Log.d(LOG_TAG,
            "setDeviceAttribute() with deviceUUID=" +
                deviceUUID + ", attributeName=" + attributeName + ", " + attributeValue)
        var success = false
        if (userService.expectActiveUserCheck()) {
            val deviceObject = apiService.getDevice(deviceUUID)
            success = setDeviceAttribute(deviceObject, attributeName, attributeValue)
        }
        return success
    }

    /**
     * The backend is changed first, and the local s_auto is updated only when that succeeds, so a
     * failed call leaves the stored mode as it was.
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

    /**
     * After the backend accepts the fan speed, the local mode is also switched to MODE_MANUAL if
     * it differs. That mode change is written only locally and not sent to the backend.
     */
    override fun setFanSpeed(deviceUUID: String, fanSpeed: String) {
        Log.d(LOG_TAG, "setFanSpeed($deviceUUID, $fanSpeed)")
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
        } else if (setDeviceAttribute(deviceUUID, ATTRIBUTE_FAN_SPEED, fanSpeed)) {
            updateDeviceFanSpeed(deviceUUID, fanSpeed)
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

    /**
     * Null inputs are logged to analytics and return without any broadcast. On success the local
     * link is cleared and setDeviceMode sets manual mode, with its own broadcast, before this
     * method broadcasts success too, so listeners get two settings results. A missing Device sends
     * nothing.
     */
    override fun unlinkAwareFromDevice(deviceUUID: String?, awareDeviceUUID: String?) {
        Log.d(LOG_TAG, "unlinkAwareFromDevice($deviceUUID, $awareDeviceUUID)")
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
            val sense = apiService.getDevice(deviceUUID)
            if (sense != null) {
                try {
                    sense.Unlink(awareDeviceUUID)
                    updateLinkedDevice(deviceUUID, null)
                    setDeviceMode(deviceUUID, MODE_MANUAL)
                    Log.d(LOG_TAG, "Successfully unlinked aware to device.")
                    val message =
                        resources.getString(R.string.device_setting_information_success)
                    broadcastService.broadcastSettingsResult(1, message)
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

    /**
     * The backend link is made first; the local s_linked_device is written and the link event
     * published only after it succeeds.
     */
    override fun linkAwareToSense(senseDeviceUUID: String, awareDeviceUUID: String) {
        Log.d(LOG_TAG, "linkAwareToSense($senseDeviceUUID, $awareDeviceUUID)")
        if (!userService.expectActiveUserCheck()) {
            broadcastService.broadcastSettingsResult(
                0,
                resources.getString(R.string.no_active_user)
            )
        } else {
            val sense = apiService.getDevice(senseDeviceUUID)
            if (sense != null) {
                try {
                    sense.Link(awareDeviceUUID)
                    Log.d(LOG_TAG, "Successfully linked aware to sense.")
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
        // Uses reschedulingActiveJob = false, so attributes are reset only when a removed job
        // covers the current time.
        removeDeviceScheduledJobs(deviceUUID)
    }

    fun removeDeviceScheduledJobs(deviceUUID: String) {
        removeDeviceScheduledJobs(deviceUUID, false)
    }

    /**
     * Removes every daily job of the device. For the brightness and fan jobs whose ids are stored
     * locally, it also clears those id columns. If reschedulingActiveJob is true, or any removed
     * job covers the current time, brightness and fan speed are then reset to their defaults. Any
     * exception broadcasts failure, but jobs removed before it stay removed and no reset happens.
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
            val timePattern = "^([0-2][0-9]):([0-5][0-9])$" // "18:28"
            val hhmm = Pattern.compile(timePattern)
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
                // Once a covering job is found the flag stays true, so the time check is skipped
                // for the remaining jobs.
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
     * Sets brightness and fan speed back to the defaults reported by the backend's attribute list,
     * then mirrors them locally. Fan speed is skipped for Aware devices. The info is fetched at
     * most once, and only when a matching attribute is met. Brightness is stored as a level, so an
     * Aware default of "100" becomes "4". Any failure is logged and reported, and attributes
     * changed before it stay changed.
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

                    if (null == deviceInfo) {
                        deviceInfo = deviceObject.GetInfo()
                    }

                    if (ATTRIBUTE_FAN_SPEED == name  // 'when' not applicable to this usage.
                        && DeviceUtils.isAware(DeviceUtils.getDeviceCompatibilityFromModel(
                            deviceInfo!!.getCompatibility()))) {
                        // Skips only this attribute; the forEach continues with the next one.
                        return@forEach
                    }

                    Log.d(LOG_TAG,
                        "resetDeviceAttrsOnAbortNightmode: reset device $name to $value")
                    if (setDeviceAttribute(deviceObject, name, value)) {
                        when (attr.name) {
                            ATTRIBUTE_BRIGHTNESS -> {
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

    private fun updateDeviceBrightnessJobID(
        deviceUUID: String,
        brightnessJobID: String
    ) {
        Log.d(LOG_TAG,
            "Night: updateDeviceBrightnessJobID($deviceUUID, $brightnessJobID)")
        // An empty id is written when the job is removed, so the stored id no longer matches any
        // backend job.
        updateDeviceSingleValue(deviceUUID, "n_brightness_jobid", brightnessJobID)
    }

    private fun updateDeviceFanSpeedJobID(
        deviceUUID: String,
        fanSpeedJobID: String
    ) {
        Log.d(LOG_TAG, "Night: updateDeviceFanSpeedJobID($deviceUUID, $fanSpeedJobID)")
        updateDeviceSingleValue(deviceUUID, "n_fan_jobid", fanSpeedJobID)
    }

    /**
     * The local s_childlock column receives the same "1" or "0" string that was sent to the
     * backend, and only after the backend accepts it.
     */
    override fun setChildLock(deviceUUID: String, childLockOn: Boolean) {
        Log.d(LOG_TAG, "setChildLock($deviceUUID, $childLockOn)")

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

    /**
     * ResetAttributes runs before Release, so the device is reset while the user still owns it.
     * The local row and the remote order entry are removed only after Release succeeds; if it
     * throws, they stay.
     */
    override fun removeDeviceForActiveUser(deviceUUID: String) {
        Log.d(LOG_TAG, "removeDeviceForActiveUser()")

        if (!userService.expectActiveUserCheck()) {
            // This path broadcasts a literal string, while the success path passes a string
            // resource id.
            broadcastService.broadcastProgress(0, "Device not removed")
        } else {
            val owner = apiService.owner

            if (owner == null) {
                broadcastService.broadcastProgress(0, "Device not removed")
            } else {
                try {
                    val device = apiService.getDevice(deviceUUID)
                    device?.ResetAttributes()
                    owner.Release(deviceUUID)

                    Log.d(LOG_TAG, "Success releasing device from user.")

                    removeDeviceLocal(deviceUUID)
                    removeFromDeviceOrderRemote(deviceUUID)

                    broadcastService
                        .broadcastProgress(
                            1,
                            R.string.device_removed_success
                        )
                    UserDeviceRemovedBus.getInstance().trigger(deviceUUID)
                } catch (e: ExceptionLab) {
                    Log.e(LOG_TAG, "Failed to release device from user.", e)
                    broadcastService.broadcastProgress(0, "Device not removed")
                }
            }
        }
    }

    /**
     * Reads the notification config and returns its thresholds as local objects. If the threshold
     * list is missing, the flags are ignored as well and an empty list is returned. When a
     * sensor's flag disagrees with whether its threshold has a value, the whole list is written
     * back, which rebuilds every flag from the values. Example: a pm flag of true with no pm value
     * is rewritten to false. A missing Device returns an empty list and writes nothing.
     */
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
            // A sensor without a flag entry is treated as false, so a threshold with a value but
            // no flag also triggers the rewrite.
            var flag = notifFlags[clientNotif.sensorFlag] ?: false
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
            setDeviceNotificationThresholds(deviceUuid, clientNotifList)
        }

        return clientNotifList
    }

    private fun getNotificationValueForEvent(
        value: Int,
        minArray: DoubleArray,
        maxArray: DoubleArray
    ): String {
        // Maps the raw threshold onto the seekbar scale between the two range arrays and rounds it
        // to a whole number.
        return Math.round(SensorRangeUtils.getSeekbarValue(value, minArray, maxArray)).toString()
    }

    // Maps each sensor threshold to its notification event value
    private fun notificationEventHandling(
        deviceThresholds: List<DeviceNotifThresh>,
        doesDeviceRequireLearning: Boolean
    ): MutableMap<String, String> {
        // PM2.5 and VOC map their high threshold to a seekbar value, or "" when unset. The VOC low
        // range depends on the app config flag, or is used directly for devices that do not
        // require learning. Humidity and temperature store their raw low and high values under the
        // sensor name plus _low or _high, and only for the bounds that are set. Other sensors are
        // left out of the map.
        val evtNotifsList = HashMap<String, String>()

        for (deviceThresh in deviceThresholds) {
            when (deviceThresh.sensor) {
                DeviceNotifThresh.SENSOR_PM25 -> evtNotifsList.put(
                    deviceThresh.sensor,
                    if (deviceThresh.hasValue()) getNotificationValueForEvent(
                        deviceThresh.high.toInt(),
                        SensorRangeUtilsCommon.PM25_INDOOR_LOW,
                        SensorRangeUtilsCommon.PM25_INDOOR_HIGH
                    ) else ""
                )

                DeviceNotifThresh.SENSOR_VOC -> {
                    evtNotifsList.put(
                        deviceThresh.sensor,
                        if (deviceThresh.hasValue()) getNotificationValueForEvent(
                            deviceThresh.high.toInt(),
                            SensorRangeUtilsCommon.getVocLow(appConfigService.shouldBottomScaleVoc() || !doesDeviceRequireLearning),
                            SensorRangeUtilsCommon.VOC_HIGH
                        ) else ""
                    )
                }

                DeviceNotifThresh.SENSOR_HUM -> {
                    if (deviceThresh.lowIsSet) {
                        evtNotifsList.put(
                            deviceThresh.sensor + NOTIF_LOW,
                            deviceThresh.low.toString()
                        )
                    }
                    if (deviceThresh.highIsSet) {
                        evtNotifsList.put(
                            deviceThresh.sensor + NOTIF_HIGH,
                            deviceThresh.high.toString()
                        )
                    }
                }

                DeviceNotifThresh.SENSOR_TMP -> {
                    if (deviceThresh.lowIsSet) {
                        evtNotifsList.put(
                            deviceThresh.sensor + NOTIF_LOW,
                            deviceThresh.low.toString()
                        )
                    }
                    if (deviceThresh.highIsSet) {
                        evtNotifsList.put(
                            deviceThresh.sensor + NOTIF_HIGH,
                            deviceThresh.high.toString()
                        )
                    }
                }

                else -> {}
            }
        }

        return evtNotifsList
    }

    /**
     * Rebuilds the flags so each sensor's flag equals whether its threshold has a value, then
     * replaces the whole config. This keeps flags and values consistent with the check in
     * getDeviceNotificationThresholds. The Device must exist, because it is dereferenced with !!.
     */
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
        device!!.setNotificationsConfig(notifConfig)
    }

    /**
     * The backend receives the converted device value, for example 75 for level 3 on compatibility
     * 1, while the local s_led_brightness column keeps the level itself. This keeps the column in
     * the same units that convertBrightnessToLevel produces on read.
     */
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
            // Example: level 2 gives 50, level 5 gives 125, which is capped to 100. Other device
            // types pass the level through unchanged.
            brightness = Math.min(brightnessLevel * 25.0, 100.0).toInt()

            Log.d(
                LOG_TAG,
                "Convert aware brightness level:" + brightnessLevel + " to brightness " + brightness
            )
        }
        return brightness
    }

    override fun getIndoorThresholdsArrayId(column: String): Int {
        // The VOC scale flag from app config is passed along, so the returned array id can change
        // with that flag.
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

        // An empty uuid, a missing Device or a null job list all count as "no active job".
        if (StringUtils.isNullOrEmpty(deviceUUID)) {
            return false
        }

        val device = apiService.getDevice(deviceUUID)
            ?: run {
                analyticsService.log(
                    5, LOG_TAG,
                    "createZalravexDevice() returned null-device in hasActiveScheduledJobs()"
                )
                return false
            }

        val jobs = device.GetDeviceDailyJobs()
            ?: return false

        if (jobs.isNotEmpty()) {
            val timeMatcher = Pattern.compile("^([0-2][0-9]):([0-5][0-9])$")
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
        // Creates a SIMPLE_DAILY job with an empty id. It carries the phone's default time zone,
        // the logged-in user id or 0, and is paused unless resume is true. Days and instructions
        // start empty so the callers can fill them in.
        val apiJob = DailyJobConfig()

        apiJob.id = ""

        apiJob.userId =
            if (PreferenceHelper.isLoggedIn()) PreferenceHelper.getUserID() else 0

        apiJob.uuid = deviceUUID
        apiJob.canOverlap = true
        apiJob.paused = !resume
        apiJob.jobType = JobType.SIMPLE_DAILY


        val tz = TimeZone.getDefault()
        apiJob.timeZone = tz.getID()

        // Start with empty days and instructions.
        apiJob.daysOfWeek = HashSet()
        apiJob.instructions = HashMap()
        apiJob.doOnEndInstructions = HashMap()
        return apiJob
    }

    /**
     * Copies the times and adds each active day to daysOfWeek. Days are added, not replaced, so
     * each job should get this call once.
     */
    private fun appendScheduleToDailyJob(apiJob: DailyJobConfig, schedule: ScheduleDevice) {
        apiJob.startTime = schedule.getStartTime()
        apiJob.endTime = schedule.getEndTime()

        val activeDays = schedule.getActiveDays()

        val sparseArrayLength = activeDays.size()
        for (daysArrayIndex in 0..<sparseArrayLength) {
            if (activeDays[daysArrayIndex]) {
                // The job expects days counted from Sunday.
                apiJob.daysOfWeek.add(ScheduleDevice.convertDayIndexToSundayStart(daysArrayIndex))
            }
        }
    }

    /**
     * Builds one brightness job. The level is scaled with the backend compatibility for code 1, so
     * level 2 becomes "50" in the attrValue instruction.
     */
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
        apiJobBrightness.instructions[ATTRIBUTE_VALUE] = convertLevelToBrightness(
            scheduleAware.getBrightnessLevelActive(),
            DeviceUtils.getDeviceCompatibilityForBackend(1)
        ).toString()
        apiJobs.add(apiJobBrightness)

        return apiJobs
    }

    /**
     * Builds two jobs in a fixed order, brightness first and fan speed second;
     * addSenseScheduledJob relies on that order. Here the brightness level is sent unscaled,
     * unlike the Aware schedule.
     */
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
        apiJobBrightness.instructions[ATTRIBUTE_VALUE] =
            scheduleSense.getBrightnessLevelActive().toString()
        apiJobs.add(apiJobBrightness)

        /* Fan Speed Updates */
        val apiJob = createAnInstructionlessDailyJob(deviceUUID, resume)
        appendScheduleToDailyJob(apiJob, scheduleSense)
        apiJob.instructions["attrName"] = ATTRIBUTE_FAN_SPEED
        apiJob.instructions[ATTRIBUTE_VALUE] = scheduleSense.getFanLevelActive().toString()
        apiJobs.add(apiJob)

        return apiJobs
    }

    /**
     * Replaces the device's night schedule. Existing jobs are removed first, with attributes reset
     * if one is running now. When active, the new job is sent and the jobs are read back; the
     * brightness job id is stored and night mode is turned on only if the backend then holds
     * exactly one job. The n_ columns are written at the end whether active is true or false and
     * whether scheduling failed or not, but an early return skips them.
     */
    override fun addAwareScheduledJob(deviceUUID: String, scheduleAware: ScheduleAware, active: Boolean) {
        Log.d(LOG_TAG, "Night: addAwareScheduledJob($deviceUUID)")
        if (!userService.expectActiveUserCheck()) return

        if (hasActiveScheduledJobs(deviceUUID)) {
            Log.d(LOG_TAG, "addAwareScheduledJobSync: hasActiveScheduledJobs!")
            removeDeviceScheduledJobs(deviceUUID, true)
        } else {
            removeDeviceScheduledJobs(deviceUUID, false)
        }

        val deviceDailyJobConfigList = createAwareSchedule(deviceUUID, scheduleAware, active)
        if (deviceDailyJobConfigList.size != 1) {
            Log.e(LOG_TAG, "Night: Incorrect number of jobs for the Aware device.")
            return
        }

        if (active) {
            if (!scheduleAware.anyWeekdaySet()) {
                updateDeviceNightModeState(deviceUUID, false)
                Log.d(LOG_TAG, "Night: no week days were set so set night mode off")
                broadcastService.broadcastSettingsResult(0, resources.getString(R.string.device_setting_information_failure))
                // Two results are broadcast: code 0 for the failure and code 2 carrying the
                // no-weekdays message.
                broadcastService.broadcastSettingsResult(2, resources.getString(R.string.no_weekdays_set))
            } else {
                val apiDevice = apiService.getDevice(deviceUUID) ?: return
                try {
                    apiDevice.CompositeScheduleJob(deviceDailyJobConfigList[0])
                    val jobs = apiDevice.GetDeviceDailyJobs()
                    // Comparing counts checks that the backend now holds exactly the jobs just
                    // sent, since all older jobs were removed above.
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
        updateDeviceSingleValue(deviceUUID, "n_days_of_the_week", scheduleAware.getActiveDaysString())
        updateDeviceSingleValue(deviceUUID, "n_start_time", scheduleAware.getStartTime())
        updateDeviceSingleValue(deviceUUID, "n_end_time", scheduleAware.getEndTime())
        updateDeviceSingleValue(deviceUUID, "n_led_brightness", scheduleAware.getBrightnessLevelActive().toString())
    }

    /**
     * Same flow as addAwareScheduledJob with two jobs. Brightness goes through
     * CompositeScheduleJob and fan speed through ScheduleDeviceDailyJob. The stored job ids assume
     * the backend returns the jobs in the order they were sent.
     */
    override fun addSenseScheduledJob(deviceUUID: String, scheduleSense: ScheduleSense, active: Boolean) {
        Log.d(LOG_TAG, "Night: addSenseScheduledJob($deviceUUID)")
        if (!userService.expectActiveUserCheck()) return

        if (hasActiveScheduledJobs(deviceUUID)) {
            Log.d(LOG_TAG, "addSenseScheduledJobSync: hasActiveScheduledJobs!")
            removeDeviceScheduledJobs(deviceUUID, true)
        } else {
            removeDeviceScheduledJobs(deviceUUID, false)
        }

        val deviceDailyJobConfigList = createSenseSchedule(deviceUUID, scheduleSense, active)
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
     * Asks the backend to check the uuid against the MAC and, when the verified uuid differs,
     * writes it into the same deviceInformation object that is returned. Any exception, including
     * a missing Device, gives null.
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

    /**
     * Unlike doesDeviceExist, this also filters by the current user's database key, so a row
     * stored for another user does not count.
     */
    override fun deviceAlreadyAssociatedWithUser(deviceUUID: String): Boolean {
        val cursor: Cursor? = contentResolver.query(
            ZalravexContract.DeviceEntry.getContentUri(), null,
            "uuid=? and user_id=?", arrayOf(deviceUUID, "" + PreferenceHelper.getUserDbKey()), null)
        return cursor?.let { c ->
            c.use { it.count > 0 }
        } ?: false
    }

    /**
     * lastAttempt is a primary-constructor property, so equals and hashCode include it and change
     * after retry. Reads and writes of it are synchronized on the instance; expire never changes.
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
