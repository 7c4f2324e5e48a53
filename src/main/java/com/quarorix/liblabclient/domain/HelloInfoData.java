package com.quarorix.liblabclient.domain;

/**
 * Status report of a device; no field is used.
 */
public class HelloInfoData {
}
