/*
 * Handles account login, logout and signup by calling the user, API, push, STOMP and analytics
 * services in order, and reports each stage through BroadcastService with a success flag and a
 * localized message. The Async variants wrap the blocking methods in an RxJava Completable, so
 * nothing runs until it is subscribed, on whatever scheduler the caller picks. The inactive-user
 * check and the given credentials decide between three logins: a real backend login, a demo login
 * built from local content-provider data, and a fake login that only broadcasts completion. Logout
 * deregisters push, clears local tables and preferences and tears down the STOMP client. Signup
 * creates the backend user, then sets its profile and loads devices, favourites and the
 * temperature preference.
 */
package com.zalravex.blueairandroid.services

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.preference.PreferenceManager

import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.ZalravexAdapter
import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.notifiers.UserManagementBroadcastNotifier.LoginPhase
import com.zalravex.blueairandroid.notifiers.UserManagementBroadcastNotifier.SignupPhase
import com.zalravex.blueairandroid.utilities.ZalravexApiUtils
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.SimpleProfiler
import com.quarorix.liblabclient.User
import com.quarorix.liblabclient.domain.UserCreate
import com.quarorix.liblabclient.exception.core.ExceptionLab
import com.github.salomonbrys.kodein.factory

import rx.Completable

/**
 *  AuthService
 *  All logic for
 *   -login
 *   -logout
 *   -signup
 */
