/*
 * Names the provider's tables and columns, and builds every content URI and MIME type from one
 * base URI whose authority depends on PreferenceHelper.isDemo(). getBaseContentUri caches that
 * base and asks mustUpdateDemoUri whether the mode changed since the last check, rebuilding only
 * then. Each entry class's getContentUri appends its PATH to that base, and the buildUriWith...
 * helpers add an id and further path segments. Type strings use getContentAuthority, which reads
 * the preference on each call rather than the cache. getIdFromUri in every entry reads path
 * segment 1, where those builders put the id, and normalizeDate truncates a timestamp to local
 * midnight.
 */
package com.zalravex.blueairandroid.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.Time;

import com.zalravex.blueairandroid.helpers.PreferenceHelper;

/**
 * Defines table and column names for Zalravex database
 */
public class ZalravexContract {
    // don't modify values below
    public final static String CONTENT_AUTHORITY_DEFAULT = "com.zalravex.blueairandroid.provider";
    /**
     * Chosen whenever PreferenceHelper.isDemo() is true. Both this and the default authority are
     * also spelled out literally in getBaseContentUri, so a changed value must be changed there
     * too to keep URIs and MIME types on the same authority.
     */
    public final static String CONTENT_AUTHORITY_DEMO = "com.zalravex.blueairandroid.provider.demo";

    // URI actions constants
    public final static String QPARAM_ACTION = "action";
    public final static String QPARAM_ACTION_INSERT = "INSERT";
    public final static String QPARAM_ACTION_UPDATE = "UPDATE";
    public final static String QPARAM_ACTION_DELETE = "DELETE";

    // Private variables and methods
    private static int hasDemoUri = -1;

    /**
     * Cached base URI. It is null until getBaseContentUri first runs, and it is replaced only when
     * mustUpdateDemoUri returns true.
     */
    private static Uri _BASE_CONTENT_URI = null;

    /**
     * Reads the preference on every call, so MIME type strings follow a mode switch at once, while
     * URIs follow it on the next getBaseContentUri call.
     */
    public static String getContentAuthority() {
        return PreferenceHelper.isDemo() ? CONTENT_AUTHORITY_DEMO : CONTENT_AUTHORITY_DEFAULT;
    }

    /**
     * Compares the current mode with the stored one and then stores it, so it returns true at most
     * once per switch, or while the cache is still null. getBaseContentUri needs to receive that
     * true to rebuild, so any other caller that consumes it first leaves the old base URI in
     * place.
     */
    public static boolean mustUpdateDemoUri() {
        int isDemoInt = PreferenceHelper.isDemo() ? 1 : 0;

        // Example: on the first call in default mode, 0 != -1 gives true. On the next call, still
        // in default mode with a cache, it gives false. After switching to demo, 1 != 0 gives
        // true.
        boolean mustUpdateUri = (isDemoInt != hasDemoUri || _BASE_CONTENT_URI == null);

        hasDemoUri = isDemoInt;

        return mustUpdateUri;
    }
    /**
     * Every getContentUri in this class goes through here, so each URI build also reads the demo
     * preference.
     */
    public static Uri getBaseContentUri() {
        if(mustUpdateDemoUri()) {
            _BASE_CONTENT_URI = Uri.parse("content://" + (hasDemoUri == 1 ? "com.zalravex.blueairandroid.provider.demo" : "com.zalravex.blueairandroid.provider"));
        }

        return _BASE_CONTENT_URI;
    }

    /***
     * Strip time from date
     *
     * @param startDate Unix timestamp in milliseconds
     * @return normalized Unix timestamp in milliseconds
     */
    public static long normalizeDate(long startDate) {
        // normalize the start date to the beginning of the local day
        Time time = new Time();
        // Loads the instant into local calendar fields, including gmtoff, the zone offset in
        // effect at that moment.
        time.set(startDate);
        // Passing gmtoff makes the day number follow the local date, not the UTC one. In a UTC+8
        // zone, 01:00 local is 17:00 UTC of the previous date, yet it still yields today's local
        // day.
        int julianDay = Time.getJulianDay(startDate, time.gmtoff);
        // Sets the fields to midnight at the start of that Julian day and returns its
        // milliseconds. So 09:00 and 15:30 on the same local day both normalize to one identical
        // value.
        return time.setJulianDay(julianDay);
    }

