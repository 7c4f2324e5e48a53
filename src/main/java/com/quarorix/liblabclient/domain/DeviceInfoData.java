package com.quarorix.liblabclient.domain;

/**
 * Static information of a device. Dates are epoch seconds; null fields are left unchanged by an
 * update.
 */
public class DeviceInfoData {
    public String uuid;
    public String name;
    public String mac;
    public String model;
    public String firmware;
    public String mcuFirmware;
    public String compatibility;
    public String timezone;
    public String aimSerialNumber;
    public Long initUsagePeriod;
    public Long lastSyncDate;
    public Long installationDate;
    public Long lastCalibrationDate;
    public Long aimUpdateDate;

    public String getCompatibility() {
        return compatibility;
    }
}
