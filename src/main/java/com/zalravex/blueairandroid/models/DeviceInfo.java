/*
 * Holds one immutable snapshot of a device row read from a database Cursor. PROJECTION names the
 * columns to request, and populateFromCursor reads the cursor's current row into a new DeviceInfo
 * by looking each column up by name. The constructor only assigns its fourteen arguments, so every
 * field keeps exactly what the row held, nulls included.
 */
package com.zalravex.blueairandroid.models;

import android.database.Cursor;

public class DeviceInfo {
    /**
     * Columns a query must return for populateFromCursor to find each name; that method looks
     * columns up by name, so the order here does not matter to it.
     */
    public static final String[] PROJECTION = new String[] {"_id", "uuid", "compatibility",
            "firmware", "mac_address", "s_location", "mcu_firmware",
            "timezone", "model", "status",
            "name", "filter_type", "init_usage_period",
            "aim_serial_number", "aim_update_date"};

    public final String model;
    public final String location;
    /**
     * Filled from the "status" column, not from a column with a Wi-Fi name.
     */
    public final String isWifiOn;
    public final String uuid;
    public final String name;
    public final String timezone;
    public final String mac;
    public final String firmware;
    public final String mcuFirmware;
    public final String compatibility;
    public final String filterType;
    public final long initUsagePeriod;
    public final String aimSerialNumber;
    public final long aimUpdateDate;

    public DeviceInfo(String model, String location, String isWifiOn, String uuid,
                      String name, String timezone, String mac, String firmware,
                      String mcuFirmware, String compatibility, String filterType,
                      long initUsagePeriod, String aimSerialNumber, long aimUpdateDate) {
        this.model = model;
        this.location = location;
        this.isWifiOn = isWifiOn;
        this.uuid = uuid;
        this.name = name;
        this.timezone = timezone;
        this.mac = mac;
        this.firmware = firmware;
        this.mcuFirmware = mcuFirmware;
        this.compatibility = compatibility;
        this.filterType = filterType;
        this.initUsagePeriod = initUsagePeriod;
        this.aimSerialNumber = aimSerialNumber;
        this.aimUpdateDate = aimUpdateDate;
    }

    /**
     * Returns null when the cursor is null or already closed. Otherwise it reads whatever row the
     * cursor is currently on without moving it, so the caller must position it, for example with
     * moveToFirst, before calling.
     */
    public static DeviceInfo populateFromCursor(Cursor c) {
        DeviceInfo deviceInfo = null;

        if (c != null && !c.isClosed()) {
            int columnIndex = c.getColumnIndex("_id");
            c.getInt(columnIndex);
            columnIndex = c.getColumnIndex("uuid");
            String uuid = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("compatibility");
            String compatibility = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("firmware");
            String firmware = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("mac_address");
            String mac = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("s_location");
            String location = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("mcu_firmware");
            String mcuFirmware = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("timezone");
            String timezone = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("model");
            String model = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("status");
            String status = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("name");
            String name = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("filter_type");
            String filterType = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("init_usage_period");
            long initUsagePeriod = c.getLong(columnIndex);
            columnIndex = c.getColumnIndex("aim_serial_number");
            String aimSerialNumber = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("aim_update_date");
            long aimUpdateDate = c.getLong(columnIndex);

            // The argument order follows the constructor signature, so status goes into the
            // isWifiOn slot and model comes first, unlike the column order above.
            deviceInfo = new DeviceInfo(model, location, status, uuid, name,
                    timezone, mac, firmware, mcuFirmware, compatibility, filterType, initUsagePeriod,
                    aimSerialNumber, aimUpdateDate);
        }

        return deviceInfo;
    }

    /**
     * Lists the fields up to initUsagePeriod; aimSerialNumber and aimUpdateDate are not part of
     * this text.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "model='" + model + '\'' +
                ", location='" + location + '\'' +
                ", isWifiOn='" + isWifiOn + '\'' +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", timezone='" + timezone + '\'' +
                ", mac='" + mac + '\'' +
                ", firmware='" + firmware + '\'' +
                ", mcuFirmware='" + mcuFirmware + '\'' +
                ", compatibility='" + compatibility + '\'' +
                ", filterType='" + filterType + '\'' +
                ", initUsagePeriod='" + initUsagePeriod + '\'' +
                '}';
    }

}
