/*
 * Reads and writes app settings through static methods, mostly on the default SharedPreferences,
 * with a separate private preferences file for per-device gauge choices. The typed getters and
 * setters for strings, ints, booleans and longs underlie every named accessor. Config objects and
 * string lists go through getObject and setObject, which turn them into JSON strings using Moshi
 * serializers created on first use. Many keys are string resources looked up with the application
 * context, which is captured in a static field when the class loads, so that context must exist
 * before first use. Writes use apply, except the gauge preference, which commits. logOut resets
 * login, demo, token and comparison keys and empties the device file.
 */
package com.zalravex.blueairandroid.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.models.CalibrationUIDisableConfig;
import com.zalravex.blueairandroid.models.ExtWarrantyConfig;
import com.zalravex.blueairandroid.models.IotTypeConfig;
import com.zalravex.blueairandroid.models.JoyCountriesConfig;
import com.zalravex.blueairandroid.models.SensorsConfig;
import com.zalravex.blueairandroid.models.TVocScaleConfig;
import com.zalravex.blueairandroid.serializers.MoshiObjectSerializer;
import com.zalravex.blueairandroid.serializers.ObjectSerializer;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.StringUtils;
import com.squareup.moshi.Types;

import java.util.List;

public class PreferenceHelper {

    /**
     * Only FAHRENHEIT is compared in setTemperaturePreference; any other unit string, this one
     * included, stores false.
     */
    public static final String CELCIUS = "Celsius";
    public static final String FAHRENHEIT = "Fahrenheit";
    private static final String LOG_TAG = PreferenceHelper.class.toString();
    /**
     * Resolved once at class initialization; the resource-key accessors that use it never re-fetch
     * the context, while others call Zalravex.getAppContext() on each call.
     */
    private static final Context context = Zalravex.getAppContext();
    /**
     * Returned by the demo date getters when no date is stored; it is public and not final, so
     * callers can reassign it.
     */
    public static long FALLBACK_DEMO_DATE = -1;
    public static final String JWT_AUTH_TOKEN = "jwt_auth_token";
    public static final String USER_API_DOMAIN = "user_api_domain";
    /**
     * Shared monitor for the JWT getter, setter and delete, so those three calls wait for one
     * another.
     */
    private static final Object mLockForJWT = new Object();

    public static final String USER_DB_KEY = "auth_user_db_key";
    public static final String EMAIL = "auth_email";
    public static final String PASSWORD = "auth_password";

    public static final String USER_ID = "auth_user_id";

    public static final String HAS_PUSH_TOKEN = "auth_has_push_token";

    public static final String SHOW_TOOLTIP = "show_tooltip";

    /**
     * Each serializer is built on the first request inside a synchronized getter, then reused; the
     * Types call hands Moshi the List<String> element type that erasure would otherwise lose.
     */
    private static MoshiObjectSerializer<List<String>> _stringListSerializer = null;
    private static synchronized MoshiObjectSerializer<List<String>> getStringListSerializer() {
        if (_stringListSerializer == null) {
            _stringListSerializer = new MoshiObjectSerializer<List<String>>(Types.newParameterizedType(List.class, String.class));
        }
        return _stringListSerializer;
    }

    private static MoshiObjectSerializer<IotTypeConfig> iotSerializer = null;
    private static synchronized MoshiObjectSerializer<IotTypeConfig> getIotSerializer() {
        if (iotSerializer == null) {
            iotSerializer = new MoshiObjectSerializer<IotTypeConfig>(Types.newParameterizedType(IotTypeConfig.class));
        }
        return iotSerializer;
    }

    private static MoshiObjectSerializer<ExtWarrantyConfig> warrantySerializer = null;
    private static synchronized MoshiObjectSerializer<ExtWarrantyConfig> getWarrantySerializer() {
        if (warrantySerializer == null) {
            warrantySerializer = new MoshiObjectSerializer<ExtWarrantyConfig>(Types.newParameterizedType(ExtWarrantyConfig.class));
        }
        return warrantySerializer;
    }

