/*
 * Sends user identity, events, screen views, log lines and errors to up to three analytics
 * backends: Amplitude, Firebase Analytics and Crashlytics with Answers. Each backend sits behind
 * an allowed flag that is set only while initialize runs, so calls made before it reach just the
 * local log. The evt* methods build an EventPayload and pass it to the private evt, which sends it
 * to each allowed backend. Each put on a payload writes the property into a JSONObject for
 * Amplitude, a Bundle for Firebase and an Answers event at once. The flag locks live in the
 * companion object, so every instance shares them.
 */
package com.zalravex.blueairandroid.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Bundle

import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.zalravex.blueairandroid.AnalyticsTrackers
import com.zalravex.blueairandroid.BuildConfig
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.models.DeviceNotifThresh
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.AnswersEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.SearchEvent
import com.crashlytics.android.answers.SignUpEvent
import com.crashlytics.android.core.CrashlyticsCore
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.domain.UserData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crash.FirebaseCrash

import io.fabric.sdk.android.Fabric

import java.util.Arrays
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * The Application is needed for Amplitude foreground tracking, resources supply the Amplitude
 * keys, and locationService supplies the country attached to login and onboarding data.
 */
class AnalyticsService(private val app: Application, private val appContext: Context, private val resources: Resources, private val locationService: LocationService) {
    /**
     * These flags are written only inside initAllowedAnalyticsPlatforms, under the matching
     * companion lock, and are read through the synchronized getters below.
     */
    private var _isAmplitudeAllowed = false
    private var _isAnswersAllowed = false
    private var _isFirebaseAllowed = false
    /**
     * ampl and firebase stay null until their platform is listed; the code force-unwraps them
     * whenever the matching flag is true, and relies on flag and client being set together in one
     * synchronized block.
     */
    private var ampl: AmplitudeClient? = null
    private var firebase: FirebaseAnalytics? = null

    /**
     * Read from LocationService on every access rather than cached, so it may be null.
     */
    private val country: String?
        get() = locationService.country

    /**
     * Each getter takes its companion lock, so a read waits for a write running inside
     * initAllowedAnalyticsPlatforms.
     */
    private val isAnswersAllowed: Boolean
        get() = synchronized(answersLock) { _isAnswersAllowed }

    private val isAmplitudeAllowed: Boolean
        get() = synchronized(amplitudeLock) { _isAmplitudeAllowed }

    private val isFirebaseAllowed: Boolean
        get() = synchronized(firebaseLock) { _isFirebaseAllowed }

