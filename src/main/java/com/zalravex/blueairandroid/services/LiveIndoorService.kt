package com.zalravex.blueairandroid.services

import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.Resources
import android.os.Bundle

import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils
import com.quarorix.liblabclient.domain.DeviceDataList
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.exception.core.ExceptionLab

import java.util.concurrent.ConcurrentHashMap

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
        private val LOG_TAG by lazy { LiveIndoorService::class.java.logTag }
        private val DEVICE_ORDER_KEY = "zalravex_device_order"
        /**
         * Attribute key names:
         */
        private val ATTRIBUTE_FAN_SPEED = "fan_speed"
        private val ATTRIBUTE_MODE = "mode"
        private val ATTRIBUTE_BRIGHTNESS = "brightness"
        private val ATTRIBUTE_CHILD_LOCK = "child_lock"
        private val ATTRIBUTE_VALUE = "attrValue"
        private val DATA_UPDATE_WAIT_PERIOD_DEVICE: Long = 300

        private val UNKNOWN_DISPLAY_ORDER = -1
        /**
         * Five levels spaced 25 apart span 0 to 100: 0, 25, 50, 75, 100.
         */
        private val BRIGHTNESS_LEVELS = 5
        private val BRIGHTNESS_MIN = 0.0
        private val BRIGHTNESS_SCALE_FACTOR = 25.0
        private val BRIGHTNESS_MAX = 100.0
        // Notification name suffixes
        private val NOTIF_HIGH="_high"
        private val NOTIF_LOW="_low"
    }

    private val mDeviceOfflineQueries = ConcurrentHashMap<String, DeviceStatusQuery>()

    private fun fetchDeviceOrder(apiDevices: DeviceDataList?): Map<String, Int> {
        val deviceOrder = userService.getUserDisplayOrderMapRemote(DEVICE_ORDER_KEY).toMutableMap()
        // add any devices that are not part of the order, but do exist
        if (apiDevices != null) {
            val deviceCount = apiDevices.size
            // Devices absent from the remote order are numbered from the API device count upward
            // in list order: with 3 devices and one unlisted, it gets 3.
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
                // A failure reading the info only leaves the name empty; attributes are still read
                // and the result still counts as success.
                try {
                    val info = device.GetInfo()
                    if (info != null) {
                        name = info.name
                    }
                } catch (ex: ExceptionLab) {
                    Log.e(LOG_TAG, "" + ex.message, ex)
                }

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
                                // The raw value is converted with getFilterDays before being
                                // stored as text.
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
        // Each attribute is sent and broadcast on its own; a failure does not stop the rest.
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
        // True only when both uuid and MAC are present; other fields are not checked.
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
        // use closes the cursor; a null cursor counts as not stored.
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
        val isAware = DeviceUtils.getDeviceCompatibilityFromModel(deviceCompatibility) == 1

        // Status is overwritten only on request; otherwise an update keeps whatever status is
        // stored.
        if (resetStatus) {
            deviceValues.put("status", "unknown")
        }
        // Assign Default Location
        deviceValues.put("s_location", "Home")
        // Stored as the text "1" or "0", true only when the compatibility maps to 1.
        deviceValues.put("is_aware", if (isAware) "1" else "0")

        var displayOrder = activeDeviceCount
        // display_order is written only when asked, so an update without it leaves the stored
        // order untouched.
        if (shouldUpdateOrder) {
            // With -1 the new device takes the current row count of the whole device table as its
            // position, e.g. 2 stored rows give 2. The query has no selection, so rows of every
            // user are counted.
            if (displayOrder == UNKNOWN_DISPLAY_ORDER) {
                // Append after the devices already stored
                val cursor = contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), null, null, null, null)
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
        val unsortedDeviceUUIDs = getDeviceUUIDs()
        // The same sorted array feeds both stores, local first, then remote. The success broadcast
        // follows without checking either result.
        val sortedDevices = sortDevices(unsortedDeviceUUIDs, deviceOrder)
        setDeviceOrderLocal(sortedDevices)
        setDeviceOrderRemote(sortedDevices)
        broadcastService.broadcastProgress(1, com.zalravex.blueairandroid.R.string.device_reorder_success)
    }

    /**
     * Only UUIDs with an entry in the order map survive, so getValue below cannot throw; stored
     * devices missing from the map are dropped from both the local renumbering and the remote
     * list. sortedWith is stable, so equal order values keep their stored sequence.
     */
    private fun sortDevices(unsortedDeviceUUIDs: List<String>, deviceOrderMap: Map<String, Int>): Array<String> {
        return unsortedDeviceUUIDs
                .filter { uuid -> deviceOrderMap[uuid] != null }
                .sortedWith(Comparator { left, right ->
                    deviceOrderMap.getValue(left).compareTo(deviceOrderMap.getValue(right))
                })
                .toTypedArray()
    }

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

}