    private static MoshiObjectSerializer<SensorsConfig> sensorSerializer = null;
    private static synchronized MoshiObjectSerializer<SensorsConfig> getSensorSerializer() {
        if (sensorSerializer == null) {
            sensorSerializer = new MoshiObjectSerializer<SensorsConfig>(Types.newParameterizedType(SensorsConfig.class));
        }
        return sensorSerializer;
    }

    private static MoshiObjectSerializer<CalibrationUIDisableConfig> calibrationSerializer = null;
    private static synchronized MoshiObjectSerializer<CalibrationUIDisableConfig> getCalibrationSerializer() {
        if (calibrationSerializer == null) {
            calibrationSerializer = new MoshiObjectSerializer<CalibrationUIDisableConfig>(Types.newParameterizedType(CalibrationUIDisableConfig.class));
        }
        return calibrationSerializer;
    }

    private static MoshiObjectSerializer<JoyCountriesConfig> joyCountriesSerializer = null;
    private static synchronized MoshiObjectSerializer<JoyCountriesConfig> getJoyCountriesSerializer() {
        if (joyCountriesSerializer == null) {
            joyCountriesSerializer = new MoshiObjectSerializer<JoyCountriesConfig>(Types.newParameterizedType(JoyCountriesConfig.class));
        }
        return joyCountriesSerializer;
    }

    /**
     * A separate instance from _stringListSerializer even though both handle List<String>.
     */
    private static MoshiObjectSerializer<List<String>> analyticsPlatformsSerializer = null;
    private static synchronized MoshiObjectSerializer<List<String>> getAnalyticsPlatformsSerializer() {
        if (analyticsPlatformsSerializer == null) {
            analyticsPlatformsSerializer = new MoshiObjectSerializer<List<String>>(Types.newParameterizedType(List.class, String.class));
        }
        return analyticsPlatformsSerializer;
    }

    private static MoshiObjectSerializer<TVocScaleConfig> vocScaleSerializer = null;
    private static synchronized MoshiObjectSerializer<TVocScaleConfig> getVocScaleSerializer() {
        if (vocScaleSerializer == null) {
            vocScaleSerializer = new MoshiObjectSerializer<TVocScaleConfig>(Types.newParameterizedType(TVocScaleConfig.class));
        }
        return vocScaleSerializer;
    }


