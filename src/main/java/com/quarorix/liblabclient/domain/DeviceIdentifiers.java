/*
 * Uuid and mac pair that Device.repairIdentifiers sends and receives back.
 */
package com.quarorix.liblabclient.domain;

public class DeviceIdentifiers {
    public String uuid;
    public String mac;

    public DeviceIdentifiers() {
    }

    public DeviceIdentifiers(String uuid, String mac) {
        this.uuid = uuid;
        this.mac = mac;
    }
}
