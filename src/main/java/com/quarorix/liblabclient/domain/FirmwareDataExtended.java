package com.quarorix.liblabclient.domain;

/**
 * A firmware waiting to be installed on a device; its fields are not read.
 */
public class FirmwareDataExtended {
}