class AuthService(
    private val appContext: Context,
    private val contentResolver: ContentResolver,
    private val resources: Resources,
    private val apiService: ZalravexApiService,
    private val userService: UserService,
    private val broadcastService: BroadcastService,
    private val stompService: StompService,
    private val pushService: PushService,
    private val analyticsService: AnalyticsService
) {


    /**
     * Resolved from the Kodein factory on every access, keyed by the current demo flag, so
     * switching demo mode on or off between calls yields the matching implementation instead of a
     * cached one.
     */
    private val outdoorService: OutdoorService
        get() {
            return Zalravex.kodein.factory<Boolean, OutdoorService>().invoke(PreferenceHelper.isDemo())
        }

    /**
     * Same per-access lookup as outdoorService, keyed by the current demo flag.
     */
    private val indoorService: IndoorService
        get() {
            return Zalravex.kodein.factory<Boolean, IndoorService>().invoke(PreferenceHelper.isDemo())
        }



    /**
     * Re-authenticates only when a stored active user exists and demo mode is off. Otherwise it
     * does nothing and broadcasts nothing.
     */
    fun passiveLoginUser() {
        if (!PreferenceHelper.isDemo() && userService.hasActiveUser()) {
            Log.d(LOG_TAG, "passiveLoginUser")
            userService.reAuthUser()
        }
    }

    /**
     * Exceptions from loginUser other than the caught ExceptionLab reach the subscriber as an
     * error.
     */
    fun loginUserAsync(username: String?, password: String?): Completable {
        return Completable.fromCallable {  loginUser(username, password) }
    }

    /**
     * Branch order matters: the inactive-user check comes first, then the fake login when both
     * credentials are null, then the demo name, then full credentials. A single null credential,
     * e.g. username "a@b" with a null password, falls through to a USER_CHECK failure.
     */
    fun loginUser(username: String?, password: String?) {
        Log.d(LOG_TAG, "loginUser($username), expectInactiveUserCheck() = " + userService.expectInactiveUserCheck())

        // When expectInactiveUserCheck is false, the failure is reported with already_logged_in
        // and stored data is left alone, unlike handleLoginFailure, which removes the local active
        // user.
        if (!userService.expectInactiveUserCheck()) {
            broadcastService.broadcastLogin(
                false, LoginPhase.LOGIN_AT_BACKEND,
                resources.getString(R.string.already_logged_in)
            )

        }else if (username == null && password == null) {
            loginFake()

        }else if (DEMO_USER == username) {
            // A demo login with a null password is passed an empty string.
            loginDemo(username, password ?: "")

        }else if (username != null && password != null) {
            try {
                var user = ZalravexApiUtils.createZalravexUser(username, password)

                SimpleProfiler.start("login")
                // Login() blocks on the backend. A false result goes to handleLoginFailure with
                // its defaults: the LOGIN_AT_BACKEND phase and the login_failed message.
                if (user.Login()) {
                    SimpleProfiler.end("login")
                    userService.setAuthedUser(user)

                    userService.updateUserLanguage()

                    var message = resources.getString(R.string.login_success)
                    Log.d(LOG_TAG, message)
                    // The backend phase is reported as successful before user data is fetched, so
                    // listeners may receive this success followed by a GET_USER_INFORMATION
                    // failure.
                    broadcastService.broadcastLogin(true, LoginPhase.LOGIN_AT_BACKEND, message)

                    // Credentials are saved to the local database and to preferences only after
                    // the backend accepted them.
                    userService.addUserLocal(username, password)

                    PreferenceHelper.setLoginInfo(username, password)

                    // Get user address first
                    SimpleProfiler.start("fetchUserAddressData")
                    // The return value is ignored; only fetchActiveUserData below decides whether
                    // the login completes.
                    userService.fetchUserAddressData()
                    SimpleProfiler.end("fetchUserAddressData")

                    SimpleProfiler.start("fetchActiveUserData")

                    if (userService.fetchActiveUserData()) {
                        SimpleProfiler.end("fetchActiveUserData")

                        analyticsService.evtLoginUser(PreferenceHelper.getUserID().toLong())

                        message = resources.getString(R.string.login_user_information_success)
                        Log.d(LOG_TAG, message)

                        userService.fetchBackendTempForLocalPrefs()

                        // Turns off the welcome screen flag after a full login; logoutActiveUser
                        // sets it back to true.
                        val editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        editor.putBoolean(resources.getString(R.string.key_show_welcome), false)
                        editor.apply()

                        message = resources.getString(R.string.login_completed)
                        Log.d(LOG_TAG, message)
                        // DONE is sent only on this path, after the user data fetch has succeeded.
                        broadcastService.broadcastLogin(true, LoginPhase.DONE, message)

                        Log.d(LOG_TAG, "loginUser: completed successfully")

                    } else {
                        // error fetching user data
                        handleLoginFailure(
                            LoginPhase.GET_USER_INFORMATION,
                            failMsgRes = R.string.login_user_information_failed
                        )
                    }
                } else {
                    // returned from Login but failed
                    Log.w(LOG_TAG, "loginUser: reauth user failed")
                    handleLoginFailure()
                }

            } catch (e: ExceptionLab) {
                // An ExceptionLab thrown by any step in the try, including steps after the success
                // broadcast, is reported as a LOGIN_AT_BACKEND failure with login_failed.
                Log.e(LOG_TAG, "loginUser: ExceptionLab error, status = " + e.httpStatus)
                handleLoginFailure(exception = e)
            }
        }else {
            handleLoginFailure(
                LoginPhase.USER_CHECK
            )
        }
    }

    /**
     * Makes no network calls. The demo flag is set first so that the factory getters resolve demo
     * services. Both latest-date queries take the stored demo outdoor date and the current time.
     * The method then broadcasts LOGIN_AT_BACKEND, GET_USER_INFORMATION, GET_DEVICE_LIST and DONE
     * in that order, all marked successful.
     */
    internal fun loginDemo(username: String, password: String) {
        Log.d(LOG_TAG, "loginDemo")

        PreferenceHelper.setDemo(true)

        val latestStationDataDate = ZalravexAdapter.getLatestStationDataDate(contentResolver, PreferenceHelper.getDemoLatestOutdoorDate(), System.currentTimeMillis())
        val latestDeviceDataDate = ZalravexAdapter.getLatestDeviceDataDate(contentResolver, PreferenceHelper.getDemoLatestOutdoorDate(), System.currentTimeMillis())
        Log.d(LOG_TAG, "loginDemo: latestStationDataDate = $latestStationDataDate, latestDeviceDataDate = $latestDeviceDataDate")
        PreferenceHelper.setDemoLatestOutdoorDate(latestStationDataDate)
        PreferenceHelper.setDemoLatestIndoorDate(latestDeviceDataDate)

        PreferenceHelper.setLoginInfo(username, password)
        // The demo session always uses local user key 1.
        PreferenceHelper.setUserDbKey(1)

        var message = resources.getString(R.string.login_success)
        broadcastService.broadcastLogin(true, LoginPhase.LOGIN_AT_BACKEND, message)

        message = resources.getString(R.string.login_user_information_success)
        broadcastService.broadcastLogin(true, LoginPhase.GET_USER_INFORMATION, message)

        message = resources.getString(R.string.login_user_devices_success)
        broadcastService.broadcastLogin(true, LoginPhase.GET_DEVICE_LIST, message)

        message = resources.getString(R.string.login_completed)
        broadcastService.broadcastLogin(true, LoginPhase.DONE, message)
    }

    /**
     * Changes no state and broadcasts only DONE. It is reached when both credentials are null.
     */
    internal fun loginFake() {
        Log.d(LOG_TAG, "loginFake")
        val message = resources.getString(R.string.login_completed)
        broadcastService.broadcastLogin(true, LoginPhase.DONE, message)
    }

    /**
     * The defaults give a LOGIN_AT_BACKEND failure with no exception and the login_failed text.
     * The local active user is removed before the broadcast, so listeners are told of the failure
     * only after that cleanup.
     */
    private fun handleLoginFailure(
        loginPhase: LoginPhase = LoginPhase.LOGIN_AT_BACKEND,
        exception: Exception? = null,
        failMsgRes: Int = R.string.login_failed
    ) {
        // clear old data
        userService.removeActiveUserLocal()

        // Android resource id 0 is never valid, so passing 0 falls back to the generic
        // login_failed text.
        val failMsg = if (failMsgRes != 0) {
            resources.getString(failMsgRes)
        } else {
            resources.getString(R.string.login_failed)
        }
        if (exception != null) {
            Log.w(LOG_TAG, failMsg, exception)
        } else {
            Log.w(LOG_TAG, failMsg)
        }
        broadcastService.broadcastLogin(false, loginPhase, failMsg)
    }

    /**
     * Deletes every row (null selection and arguments) from five tables: favourite stations,
     * device data, devices, users and user addresses.
     */
    private fun clearDatabase() {
        Log.d(LOG_TAG, "clearDatabase()")

        contentResolver.delete(ZalravexContract.FavouriteStationEntry.getContentUri(), null, null)
        contentResolver.delete(ZalravexContract.DeviceDataEntry.getContentUri(), null, null)
        contentResolver.delete(ZalravexContract.DeviceEntry.getContentUri(), null, null)

        contentResolver.delete(ZalravexContract.UserEntry.getContentUri(), null, null)
        contentResolver.delete(ZalravexContract.UserAddressEntry.getContentUri(), null, null)
    }

    fun logoutActiveUserAsync(): Completable {
        return Completable.fromCallable { logoutActiveUser() }
    }

    /**
     * The order of steps matters. Push tokens are read before they are blanked below, and the
     * isLoggedIn check runs before PreferenceHelper.logOut.
     */
    fun logoutActiveUser() {
        Log.d(LOG_TAG, "logOutActiveUser()")

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext)
        val editor = sharedPref.edit()

        // The "" default means a missing key counts as empty, which also keeps the getString
        // results non-null for the !! below.
        val gcmToken = sharedPref.getString(resources.getString(R.string.key_gcm_token), "")
        val pushyId = sharedPref.getString(resources.getString(R.string.key_pushy_id), "")

        // Deregistration happens when either id is non-empty, e.g. gcm "" with pushy "p1" calls
        // it, while both empty skips it.
        if (gcmToken!!.isEmpty()) {
            if (pushyId!!.isNotEmpty()) {
                pushService.removePushDevice(gcmToken, pushyId)
            }
        } else {
            pushService.removePushDevice(gcmToken, pushyId)
        }

        // Tables are cleared only for a logged-in session.
        if (PreferenceHelper.isLoggedIn()) clearDatabase()

        apiService.unAuth()
        PreferenceHelper.logOut()

        // Reset shared preferences
        editor.putLong(resources.getString(R.string.key_last_city_update_date), 0)
        // Resets the tutorial and first-load flags and turns the welcome screen back on. The
        // tokens are blanked so that a later logout finds nothing to deregister.
        editor.putBoolean(resources.getString(R.string.key_tut_outdoor_shown), false)
        editor.putBoolean(resources.getString(R.string.key_tut_indoor_aware_shown), false)
        editor.putBoolean(resources.getString(R.string.key_tut_indoor_sense_shown), false)
        editor.putBoolean(resources.getString(R.string.key_first_outdoor_load_complete), false)
        editor.putBoolean(resources.getString(R.string.key_show_welcome), true)
        editor.putString(resources.getString(R.string.key_gcm_token), "")
        editor.putString(resources.getString(R.string.key_pushy_id), "")

        // apply changes
        editor.apply()

        // Pending online-status requests are cleared before the STOMP client is destroyed.
        stompService.clearDeviceOnlineStatusRequests()
        stompService.destroySTOMPClient()

        analyticsService.logoutUser()

        val message = resources.getString(R.string.logout_success)
        // Only a success broadcast exists; no path in this method reports a failed logout.
        broadcastService.broadcastLogout(true, message)

    }

    /**
     * Deferred like loginUserAsync. Errors not caught inside signupUser surface to the subscriber.
     */
    fun signupUserAsync(
        username: String,
        password: String,
        language: String,
        firstName: String,
        lastName: String,
        phoneNumber: String,
        country: String
    ): Completable {
        return Completable.fromCallable {
            signupUser(
                username,
                password,
                language,
                firstName,
                lastName,
                phoneNumber,
                country
            )
        }
    }

    /**
     * When expectInactiveUserCheck is false, the method does nothing and broadcasts nothing,
     * unlike loginUser, which reports already_logged_in.
     */
    fun signupUser(
        username: String,
        password: String,
        language: String,
        firstName: String,
        lastName: String,
        phoneNumber: String,
        country: String
    ) {
        Log.d(LOG_TAG, "signupUser($username, $language, $firstName, $lastName, $phoneNumber)")

        if (userService.expectInactiveUserCheck()) {
            // Called outside the try, so an ExceptionLab thrown here is not turned into a
            // CREATE_USER broadcast and escapes to the caller.
            val user = ZalravexApiUtils.createZalravexUser(username, password)

            try {
                // First step : create user with password and role
                val userData = user.Create(
                    UserCreate().apply {
                        role = USER_ROLE
                        this.password = password
                    },
                    language
                )

                var message = resources.getString(R.string.signup_create_success)
                Log.d(LOG_TAG, message)
                broadcastService.broadcastSignUp(true, SignupPhase.CREATE_USER, message)

                // set user info to prefs and db now that we have response from create user
                PreferenceHelper.setLoginInfo(username, password)
                // Preferences and the local database are filled as soon as Create succeeds, so a
                // later SetUserInfo failure still leaves the account stored locally.
                PreferenceHelper.setUserID(userData.id)

                userService.addUserLocal(username, password) // add user to db

                if (user == null) {
                    message = resources.getString(R.string.signup_set_user_information_failed)
                    Log.e(LOG_TAG, message)
                    broadcastService.broadcastSignUp(false, SignupPhase.SET_USER_INFORMATION, message)
                } else {
                    // set the user address
                    userService.setUserAddress("", "", "", "", country)

                    try {
                        // Second step : set user info
                        userData.username = username
                        userData.firstName = firstName
                        userData.lastName = lastName
                        userData.acceptLanguage = language
                        userData.phoneNumber = phoneNumber
                        userData.password = password

                        // Sends the whole userData, password included. An ExceptionLab is caught
                        // below, reported as a SET_USER_INFORMATION failure, and signup still
                        // continues with the steps that follow.
                        user.SetUserInfo(userData)
                        message = resources.getString(R.string.signup_set_user_information_success)
                        Log.d(LOG_TAG, message)
                        // Reached only if SetUserInfo succeeded; the device, favourite and
                        // temperature steps run either way.
                        userService.setAuthedUser(user)

                        Log.d(LOG_TAG, "signup: user language = '$language'")

                        PreferenceHelper.setUserLanguage(language)

                        analyticsService.evtRegisterUser(userData)

                        broadcastService.broadcastSignUp(true, SignupPhase.SET_USER_INFORMATION, message)

                        // We got user updated now.
                        userService.setActiveUserDataLocal(userData)

                    } catch (e: ExceptionLab) {
                        message = resources.getString(R.string.signup_set_user_information_failed)
                        Log.e(LOG_TAG, message, e)
                        broadcastService.broadcastSignUp(false, SignupPhase.SET_USER_INFORMATION, message)
                    }

                    // Third step : get all devices for user
                    indoorService.getDeviceListForActiveUser()

                    // DONE is broadcast as successful even after a SET_USER_INFORMATION failure,
                    // and before favourites and the temperature preference are handled.
                    message = resources.getString(R.string.signup_completed)
                    Log.d(LOG_TAG, message)
                    broadcastService.broadcastSignUp(true, SignupPhase.DONE, message)

                    // get favourite stations
                    outdoorService.fetchFavouriteStationsForActiveUser()

                    // A null or empty stored preference initializes the backend value from the
                    // country. Otherwise the stored value is passed to
                    // setUserTemperaturePreference.
                    val temperaturePreference = userService.getUserTemperaturePreference()
                    if (temperaturePreference.isNullOrEmpty()) {
                        userService.initTemperaturePrefOnBackend(country)
                    } else {
                        userService.setUserTemperaturePreference(temperaturePreference)
                    }
                }

            } catch (e: ExceptionLab) {
                // Also catches an ExceptionLab from the device, favourite or temperature calls in
                // the outer try, which is then reported as a CREATE_USER failure.
                val message = resources.getString(R.string.signup_create_failed)
                Log.e(LOG_TAG, message, e)
                broadcastService.broadcastSignUp(false, SignupPhase.CREATE_USER, message)
            }
        }


    }

    companion object {
        /**
         * loginUser compares this with an exact, case-sensitive equality check.
         */
        const val DEMO_USER = "demo@purifier.example"

        /**
         * Computed once on first use from the class's simple name.
         */
        val LOG_TAG: String by lazy { AuthService::class.java.simpleName }
        private const val USER_ROLE = "ROLE_USER_ZALRAVEX"
    }
}
