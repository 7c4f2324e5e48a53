/*
 * Low and high limit for one sensor; as boxed Floats, either one can be null.
 */
package com.quarorix.liblabclient.domain;

public class NotificationThreshold {
    public String sensor;
    public Float low;
    public Float high;
}
