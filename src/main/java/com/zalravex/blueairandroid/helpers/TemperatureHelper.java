/*
 * Converts temperatures and picks the unit label according to the stored Fahrenheit preference.
 */
package com.zalravex.blueairandroid.helpers;

import android.content.Context;

import com.zalravex.blueairandroid.R;

public class TemperatureHelper {

    /**
     * Converts to Fahrenheit if needed
     */
    public static float getTemperature(float temperature) {
        // Float.MAX_VALUE passes through unconverted; otherwise, for example, 20 becomes 1.8 × 20
        // + 32 = 68.
        if (temperature != Float.MAX_VALUE && PreferenceHelper.isFahrenheit()) {
            return 1.8f * temperature + 32;
        }
        return temperature;
    }

    /**
     * Get F or C
     */
    public static String getTempUnit(Context context) {
        return PreferenceHelper.isFahrenheit() ? context.getResources().getString(R.string.temperature_unit_f) : context.getResources().getString(R.string.temperature_unit_c);
    }
}
