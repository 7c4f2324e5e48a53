/*
 * Fixed set of device states, compared as ordinary Java enum constants.
 */
package com.quarorix.liblabclient.domain;

public enum DeviceStatus {
    OK, NOT_REGISTERED, NOT_CONFIGURED, UNKNOWN_DEVICE, DISCONNECTED
}