    /**
     * Registers Crashlytics, then turns on each platform named in the list and builds its client;
     * names other than the three constants are ignored.
     */
    private fun initAllowedAnalyticsPlatforms(platforms: List<String>?) {
        // Both values are fixed here: analyticsBuild turns Firebase collection on, and
        // mockedAnalyticsBuild being false keeps the Crashlytics core enabled and Amplitude
        // online.
        val analyticsBuild = true
        val mockedAnalyticsBuild = false
        val isDebug = BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = true)
        Log.d(LOG_TAG, "init: analytics enabled = " + analyticsBuild + ", BuildConfig.BUILD_TYPE = " + BuildConfig.BUILD_TYPE + ", BuildConfig.FLAVOR = " + BuildConfig.FLAVOR)
        val crashlyticsKit = Crashlytics.Builder()
                .core(CrashlyticsCore.Builder()
                        .disabled(mockedAnalyticsBuild)
                        .build())
                .build()
        // Fabric is set up for every listed set of platforms, so crash reporting starts even
        // without "answers"; only the Crashlytics log, identity and Answers calls elsewhere depend
        // on the answers flag.
        Fabric.with(appContext, crashlyticsKit)
        // A null list leaves all three flags false. A repeated "amplitude" or "firebase" entry
        // rebuilds the client, and a repeated "answers" entry sets its flag again.
        if (platforms != null) {
            for (platform in platforms) {
                if (platform == ANSWERS) {
                    synchronized(answersLock) { _isAnswersAllowed = true }
                } else if (platform == AMPLITUDE) {
                    synchronized(amplitudeLock) {
                        _isAmplitudeAllowed = true
                        if (_isAmplitudeAllowed) {
                            // The key is picked by case-insensitive flavor name ("beta", "prod",
                            // "dev"); any other flavor keeps this literal default.
                            var amplitudeApiKey = "willNotWork"
                            if ("beta".equals(BuildConfig.FLAVOR, ignoreCase = true)) {
                                amplitudeApiKey = resources.getString(R.string.amplitude_api_beta_key)
                            } else if ("prod".equals(BuildConfig.FLAVOR, ignoreCase = true)) {
                                amplitudeApiKey = resources.getString(R.string.amplitude_api_key)
                            } else if ("dev".equals(BuildConfig.FLAVOR, ignoreCase = true)) {
                                amplitudeApiKey = resources.getString(R.string.amplitude_api_dev_key)
                            }
                            // log level 2 (verbose) for debug builds, 5 (warn) otherwise
                            ampl = Amplitude.getInstance()
                                    .initialize(appContext, amplitudeApiKey)
                                    .enableForegroundTracking(app)
                                    .trackSessionEvents(true)
                                    .setLogLevel(if (isDebug) 2 else 5)
                                    .enableLogging(isDebug)
                                    .setOffline(mockedAnalyticsBuild)

                        }
                    }
                } else if (platform == FIREBASE) {
                    synchronized(firebaseLock) {
                        _isFirebaseAllowed = true
                        if (_isFirebaseAllowed) {
                            firebase = FirebaseAnalytics.getInstance(appContext)
                            // Collection follows analyticsBuild, which is always true here.
                            firebase!!.setAnalyticsCollectionEnabled(analyticsBuild)
                        }
                    }
                }
            }
        }
        // The getters take the locks again, so this log line shows the final state after the whole
        // list has been handled.
        Log.d(LOG_TAG, "allowed: amplitude=" + this.isAmplitudeAllowed + ", answers=" + this.isAnswersAllowed + ", firebase=" + this.isFirebaseAllowed)
    }

    /**
     * Call this once before anything else. It starts AnalyticsTrackers, enables the platforms,
     * then re-identifies a stored logged-in, non-demo user so events after an app restart are tied
     * to that user.
     */
    fun initialize(supportedPlatforms: List<String>?) {
        AnalyticsTrackers.initialize(appContext)

        initAllowedAnalyticsPlatforms(supportedPlatforms)

        if (!PreferenceHelper.isDemo() && PreferenceHelper.isLoggedIn()) {
            passiveLoginUser(PreferenceHelper.getUserID().toLong())
        }
    }

    /**
     * The payload's JSON becomes the Amplitude user properties. Firebase gets the id and, when
     * non-empty, the country. Crashlytics gets the id, and its email, name and custom personal
     * strings are cleared with nulls.
     */
    private fun loginUser(userID: Long, payload: Payload) {
        if (isAmplitudeAllowed) {
            ampl!!.setUserProperties(payload.json)
            ampl!!.setUserId(userID.toString())
        }

        if (isFirebaseAllowed) {
            firebase!!.setUserId("" + userID)
            if (StringUtils.isNonEmpty(country)) {
                firebase!!.setUserProperty(PROP_COUNTRY, country)
            }
        }

        if (isAnswersAllowed) {
            Crashlytics.setUserIdentifier("" + userID)
            Crashlytics.setUserEmail(null)
            Crashlytics.setUserName(null)

            Crashlytics.setString(PROP_PHONE, null)
            Crashlytics.setString(PROP_FIRST_NAME, null)
            Crashlytics.setString(PROP_LAST_NAME, null)
            Crashlytics.setString(PROP_USERNAME, null)
        }
    }

    /**
     * Uses a plain Payload, not an EventPayload, so the user is identified but no event is logged.
     */
    private fun passiveLoginUser(userID: Long) {
        Log.d(LOG_TAG, "passiveLoginUser, userId = " + userID)
        val payload = Payload()
        payload.put(PROP_USER_ID, "" + userID)
        loginUser(userID, payload)
    }

    /**
     * Reverses loginUser on each allowed backend. On Firebase it also clears the language and
     * created properties that evtRegisterUser may have set.
     */
    fun logoutUser() {
        if (isAmplitudeAllowed) {
            ampl!!.clearUserProperties()
            ampl!!.setUserId(null)
        }

        if (isFirebaseAllowed) {
            firebase!!.setUserId(null)
            firebase!!.setUserProperty(PROP_USER_ID, null)
            firebase!!.setUserProperty(PROP_LANGUAGE, null)
            firebase!!.setUserProperty(PROP_CREATED, null)
            firebase!!.setUserProperty(PROP_COUNTRY, null)
        }

        if (isAnswersAllowed) {
            Crashlytics.setUserIdentifier(null)
            Crashlytics.setUserName(null)
        }
    }

    /**
     * Always writes to the local log; the line is copied to Crashlytics only when answers is
     * allowed.
     */
    fun log(priority: Int, tag: String, message: String?) {
        Log.println(priority, tag, message)
        if (isAnswersAllowed) {
            Crashlytics.log(priority, tag, message)
        }
    }

    @JvmOverloads
    fun error(t: Throwable?, extraInfo: String? = null) {
        // A null throwable drops the call entirely, including any extraInfo.
        if (t == null) {
            return
        }
        val hasExtraInfo = StringUtils.isNonEmpty(extraInfo)
        // The extra info goes through log(), so it reaches Crashlytics as a log line before the
        // exception is recorded.
        if (hasExtraInfo) {
            // priority 6 = error
            log(6, LOG_TAG, extraInfo)
        }
        if (isAnswersAllowed) {
            Crashlytics.logException(t)
        }
        if (isFirebaseAllowed) {
            // Firebase gets text only. For example, extraInfo "sync" with message "timeout" yields
            // "sync: timeout"; without extraInfo it is just "timeout".
            FirebaseCrash.log((if (hasExtraInfo) "$extraInfo: " else "") + getErrorMessage(t, ""))
        }
    }


    /**
     * Null payloads and payloads with empty names are dropped before any backend is touched.
     */
    private fun evt(payload: EventPayload?) {
        if (payload == null || StringUtils.isNullOrEmpty(payload.name)) {
            return
        }
        Log.d(LOG_TAG, "evt " + payload.name)

        // Onboarding events get the country added before dispatch, so Amplitude, Firebase and
        // Answers all receive it.
        if (payload.isOnboarding) {
            Log.d(LOG_TAG, "log country " + country + " to onboarding event " + payload.name)
            payload.put(PROP_COUNTRY, country!!)
        }

        if (isAmplitudeAllowed) {
            ampl!!.logEvent(payload.name, payload.json)
        }


        // Login and registration use Firebase's standard LOGIN and SIGN_UP names. Other names are
        // normalized by StringUtils.normalize before being sent to Firebase.
        val firebaseName: String?
        if (EVT_USER_LOGIN == payload.name) {
            firebaseName = FirebaseAnalytics.Event.LOGIN
        } else if (EVT_USER_REGISTER == payload.name) {
            firebaseName = FirebaseAnalytics.Event.SIGN_UP
        } else {
            firebaseName = payload.nameNormalized
        }
        if (isFirebaseAllowed && firebase != null) {
            firebase!!.logEvent(firebaseName!!, payload.bundle)
        }

        if (isAnswersAllowed) {
            // The Answers call is chosen by the event type that EventPayload's init picked from
            // the name.
            if (payload.evt is LoginEvent) {
                Answers.getInstance().logLogin(payload.evt)
            } else if (payload.evt is SignUpEvent) {
                Answers.getInstance().logSignUp(payload.evt)
            } else if (payload.evt is SearchEvent) {
                Answers.getInstance().logSearch(payload.evt)
            } else if (payload.evt is CustomEvent) {
                Answers.getInstance().logCustom(payload.evt)
            }
        }


    }

    /**
     * A null userData does nothing. Language and creation time are set both as Firebase user
     * properties and as payload properties. loginUser runs before evt, so the registration event
     * is attributed to the new id, and the payload's JSON becomes the Amplitude user properties.
     */
    fun evtRegisterUser(userData: UserData?) {
        if (userData != null) {
            val payload = AnalyticsService.EventPayload(EVT_USER_REGISTER)

            if (StringUtils.isNonEmpty(userData.acceptLanguage)) {
                if (isFirebaseAllowed && firebase != null) {
                    firebase!!.setUserProperty(PROP_LANGUAGE, userData.acceptLanguage)
                }
                payload.put(PROP_LANGUAGE, userData.acceptLanguage)
            }
            if (isFirebaseAllowed && firebase != null) {
                firebase!!.setUserProperty(PROP_CREATED, userData.create.toString() + "")
            }
            payload.put(PROP_CREATED, "" + userData.create)
            payload.put(PROP_USER_ID, "" + userData.id)

            loginUser(userData.id.toLong(), payload)

            evt(payload)
        }
    }

    /**
     * Identifies the user first and then logs "User Login"; the same payload supplies the
     * Amplitude user properties and the event properties.
     */
    fun evtLoginUser(userID: Long) {
        val payload = AnalyticsService.EventPayload(EVT_USER_LOGIN)
        payload.put(PROP_USER_ID, "" + userID)
        loginUser(userID, payload)
        evt(payload)
    }

    fun evtRequestUserPassword() {
        val payload = AnalyticsService.EventPayload(EVT_REQUEST_PASSWORD)
        evt(payload)
    }

    fun evtUpdateAppNextSelected(currentVersion: String, newVersion: String) {
        val payload = AnalyticsService.EventPayload(EVT_UPDATE_APP_NEXT)

        // Versions are recorded only when both are non-empty; if either is empty, neither is sent.
        if (StringUtils.isNonEmpty(currentVersion) && StringUtils.isNonEmpty(newVersion)) {
            payload.put(PROP_CUR_VERSION, currentVersion)
            payload.put(PROP_NEW_VERSION, newVersion)
        }

        evt(payload)
    }

    fun evtUpdateAppUpdateSelected(currentVersion: String, newVersion: String) {
        val payload = AnalyticsService.EventPayload(EVT_UPDATE_APP_UPDATED)

        if (StringUtils.isNonEmpty(currentVersion) && StringUtils.isNonEmpty(newVersion)) {
            payload.put(PROP_CUR_VERSION, currentVersion)
            payload.put(PROP_NEW_VERSION, newVersion)
        }

        evt(payload)
    }

    fun evtAutoPairDevice(compatCode: Int, success: Boolean) {
        // One method covers both outcomes by picking the event name; the device code is turned
        // into a family name by getDeviceName.
        val payload = AnalyticsService.EventPayload(if (success) EVT_AUTO_PAIR_SUCCESS else EVT_AUTO_PAIR_FAIL)

        val compatName = getDeviceName(compatCode)
        payload.put(PROP_COMPAT, compatName)

        evt(payload)
    }

    /**
     * Each device field is added only when non-empty. An explicit uuid wins over
     * deviceInfoData.uuid; both are stored under the user_id key. For example,
     * evtAddDeviceFail("abc", "timeout") sends "Device Add Failed" with user_id=abc and
     * error=timeout.
     */
    private fun evtAddDevice(deviceInfoData: DeviceInfoData?, uuid: String?, error: String?, success: Boolean) {
        val payload = AnalyticsService.EventPayload(if (success) EVT_DEVICE_ADD_SUCCESS else EVT_DEVICE_ADD_FAIL)

        if (deviceInfoData != null) {
            if (StringUtils.isNonEmpty(deviceInfoData.name)) {
                payload.put(PROP_NAME, deviceInfoData.name!!)
            }
            if (StringUtils.isNonEmpty(deviceInfoData.compatibility)) {
                payload.put(PROP_COMPAT, deviceInfoData.compatibility!!)
            }
            if (StringUtils.isNonEmpty(deviceInfoData.model)) {
                payload.put(PROP_MODEL, deviceInfoData.model!!)
            }
            if (StringUtils.isNonEmpty(deviceInfoData.mac)) {
                payload.put(PROP_MAC, deviceInfoData.mac!!)
            }
            if (StringUtils.isNonEmpty(deviceInfoData.firmware)) {
                payload.put(PROP_FIRM, deviceInfoData.firmware!!)
            }
            if (StringUtils.isNonEmpty(deviceInfoData.mcuFirmware)) {
                payload.put(PROP_MCU_FIRM, deviceInfoData.mcuFirmware!!)
            }
        }

        if (!uuid.isNullOrEmpty()) {
            payload.put(PROP_USER_ID, uuid)
        } else if (deviceInfoData != null && StringUtils.isNonEmpty(deviceInfoData.uuid)) {
            payload.put(PROP_USER_ID, deviceInfoData.uuid!!)
        }

        if (!error.isNullOrEmpty()) {
            payload.put(PROP_ERROR, error)
        }

        evt(payload)
    }

    fun evtAddDeviceFail(uuid: String?, error: String?) = evtAddDevice(null, uuid, error, false)

    fun evtAddDeviceSuccess(deviceInfoData: DeviceInfoData?) = evtAddDevice(deviceInfoData, null, null, true)

    fun evtUpdateDeviceOTA(uuid: String?, compatCode: Int) {
        val payload = AnalyticsService.EventPayload(EVT_OTA_UPDATED)

        if (!uuid.isNullOrEmpty()) {
            payload.put(PROP_USER_ID, uuid)
        }

        val compatName = getDeviceName(compatCode)
        payload.put(PROP_COMPAT, compatName)

        evt(payload)
    }

    /**
     * Keys are compared with the sensor constants. Temperature and humidity keys carry a "_low" or
     * "_high" suffix, so SENSOR_TMP + "_low" maps to temp_min_level. Keys that match nothing are
     * dropped.
     */
    fun evtNotificationsData(uuid: String, notifications: Map<String, String>) {
        val payload = AnalyticsService.EventPayload(EVT_NOTIFICATIONS_DATA)

        payload.put(PROP_USER_ID, uuid)

        for ((key, value) in notifications) {
            if (DeviceNotifThresh.SENSOR_VOC == key) {
                payload.put(PROP_VOC_LEVEL, value)
            } else if (DeviceNotifThresh.SENSOR_PM25 == key) {
                payload.put(PROP_PM25_LEVEL, value)
            } else if (DeviceNotifThresh.SENSOR_TMP + NOTIF_LOW == key) {
                payload.put(PROP_TEMP_MIN_LEVEL, value)
            } else if (DeviceNotifThresh.SENSOR_TMP + NOTIF_HIGH == key) {
                payload.put(PROP_TEMP_MAX_LEVEL, value)
            } else if (DeviceNotifThresh.SENSOR_HUM + NOTIF_LOW == key) {
                payload.put(PROP_HUM_MIN_LEVEL, value)
            } else if (DeviceNotifThresh.SENSOR_HUM + NOTIF_HIGH == key) {
                payload.put(PROP_HUM_MAX_LEVEL, value)
            }
        }

        evt(payload)
    }

    fun evtServiceUsedData(serviceName: String, deviceType: String) {
        val servicePayload = AnalyticsService.EventPayload(EVT_SERVICE_DATA)
        servicePayload.put(PROP_SERVICE_TYPE, serviceName)
        servicePayload.put(PROP_SERVICE_DEVICE, deviceType)
        evt(servicePayload)
    }

    fun evtServiceMoreInfo(infoUrl: String) {
        val moreInfoPayload = AnalyticsService.EventPayload(EVT_SERVICE_MORE_INFO)
        moreInfoPayload.put(PROP_SERVICE_MORE_INFO, infoUrl)
        evt(moreInfoPayload)
    }

    fun evtDemoMode() {
        evt(AnalyticsService.EventPayload(EVT_DEMO_MODE))
    }

    fun evtRegisterLater() {
        evt(AnalyticsService.EventPayload(EVT_REGISTER_LATER))
    }

    fun evtToggleHeatmap(enable: Boolean) {
        val payload = AnalyticsService.EventPayload(EVT_TOGGLE_HEATMAP)
        // The property value is an event-name constant, either the enabled or the disabled string.
        payload.put("HEATMAP TOGGLE STATE", if (enable) EVT_ENABLE_HEATMAP else EVT_DISABLE_HEATMAP)
        evt(payload)
    }

    fun evtBreezoLogo() {
        evt(EventPayload(EVT_BREEZO_LOGO))
    }

    /**
     * Sends two events in order: the FAB press, then "Map Show Location Pin". evtMapLongPress and
     * evtMapEditMode do the same.
     */
    fun evtMapAddFab() {
        evt(EventPayload(EVT_MAP_ADD_FAB))
        evtShowLocationPin()
    }

    fun evtMapLongPress() {
        evt(EventPayload(EVT_MAP_LONG_PRESS))
        evtShowLocationPin()
    }

    fun evtMapAddLocation(success: Boolean) {
        evt(EventPayload(if (success) EVT_MAP_LOCATION_SUCCESS else EVT_MAP_LOCATION_FAIL))
    }

    fun evtMapEditMode() {
        evt(EventPayload(EVT_MAP_EDIT_MODE))
        evtShowLocationPin()
    }

    fun evtMapEditLocation() {
        evt(EventPayload(EVT_MAP_EDIT_LOCATION))
    }

    fun evtShowLocationPin() {
        evt(EventPayload(EVT_MAP_SHOW_PIN))
    }

    fun evtOpenCurrentLocationDetailView() {
        evt(EventPayload(EVT_CURRENT_LOCATION_DETAIL_VIEW))
    }

    fun evtEnableLocationServiceBreezoPromo() {
        evt(EventPayload(EVT_BREEZO_ENABLE_LOCATION_SEVICES))
    }

    fun evtSettingToggleCurrentLocation(enable: Boolean) {
        evt(EventPayload(if (enable) EVT_SETTING_CURRENT_LOCATION_ENABLED else EVT_SETTING_CURRENT_LOCATION_DISABLED))
    }

    /**
     * The event name is fixed whatever the time. Time is stored as text, so time 7 gives "7
     * Seconds".
     */
    fun evtBreezoLongLocationRequest(time: Long, broken: Boolean) {
        val payload = EventPayload(EVT_LOCATION_REQUEST_5_SECONDS)
        payload.put("TIME TAKEN", time.toString() + " Seconds")
        payload.put("STATION STATUS", if (broken) "Broken Station" else "Working Station")
        evt(payload)
    }

    fun evtSearchLocation(query: String) {
        val payload = EventPayload(EVT_MAP_SEARCH)
        // Because the key is PROP_QUERY and the event is a SearchEvent, EventPayload.put sends
        // this to putQuery instead of a custom attribute.
        payload.put(PROP_QUERY, query)
        evt(payload)
    }

    /*
     * Track when user sees a screen.
     */
    fun screen(activity: Activity?, name: String?) {
        // A null or empty name does nothing. Firebase's current screen is set only when an
        // activity is given. For example, "Home" is logged as "Screen Home" to Amplitude and as
        // its normalized form to Firebase.
        if (!name.isNullOrEmpty()) {
            if (activity != null && isFirebaseAllowed && firebase != null) {
                firebase!!.setCurrentScreen(activity, name, null)
            }

            val screenEventName = EVT_SCREEN_PREFIX + name
            if (isAmplitudeAllowed && ampl != null) {
                ampl!!.logEvent(screenEventName)
            }
            if (isFirebaseAllowed && firebase != null) {
                firebase!!.logEvent(StringUtils.normalize(screenEventName), Bundle())
            }
        }
    }

    /**
     * put keeps three parallel containers in step: json for Amplitude, bundle for Firebase and
     * map, which no code in this file reads.
     */
    open class Payload {
        val json: JSONObject = JSONObject()
        val bundle: Bundle = Bundle()
        val map = HashMap<String, Any>()

        open fun put(key: String, value: String) {
            // Empty keys are ignored. A JSONException is logged, and the bundle and map are still
            // updated.
            if (StringUtils.isNullOrEmpty(key)) {
                return
            }
            try {
                json.put(key, value)
            } catch (e: JSONException) {
                Log.e(LOG_TAG, "fail adding Amplitude event param", e)
            }

            bundle.putString(key, value)

            map.put(key, value)
        }
    }

    /**
     * The Answers event type is fixed at construction from the name and cannot change afterwards.
     */
    class EventPayload constructor(val name: String) : Payload() {
        val evt: AnswersEvent<*>

        val isOnboarding: Boolean
            get() = ONBOARD_EVTS.contains(name)

        val nameNormalized: String?
            get() = StringUtils.normalize(name)

        /**
         * Names are compared case-insensitively here. Login and register become successful Login
         * and SignUp events with the "zalravex" method, the map-search name becomes a SearchEvent,
         * and any other name becomes a CustomEvent named after it.
         */
        init {
            if (EVT_USER_LOGIN.equals(name, ignoreCase = true)) {
                evt = LoginEvent()
                        .putSuccess(true)
                        .putMethod(ZALRAVEX_METHOD)
            } else if (EVT_USER_REGISTER.equals(name, ignoreCase = true)) {
                evt = SignUpEvent()
                        .putSuccess(true)
                        .putMethod(ZALRAVEX_METHOD)
            } else if (EVT_MAP_SEARCH.equals(name, ignoreCase = true)) {
                evt = SearchEvent()
            } else {
                evt = CustomEvent(name)
            }
        }

        /**
         * The superclass call comes first; its return gives no sign that the key was skipped, so
         * the empty-key check is repeated here.
         */
        override fun put(key: String, value: String) {
            super.put(key, value)

            if (StringUtils.isNullOrEmpty(key)) {
                return
            }

            // On Login and SignUp events, every key becomes a custom attribute, and so does
            // PROP_QUERY on non-search events.
            if (PROP_QUERY == key && evt is SearchEvent) {
                evt.putQuery(value)
            } else {
                evt.putCustomAttribute(key, value)
            }
        }
    }

    companion object {
        private val LOG_TAG = AnalyticsService::class.java.simpleName

        private val EVT_REQUEST_PASSWORD = "User Forgot Password"
        private val EVT_USER_LOGIN = "User Login"
        private val EVT_USER_REGISTER = "User Registered"
        private val EVT_OTA_UPDATED = "Device OTA Updated"
        private val EVT_DEVICE_ADD_SUCCESS = "Device Added"
        private val EVT_DEVICE_ADD_FAIL = "Device Add Failed"
        private val EVT_DEMO_MODE = "Demo Mode"
        private val EVT_REGISTER_LATER = "Register Later"
        private val EVT_AUTO_PAIR_SUCCESS = "Device Auto Pair Success"
        private val EVT_AUTO_PAIR_FAIL = "Device Auto Pair Fail"
        private val EVT_UPDATE_APP_NEXT = "Update App Next Selected"
        private val EVT_UPDATE_APP_UPDATED = "Update App Update Selected"
        private val EVT_NOTIFICATIONS_DATA = "Device Threshold Notifications"
        private val EVT_SERVICE_DATA = "App Services"
        private val EVT_SERVICE_MORE_INFO = "App Services More Info"
        private val EVT_CURRENT_LOCATION_DETAIL_VIEW = "Open Current Location Detail View"
        private val EVT_BREEZO_ENABLE_LOCATION_SEVICES = "Enable Location Service Via Breezo Promo"
        private val EVT_BREEZO_LOGO = "Breezo Logo Pressed"
        private val EVT_MAP_ADD_FAB = "Map Add FAB Pressed"
        private val EVT_MAP_LONG_PRESS = "Map Long Press Add"
        private val EVT_MAP_SHOW_PIN = "Map Show Location Pin"
        private val EVT_MAP_LOCATION_SUCCESS = "Map Add Location Success"
        private val EVT_MAP_LOCATION_FAIL = "Map Add Location Fail"
        private val EVT_MAP_EDIT_MODE = "Map Edit Mode"
        private val EVT_MAP_EDIT_LOCATION = "Map Edit Location"
        private val EVT_TOGGLE_HEATMAP = "Toggle Breezo Heatmap"
        private val EVT_ENABLE_HEATMAP = "Breezo Heatmap Enabled"
        private val EVT_DISABLE_HEATMAP = "Breezo Heatmap Disabled"
        private val EVT_LOCATION_REQUEST_5_SECONDS = "Breezo Location Request More Than 5 Seconds"
        private val EVT_MAP_SEARCH = "Google Map Search"
        private val EVT_SETTING_CURRENT_LOCATION_ENABLED = "Settings Current Location Enabled"
        private val EVT_SETTING_CURRENT_LOCATION_DISABLED = "Settings Current Location Disabled"

        private val PROP_USERNAME = "username"
        private val PROP_FIRST_NAME = "firstname"
        private val PROP_LAST_NAME = "lastname"
        private val PROP_PHONE = "phone"
        private val PROP_CREATED = "created"
        private val PROP_LANGUAGE = "language"
        private val PROP_COUNTRY = "country"
        private val PROP_USER_ID = "user_id"
        private val PROP_NAME = "name"
        private val PROP_COMPAT = "compatibility"
        private val PROP_MODEL = "model"
        private val PROP_MAC = "mac"
        private val PROP_FIRM = "firmware"
        private val PROP_MCU_FIRM = "mcu_firmware"
        private val PROP_OWNER = "owner"
        private val PROP_CUR_VERSION = "current_version"
        private val PROP_NEW_VERSION = "new_version"
        private val PROP_PM25_LEVEL = "pm25_level"
        private val PROP_VOC_LEVEL = "voc_level"
        private val PROP_TEMP_MAX_LEVEL = "temp_max_level"
        private val PROP_TEMP_MIN_LEVEL = "temp_min_level"
        private val PROP_HUM_MAX_LEVEL = "hum_max_level"
        private val PROP_HUM_MIN_LEVEL = "hum_min_level"
        private val PROP_ERROR = "error"
        private val PROP_SERVICE_TYPE = "service_type"
        private val PROP_SERVICE_DEVICE = "service_device"
        private val PROP_SERVICE_MORE_INFO = "service_more_info"
        /**
         * Upper case here must match the key checked in EventPayload.put and used by
         * evtSearchLocation.
         */
        private val PROP_QUERY = "QUERY"

        /**
         * These suffixes are added to the temperature and humidity sensor names to form the low
         * and high threshold keys read in evtNotificationsData.
         */
        private val NOTIF_LOW = "_low"
        private val NOTIF_HIGH = "_high"

        private val ZALRAVEX_METHOD = "zalravex"

        private val EVT_SCREEN_PREFIX = "Screen "

        /**
         * Compared exactly, and case-sensitively, with the entries passed to initialize.
         */
        private val ANSWERS = "answers"
        private val AMPLITUDE = "amplitude"
        private val FIREBASE = "firebase"

        /**
         * Companion-level locks are shared by all AnalyticsService instances.
         */
        private val answersLock = Any()
        private val amplitudeLock = Any()
        private val firebaseLock = Any()

        /**
         * isOnboarding uses a case-sensitive contains, unlike the case-insensitive checks in
         * EventPayload's init.
         */
        private val ONBOARD_EVTS = Arrays.asList(EVT_USER_REGISTER, EVT_USER_LOGIN, EVT_REGISTER_LATER, EVT_DEMO_MODE)

        /**
         * The checks run in order and the first match wins; a code matching none of them yields
         * "Unknown".
         */
        fun getDeviceName(deviceCompatType: Int): String {
            return when {
                DeviceUtils.isAware(deviceCompatType) -> "Aware"
                DeviceUtils.isSense(deviceCompatType) -> "Sense+"
                DeviceUtils.isClassic(deviceCompatType) -> "Classic"
                else -> "Unknown"
            }
        }

        /**
         * The throwable's message is used if non-empty, otherwise its toString(). For example, a
         * RuntimeException with no message gives "java.lang.RuntimeException". A null throwable
         * falls back to backupMessage.
         */
        fun getErrorMessage(t: Throwable?, backupMessage: String): String? {
            var message: String? = null
            if (t != null) {
                message = if (StringUtils.isNonEmpty(t.message)) t.message else t.toString()
            }
            if (!StringUtils.isNonEmpty(message)) {
                message = backupMessage
            }
            return message
        }
    }
}
