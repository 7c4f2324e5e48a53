/*
 * Holds an allow flag, a country list, a type, a moreInfo string and a list of IotDeviceConfig
 * entries.
 */
package com.zalravex.blueairandroid.models;

import java.util.List;

public class IotTypeConfig {
    public boolean allow;
    public List<String> countries;
    public String type;
    public String moreInfo;
    public List<IotDeviceConfig> devices;
}
