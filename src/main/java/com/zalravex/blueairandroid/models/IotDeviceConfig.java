/*
 * Holds two strings, a type and a link.
 */
package com.zalravex.blueairandroid.models;

public class IotDeviceConfig {
    public String type;
    public String link;
}
