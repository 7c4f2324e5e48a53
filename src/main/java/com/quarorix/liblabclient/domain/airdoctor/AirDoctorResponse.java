package com.quarorix.liblabclient.domain.airdoctor;

/**
 * Element of AirDoctorResponseList; no member is used.
 */
public class AirDoctorResponse {
}
