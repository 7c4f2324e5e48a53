/*
 * Public-field holder for a sensor type, a country list and an allow flag.
 */
package com.zalravex.blueairandroid.models;

import java.util.List;

public class SensorsConfig {
    public List<String> countries;
    public String type;
    public boolean allow;

    public SensorsConfig() {
    }
}
