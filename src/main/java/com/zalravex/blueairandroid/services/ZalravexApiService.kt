/*
 * Caches API clients: one User, Owner and Outdoor each, plus up to 30 ZalravexDevice clients in an
 * LRU cache. On each read it rebuilds a client that ZalravexApiUtils.isApiClientValid rejects
 * against the stored JWT. Every cached value has its own lock, so the getters can be called from
 * several threads. The public getters first check PreferenceHelper.isLoggedIn: when logged out,
 * user, owner and devices give null, while outdoor gives a dummy. setAuthedUser and unAuth both
 * drop every cached client, so later reads rebuild them with whatever token is stored then.
 */
package com.zalravex.blueairandroid.services

import android.content.res.Resources
import android.support.v4.util.LruCache
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.utilities.ZalravexApiUtils
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils
import com.quarorix.client.zalravex.ZalravexDevice
import com.quarorix.liblabclient.ApiClient
import com.quarorix.liblabclient.Outdoor
import com.quarorix.liblabclient.Owner
import com.quarorix.liblabclient.User

class ZalravexApiService(val resources: Resources)
    : ZalravexApiUserService
    , ZalravexApiIndoorService
    , ZalravexApiOutdoorService {

    companion object {
        val LOG_TAG: String by lazy { ZalravexApiService::class.java.simpleName }
    }

    private var _user: User? = null
    private var _owner: Owner? = null
    // With 30 entries, putting a 31st device evicts the least recently used one; get also counts
    // as a use.
    private val _deviceCache = LruCache<String, ZalravexDevice>(30)
    private var _outdoor: Outdoor? = null

    // Separate locks let a slow rebuild of one client proceed without blocking reads of the
    // others.
    private val lockForUser = Object()
    private val lockForOwner = Object()
    private val lockForDevice = Object()
    private val lockForOutdoor = Object()

    override val user: User?
        get() = if (!PreferenceHelper.isLoggedIn()) null else userInstanceCheck()

    override val owner: Owner?
        get() = if (!PreferenceHelper.isLoggedIn()) null else ownerInstanceCheck()

    // when logged out a dummy outdoor client is returned instead of null
    override val outdoor: Outdoor?
        get() = if (!PreferenceHelper.isLoggedIn()) ZalravexApiUtils.createZalravexOutdoorDummy() else outdoorInstanceCheck()


    override fun getDevice(deviceUUID: String): ZalravexDevice? = if (!PreferenceHelper.isLoggedIn()) null else deviceInstanceCheck(deviceUUID)

    // Stored without a validity check, but getDevice still checks it against the current token and
    // replaces it if rejected.
    override fun setDevice(deviceUUID: String, device: ZalravexDevice) {
        synchronized(lockForDevice) {
            _deviceCache.put(deviceUUID, device)
        }
    }

    fun unAuth() {
        PreferenceHelper.delJwtAuthToken()
        clearApiClientInstances()
    }

    // Reading user may already rebuild the client from stored credentials. Its JWT and the shared
    // USER_API_DOMAIN are cleared before Login. It returns false when logged out (user is null) or
    // when Login fails.
    override fun reAuthUser(): Boolean {
        val authUser = user
        Log.d(LOG_TAG, "setAuthedUser: authUser = $authUser")
        if (authUser != null) {
            authUser.SetJwt(null)
            ApiClient.USER_API_DOMAIN = null
            val loggedIn = authUser.Login()
            if (loggedIn) {
                setAuthedUser(authUser)
                return true
            }
        }
        return false
    }

    // A null or empty jwt leaves all state untouched. The token and domain are saved before the
    // caches are cleared, so rebuilt clients see the new token. _user is assigned after
    // clearApiClientInstances, because the clear would otherwise wipe it.
    override fun setAuthedUser(authedUser: User) {
        Log.d(LOG_TAG, "setAuthedUser: jwt present = ${!StringUtils.isNullOrEmpty(authedUser.jwt)}")
        if (!StringUtils.isNullOrEmpty(authedUser.jwt)) {
            PreferenceHelper.setJwtAuthToken(authedUser.jwt)
            PreferenceHelper.setUserApiDomain(ApiClient.USER_API_DOMAIN)
            Log.d(LOG_TAG, "setAuthedUser: USER_API_DOMAIN = ${ApiClient.USER_API_DOMAIN}")

            clearApiClientInstances()
            synchronized(lockForUser) {
                _user = authedUser
            }
        }
    }

    // Each cache is cleared under its own lock in turn, so another thread can briefly see some
    // clients cleared and others not.
    private fun clearApiClientInstances() {
        synchronized(lockForDevice) {
            _deviceCache.evictAll()
        }
        synchronized(lockForUser) {
            _user = null
        }
        synchronized(lockForOwner) {
            _owner = null
        }
        synchronized(lockForOutdoor) {
            _outdoor = null
        }
    }

    // Always builds a new User from the stored username and password and replaces _user, whether
    // or not the old one was valid.
    override fun forceRecreateUser(): User {
        var nuUser: User
        synchronized(lockForUser) {
            Log.d(LOG_TAG, "forceRecreateUser: username = ${PreferenceHelper.getUsername()}")
            val username = PreferenceHelper.getUsername()
            val password = PreferenceHelper.getPassword()
            nuUser = ZalravexApiUtils.createZalravexUser(username, password)
            _user = nuUser
        }
        return nuUser
    }

    private fun userInstanceCheck(): User? {
        return synchronized(lockForUser) {
            if (!ZalravexApiUtils.isApiClientValid(_user, PreferenceHelper.getJwtAuthToken())) {
                // Called while lockForUser is already held; JVM monitors are reentrant, so the
                // nested synchronized does not deadlock.
                forceRecreateUser()
            }
            _user
        }
    }

    private fun ownerInstanceCheck(): Owner? {
        return synchronized(lockForOwner) {
            if (!ZalravexApiUtils.isApiClientValid(_owner, PreferenceHelper.getJwtAuthToken())) {
                // Unlike the User, the Owner is built from the username and the stored token, not
                // the password.
                _owner = ZalravexApiUtils.createZalravexOwner(PreferenceHelper.getUsername(), PreferenceHelper.getJwtAuthToken())
            }
            _owner
        }
    }

    private fun deviceInstanceCheck(deviceUUID: String): ZalravexDevice? {
        return synchronized(lockForDevice) {
            var foundDevice = _deviceCache.get(deviceUUID)
            Log.d(LOG_TAG, "deviceInstanceCheck: foundDevice = $foundDevice")
            if (!ZalravexApiUtils.isApiClientValid(foundDevice, PreferenceHelper.getJwtAuthToken())) {
                val nuDevice = ZalravexApiUtils.createZalravexDevice(deviceUUID, PreferenceHelper.getJwtAuthToken())
                // The !! throws NullPointerException if createZalravexDevice returns null, and
                // nothing is cached in that case.
                _deviceCache.put(deviceUUID, nuDevice!!)
                foundDevice = nuDevice
            }
            foundDevice
        }
    }

    private fun outdoorInstanceCheck(): Outdoor? {
        return synchronized(lockForOutdoor) {
            if (!ZalravexApiUtils.isApiClientValid(_outdoor, PreferenceHelper.getJwtAuthToken())) {
                _outdoor = ZalravexApiUtils.createZalravexOutdoor(PreferenceHelper.getUsername(), PreferenceHelper.getJwtAuthToken())
            }
            _outdoor
        }
    }
}