    /**
     * Every typed getter and setter fetches the default SharedPreferences again; setters use
     * apply, so the new value is visible in memory at once while the disk write finishes
     * asynchronously.
     */
    public static String getString(String key, String _default) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        return prefs.getString(key, _default);
    }
    /**
     * Defaults to the empty string, so a missing key reads as "" and not null.
     */
    public static String getString(String key) {
        return getString(key, "");
    }
    public static void setString(String key, String val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        prefs.edit().putString(key, val).apply();
    }
    /**
     * A missing int key reads as 0.
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }
    public static int getInt(String key, int _default) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        return prefs.getInt(key, _default);
    }
    public static void setInt(String key, int val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        prefs.edit().putInt(key, val).apply();
    }
    public static boolean getBool(String key, boolean _default) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        return prefs.getBoolean(key, _default);
    }
    public static boolean getBool(String key) {
        return getBool(key, false);
    }
    public static void setBool(String key, boolean val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        prefs.edit().putBoolean(key, val).apply();
    }
    public static long getLong(String key, long _default) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        return prefs.getLong(key, _default);
    }
    public static void setLong(String key, long val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        prefs.edit().putLong(key, val).apply();
    }
    /**
     * getString(key) defaults to "", so a missing key still reaches deserialize; any exception is
     * logged together with the raw string and swallowed, so callers never see the exception.
     */
    public static Object getObject(String key, ObjectSerializer serializer) {
        // returns null if there were any problems (string doesn't exist for key, or deserialization error)
        String jsonString = getString(key);
        if (jsonString != null) {
            try {
                return serializer.deserialize(jsonString);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getObject, deserialize of " + jsonString + " failed", e);
            }
        }
        return null;
    }
    /**
     * Stores whatever serialize returns as a plain string; reading it back needs a serializer for
     * the same type.
     */
    public static void setObject(String key, Object object, ObjectSerializer serializer) {
        setString(key, serializer.serialize(object));
    }
    public static void remove(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        prefs.edit().remove(key).apply();
    }

    /**
     * Per-device settings live in their own private file, named by a string resource, apart from
     * the default preferences, so logOut can wipe them with one clear.
     */
    public static SharedPreferences getDevicePrefs(Context context) {
        return context.getSharedPreferences(
                context.getResources().getString(R.string.key_ba_device_preferences),
                Context.MODE_PRIVATE
        );
    }

    /**
     * Keyed directly by device uuid; commit writes synchronously, unlike the apply used by the
     * other setters.
     */
    public static void setDeviceGaugePref(Context context, String uuid, String gauge) {
        SharedPreferences.Editor editor = getDevicePrefs(context).edit();
        editor.putString(uuid, gauge);
        editor.commit();
    }

    /**
     * An unknown uuid yields "".
     */
    public static String getDeviceGaugePref(Context context, String uuid) {
        return getDevicePrefs(context).getString(uuid, "");
    }

    /**
     * All resets go through one editor and are applied together; email and password become empty
     * strings, which makes isLoggedIn false, and the two ids are set to 0 instead of being
     * removed.
     */
    public static void logOut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Zalravex.getAppContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(EMAIL, "");
        edit.putString(PASSWORD, "");
        edit.putInt(USER_ID, 0);
        edit.putInt(USER_DB_KEY, 0);
        edit.remove(context.getString(R.string.key_user_language));
        edit.putBoolean(HAS_PUSH_TOKEN, false);
        edit.putBoolean(context.getString(R.string.key_pref_demo), false);
        edit.remove(context.getString(R.string.key_pref_demo_indoor_latest_date));
        edit.remove(context.getString(R.string.key_pref_demo_outdoor_latest_date));
        edit.remove(JWT_AUTH_TOKEN);
        edit.remove(USER_API_DOMAIN);
        edit.remove(context.getString(R.string.my_loc_station_id));
        edit.remove(context.getString(R.string.compare_indoor_uuid));
        edit.remove(context.getString(R.string.compare_outdoor_uuid));
        edit.apply();
        // The device file is cleared entirely, dropping every stored gauge choice.
        SharedPreferences deviceprefs = getDevicePrefs(Zalravex.getAppContext());
        deviceprefs.edit().clear().apply();
    }

    public static void setUserEmail(String email) {
        setString(EMAIL, email);
    }

    public static void setUserPassword(String password) {
        setString(PASSWORD, password);
    }

    /**
     * Two separate apply writes, email first, then password.
     */
    public static void setLoginInfo(String email, String password) {
        setUserEmail(email);
        setUserPassword(password);
    }

    public static void setUserDbKey(int userDbKey) {
        setInt(USER_DB_KEY, userDbKey);
    }

    public static int getUserDbKey() {
        return getInt(USER_DB_KEY);
    }

    /**
     * Returns the same stored value as getUserDbKey; no separate key exists for the active user.
     */
    public static int getActiveUserKey() {
        return getUserDbKey();
    }

    public static void setUserID(int userID) {
        setInt(USER_ID, userID);
    }

    public static int getUserID() {
        return getInt(USER_ID);
    }

    public static String getUsername() {
        return getString(EMAIL);
    }

    public static String getPassword() {
        return getString(PASSWORD);
    }

    /**
     * Both stored strings must be non-empty; after logOut they are "", so this returns false.
     */
    public static boolean isLoggedIn() {
        String username = getString(EMAIL);
        String password = getString(PASSWORD);
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    /**
     * Reads the same key as getTemperaturePreference; a missing key gives false, meaning Celsius.
     */
    public static boolean isFahrenheit() {
        return getBool(context.getString(R.string.key_pref_fahrenheit));
    }

    public static void setDemo(boolean val) {
        setBool(context.getString(R.string.key_pref_demo), val);
    }

    public static boolean isDemo() {
        return getBool(context.getString(R.string.key_pref_demo));
    }

    /**
     * With no stored date this returns FALLBACK_DEMO_DATE, which is -1 unless reassigned.
     */
    public static long getDemoLatestOutdoorDate() {
        return getLong(context.getString(R.string.key_pref_demo_outdoor_latest_date), FALLBACK_DEMO_DATE);
    }

    public static void setDemoLatestOutdoorDate(long date) {
        setLong(context.getString(R.string.key_pref_demo_outdoor_latest_date), date);
    }

    public static long getDemoLatestIndoorDate() {
        return getLong(context.getString(R.string.key_pref_demo_indoor_latest_date), FALLBACK_DEMO_DATE);
    }

    public static void setDemoLatestIndoorDate(long date) {
        setLong(context.getString(R.string.key_pref_demo_indoor_latest_date), date);
    }

    /**
     * Stored under key_baidu_switch; getMapboxMap reads the same key and defaults to false.
     */
    public static void setMapboxMap(boolean toggleBaidu) {
        setBool(context.getString(R.string.key_baidu_switch), toggleBaidu);
    }

    public static boolean getMapboxMap() {
        return getBool(context.getString(R.string.key_baidu_switch));
    }

    /**
     * These take a Resources argument to resolve the key instead of using the static context.
     */
    public static void setClassicRegionFree(Resources res, boolean enableRegionFree) {
        setBool(res.getString(R.string.key_pref_classic_region_free), enableRegionFree);
    }

    public static boolean getClassicRegionFree(Resources res) {
        return getBool(res.getString(R.string.key_pref_classic_region_free));
    }

    public static boolean isUatBackend(Resources res) {
        return getBool(res.getString(R.string.key_backend_uat));
    }

    public static void setUatBackend(Resources res, boolean enableUatBackend) {
        setBool(res.getString(R.string.key_backend_uat), enableUatBackend);
    }

    public static void setNotifyToolTipShown(boolean toolTipShown) {
        setBool(PreferenceHelper.SHOW_TOOLTIP, toolTipShown);
    }

    public static boolean getNotifyToolTipShown() {
        return getBool(PreferenceHelper.SHOW_TOOLTIP);
    }

    /**
     * Holding the lock makes token reads, writes and deletes wait for one another; because
     * setString uses apply, the file write may still finish after the lock is released.
     */
    public static String getJwtAuthToken() {
        synchronized (mLockForJWT) {
            return getString(JWT_AUTH_TOKEN);
        }
    }

    public static void setJwtAuthToken(String jwt) {
        synchronized (mLockForJWT) {
            setString(JWT_AUTH_TOKEN, jwt);
        }
    }

    public static void delJwtAuthToken() {
        synchronized (mLockForJWT) {
            remove(JWT_AUTH_TOKEN);
        }
    }

    /**
     * Passes null as the default, so an unset domain reads as null and not "".
     */
    public static String getUserApiDomain() {
        return getString(USER_API_DOMAIN, null);
    }

    public static void setUserApiDomain(String domain) {
        setString(USER_API_DOMAIN, domain);
    }

    /**
     * Returns true only when lang is non-empty and differs from the stored value. For example,
     * with "en" stored, passing "de" writes and returns true, while "en" or "" returns false
     * without writing.
     */
    public static boolean setUserLanguage(String lang) {
        if (StringUtils.INSTANCE.isNonEmpty(lang)) {
            String oldlang = getUserLanguage();
            if (!lang.equals(oldlang)) {
                setString(context.getString(R.string.key_user_language), lang);
                return true;
            }
        }
        return false;
    }

    public static String getUserLanguage() {
        return getString(context.getString(R.string.key_user_language));
    }

    public static void setBreezoDialogShown(boolean val) {
        setBool(context.getString(R.string.key_breezo_dialog), val);
    }

    public static boolean getBreezoDialogShown() {
        return getBool(context.getString(R.string.key_breezo_dialog), false);
    }

    /**
     * Casts the deserialized list without a type check; null from getObject, whether the key is
     * missing or the JSON is unparsable, falls back to the caller's default.
     */
    public static List<String> getClassicCountries(List<String> _default) {
        List<String> countries = (List<String>) getObject(
                context.getString(R.string.key_classic_countries),
                getStringListSerializer()
        );
        return countries != null ? countries : _default;
    }

    public static String getMyLocationStationId() {
        return getString(context.getString(R.string.my_loc_station_id));
    }

    /**
     * Empty or null ids are ignored, leaving the previous station id in place.
     */
    public static void setMyLocationStationId(String stationId) {
        if (StringUtils.INSTANCE.isNonEmpty(stationId)) {
            setString(context.getString(R.string.my_loc_station_id), stationId);
        }
    }

    /**
     * Only ever stores true; the getter defaults to false until this has run.
     */
    public static void setMapMarkerFirstTime() {
        setBool(Zalravex.getAppContext().getString(R.string.key_map_marker_first_time), true);
    }

    public static boolean getMapMarkerFirstTime() {
        return getBool(Zalravex.getAppContext().getString(R.string.key_map_marker_first_time));
    }

    /**
     * Stores a boolean and not the unit name; unit must not be null because equals is called on
     * it.
     */
    public static void setTemperaturePreference(String unit) {
        setBool(Zalravex.getAppContext().getString(R.string.key_pref_fahrenheit),
                unit.equals(FAHRENHEIT));
    }

    public static boolean getTemperaturePreference() {
        return getBool(Zalravex.getAppContext().getString(R.string.key_pref_fahrenheit));
    }

    /**
     * Both IoT configs share one serializer but are stored under separate keys.
     */
    public static void setIotAlexa(IotTypeConfig config) {
        setObject(
                Zalravex.getAppContext().getString(R.string.key_iot_alexa),
                config,
                getIotSerializer()
        );
    }

    public static void setIotIfttt(IotTypeConfig config) {
        setObject(
                Zalravex.getAppContext().getString(R.string.key_iot_ifttt),
                config,
                getIotSerializer()
        );
    }

    /**
     * Null when nothing is stored or the stored JSON cannot be parsed.
     */
    public static IotTypeConfig getIotAlexa() {
        return (IotTypeConfig) getObject(
                Zalravex.getAppContext().getString(R.string.key_iot_alexa),
                getIotSerializer()
        );
    }

    public static IotTypeConfig getIotIfttt() {
        return (IotTypeConfig) getObject(
                Zalravex.getAppContext().getString(R.string.key_iot_ifttt),
                getIotSerializer()
        );
    }

    public static void setExtWarranty(ExtWarrantyConfig config) {
        setObject(
                Zalravex.getAppContext().getString(R.string.key_ext_warranty),
                config,
                getWarrantySerializer()
        );
    }

    public static ExtWarrantyConfig getExtWarranty() {
        return (ExtWarrantyConfig) getObject(
                Zalravex.getAppContext().getString(R.string.key_ext_warranty),
                getWarrantySerializer()
        );
    }

    public static void setCO2Config(SensorsConfig config) {
        setObject(
                Zalravex.getAppContext().getString(R.string.key_sensor_co2),
                config,
                getSensorSerializer()
        );
    }

    /**
     * Null when no CO2 config has been stored or it fails to parse.
     */
    public static SensorsConfig getCO2Config() {
        return (SensorsConfig) getObject(
                Zalravex.getAppContext().getString(R.string.key_sensor_co2),
                getSensorSerializer()
        );
    }

    public static void setCalibrationConfig(CalibrationUIDisableConfig config) {
        setObject(
                Zalravex.getAppContext().getString(R.string.key_calibration_ui),
                config,
                getCalibrationSerializer()
        );
    }

    public static CalibrationUIDisableConfig getCalibrationConfig() {
        return (CalibrationUIDisableConfig) getObject(
                Zalravex.getAppContext().getString(R.string.key_calibration_ui),
                getCalibrationSerializer()
        );
    }

    /**
     * The getter returns "" when no country code has been set.
     */
    public static void setCountryCodePref(String cc) {
        setString(context.getString(R.string.key_pref_country_code), cc);
    }

    public static String getCountryCodePref() {
        return getString(context.getString(R.string.key_pref_country_code));
    }

    public static void setJoyCountriesConfig(JoyCountriesConfig config) {
        setObject(
                Zalravex.getAppContext().getString(R.string.key_joy_countries),
                config,
                getJoyCountriesSerializer()
        );
    }

    public static JoyCountriesConfig getJoyCountriesConfig() {
        return (JoyCountriesConfig) getObject(
                Zalravex.getAppContext().getString(R.string.key_joy_countries),
                getJoyCountriesSerializer()
        );
    }

    /**
     * Stored as a JSON array of strings; the getter returns null, not an empty list, when nothing
     * is stored.
     */
    public static void setAnalyticsPlatformsConfig(List<String> config) {
        setObject(
                Zalravex.getAppContext().getString(R.string.key_analytics_platforms),
                config,
                getAnalyticsPlatformsSerializer()
        );
    }

    public static List<String> getAnalyticsPlatformsConfig() {
        return (List<String>) getObject(
                Zalravex.getAppContext().getString(R.string.key_analytics_platforms),
                getAnalyticsPlatformsSerializer()
        );
    }

    public static void setVocScaleConfig(TVocScaleConfig config) {
        setObject(
                Zalravex.getAppContext().getString(R.string.key_voc_scale),
                config,
                getVocScaleSerializer()
        );
    }

    public static TVocScaleConfig getVocScaleConfig() {
        return (TVocScaleConfig) getObject(
                Zalravex.getAppContext().getString(R.string.key_voc_scale),
                getVocScaleSerializer()
        );
    }

    public static void setLastKnownAppVersionCode(int lastKnownAppVersionCode) {
        setInt(context.getString(R.string.key_last_known_app_version_code), lastKnownAppVersionCode);
    }

    /**
     * Returns -1 when no version code has been stored, which tells a missing value apart from a
     * real code.
     */
    @Nullable
    public static int getLastKnownAppVersionCode() {
        //noinspection ConstantConditions
        return getInt(context.getString(R.string.key_last_known_app_version_code), -1);
    }

    /**
     * Stores false; the getter defaults to true, so it reports true until this has been called
     * once.
     */
    public static void setCurrentLocationFirstTime() {
        setBool(Zalravex.getAppContext().getResources().getString(R.string.key_current_loc_first_time), false);
    }

    public static boolean getCurrentLocationFirstTime()
    {
        return getBool(Zalravex.getAppContext().getResources().getString(R.string.key_current_loc_first_time), true);
    }

    public static void setCurrentLocationEnabled(boolean enabled) {
        setBool(Zalravex.getAppContext().getResources().getString(R.string.key_is_curr_location_enabled), enabled);
    }

    /**
     * Defaults to false when the setter has never run.
     */
    public static boolean getCurrentLocationEnabled() {
        return getBool(Zalravex.getAppContext().getResources().getString(R.string.key_is_curr_location_enabled));
    }

    /**
     * Uses a null default, so an unset comparison uuid reads as null.
     */
    public static String getCompareUuid(boolean indoor) {
        return indoor ? getString(context.getString(R.string.compare_indoor_uuid), null) :
                getString(context.getString(R.string.compare_outdoor_uuid), null);
    }

    /**
     * Empty or null uuids are ignored and leave the stored value unchanged.
     */
    public static void setCompareUuid(final boolean indoor, String uuid) {
        if (StringUtils.INSTANCE.isNonEmpty(uuid)) {
            if (indoor) {
                setString(context.getString(R.string.compare_indoor_uuid), uuid);
            } else {
                setString(context.getString(R.string.compare_outdoor_uuid), uuid);
            }
        }
    }

    /**
     * The uuid is only checked for being non-empty; the key for the chosen side is removed
     * whatever value it holds.
     */
    public static void removeCompareUuid(final boolean indoor, String uuid) {
        if (StringUtils.INSTANCE.isNonEmpty(uuid)) {
            if (indoor) {
                remove(context.getString(R.string.compare_indoor_uuid));
            } else {
                remove(context.getString(R.string.compare_outdoor_uuid));
            }
        }
    }

}
