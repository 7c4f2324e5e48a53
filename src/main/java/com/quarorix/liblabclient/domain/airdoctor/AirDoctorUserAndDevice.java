package com.quarorix.liblabclient.domain.airdoctor;

/**
 * Element of AirDoctorUserAndDeviceList; no member is used.
 */
public class AirDoctorUserAndDevice {
}
