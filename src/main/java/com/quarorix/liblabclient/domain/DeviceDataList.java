/*
 * Devices of an owner as a plain list, where each entry carries only the device uuid;
 * Owner.GetDevice returns it.
 */
package com.quarorix.liblabclient.domain;

import java.util.ArrayList;

/**
 * Devices of an owner.
 */
public class DeviceDataList extends ArrayList<DeviceDataList.DeviceData> {
    private static final long serialVersionUID = 1L;

    public static class DeviceData {
        public String uuid;
    }
}