    /**
     * PATH and TABLE_NAME hold the same string, as in every entry class except DeviceEntry's extra
     * static path.
     */
    public static final class LocationEntry implements BaseColumns {
        public static final String PATH = "locations";
        public static final String TABLE_NAME = "locations";

        public static final String COLUMN_CITY_NAME = "city_name";
        public static final String COLUMN_CITY_NAME_CN = "city_name_cn";
        public static final String COLUMN_LAT = "latitude";
        public static final String COLUMN_LONG = "longitude";
        public static final String COLUMN_REGION = "region";
        public static final String COLUMN_COUNTRY = "country";
        public static final String COLUMN_PROVIDER = "provider";
        public static final String COLUMN_STATION_ID = "station_id";
        public static final String COLUMN_STATION_NAME = "station_name";

        public static final Uri getContentUri() {
            return ZalravexContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
        }

        /**
         * Example: "vnd.android.cursor.dir/com.zalravex.blueairandroid.provider/locations". The
         * item type differs only in the "vnd.android.cursor.item" prefix.
         */
        public static final String getContentType() {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static final String getContentItemType() {
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static Uri buildUriWithId(long id) {
            // Example: id 42 gives .../locations/42, placing the id in path segment 1.
            return ContentUris.withAppendedId(getContentUri(), id);
        }

        public static Uri buildUriWithData(long id) {
            // Example: id 42 gives .../locations/42/location_data.
            return ContentUris.withAppendedId(getContentUri(), id).buildUpon().appendPath(LocationDataEntry.PATH).build();
        }

        public static Uri buildUriWithFavourites(long id) {
            // Example: id 42 gives .../locations/42/favourite_station.
            return ContentUris.withAppendedId(getContentUri(), id).buildUpon().appendPath(FavouriteStationEntry.PATH).build();
        }

        public static String getIdFromUri(Uri uri) {
            // Path segments exclude the authority, so for .../locations/42 the list is [locations,
            // 42] and this returns "42". The two nested URIs above also give "42", the parent id.
            // A URI with only one segment makes get(1) throw IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * COLUMN_DATE here has the same name as in DeviceDataEntry; ZalravexAdapter reads the maximum
     * of either one.
     */
    public static final class LocationDataEntry implements BaseColumns {
        public static final String PATH = "location_data";
        public static final String TABLE_NAME = "location_data";

        public static final String COLUMN_LOCATION_KEY = "location_id";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_AQI_CATEGORY = "aqi_category";
        public static final String COLUMN_AQI = "aqi";
        public static final String COLUMN_CO = "CO";
        public static final String COLUMN_NO2 = "NO2";
        public static final String COLUMN_SO2 = "SO2";
        public static final String COLUMN_O3 = "O3";
        public static final String COLUMN_PARTS_PER_MILLION_25 = "parts_per_million_25";
        public static final String COLUMN_PARTS_PER_MILLION_10 = "parts_per_million_10";
        public static final String COLUMN_TEMPERATURE_MIN = "temperature_min";
        public static final String COLUMN_TEMPERATURE_MAX = "temperature_max";
        public static final String COLUMN_TEMPERATURE = "temperature";
        public static final String COLUMN_HUMIDITY = "humidity";
        public static final String COLUMN_AGGREGATION = "aggregation";
        public static final String COLUMN_WEATHER = "weather";

        /**
         * ZalravexAdapter.getLatestStationDataDate queries MAX(date) at this URI, so that lookup
         * follows the demo switch like every other URI here.
         */
        public static final Uri getContentUri() {
            return ZalravexContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
        }

        public static final String getContentType() {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static final String getContentItemType() {
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static Uri buildUriWithId(long id) {
            // Example: id 7 gives .../location_data/7.
            return ContentUris.withAppendedId(getContentUri(), id);
        }

        public static String getIdFromUri(Uri uri) {
            // Returns "7" for .../location_data/7. For a URI from LocationEntry.buildUriWithData
            // it returns the location id from segment 1 instead.
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Two paths, devices and devices_static, are defined next to a single TABLE_NAME. Only PATH
     * appears in the MIME type strings.
     */
    public static final class DeviceEntry implements BaseColumns {
        public static final String PATH = "devices";
        public static final String PATH_STATIC = "devices_static";
        public static final String TABLE_NAME = "devices";

        /**
         * Uses the same column name, user_id, as UserEntry.COLUMN_USER_ID,
         * UserAddressEntry.COLUMN_USER_KEY and FavouriteStationEntry.COLUMN_USER_KEY.
         */
        public static final String COLUMN_USER_KEY = "user_id";
        public static final String COLUMN_AIM_SERIAL_NUMBER = "aim_serial_number";
        public static final String COLUMN_AIM_UPDATE_DATE = "aim_update_date";
        public static final String COLUMN_LAST_SYNC_DATE = "last_sync_date";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_FIRMWARE = "firmware";
        public static final String COLUMN_MCU_FIRMWARE = "mcu_firmware";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_IS_AWARE = "is_aware";
        public static final String COLUMN_TIMEZONE = "timezone";
        public static final String COLUMN_MODEL = "model";
        public static final String COLUMN_MAC_ADDRESS = "mac_address";
        public static final String COLUMN_FILTER_TYPE = "filter_type";
        public static final String COLUMN_COMPATIBILITY = "compatibility";
        public static final String COLUMN_INIT_USAGE_PERIOD = "init_usage_period";
        public static final String COLUMN_FILTER_USAGE = "filter_usage";
        public static final String COLUMN_INSTALL_DATE = "install_date";
        public static final String COLUMN_LAST_CALIB_DATE= "last_calib_date";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_LOCATION= "s_location";
        public static final String COLUMN_SETTINGS_FAN_SPEED = "s_fan_speed";
        public static final String COLUMN_SETTINGS_CHILDLOCK = "s_childlock";
        public static final String COLUMN_SETTINGS_LED_BRIGHTNESS = "s_led_brightness";
        public static final String COLUMN_SETTINGS_LINKED_DEVICE = "s_linked_device";
        public static final String COLUMN_SETTINGS_AUTO = "s_auto";

        public static final String COLUMN_NIGHT_ACTIVE = "n_active";
        public static final String COLUMN_NIGHT_START_TIME = "n_start_time";
        public static final String COLUMN_NIGHT_END_TIME = "n_end_time";
        public static final String COLUMN_NIGHT_FAN_SPEED = "n_fan_speed";
        public static final String COLUMN_NIGHT_LED_BRIGHTNESS = "n_led_brightness";
        public static final String COLUMN_NIGHT_FAN_JOBID = "n_fan_jobid";
        public static final String COLUMN_NIGHT_BRIGHTNESS_JOBID = "n_brightness_jobid";
        public static final String COLUMN_NIGHT_DAYS_WEEK = "n_days_of_the_week";

        /**
         * Same column name as FavouriteStationEntry.COLUMN_DISPLAY_ORDER.
         */
        public static final String COLUMN_DISPLAY_ORDER = "display_order";

        public static final Uri getContentUri() {
            return ZalravexContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
        }

        public static final Uri getContentStaticUri() {
            return ZalravexContract.getBaseContentUri().buildUpon().appendPath(PATH_STATIC).build();
        }

        public static final String getContentType() {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static final String getContentItemType() {
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static Uri buildUriWithId(long id) {
            // Example: id 5 gives .../devices/5.
            return ContentUris.withAppendedId(getContentUri(), id);
        }

        public static Uri buildUriWithData(long id) {
            // Example: id 5 gives .../devices/5/device_data, and getIdFromUri on it returns "5".
            return ContentUris.withAppendedId(getContentUri(), id).buildUpon().appendPath(DeviceDataEntry.PATH).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class DeviceDataEntry implements BaseColumns {
        public static final String PATH = "device_data";
        public static final String TABLE_NAME = "device_data";

        public static final String COLUMN_DEVICE_KEY = "device_id";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_PARTS_PER_MILLION = "parts_per_million";
        public static final String COLUMN_CO2 = "co2";
        public static final String COLUMN_VOC = "voc";
        public static final String COLUMN_HUMIDITY = "humidity";
        public static final String COLUMN_TEMPERATURE = "temperature";
        public static final String COLUMN_AGGREGATION = "aggregation";
        public static final String COLUMN_ALL_POLLUTION = "all_pollution";

        /**
         * ZalravexAdapter.getLatestDeviceDataDate takes MAX(date) at this URI.
         */
        public static final Uri getContentUri() {
            return ZalravexContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
        }

        public static final String getContentType() {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static final String getContentItemType() {
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static Uri buildUriWithId(long id) {
            // Example: id 11 gives .../device_data/11.
            return ContentUris.withAppendedId(getContentUri(), id);
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Rows carry both the BaseColumns _ID and a separate user_id column, so the two names must not
     * be confused in selections.
     */
    public static final class UserEntry implements BaseColumns {
        public static final String PATH = "users";
        public static final String TABLE_NAME = "users";

        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_LOGIN = "login";
        public static final String COLUMN_PASSWORD = "password";
        public static final String COLUMN_CONFIRMED = "confirmed";
        public static final String COLUMN_NAME_FIRST = "name";
        public static final String COLUMN_NAME_LAST = "last_name";
        public static final String COLUMN_PHONE_NO = "phone";
        public static final String COLUMN_USER_ROLE = "user_role";
        public static final String COLUMN_USER_PERMISSION = "user_permission";
        public static final String COLUMN_CREATE_DATE = "create_date";
        public static final String COLUMN_LAST_ACCESS_DATE = "last_access_date";
        public static final String COLUMN_LANGUAGE = "language";

        public static final Uri getContentUri() {
            return ZalravexContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
        }

        public static final String getContentType() {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static final String getContentItemType() {
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static Uri buildUriWithId(long id) {
            return ContentUris.withAppendedId(getContentUri(), id);
        }

        public static Uri buildUriWithDevices(long id) {
            // Example: id 3 gives .../users/3/devices.
            return ContentUris.withAppendedId(getContentUri(), id).buildUpon().appendPath(DeviceEntry.PATH).build();
        }

        public static Uri buildUriWithDevicesAndData(long id) {
            // Example: id 3 gives .../users/3/devices/device_data, and segment 1 is still the user
            // id.
            return ContentUris.withAppendedId(getContentUri(), id).buildUpon().appendPath(DeviceEntry.PATH).appendPath(DeviceDataEntry.PATH).build();
        }

        public static Uri buildUriWithLocations(long id) {
            // Example: id 3 gives .../users/3/locations.
            return ContentUris.withAppendedId(getContentUri(), id).buildUpon().appendPath(LocationEntry.PATH).build();
        }

        public static Uri buildUriWithLocationsAndData(long id) {
            // Example: id 3 gives .../users/3/locations/location_data.
            return ContentUris.withAppendedId(getContentUri(), id).buildUpon().appendPath(LocationEntry.PATH).appendPath(LocationDataEntry.PATH).build();
        }

        public static Uri buildUriWithAddressAndData(long id) {
            // Example: id 3 gives .../users/3/user_address, with no further segment after the
            // address path.
            return ContentUris.withAppendedId(getContentUri(), id).buildUpon().appendPath(UserAddressEntry.PATH).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class UserAddressEntry implements BaseColumns {
        public static final String PATH = "user_address";
        public static final String TABLE_NAME = "user_address";

        public static final String COLUMN_USER_KEY = "user_id";
        public static final String COLUMN_CITY = "address_city";
        public static final String COLUMN_AREA = "address_area";
        public static final String COLUMN_COUNTRY = "address_country";
        public static final String COLUMN_STREET_ADDRESS = "street_address";
        public static final String COLUMN_ZIP_CODE = "zip_code";

        public static final Uri getContentUri() {
            return ZalravexContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
        }

        public static final String getContentType() {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static final String getContentItemType() {
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static Uri buildUriWithId(long id) {
            // Example: id 8 gives .../user_address/8.
            return ContentUris.withAppendedId(getContentUri(), id);
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class FavouriteStationEntry implements BaseColumns {
        public static final String PATH = "favourite_station";
        public static final String TABLE_NAME = "favourite_station";

        /**
         * Same column name as LocationEntry.COLUMN_STATION_ID.
         */
        public static final String COLUMN_STATION_ID = "station_id";
        public static final String COLUMN_USER_KEY = "user_id";
        public static final String COLUMN_DISPLAY_ORDER = "display_order";

        public static final Uri getContentUri() {
            return ZalravexContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
        }

        public static final String getContentType() {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static final String getContentItemType() {
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + getContentAuthority() + "/" +  PATH;
        }

        public static Uri buildUriWithId(long id) {
            // Example: id 9 gives .../favourite_station/9.
            return ContentUris.withAppendedId(getContentUri(), id);
        }

        public static String getIdFromUri(Uri uri) {
            // As in the other entries, returns segment 1, so .../favourite_station/9 gives "9".
            return uri.getPathSegments().get(1);
        }
    }


}
