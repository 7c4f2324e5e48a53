/*
 * Holds an immutable snapshot of one device row. populateFromCursor builds it from a cursor row,
 * and it can pass between components as a Parcelable. DeviceUtils turns its compatibility string
 * into a code, which drives the validity and learning checks. Equality and hashing use only the
 * uuid and the name.
 */
package com.zalravex.blueairandroid.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;

public class BADevice implements Parcelable {

    private static final String LOG_TAG = BADevice.class.getSimpleName();

    /**
     * Columns a query supplies for populateFromCursor, which reads all of them except
     * display_order.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "name",
            "uuid",
            "compatibility",
            "display_order",
            "filter_type",
            "aim_serial_number",
            "aim_update_date"
    };

    public final int deviceDbId;
    public final String deviceUuid;
    public final String deviceName;
    public final String deviceCompatibility;
    public final String deviceFilter;
    public final String aimSerialNumber;
    public final long aimUpdateDate;

    @Override
    public String toString() {
        return "BADevice{" +
                "deviceDbId=" + deviceDbId +
                "39, deviceName='" + deviceName + '\'' +
                ", deviceUuid='" + deviceUuid + '\'' +
                ", deviceCompatibility='" + deviceCompatibility + '\'' +
                ", deviceFilter='" + deviceFilter + '\'' +
                ", aimSerialNumber='" + aimSerialNumber + '\'' +
                '}';
    }

    /**
     * Reads the row the cursor already points at and does not move it; a null cursor gives null.
     * Each column is looked up by name, so the query must include every column read here, for
     * example by using PROJECTION.
     */
    public static BADevice populateFromCursor(Cursor c) {
        BADevice device = null;

        if (c != null) {
            int dbId = c.getInt(c.getColumnIndex("_id"));
            String deviceName = c.getString(c.getColumnIndex("name"));
            String deviceUuid = c.getString(c.getColumnIndex("uuid"));
            String deviceCompatibility = c.getString(
                    c.getColumnIndex("compatibility"));
            String deviceFilter = c.getString(
                    c.getColumnIndex("filter_type"));
            String aimSerialNumber = c.getString(
                    c.getColumnIndex("aim_serial_number"));
            long aimUpdateDate = c.getLong(
                    c.getColumnIndex("aim_update_date"));

            Log.d(LOG_TAG,
                    "ROW: " + dbId
                            + "device name: " + deviceName
                            + "device id: " + deviceUuid
                            + "device comapt: " + deviceCompatibility
                            + "filterType: " + deviceFilter
                            + "aimSerialNumber: " + aimSerialNumber
            );

            device = new BADevice(
                    dbId,
                    deviceUuid,
                    deviceName,
                    deviceCompatibility,
                    deviceFilter,
                    aimSerialNumber,
                    aimUpdateDate
            );
        }

        return device;
    }

    public BADevice(int deviceDbId, String deviceUuid, String deviceName,
                    String deviceCompatibility, String deviceFilter, String aimSerialNumber, long aimUpdateDate) {
        this.deviceDbId = deviceDbId;
        this.deviceUuid = deviceUuid;
        this.deviceName = deviceName;
        this.deviceCompatibility = deviceCompatibility;
        this.deviceFilter = deviceFilter;
        this.aimSerialNumber = aimSerialNumber;
        this.aimUpdateDate = aimUpdateDate;
    }

    /**
     * The string fields are immutable, so sharing them with toCopy still yields an independent
     * device.
     */
    public BADevice(BADevice toCopy) {
        this(
                toCopy.deviceDbId,
                toCopy.deviceUuid,
                toCopy.deviceName,
                toCopy.deviceCompatibility,
                toCopy.deviceFilter,
                toCopy.aimSerialNumber,
                toCopy.aimUpdateDate
        );
    }

    /**
     * DeviceUtils maps the model string to a numeric code; isValid and requiresLearning both
     * depend on it.
     */
    public int getDeviceCompatibilityCode() {
        return DeviceUtils.getDeviceCompatibilityFromModel(deviceCompatibility);
    }

    /**
     * Needs a non-empty uuid and a compatibility code that DeviceUtils does not treat as unknown.
     * A null or empty uuid fails before the code is looked up.
     */
    public boolean isValid() {
        return this.deviceUuid != null
                && !this.deviceUuid.isEmpty()
                && !DeviceUtils.INSTANCE.isUnknown(this.getDeviceCompatibilityCode());
    }

    /**
     * Learning is needed unless the model is a classic with new sensors or an aim serial number is
     * present. Another model with a null or empty serial returns true; the same model with any
     * non-empty serial returns false.
     */
    public boolean requiresLearning() {
        boolean isCleoModel = DeviceUtils.isClassicWithNewSensors(getDeviceCompatibilityCode());
        boolean hasAimData = aimSerialNumber != null && !aimSerialNumber.isEmpty();
        return !(isCleoModel || hasAimData);
    }

    /**
     * Two devices are equal when uuid and name match, both compared null-safely. Id,
     * compatibility, filter and aim fields are ignored, so a row read again after a filter change
     * still equals the old object.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null
                && obj instanceof BADevice
                && MiscUtils.equals(((BADevice) obj).deviceUuid, this.deviceUuid)
                && MiscUtils.equals(((BADevice) obj).deviceName, this.deviceName);
    }

    /**
     * Uses the same two fields as equals, so equal devices hash alike; a null field counts as 0.
     */
    @Override
    public int hashCode() {
        int result = deviceUuid != null ? deviceUuid.hashCode() : 0;
        result = 31 * result + (deviceName != null ? deviceName.hashCode() : 0);
        return result;
    }

    /* Parcelable */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order: id, name, uuid,
        // compatibility, filter, serial, date. Here name comes before uuid, unlike in the public
        // constructor's arguments.
        dest.writeInt(this.deviceDbId);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceUuid);
        dest.writeString(this.deviceCompatibility);
        dest.writeString(this.deviceFilter);
        dest.writeString(this.aimSerialNumber);
        dest.writeLong(this.aimUpdateDate);
    }

    /**
     * Swapping any two reads here, or any two writes in writeToParcel, would put values into the
     * wrong fields.
     */
    protected BADevice(Parcel in) {
        this.deviceDbId = in.readInt();
        this.deviceName = in.readString();
        this.deviceUuid = in.readString();
        this.deviceCompatibility = in.readString();
        this.deviceFilter = in.readString();
        this.aimSerialNumber = in.readString();
        this.aimUpdateDate = in.readLong();
    }

    /**
     * Lets Android rebuild single devices and arrays of them from a Parcel.
     */
    public static final Creator<BADevice> CREATOR = new Creator<BADevice>() {
        @Override
        public BADevice createFromParcel(Parcel source) {
            return new BADevice(source);
        }

        @Override
        public BADevice[] newArray(int size) {
            return new BADevice[size];
        }
    };
}
