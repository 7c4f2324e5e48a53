/*
 * Holds a device's filter usage and initial usage period as nullable strings, keyed by uuid. It is
 * built from a database cursor row by populateFromCursor or rebuilt from a Parcel. The parcel
 * constructor must read fields in the same order that writeToParcel writes them.
 * learningDaysRemaining turns the stored period into days once, on first access.
 */
package com.zalravex.blueairandroid.models

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.utilities.CursorUtils

data class BADeviceCareData(
    @JvmField val deviceUuid: String,
    @JvmField val deviceFilterUsage: String?,
    @JvmField val deviceInitUsagePeriod: String?
) : Parcelable {

    /**
     * Computed on first read and then cached; a null period gives 0, and a non-numeric period
     * makes toLong throw.
     */
    val learningDaysRemaining: Int by lazy {
        deviceInitUsagePeriod?.let { DeviceUtils.learningDaysRemaining(it.toLong()) } ?: 0
    }

    fun hasData(): Boolean = deviceFilterUsage != null || deviceInitUsagePeriod != null

    /**
     * Reads uuid, filter usage and period in writeToParcel's order; a null uuid fails the !!
     * check.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(deviceUuid)
            writeString(deviceFilterUsage)
            writeString(deviceInitUsagePeriod)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BADeviceCareData> = object : Parcelable.Creator<BADeviceCareData> {
            override fun createFromParcel(source: Parcel): BADeviceCareData = BADeviceCareData(source)
            override fun newArray(size: Int): Array<BADeviceCareData?> = arrayOfNulls(size)
        }

        /**
         * Lists the columns that populateFromCursor reads.
         */
        @JvmStatic
        val PROJECTION: Array<String> = arrayOf(
            "uuid",
            "filter_usage",
            "init_usage_period"
        )

        @JvmOverloads
        @JvmStatic
        fun populateFromCursor(cursor: Cursor, deviceUUid: String? = null): BADeviceCareData {
            // A uuid passed in takes precedence; otherwise the cursor's uuid column must be
            // non-null.
            val uuid = deviceUUid ?: CursorUtils.getString("uuid", cursor)!!
            val filterUsage = cursor.getString(cursor.getColumnIndex("filter_usage"))
            val usageDayPeriod: String? = if (PreferenceHelper.isDemo() && DeviceUtils.DEMO_DEVICE_LEARNING_UUID == uuid) {
                // Demo device always reports 6 learning days remaining.
                DeviceUtils.initUsagePeriodForDaysRemaining(6).toString()
            } else {
                cursor.getString(cursor.getColumnIndex("init_usage_period"))
            }
            return BADeviceCareData(uuid, filterUsage, usageDayPeriod)
        }
    }
}
