package com.zalravex.blueairandroid.services

import android.content.ContentValues
import android.database.Cursor

import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.data.CommonData
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.DeviceNightModeDataRequestedBus
import com.zalravex.blueairandroid.event_busses.DeviceSensorDataRequestedBus
import com.zalravex.blueairandroid.models.BADeviceNightData
import com.zalravex.blueairandroid.models.ScheduleAware
import com.zalravex.blueairandroid.models.ScheduleDevice
import com.zalravex.blueairandroid.models.ScheduleSense
import com.zalravex.blueairandroid.utilities.CursorUtils
import com.zalravex.blueairandroid.utilities.Log
import com.quarorix.liblabclient.domain.DatapointStrip
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.domain.SimpleDatapoint
import com.quarorix.liblabclient.exception.core.ExceptionLab

class LiveIndoorService : IndoorService() {

    companion object {
        /**
         * Reading any of these before it has been assigned throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var ATTRIBUTE_FAN_SPEED: String
        private lateinit var ATTRIBUTE_BRIGHTNESS: String
        private lateinit var ATTRIBUTE_VALUE: String
    }

    private val apiService: ZalravexApiIndoorService

    private fun setNightmodeInitialState(deviceUUID: String) {
        val deviceCompat = DeviceUtils.castDeviceCompatibility(getDeviceCompatibilityFromUuid(deviceUUID))
        // Starts from the values returned by validData, with null passed as the third argument.
        val deviceNightData = BADeviceNightData.validData(deviceUUID, deviceCompat, null)

        // Aware devices get brightness and times only. Other devices also get a fan level.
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

        // Brightness is stored as a level converted for the device type; the fan speed is stored
        // as received.
        localValues.put("n_led_brightness", convertBrightnessToLevel(deviceType, brightness))
        localValues.put("n_fan_speed", fanSpeed)
        localValues.put("n_start_time", startTime)
        localValues.put("n_end_time", endTime)
        localValues.put("n_active", active)
        localValues.put("n_days_of_the_week", daysOfWeek)
        val deviceUUIDValues = arrayOf(deviceUUID)
        contentResolver.update(ZalravexContract.DeviceEntry.getContentUri(), localValues, "uuid = ?", deviceUUIDValues)
    }

    override fun getNightSettings(deviceUUID: String) {
        var endTime: String
        var startTime: String
        var brightness = ""
        var fanSpeed = ""
        val device = apiService.getDevice(deviceUUID)

        // No API device for this uuid: nothing is stored and no event is posted.
        if (device == null) {
            return
        }

        try {
            val dailyJobs = device.GetDeviceDailyJobs()
            if (dailyJobs != null && dailyJobs.size > 0) {
                // Times and weekdays come only from the first job, even when several are received.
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
                        // Looks in every job, not only the first. Within one job's instructions,
                        // when an entry's value names the brightness or fan-speed attribute, the
                        // value stored under ATTRIBUTE_VALUE in that same map is taken. A later
                        // job overwrites what an earlier one set, and either setting stays "" if
                        // no job names it.
                        for ((_, value1) in instructions) {
                            if (!value1.isNullOrEmpty()) {
                                if (value1 == ATTRIBUTE_BRIGHTNESS) {
                                    for ((key1, value) in instructions) {
                                        if (key1 == ATTRIBUTE_VALUE) {
                                            brightness = value
                                        }
                                    }
                                } else if (value1 == ATTRIBUTE_FAN_SPEED) {
                                    for ((key1, value) in instructions) {
                                        if (key1 == ATTRIBUTE_VALUE) {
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
                // Receiving any job is treated as night mode on. An empty or null job list turns
                // it off in the else branch.
                val active = "1"

                val deviceInfoData = device.GetInfo()
                setDeviceNightDataLocal(deviceUUID, endTime, startTime, brightness, fanSpeed,
                        active, weekDays, deviceInfoData.compatibility)
                Log.d(LOG_TAG, "Night: getNightSettings jobs received " + dailyJobs.size
                        + " night mode active=" + active)
            } else {
                Log.d(LOG_TAG, "Night: getNightSettings no jobs received switch night off")
                updateDeviceNightModeState(deviceUUID, false)
            }

            // Reports success whether or not jobs were found. Only an ExceptionLab reports false,
            // and a null device returns without posting any event.
            DeviceNightModeDataRequestedBus.getInstance().trigger(DeviceNightModeDataRequestedBus.Value(deviceUUID, true))
        } catch (e: ExceptionLab) {
            Log.d(LOG_TAG, "" + e.message)
            DeviceNightModeDataRequestedBus.getInstance().trigger(DeviceNightModeDataRequestedBus.Value(deviceUUID, false))
        }

    }

    private fun updateDeviceChangedValuesForInfo(deviceUUID: String, deviceInfo: DeviceInfoData?) {
        updateDeviceChangedValuesForInfoAndOrder(deviceUUID, deviceInfo, CursorUtils.HACKY_ERROR_INT)
    }

    private fun compareAndUpdateContentValueIfDifferent(position: Int, columnKey: String,
                                                        cursor: Cursor, value: String?, values: ContentValues) {
        if (value != null) {
            // A null incoming value never clears a column. Otherwise the column is queued when the
            // stored value is null or different.
            if (CursorUtils.getString(position, columnKey, cursor) == null || CursorUtils.getString(position, columnKey, cursor) != value) {
                Log.d(LOG_TAG, "Change value from " + CursorUtils.getString(position, columnKey, cursor)
                        + " to " + value + " in column " + columnKey)
                values.put(columnKey, value)
            }
        }
    }

    private fun compareAndUpdateContentValueIfDifferent(position: Int, columnKey: String,
                                                        cursor: Cursor, value: Long?, values: ContentValues) {
        if (value != null) {
            Log.d(LOG_TAG, "new Long value is: " + CursorUtils.getLong(position, columnKey, cursor))
            // Compares against the stored long; a null value leaves the column untouched.
            if (value != CursorUtils.getLong(position, columnKey, cursor)) {
                Log.d(LOG_TAG, "Change value from " + CursorUtils.getLong(position, columnKey, cursor) + " to " + value + " in column " + columnKey)
                values.put(columnKey, value)
            }
        }
    }

    private fun buildContentValuesForDeviceDataPoint(deviceUUID: String,
                                                     currentData: DatapointStrip,
                                                     aggregate: CommonData.DataAggregation): Array<ContentValues> {
        val listOfContentValues = ArrayList<ContentValues>()
        var date:Int
        for (dataPoint in currentData.datapoints!!) {
            val localValues = ContentValues()
            localValues.put("device_id", deviceKeyForUUID(deviceUUID))
            // A sensor's index in the sensors list is the position of its reading in each
            // datapoint array. Sensor names not matched below are ignored.
            for ((dataPointID, dataPointKey) in currentData.sensors!!.withIndex()) {
                val dataPointValue = dataPoint[dataPointID]

                when (dataPointKey) {
                    "co2" -> localValues.put("co2", dataPointValue!!.toString())
                    "pm" -> localValues.put("parts_per_million", dataPointValue!!.toString())
                    "tmp" -> localValues.put("temperature", dataPointValue!!.toString())
                    "hum" -> localValues.put("humidity", dataPointValue!!.toString())
                    "voc" -> localValues.put("voc", dataPointValue!!.toString())
                    "time" -> {
                        // The time reading is truncated to Int before it is stored as the row
                        // date.
                        date = dataPointValue!!.toInt()
                        localValues.put("date", date)
                    }
                    "allpollu" -> localValues.put("all_pollution", dataPointValue!!.toString())
                }

                localValues.put("aggregation", aggregate.value)
            }
            listOfContentValues.add(localValues)
        }
        return listOfContentValues.toTypedArray()
    }

    private fun buildContentValuesForDeviceDataPoint(deviceUUID: String,
                                                     currentData: SimpleDatapoint,
                                                     aggregate: CommonData.DataAggregation): Array<ContentValues> {
        val listOfContentValues = ArrayList<ContentValues>()

        val localValues = ContentValues()

        localValues.put("device_id", deviceKeyForUUID(deviceUUID))

        // The date is always set. Each measurement is added only when present, so a missing one
        // leaves that column out of the inserted row.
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

    private fun addDeviceDataPoints(deviceUUID: String, dataPoints: DatapointStrip?,
                                    dataAggregation: CommonData.DataAggregation) {
        Log.d(LOG_TAG, "addDeviceDataPoints()")
        if (dataPoints!= null && dataPoints.datapoints != null) {
            val devicePointContentValues = buildContentValuesForDeviceDataPoint(deviceUUID, dataPoints, dataAggregation)

            if (!devicePointContentValues.isEmpty()) {
                // Clears this device's rows at the same aggregation between the first and last
                // row's date before inserting, so fetching the same window again replaces stored
                // points instead of adding a second copy. Nothing is deleted unless the first
                // row's date is less than or equal to the last row's date.
                contentResolver.delete(ZalravexContract.DeviceDataEntry.getContentUri(), "device_id=? AND aggregation=? AND date>=? AND date<=?", arrayOf(deviceKeyForUUID(deviceUUID).toString(), dataAggregation.value.toString(), devicePointContentValues[0]["date"].toString(), devicePointContentValues[devicePointContentValues.size - 1]["date"].toString()))

                contentResolver.bulkInsert(ZalravexContract.DeviceDataEntry.getContentUri(), devicePointContentValues)
            } else {
                Log.e(LOG_TAG, "devicePointContent contained no values - DeviceUUID:$deviceUUID")
            }
        } else {
            Log.e(LOG_TAG, "datapointStrip or datapoints null - DeviceUUID:$deviceUUID")
        }
    }

    private fun addDeviceDataPoints(deviceUUID: String, dataPoints: SimpleDatapoint?,
                                    dataAggregation: CommonData.DataAggregation) {
        Log.d(LOG_TAG, "addDeviceDataPoints: deviceUUID = "+deviceUUID+", dataAggregation = " + dataAggregation)
        if (dataPoints!= null) {
            val devicePointContentValues = buildContentValuesForDeviceDataPoint(deviceUUID, dataPoints, dataAggregation)
            if (!devicePointContentValues.isEmpty()) {
                // Inserts with no delete of existing rows first, unlike the strip overload.
                contentResolver.bulkInsert(ZalravexContract.DeviceDataEntry.getContentUri(), devicePointContentValues)
            } else {
                Log.e(LOG_TAG, "devicePointContent contained no values - DeviceUUID:$deviceUUID")
            }
        } else {
            Log.e(LOG_TAG, "datapointStrip or datapoints null - DeviceUUID:$deviceUUID")
        }
    }

    private fun updateDeviceChangedValuesForInfoAndOrder(deviceUUID: String,
                                                         deviceInfo: DeviceInfoData?,
                                                         displayOrder: Int) {
        Log.d(LOG_TAG, "updateDeviceChangedValuesForInfo()")
        val values = ContentValues()

        val cursor = contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), null, "uuid=?", arrayOf(deviceUUID), null)
        if (cursor != null) {
            try {
                cursor.use {
                    // Only the first matching row is compared, so uuid is expected to match one
                    // device row.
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

                            // HACKY_ERROR_INT means no order was supplied;
                            // updateDeviceChangedValuesForInfo passes it so display_order is left
                            // as stored.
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


        // Writes only the columns that differ, and skips the update when none do: no matching row,
        // null deviceInfo, or nothing changed. If an exception is caught partway through the
        // comparisons, the columns collected before it are still written.
        if (values.size() > 0) {
            contentResolver.update(ZalravexContract.DeviceEntry.getContentUri(), values, "uuid=?", arrayOf(deviceUUID))
        }
    }

    override fun fetchDeviceSensorDataLatest(deviceUUID: String) {
        var dataPointsNotified = false
        val device = apiService.getDevice(deviceUUID)
        if (device != null) {
            val deviceCompatiblity = getDeviceCompatibilityFromUuid(deviceUUID)
            // Devices without a sensor get no fetch and no bus event.
            if (DeviceUtils.isDeviceWithSensor(deviceCompatiblity)) {
                // Get the latest data point.
                try {
                    val dpStrip = device.GetDatapointLast(0, 0)
                    Log.d(LOG_TAG, "Success getting latest data point for device.")
                    addDeviceDataPoints(deviceUUID, dpStrip, CommonData.DataAggregation.FASTEST)
                    dataPointsNotified = true
                    // Success here means a non-null strip. A null strip is logged and skipped by
                    // addDeviceDataPoints.
                    DeviceSensorDataRequestedBus.getInstance().trigger(DeviceSensorDataRequestedBus.Value(deviceUUID, dpStrip != null,
                            CommonData.DataAggregation.FASTEST))
                } catch (e: ExceptionLab) {
                    Log.e(LOG_TAG, "Failed to fetch latest data point for device.", e)
                    // The flag keeps a failure event from following a success event already posted
                    // in the same call, so at most one event is posted.
                    if (!dataPointsNotified) {
                        DeviceSensorDataRequestedBus.getInstance().trigger(DeviceSensorDataRequestedBus.Value(deviceUUID, false,
                                CommonData.DataAggregation.FASTEST))
                    }
                }
            }
        }
    }

    private fun getLastCalibrationDate(deviceUUID: String): Long {
        val dateColumn = Array(1) { "last_calib_date" }

        // Returns HACKY_ERROR_LONG when no row matches. use closes the cursor on both paths.
        contentResolver.query(ZalravexContract.DeviceEntry.getContentUri(), dateColumn, "uuid=?", arrayOf(deviceUUID), null).use { cursor -> return if (cursor != null && cursor.moveToFirst()) CursorUtils.getLong(0, "last_calib_date", cursor) else CursorUtils.HACKY_ERROR_LONG }
    }
}
