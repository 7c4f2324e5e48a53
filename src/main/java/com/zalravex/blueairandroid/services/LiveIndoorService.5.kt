package com.zalravex.blueairandroid.services

import android.database.Cursor
import com.zalravex.blueairandroid.data.ZalravexContract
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
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.DeviceSensorDataRequestedBus
import com.zalravex.blueairandroid.event_busses.UserDeviceListRequestedBus
import com.zalravex.blueairandroid.utilities.ZalravexApiUtils
import com.zalravex.blueairandroid.utilities.CursorUtils
import com.zalravex.blueairandroid.utilities.Log
import com.quarorix.liblabclient.exception.core.ExceptionLab
import java.util.Date

class LiveIndoorService constructor(
    private val userService: UserService,
    private val apiService: ZalravexApiIndoorService,
    private val stompService: StompService,
    private val analyticsService: AnalyticsService,
): IndoorService() {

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
        // A null cursor counts as 0; use closes the cursor after the count is read.
        return cursor?.use { it.count } ?: 0
    }

    /**
     * Deletes the locally stored data points of a device that are older than the given date.
     *
     * @return number of deleted rows
     */
    private fun deleteOldDataPoints(deviceUUID: String, olderThanDeleteDate: Long): Int {
        // Strict less-than: a point dated exactly olderThanDeleteDate is kept.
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
        // Basic is fetched before good when both are missing; nothing is requested when both are
        // present.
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
        // Never reassigned: points of every sampling quality are stored and reported under MONTH.
        var dataAggregation = DataAggregation.MONTH

        // This return, and the ones for an incompatible device or a null device, send no
        // DeviceSensorDataRequestedBus event, so listeners hear nothing for that span.
        if (!userService.expectActiveUserCheck()) {
            return
        }

        val deviceCompat = getDeviceCompatibilityFromUuid(deviceUUID)
        // Compatibility 1 passes directly; any other value passes only if it maps to a Classic
        // with sensor board.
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
                // The flag is true whenever a strip came back, even an empty one, and false only
                // for a null strip.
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
                // A failed request still reports, with a false flag, so every request that reached
                // the API ends in exactly one event.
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

    override fun getDeviceDataFromLast(deviceUUID: String) {
        Log.d(LOG_TAG, "getDeviceDataFromLast($deviceUUID)")
        val temp0 = System.currentTimeMillis()
        val lastCalibDate = getLastCalibrationDate(deviceUUID)
        Log.d(LOG_TAG, "getDeviceDataFromLast: getLastCalibrationDate durat = " + (System.currentTimeMillis() - temp0))
        // All spans are in seconds, matching endDate. monthAgo is 31 days (2,678,400 s), weekAgo
        // is 604,800 s and dayMilis is 86,400 s despite its name.
        val monthAgo = 60 * 60 * 24 * 31
        val weekAgo = 60 * 60 * 24 * 7
        val dayMilis = 60 * 60 * 24

        val endDate = Date().time / 1000
        // The fourth span starts 31 days back, so it covers days 21 to 31 (10 days). The others
        // cover 7 days, or 6 for week 1 because the last day is counted on its own.
        val weekAgo4Date = endDate - monthAgo
        val weekAgo3Date = endDate - weekAgo * 3
        val weekAgo2Date = endDate - weekAgo * 2
        val weekAgo1Date = endDate - weekAgo
        val yesterdayDate = endDate - dayMilis

        var count4 = 0
        var count3 = 0
        var count2 = 0
        var count1 = 0
        var countDay = 0

        // If a calibration date was read and lies less than two days (172,800 s) before now, every
        // stored point older than now is deleted and all counts stay 0. hasSomeBasic is then false
        // and the full 31 days are fetched again. Otherwise stored points are counted per span and
        // only points older than 31 days are deleted. countDeletedOld holds the deleted row count
        // from either branch.
        Log.d(LOG_TAG, "getDeviceDataFromLast: lastCalibDate = $lastCalibDate, endDate = $endDate, endDate-lastCalibDate = ${(endDate - lastCalibDate) / (60*60*24)}, isInvalidData = ${endDate - lastCalibDate < dayMilis * 2}")
        //XXX: if lastCalibDate is invalid then don't delete all data, count the stored data per span instead
        val countDeletedOld = if ( lastCalibDate != CursorUtils.HACKY_ERROR_LONG && endDate - lastCalibDate < dayMilis * 2) {
            deleteOldDataPoints(deviceUUID, endDate)
        } else {
            // Neighbouring spans share their boundary second and the count query is inclusive at
            // both ends, so a point stored exactly on a boundary is counted in both spans.
            countDay = getDeviceDataDateSpanRowCount(
                deviceUUID,
                yesterdayDate,
                endDate,
                DataAggregation.MONTH
            )
            count1 = getDeviceDataDateSpanRowCount(
                deviceUUID,
                weekAgo1Date,
                yesterdayDate,
                DataAggregation.MONTH
            )
            count2 = getDeviceDataDateSpanRowCount(
                deviceUUID,
                weekAgo2Date,
                weekAgo1Date,
                DataAggregation.MONTH
            )
            count3 = getDeviceDataDateSpanRowCount(
                deviceUUID,
                weekAgo3Date,
                weekAgo2Date,
                DataAggregation.MONTH
            )
            count4 = getDeviceDataDateSpanRowCount(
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
        // Week 1 ends at yesterdayDate, so the last day's count is added to judge it as a full
        // week.
        val has1SamplingBase = countDay + count1 >= EXPECTED_SAMPLING_WEEK_BASIC
        val has1SamplingGood = countDay + count1 >= ACCEPTED_SAMPLING_WEEK_GOOD
        val has2SamplingBase = count2 >= EXPECTED_SAMPLING_WEEK_BASIC
        val has2SamplingGood = count2 >= ACCEPTED_SAMPLING_WEEK_GOOD
        val has3SamplingBase = count3 >= EXPECTED_SAMPLING_WEEK_BASIC
        val has3SamplingGood = count3 >= ACCEPTED_SAMPLING_WEEK_GOOD
        val has4SamplingBase = count4 >= EXPECTED_SAMPLING_WEEK_BASIC
        val has4SamplingGood = count4 >= ACCEPTED_SAMPLING_WEEK_GOOD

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
                ", week1Count = $count1, hasSamplingBase = $has1SamplingBase, hasSamplingGood = $has1SamplingGood\n" +
                ", week2Count = $count2, hasSamplingBase = $has2SamplingBase, hasSamplingGood = $has2SamplingGood\n" +
                ", week3Count = $count3, hasSamplingBase = $has3SamplingBase, hasSamplingGood = $has3SamplingGood\n" +
                ", week4Count = $count4, hasSamplingBase = $has4SamplingBase, hasSamplingGood = $has4SamplingGood"
        )

        // With no span reaching basic sampling, BASIC is fetched for the whole 31 days in one
        // request, then GOOD span by span from newest to oldest.
        if ( !hasSomeBasic ) {
            getDeviceData(deviceUUID, weekAgo4Date, endDate, BASIC)
            getDeviceData(deviceUUID, yesterdayDate, endDate, GOOD)
            getDeviceData(deviceUUID, weekAgo1Date, yesterdayDate, GOOD)
            getDeviceData(deviceUUID, weekAgo2Date, weekAgo1Date, GOOD)
            getDeviceData(deviceUUID, weekAgo3Date, weekAgo2Date, GOOD)
            getDeviceData(deviceUUID, weekAgo4Date, weekAgo3Date, GOOD)
        } else if ( !hasAllGood ) {
            // Each span fetches only what it lacks: both qualities when below basic, only GOOD
            // when basic is met.
            getDeviceData(deviceUUID, yesterdayDate, endDate, hasDaySamplingBase, hasDaySamplingGood)
            getDeviceData(deviceUUID, weekAgo1Date, yesterdayDate, has1SamplingBase, has1SamplingGood)
            getDeviceData(deviceUUID, weekAgo2Date, weekAgo1Date, has2SamplingBase, has2SamplingGood)
            getDeviceData(deviceUUID, weekAgo3Date, weekAgo2Date, has3SamplingBase, has3SamplingGood)
            getDeviceData(deviceUUID, weekAgo4Date, weekAgo3Date, has4SamplingBase, has4SamplingGood)
        } else {
            // Everything needed is already stored, so success is reported without any network
            // request.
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

        // Starts false and becomes true only once some device's info matches the DB schema and is
        // stored. It is returned unchanged otherwise, so true means at least one device was
        // stored.
        var hasError = false
        if (!userService.expectActiveUserCheck()) {
            // No active user, or a null owner below, returns false without any
            // UserDeviceListRequestedBus event.
            return hasError
        }
        val owner = apiService.getOwner()
        if ( owner != null ) {
            try {
                // Starts as every locally known UUID. Each UUID the API returns is removed, so
                // what remains after the loop are devices no longer on the account.
                val listUserDeviceIds = getDeviceUUIDs().toMutableList()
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
                        // Devices absent from the order map get display order -1.
                        val displayOrder = Integer.valueOf(deviceOrder[deviceUUID] ?: -1)

                        // A device is marked as kept or new before its details are fetched. A
                        // device whose GetInfo fails or returns null is therefore not removed
                        // locally, and if new it is still registered.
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
                                    // Skips storing this device only; the loop moves on to the
                                    // next one.
                                    continue
                                }

                                apiService.setDevice(deviceInfoData.uuid, device)
                                if ( doesDeviceInfoMatchDBSchema(deviceInfoData) ) {
                                    Log.d(
                                        LOG_TAG,
                                        "getDeviceListForActiveUser: Success getting device information."
                                    )
                                    hasError = true

                                    Log.d(
                                        LOG_TAG,
                                        "getDeviceListForActiveUser: deviceInfoData:" +
                                                deviceInfoData.model + ", " + deviceInfoData.name + ", " +
                                                deviceInfoData.mac + ", " + deviceInfoData.compatibility + ", " +
                                                deviceInfoData.firmware
                                    )

                                    if (doesDeviceExist(deviceUUID)) {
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
                                // A failure for one device is logged and the loop continues with
                                // the rest.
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


                // Only devices new to the local list are registered for STOMP, after all details
                // were fetched.
                listNewDeviceIds.forEach {
                    stompService.registerDeviceForStomp(it)
                }

                for (thisUUID in listUserDeviceIds) {
                    removeDeviceLocal(thisUUID)
                }

                // The same leftover UUIDs are removed both from the local store and from the
                // remote device order.
                removeFromDeviceOrderRemote(listUserDeviceIds)
                // The success flag is true only when the device list changed, that is when a
                // device was added or removed.
                UserDeviceListRequestedBus.getInstance().success(
                    listUserDeviceIds.size>0||listNewDeviceIds.size>0
                )
            } catch (e: ExceptionLab) {
                // Rows already stored or updated before the exception stay in place; only the fail
                // event is sent.
                ZalravexApiUtils.checkUserUnauthorised(e)
                Log.e(
                    LOG_TAG,
                    "Failed to retrieve device list for user ",
                    e
                )
                UserDeviceListRequestedBus.getInstance().fail()
            }
        }
        return hasError
    }

}
