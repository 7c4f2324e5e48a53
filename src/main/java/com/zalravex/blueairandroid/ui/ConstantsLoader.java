/*
 * Holds integer identifiers for the UI's loaders, grouped by range: 1 and 2 for the tabs, 101 to
 * 112 for location and device data, 200 to 210 for device setting values, and 300 to 306 for
 * history. Every value in the class is distinct, so each identifier maps back to exactly one
 * constant.
 */
package com.zalravex.blueairandroid.ui;

/**
 * Contains only static final ints, so callers refer to them as ConstantsLoader.NAME and need no
 * instance.
 */
public class ConstantsLoader {

    /*
    * Loader Constants section
    * */
    public static final int TAB_LOCATIONS_LOADER = 1;
    public static final int TAB_DEVICES_LOADER = 2;
    public static final int LOCATION_FROM_ID_LOADER = 101;
    public static final int LOCATION_LIST_LOADER = 102;
    public static final int DEVICE_DATA_AWARE_LOADER = 103;
    public static final int DEVICE_DATA_SENSE_LOADER = 104;
    public static final int DEVICE_STATUS_LOADER = 105;
    public static final int LOCATION_DATA_LOADER = 106;
    public static final int LOCATIONS_FOR_EDIT_LOADER = 107;
    public static final int DEVICES_FOR_EDIT_LOADER = 108;
    public static final int LOCATION_FAVOURITES = 109;
    public static final int DEVICE_DATA_CLASSIC_LOADER = 110;
    public static final int DEVICE_SETTINGS_DATA_LOADER = 111;
    public static final int DEVICE_CARE_DATA_LOADER = 112;

    /**
     * Values 113 to 199 are unused, so the data block can grow without colliding with this one.
     */
    public static final int DEVICE_BRIGHTNESS_LOADER = 200;
    public static final int DEVICE_SENSE_CHILDLOCK_LOADER = 201;
    public static final int DEVICE_AUTO_LOADER = 202;
    public static final int DEVICE_SENSE_NIGHT_LOADER = 203;
    public static final int DEVICE_AWARE_NIGHT_LOADER = 204;
    public static final int DEVICE_AWARE_LIST_LOADER = 205;
    public static final int DEVICE_NIGHT_SCHEDULE_CACHE_LOADER = 206;
    public static final int DEVICE_NIGHT_FAN_SPEED = 207;
    public static final int DEVICE_NIGHT_BRIGHTNESS = 208;
    public static final int DEVICE_CLASSIC_AUTO_LOADER = 209;
    public static final int DEVICE_USAGE_PERIOD_LOADER = 210;

    public static final int DEVICE_HISTORY_AWARE_LOADER = 300;

    /**
     * Day, week and month take consecutive values: location history uses 301 to 303 and device
     * history uses 304 to 306.
     */
    public static final int LOCATION_HISTORY_LOADER_DAY = 301;
    public static final int LOCATION_HISTORY_LOADER_WEEK = 302;
    public static final int LOCATION_HISTORY_LOADER_MONTH = 303;
    public static final int DEVICE_HISTORY_LOADER_DAY = 304;
    public static final int DEVICE_HISTORY_LOADER_WEEK = 305;
    public static final int DEVICE_HISTORY_LOADER_MONTH = 306;
}
