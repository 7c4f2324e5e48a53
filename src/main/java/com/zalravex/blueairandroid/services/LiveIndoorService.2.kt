package com.zalravex.blueairandroid.services

import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.device.DeviceInformation
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.DeviceInfoUpdatedBus
import com.zalravex.blueairandroid.models.BADevice
import com.zalravex.blueairandroid.models.DeviceInfo
import com.zalravex.blueairandroid.models.DeviceNotifThresh
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.exception.core.ExceptionLab
import java.util.ArrayList
import java.util.Date

class LiveIndoorService(
    private val userService: UserService,
    private val apiService: ZalravexApiIndoorService,
    private val broadcastService: BroadcastService) : IndoorService() {

    /**
     * Blocks the calling thread for up to five attempts, sleeping 20 s (1000 * 20 ms) before each
     * retry. The worst case is 4 sleeps, 80 s plus call time. Returns null if no attempt yields
     * valid backend info.
     */
    override fun getVerifiedDeviceInfoData(deviceInformation: DeviceInformation): DeviceInfoData? {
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
            // Any exception, including a null device from getDevice, is logged and counts as a
            // failed attempt, so the loop keeps retrying instead of throwing.
            try {
                if (i > 1) {
                    Thread.sleep(RETRY_DELAY.toLong())
                }
                val device = apiService.getDevice(deviceUuid)!!
                deviceInfoDataBack = device.GetInfo()
                valid = isValidBackendDeviceInfoData(deviceInfoDataBack)
                Log.d(LOG_TAG, "getVerifiedDeviceInfoData: device.GetInfo() went through, isValidBackendDeviceInfoData = $valid, backendDeviceInfo = $deviceInfoDataBack")
            } catch (e: Exception) {
                Log.w(LOG_TAG, "getVerifiedDeviceInfoData: loop exception", e)
            }

            Log.d(LOG_TAG, "getVerifiedDeviceInfoData: attempt $i, success = $valid")
        } while (!valid && i < RETRY_MAX)

        // valid is only set right after deviceInfoDataBack is assigned, and the loop stops at the
        // first valid result. That makes the !! below non-null.
        if (valid) {
            Log.d(LOG_TAG, "Success getting ${deviceInfoData.compatibility} DeviceInfo for UUID: $deviceUuid")
            // Only these five fields come from the backend. Every other field keeps the value
            // derived locally from deviceInformation.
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

    fun addToDeviceOrderRemote(deviceId: String, first: Boolean) {
        if (!StringUtils.isNullOrEmpty(deviceId)) {
            userService.addItemToUserDisplayOrderRemote(DEVICE_ORDER_KEY, deviceId, first)
        }
    }

    /**
     * Throws AddDeviceBackendException when the API has no owner; nothing is added in that case.
     */
    override fun addDeviceRemote(deviceUUid: String) {
        val owner = apiService.owner

        if (owner != null)
            owner.Add(deviceUUid)
        else
            throw DeviceUtils.AddDeviceBackendException("owner is null")
    }

    /**
     * displayOrder -1 is passed when no explicit position is given; deviceInfoData.uuid must be
     * non-null.
     */
    override fun addDeviceLocal(deviceInfoData: DeviceInfoData) {
        addDeviceLocal(deviceInfoData.uuid!!, deviceInfoData, -1)
    }

    fun addDeviceLocal(deviceUUID: String, deviceInfoData: DeviceInfoData, displayOrder: Int) {
        Log.d(LOG_TAG, "addNewDevice(), deviceUUID = $deviceUUID, mac = ${deviceInfoData.mac}")

        contentResolver.insert(ZalravexContract.DeviceEntry.getContentUri(),
                buildContentValuesForDevice(deviceUUID, deviceInfoData, true, true, displayOrder))

        // Puts the new UUID first and drops the last entry, keeping the list length. For example,
        // [A, B, C] becomes [N, A, B]. With zero or one entry, the order is left untouched.
        val deviceOrder = getDeviceUUIDs().toMutableList()
        if (deviceOrder.size > 1) {
            // Shift device order down
            deviceOrder.add(0, deviceUUID)
            deviceOrder.removeAt(deviceOrder.size - 1)
            setDeviceOrderLocal(deviceOrder.toTypedArray())
        }
    }

    /**
     * Throws if uuid, the remote device or compatibility is null. Remote info is written first,
     * and the remaining setup steps follow on the same device object.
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
        // Replaces each existing threshold with an empty value for the same sensor, so the count
        // and sensors stay the same. Only the values are cleared.
        if (isAwareOrClassic) {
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
            setDeviceAttribute(device, "auto_mode_dependency", "pm")
        }
    }

    private fun removeDeviceLocal(deviceUUID: String) {
        Log.d(LOG_TAG, "removeDeviceLocal($deviceUUID)")
        contentResolver.delete(ZalravexContract.DeviceEntry.getContentUri(), "uuid=?", arrayOf(deviceUUID))
    }

    private fun removeFromDeviceOrderRemote(deviceId: String) {
        val remDeviceIds = ArrayList<String>()
        remDeviceIds.add(deviceId)

        removeFromDeviceOrderRemote(remDeviceIds)
    }

    private fun removeFromDeviceOrderRemote(deviceIds: List<String>){
        userService.removeItemFromUserDisplayOrderRemote(DEVICE_ORDER_KEY, deviceIds)
    }

    /**
     * Reads the first matching row only. Returns null when there is no cursor, no row, or a null
     * column value.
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

    private fun isDevicePropertyTheSame(deviceUUID: String, columnName: String, valueToCheck: String): Boolean {
        val currentValue = getDeviceSingleValue(deviceUUID, columnName)
        // A missing stored value (null) never equals valueToCheck, so it counts as different.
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
            // Local refresh passes false, so no DeviceInfoUpdatedBus event is sent from here.
            // setDeviceInfo posts its own event afterwards.
            setFilterType(deviceInfo.uuid!!, deviceInfo.filterType, false)
        }
    }
    //</editor-fold>

    override fun setDeviceInfo(deviceInfo: DeviceInfo) {
        // Only ExceptionLab is caught and reported with action 0. Other exceptions, such as a null
        // uuid, propagate without any broadcast.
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
            // If getDevice returns null, the remote update is skipped, but the local update and
            // the success broadcast still happen.
            device?.SetInfo(dev)

            updateDeviceInfoLocal(deviceInfo)

            val message = "DeviceName updated successfully"
            val action = 1

            broadcastService.broadcastDeviceResult(action, message)

            dev.uuid = deviceInfo.uuid

            deviceInfo.apply {
                // deviceId is 0 here, not the local row key.
                val deviceData = BADevice(deviceId = 0, uuid = uuid, name = name, compatibility = compatibility,
                        filterType = filterType, aimSerialNumber = aimSerialNumber, aimUpdateDate = aimUpdateDate)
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

    override fun setFilterType(uuid: String, filter: String) {
        setFilterType(uuid, filter, true)
    }

    internal fun setFilterType(deviceUUID: String, filter: String?, notifyChange: Boolean) {
        // A null or empty filter is ignored. An unchanged value is neither written nor announced.
        if (filter != null && filter.isNotEmpty()) {
            if (isDevicePropertyTheSame(deviceUUID, "filter_type", filter)) {
                Log.d(LOG_TAG, "setFilterType: ignore since same")
            } else {
                updateDeviceSingleValue(deviceUUID, "filter_type", filter)
                Log.d(LOG_TAG, "setFilterType: changed with $filter")

                if (notifyChange) {
                    var device: BADevice? = null
                    // Reads the row back after the write, so listeners get the stored state.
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
     * Returns -1 when no row matches the UUID.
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
     * Age is in seconds, which assumes the date column holds epoch seconds. For example, a date of
     * 1000 and a current time of 1060 give 60. Returns Integer.MAX_VALUE when no data row exists,
     * including an unknown UUID that maps to -1.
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


                val currentTime = Date().time / 1000L

                results = currentTime - dataDate
            }
        }

        return results
    }

    /**
     * Returns null when no user is active, the device is not found, the attribute is absent, or
     * ExceptionLab is thrown.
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

}
