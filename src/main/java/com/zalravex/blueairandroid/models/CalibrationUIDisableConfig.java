/*
 * Holds an allow flag and a country list, with a toString showing both fields.
 */
package com.zalravex.blueairandroid.models;

import java.util.List;

public class CalibrationUIDisableConfig {
    public boolean allow;
    public List<String> countries;

    @Override
    public String toString() {
        return "CalibrationUIDisableConfig{" +
                "allow=" + allow +
                ", countries=" + countries +
                '}';
    }
}
