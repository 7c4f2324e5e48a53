/*
 * Groups the app's configuration sections as public fields, each null until assigned. toString
 * prints only analytics platforms, screensaver and tVOC scale, leaving out the other five
 * sections.
 */
package com.zalravex.blueairandroid.models;

import java.util.List;

public class AppConfig {

    public List<String> analyticsPlatforms;
    public ScreensaverConfig screensaver;
    public TVocScaleConfig tVocScale;
    public List<IotTypeConfig> iotServices;
    public JoyCountriesConfig joyCountries;
    public List<SensorsConfig> sensors;
    public ExtWarrantyConfig extendedWarranty;
    public CalibrationUIDisableConfig calibrationUIDisableCountries;

    @Override
    public String toString() {
        return "AppConfig{" +
                "analyticsPlatfroms=" + analyticsPlatforms +
                ", screenSaver=" + screensaver +
                ", tVocScale=" + tVocScale +
                '}';
    }
}
