package com.quarorix.liblabclient.domain;

/**
 * A named setting of a user or a device (uuid set for a device).
 */
public class Attribute {
    public int userId;
    public String uuid;
    public String name;
    public String currentValue;
    public String defaultValue;

    public Attribute() {
    }

    public Attribute(int userId, String name, String currentValue, String defaultValue) {
        this.userId = userId;
        this.name = name;
        this.currentValue = currentValue;
        this.defaultValue = defaultValue;
    }
}
