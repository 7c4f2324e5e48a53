/*
 * Keeps the signed-in user's remote settings and profile in step with local storage. It reads and
 * writes attributes, address, profile and credentials through the user object from apiService.
 * Profile and address are mirrored into content-provider tables, and login state and credentials
 * live in PreferenceHelper. Each blocking method has an Async twin that wraps it in Completable or
 * Single.fromCallable, so the work runs only on subscription and on whatever scheduler the caller
 * picks. Write outcomes reach the UI through broadcastService with a status of 1 for success or 0
 * for failure, not through return values. Display orders are stored remotely as one comma-joined
 * attribute value per name.
 */
package com.zalravex.blueairandroid.services

import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.Resources
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.ZalravexContract
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.utilities.AsyncUtils
import com.zalravex.blueairandroid.utilities.ZalravexApiUtils
import com.zalravex.blueairandroid.utilities.CursorUtils
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils
import com.quarorix.liblabclient.User
import com.quarorix.liblabclient.domain.Address
import com.quarorix.liblabclient.domain.Attribute
import com.quarorix.liblabclient.domain.UserData
import com.quarorix.liblabclient.domain.UsernamePassword
import com.quarorix.liblabclient.exception.core.ExceptionLab
import rx.Completable
import rx.Single
import rx.schedulers.Schedulers
import java.util.Locale

/**
 * Implements the interface by forwarding its four members to apiService; every other method
 * combines the remote user, the user and address tables behind contentResolver, and
 * PreferenceHelper.
 */
class UserService(
    private val resources: Resources,
    private val apiService: ZalravexApiService,
    private val broadcastService: BroadcastService,
    private val contentResolver: ContentResolver,
    private val analyticsService: AnalyticsService
) : ZalravexApiUserService {

    /**
     * Re-read from apiService on each access, so it can be null; most methods here check it and
     * skip the remote step when it is null.
     */
    override val user: User? get() {
        return apiService.user
    }

    override fun reAuthUser(): Boolean {
        return apiService.reAuthUser()
    }

    override fun forceRecreateUser(): User {
        return apiService.forceRecreateUser()
    }

    override fun setAuthedUser(authedUser: User) {
        apiService.setAuthedUser(authedUser)
    }

    /**
     * Returns null when name is empty, there is no user, the attribute list is null or no
     * attribute matches; otherwise the comma-joined value written by setUserDisplayOrderRemote is
     * passed to StringUtils.commaSplit.
     */
    fun getUserDisplayOrderRemote(name: String): Array<String>? {
        var res: Array<String>? = null
        if (StringUtils.isNonEmpty(name)) {
            val user = apiService.user
            if (user != null) {
                val attrs = user.GetUserAttributes()
                if (attrs != null) {
                    for (i in 0 until attrs.size) {
                        // Logs every attribute before the lookup, whether or not it matches.
                        Log.d(LOG_TAG, "ATTRIBUTE IS: " + attrs[i].name + " \nVALUE IS: " + attrs[i].currentValue)
                    }
                    // Matching ignores case, so "Order" finds an attribute named "order"; if
                    // several match, the first wins.
                    val order = attrs.firstOrNull { name.equals(it.name, true) }
                    res = order?.let { StringUtils.commaSplit(it.currentValue) }
                }
            }
        }
        return res
    }

    /**
     * Maps each item to its position in the stored order; with a repeated item the later index
     * overwrites the earlier one, so ["x","y","x"] gives {x=2, y=1}. Returns an empty map when no
     * order is found.
     */
    fun getUserDisplayOrderMapRemote(name: String): Map<String, Int> {
        val map: MutableMap<String, Int> = mutableMapOf()
        val res = getUserDisplayOrderRemote(name)
        res?.let {
            for (i in it.indices) {
                val item = it[i]
                map[item] = i
            }
        }
        return map
    }

    /**
     * A null array writes nothing; an empty array writes an empty value. Without a remote user the
     * write is silently skipped.
     */
    fun setUserDisplayOrderRemote(name: String, sortedOrder: Array<String>?) {
        if (sortedOrder != null) {
            var notFirst = false
            val sBuilder = java.lang.StringBuilder()
            for (uuid in sortedOrder) {
                // The separator goes before every item except the first, so ["a","b","c"] becomes
                // "a,b,c" with no trailing comma.
                if (notFirst) {
                    sBuilder.append(",")
                } else {
                    notFirst = true
                }
                sBuilder.append(uuid)
            }
            val user = apiService.user
            user?.SetUserAttribute(Attribute(PreferenceHelper.getUserID(), name, sBuilder.toString(), ""))
        }
    }

    /**
     * An empty result means no remote value, and in that case the local preference is left as it
     * was.
     */
    fun fetchBackendTempForLocalPrefs() {
        val temp = getUserTemperaturePreference()
        if (temp.isNotEmpty()) {
            PreferenceHelper.setTemperaturePreference(temp)
        }
    }

    /**
     * The comparison with "us" is case-sensitive, so any other string, including "US", selects
     * CELCIUS.
     */
    fun initTemperaturePrefOnBackend(country: String) {
        val temp = if (UserService.COUNTRY_USA == country) UserService.FAHRENHEIT else UserService.CELCIUS
        // The local preference is set synchronously first, so it is in place even if the remote
        // write below fails or times out.
        PreferenceHelper.setTemperaturePreference(temp)
        // Fire-and-forget: the remote write runs on the computation scheduler with a timeout of 60
        // DEFAULT_TIMEOUT_UNIT units, and its result is only logged.
        setUserTemperaturePreferenceAsync(temp)
            .subscribeOn(Schedulers.computation())
            .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
            .subscribe(
                { Log.d(AuthService.LOG_TAG, "set temp $temp attribute success") },
                { t -> Log.e(AuthService.LOG_TAG, "set temp $temp attribute failed", t) }
            )
    }

    /**
     * An empty type or a missing user does nothing; the attribute carries the user ID that
     * fetchActiveUserData stored in preferences.
     */
    fun setUserTemperaturePreference(type: String) {
        if (type.isNotEmpty()) {
            val user = apiService.user
            user?.let {
                it.SetUserAttribute(Attribute(PreferenceHelper.getUserID(), TEMPERATURE, type, ""))
            }
        }
    }

    fun setUserTemperaturePreferenceAsync(type: String): Completable {
        return Completable.fromCallable {
            setUserTemperaturePreference(type)
        }
    }

    /**
     * Returns an empty string when there is no user, no temperature attribute, or the value is
     * null or empty, so callers test the result with isNotEmpty.
     */
    fun getUserTemperaturePreference(): String {
        var res = ""
        val user = apiService.user
        user?.let {
            val temperature: Attribute? = it.GetUserAttribute(TEMPERATURE)
            temperature?.let {
                Log.d(LOG_TAG, "temp is: " + it.currentValue)
                if (!StringUtils.isNullOrEmpty(it.currentValue)) {
                    res = it.currentValue
                }
            }
        }
        return res
    }

    fun getUserTemperaturePreferenceAsync(): Single<String> {
        return Single.fromCallable {
            getUserTemperaturePreference()
        }
    }

    /**
     * Acts only with a non-empty name, an existing non-empty order and a non-empty removal list.
     */
    fun removeItemFromUserDisplayOrderRemote(name: String, remItems: List<String>?) {
        if (!(StringUtils.isNullOrEmpty(name))) {
            val orderArr = getUserDisplayOrderRemote(name)
            if (orderArr != null && orderArr.isNotEmpty() && remItems != null && remItems.isNotEmpty()) {
                var orderList: MutableList<String> = ArrayList<String>(orderArr.toList())
                var change = false
                // remove drops only the first occurrence of each id. With order [a,b,c] and
                // removals [b,z] the result is [a,c]; with removals [z] nothing changes.
                for (remItemId in remItems) {
                    if (orderList.contains(remItemId)) {
                        orderList.remove(remItemId)
                        change = true

                    }
                }
                // The order is written back only when something was removed, so a call with no
                // matching ids makes no remote write.
                if (change) {
                    setUserDisplayOrderRemote(name, orderList.toTypedArray())
                }
            }
        }
    }

    /**
     * A missing remote order is treated as an empty list, so the first added item creates the
     * attribute.
     */
    fun addItemToUserDisplayOrderRemote(name: String, itemId: String, first: Boolean) {
        if (!(StringUtils.isNullOrEmpty(name)) && !(StringUtils.isNullOrEmpty(itemId))) {
            val orderArr = getUserDisplayOrderRemote(name)
            var orderList: MutableList<String> = ArrayList<String>()
            orderArr?.let {orderList.addAll(it.toList())}
            // Items already present are left where they are and nothing is written. For [a,b],
            // adding c with first=true gives [c,a,b] and with first=false gives [a,b,c].
            if (!orderList.contains(itemId)) {
                if (first) {
                    // On an empty list both branches produce the same single-item list.
                    if (!orderList.isEmpty()) {
                        orderList.add(0, itemId)
                    } else {
                        orderList.add(itemId)
                    }
                } else {
                    orderList.add(itemId)
                }
                setUserDisplayOrderRemote(name, orderList.toTypedArray())
            }
        }
    }

    fun updateUserLanguageAsync() : Completable {
        return Completable.fromCallable {
            updateUserLanguage()
        }
    }

    fun updateUserLanguage() {
        // Demo sessions and signed-out users never send a language.
        if (PreferenceHelper.isLoggedIn() && !PreferenceHelper.isDemo()) {
            val localeLang = Locale.getDefault()?.language //to extract only the 2 letter language code
            Log.d(LOG_TAG, "updateUserLanguage: new lang = $localeLang")
            // The server is told only when PreferenceHelper.setUserLanguage returns true, so its
            // return value controls whether SetLanguage is called.
            if (!StringUtils.isNullOrEmpty(localeLang) && PreferenceHelper.setUserLanguage(localeLang)) {
                Log.d(LOG_TAG, "request user's language changed to '$localeLang'")
                val user = apiService.user
                user?.let {
                    Log.d(LOG_TAG, "updateUserLanguage: send changed language '$localeLang' to server")
                    it.SetLanguage(localeLang)
                }
            }
        }
    }

    /**
     * Logs an error when no user is signed in; callers use the result as a guard.
     */
    fun expectActiveUserCheck(): Boolean {
        val hasActiveUser = hasActiveUser()
        if (!hasActiveUser) {
            Log.e(LOG_TAG, resources.getString(R.string.no_active_user))
        }
        return hasActiveUser
    }

    /**
     * The inverse guard: it warns when a user is already signed in and returns true only when none
     * is.
     */
    fun expectInactiveUserCheck(): Boolean {
        val hasActiveUser = hasActiveUser()
        if (hasActiveUser) {
            Log.w(LOG_TAG, resources.getString(R.string.already_logged_in))
        }
        return !hasActiveUser
    }

    /**
     * Depends only on the login flag in preferences, not on whether apiService currently holds a
     * user object.
     */
    fun hasActiveUser(): Boolean {
        return PreferenceHelper.isLoggedIn()
    }

    /**
     * The sort clause "_id limit 1" also limits the query to the lowest-_id row. With a null
     * cursor or no rows, an empty UserData is returned.
     */
    private fun getUserDataLocal(): UserData {
        Log.d(LOG_TAG, "readActiveUser()")
        val cursor = contentResolver.query(
            ZalravexContract.UserEntry.getContentUri(),
            null, null, null, "_id limit 1"
        )
        val userData = UserData()
        cursor?.use {
            if (it.moveToFirst()) {
                userData.firstName =
                    CursorUtils.getString("name", it)
                userData.lastName =
                    CursorUtils.getString("last_name", it)
                userData.acceptLanguage =
                    CursorUtils.getString("language", it)
                userData.permission =
                    CursorUtils.getString("user_permission", it)
                userData.id = CursorUtils.getInt("user_id", it)
                userData.username = CursorUtils.getString("login", it)
                userData.password =
                    CursorUtils.getString("password", it)
                userData.update =
                    CursorUtils.getLong("last_access_date", it)
                userData.phoneNumber =
                    CursorUtils.getString("phone", it)
                // Only a stored 1 reads as confirmed; any other value, including a missing one,
                // counts as unconfirmed.
                userData.confirmed =
                    CursorUtils.getInt("confirmed", it) == 1
                Log.d(
                    LOG_TAG, "readActiveUser: userData: id=" + userData.id + ", username="
                            + userData.username + ", firstName="
                            + userData.firstName
                )
            }
        }
        printUserData(userData)
        return userData
    }

    /**
     * Creates the local row with user_id 0 and both timestamps in whole seconds (12,345 ms becomes
     * 12). The row's _id is then read back as the db key.
     */
    fun addUserLocal(username: String, password: String) {
        Log.d(LOG_TAG, "addNewUser($username, ****)")
        val currentUnixTime = System.currentTimeMillis() / 1000L
        val userDbKey = 0
        val userValues = ContentValues()
        userValues.run {
            put("login", username)
            put("password", password)
            put("user_id", userDbKey)
            put("last_access_date", currentUnixTime)
            put("create_date", currentUnixTime)
        }
        contentResolver.insert(ZalravexContract.UserEntry.getContentUri(), userValues)
        updateUserDbKey()
    }

    // Reads the _id of the local user row and stores it as the user db key
    private fun updateUserDbKey() {
        Log.d(LOG_TAG, "readActiveUser()")
        val cursor = contentResolver.query(
            ZalravexContract.UserEntry.getContentUri(),
            null, null, null, "_id limit 1"
        )
        cursor?.use {
            if (it.moveToFirst()) {
                val userDbKey = CursorUtils.getInt("_id", it)
                // A result equal to CursorUtils.HACKY_ERROR_INT is not stored, so the previously
                // saved key stays in place.
                if (userDbKey != CursorUtils.HACKY_ERROR_INT) {
                    PreferenceHelper.setUserDbKey(userDbKey)
                }
            }
        }
    }

    //address stuff
    fun fetchUserAddressDataAsync(): Single<Address> {
        return Single.fromCallable {
            fetchUserAddressData()
        }
    }

    /**
     * Returns null when there is no user or when the remote call throws ExceptionLab. On success
     * the address is also cached locally before it is returned.
     */
    fun fetchUserAddressData(): Address? {
        val usr = user
        var ret: Address? = null
        if (usr == null) {
            return null
        }
        try {
            val address = usr.GetUserAddress()
            ret = address
            Log.d(LOG_TAG, "Success getting user address.")
            setUserAddressLocal(address)
        } catch (e: ExceptionLab) {
            Log.e(LOG_TAG, "Failed to retrieve user address", e)
        }
        return ret
    }

    /**
     * Upsert keyed by the db key saved by updateUserDbKey: the existing address row is updated,
     * and a row is inserted only when the update matched none. A null address does nothing.
     */
    private fun setUserAddressLocal(address: Address?) {
        if (address != null) {
            val addressValues = ContentValues()
            addressValues.run {
                put("user_id", PreferenceHelper.getUserDbKey())
                put("street_address", address.addressLine)
                put("zip_code", address.zipCode)
                put("address_area", address.area)
                put("address_city", address.city)
                put("address_country", address.country)
            }
            val where = "user_id =?"
            val args = arrayOf(PreferenceHelper.getUserDbKey().toString())
            val updatedCount = contentResolver.update(
                ZalravexContract.UserAddressEntry.getContentUri(),
                addressValues, where, args
            )
            if (updatedCount == 0) {
                contentResolver.insert(
                    ZalravexContract.UserAddressEntry.getContentUri(),
                    addressValues
                )
            }
        }
    }

    fun setUserAddressAsync(streetAddress: String, zipCode: String, area: String, city: String, country: String): Completable {
        return Completable.fromCallable {
            setUserAddress(streetAddress, zipCode, area, city, country)
        }
    }

    /**
     * Every outcome is broadcast: 1 after a successful remote write, and 0 when there is no user
     * or the remote call fails.
     */
    fun setUserAddress(
        streetAddress: String,
        zipCode: String,
        area: String,
        city: String,
        country: String
    ) {
        val user = apiService.user
        if (user != null) {
            try {
                val address = Address()
                address.addressLine = streetAddress
                address.zipCode = zipCode
                address.area = area
                address.city = city
                address.country = country
                user.SetUserAddress(address)
                // The local copy is written only after SetUserAddress returns, so a failed remote
                // call leaves the cached address unchanged.
                setUserAddressLocal(address)
                broadcastService.broadcastAddressUpdate(
                    1, resources.getString(
                        R.string.success_set_user_address
                    )
                )
            } catch (e: ExceptionLab) {
                Log.e(LOG_TAG, "Failed to set user address", e)
                broadcastService.broadcastAddressUpdate(
                    0, resources.getString(
                        R.string.failure_set_user_address
                    )
                )
            }
        } else {
            broadcastService.broadcastAddressUpdate(
                0, resources.getString(
                    R.string.failure_set_user_address
                )
            )
        }
    }

    fun fetchActiveUserDataAsync(): Single<Boolean> {
        return Single.fromCallable {
            fetchActiveUserData()
        }
    }

    /**
     * Returns true once the remote Get succeeds. The server's user ID goes to preferences first,
     * where the attribute writers read it.
     */
    fun fetchActiveUserData(): Boolean {
        val usr = user
        if (usr == null) {
            return false
        }
        var response = false
        try {
            val userData = usr.Get()
            PreferenceHelper.setUserID(userData.id)
            Log.d(LOG_TAG, "Success getting user data.")
            // The result is set before the local write, so the method reports success even though
            // the local update matches no row.
            response = true
            setActiveUserDataLocal(userData)
        } catch (e: ExceptionLab) {
            Log.e(LOG_TAG, "Failed to retrieve user information", e)
        }
        return response
    }

    /**
     * Only updates the row whose login equals the stored username; when none matches, nothing is
     * inserted. Both user_permission and user_role take the permission value.
     */
    fun setActiveUserDataLocal(userData: UserData) {
        Log.d(LOG_TAG, "setActiveUserDataLocal($userData)")
        val userValues = ContentValues()
        userValues.run {
            put("name", userData.firstName)
            put("last_name", userData.lastName)
            put("language", userData.acceptLanguage)
            put("user_id", userData.id)
            put("user_permission", userData.permission)
            put("user_role", userData.permission)
            put("login", userData.username)
            put("create_date", userData.create)
            put("last_access_date", userData.update)
            put("phone", userData.phoneNumber)
            put("confirmed", if (userData.confirmed) 1 else 0)
        }
        val where = "login=?"
        contentResolver.update(
            ZalravexContract.UserEntry.getContentUri(),
            userValues, where, arrayOf(PreferenceHelper.getUsername())
        )
        // Preferences are changed after the table update, because that update matches on the old
        // stored username. An empty server username keeps the stored login, and the stored
        // password is kept either way.
        if (!userData.username.isNullOrEmpty()) PreferenceHelper.setLoginInfo(
            userData.username,
            PreferenceHelper.getPassword()
        )
    }

    fun setActiveUserDataAsync(language: String?, firstName: String, lastName: String, phoneNumber: String): Completable {
        return Completable.fromCallable {
            setActiveUserData(language, firstName, lastName, phoneNumber)
        }
    }

    /**
     * Starts from the local row, so fields not passed in (id, username, permission, create) go to
     * the server as stored locally. Without an active user or remote user nothing is sent or
     * broadcast.
     */
    fun setActiveUserData(language: String?, firstName: String, lastName: String, phoneNumber: String) {
        Log.d(LOG_TAG, "setUserData(...)")
        if (expectActiveUserCheck()) {
            val currentUnixTime = System.currentTimeMillis() / 1000L
            val userData = getUserDataLocal()
            printUserData(userData)
            // The last-access time becomes the current time in whole seconds.
            userData.update = currentUnixTime
            userData.acceptLanguage = language
            userData.firstName = firstName
            userData.lastName = lastName
            userData.phoneNumber = phoneNumber
            printUserData(userData)
            val user = apiService.user
            if (user != null) {
                try {
                    user.SetUserInfo(userData)
                    val msg = resources.getString(R.string.add_user_data_success)
                    Log.d(LOG_TAG, msg)
                    // Success and failure are both broadcast on two channels, progress and user
                    // info, with the same message.
                    broadcastService.broadcastProgress(1, msg)
                    broadcastService.broadcastUserInfoUpdate(1, msg)
                    //update after user backend service call success
                    setActiveUserDataLocal(userData)
                } catch (e: ExceptionLab) {
                    val msg = resources.getString(R.string.add_user_data_failure)
                    Log.e(LOG_TAG, msg, e)
                    broadcastService.broadcastProgress(0, msg)
                    broadcastService.broadcastUserInfoUpdate(0, msg)
                }
            }
        }
    }

    fun removeActiveUserLocal() {
        Log.d(LOG_TAG, "removeActiveUser()")
        // Deletes every row whose login matches the stored username; the deleted count is only
        // logged.
        val rowsDeleted = contentResolver.delete(
            ZalravexContract.UserEntry.getContentUri(),
            "login=?",
            arrayOf(PreferenceHelper.getUsername())
        )
        Log.d(LOG_TAG, "removeActiveUserLocal: rows deleted = $rowsDeleted")
    }

    /**
     * The password is always written as "****", and a null user prints "No active user." between
     * the divider lines.
     */
    private fun printUserData(userData: UserData?) {
        Log.d(LOG_TAG, "printUserData(...)")
        val msg = StringBuilder()
        msg.append("------------------------------------------\n")
        if (userData != null) {
            msg.append(userData.id)
            msg.append("\n")
            msg.append(userData.username)
            msg.append("\n")
            msg.append("****")
            msg.append("\n")
            msg.append(userData.update)
            msg.append("\n")
            msg.append(userData.create)
            msg.append("\n")
            msg.append(userData.acceptLanguage)
            msg.append("\n")
            msg.append(userData.permission)
            msg.append("\n")
            msg.append(userData.confirmed)
            msg.append("\n")
            msg.append(userData.firstName)
            msg.append("\n")
            msg.append(userData.lastName)
            msg.append("\n")
            msg.append(userData.confirmed)
            msg.append("\n")
            msg.append(userData.phoneNumber)
            msg.append("\n")
        } else {
            msg.append("No active user.")
            msg.append("\n")
        }
        msg.append("------------------------------------------\n")
        Log.d(LOG_TAG, msg.toString())
    }

    /**
     * Rewrites only the login column, matching on the username still stored in preferences;
     * preferences change afterwards so the match uses the old value.
     */
    private fun setEmailLocal(userData: UserData) {
        val emailValue = ContentValues()
        val email =  userData.username
        emailValue.put("login", email)
        contentResolver.update(
            ZalravexContract.UserEntry.getContentUri(),
            emailValue,
            "login=?",
            arrayOf(PreferenceHelper.getUsername())
        )
        if (!userData.username.isNullOrEmpty()) {
            PreferenceHelper.setLoginInfo(userData.username, PreferenceHelper.getPassword())
        }
    }

    fun updateEmailPasswordAsync(email: String, password: String): Completable {
        return Completable.fromCallable {
            updateEmailPassword(email, password)
        }
    }

    /**
     * The remote change comes first; local storage and preferences are touched only after
     * ChangeUserAndPassword returns, and a null user does nothing, with no broadcast.
     */
    fun updateEmailPassword(email: String, password: String) {
        try {
            val user = apiService.user
            val usePass = UsernamePassword()
            usePass.username= email
            usePass.password= password
            user?.let {
                it.ChangeUserAndPassword(email, usePass)
                val userData = getUserDataLocal()
                userData.username = email
                setEmailLocal(userData)
                // An empty password keeps the stored one and only updates the email; otherwise
                // both are saved as the new login.
                if (StringUtils.isNonEmpty(password)) {
                    PreferenceHelper.setLoginInfo(email, password)
                } else {
                    PreferenceHelper.setUserEmail(email)
                }
                // The saved JWT token is dropped and the user re-authenticated, so later calls use
                // the new credentials.
                PreferenceHelper.delJwtAuthToken()
                apiService.reAuthUser()
                broadcastService.broadcastEmailUpdate(1, "Changed Email Successfully")
            }
        } catch (e: ExceptionLab) {
            Log.e(LOG_TAG, "Failed to update user email $e")
            broadcastService.broadcastEmailUpdate(0, "Failed to Change Email Address")
        }
    }

    fun forgottenPasswordAsync(username: String): Completable {
        return Completable.fromCallable {
            forgottenPassword(username)
        }
    }

    /**
     * Builds a fresh user from the username alone rather than using apiService.user, so it works
     * without a signed-in session. The analytics event fires only when Forgotten succeeds.
     */
    fun forgottenPassword(username: String) {
        val user = ZalravexApiUtils.createZalravexUser(username)
        try {
            user.Forgotten()
            analyticsService.evtRequestUserPassword()
            broadcastService.broadcastProgress(
                1, "Forgot Password successfully forgotten"
            )
        } catch (e: ExceptionLab) {
            Log.e(LOG_TAG, "" + e.message, e)
            broadcastService.broadcastProgress(0, "No such email for user")
        }
    }

    /**
     * Saves the credentials to preferences first, then rewrites login and password on the row
     * whose login equals PreferenceHelper.getUsername() as read after that call.
     */
    private fun updateUserPass(username: String, password: String) {
        PreferenceHelper.setLoginInfo(username, password)
        val userValues = ContentValues()
        userValues.put("login", username)
        userValues.put("password", password)
        contentResolver.update(
            ZalravexContract.UserEntry.getContentUri(),
            userValues,
            "login=?",
            arrayOf(PreferenceHelper.getUsername())
        )
    }

    fun changePasswordAsync(email: String, oldPassword: String, newPassword: String): Completable {
        return Completable.fromCallable {
            changePassword(email, oldPassword, newPassword)
        }
    }

    /**
     * Builds a separate user from the email and old password. A mismatch with the stored password
     * broadcasts old_password_fail and makes no remote call.
     */
    fun changePassword(email: String, oldPassword: String, newPassword: String) {
        try {
            val user = ZalravexApiUtils.createZalravexUser(email, oldPassword)
            // Check if old password is valid.
            if (PreferenceHelper.getPassword() == oldPassword) {
                val usePass = UsernamePassword().apply {
                    // The new username is empty because the email goes to ChangeUserAndPassword as
                    // its own argument.
                    this.username = ""
                    this.password = newPassword
                }
                user.ChangeUserAndPassword(email, usePass)
                // Runs only after the remote change succeeds: the local row and login preferences
                // are updated, then the password preference is set again.
                updateUserPass(email, newPassword)
                PreferenceHelper.setUserPassword(newPassword)
                val message = resources.getString(R.string.general_update_success)
                broadcastService.broadcastProgress(1, message)
                Log.e(LOG_TAG, "Successfully updated password")
            } else {
                val message = resources.getString(R.string.old_password_fail)
                broadcastService.broadcastProgress(0, message)
            }
        } catch (lab: ExceptionLab) {
            Log.e(LOG_TAG, "Failed to update password")
            broadcastService.broadcastProgress(
                0,
                resources.getString(R.string.general_api_error)
            )
        }
    }

    companion object {
        /**
         * Computed on first use as the simple class name.
         */
        private val LOG_TAG: String by lazy {
            UserService::class.java.simpleName
        }

        /**
         * Lower case, matched exactly against the country code in initTemperaturePrefOnBackend.
         */
        private const val COUNTRY_USA = "us"
        private const val TEMPERATURE = "temperature"
        /**
         * JvmStatic exposes a static getter to Java callers, and the private setter keeps writes
         * inside the class.
         */
        @JvmStatic
        var FAHRENHEIT = "Fahrenheit"
            private set

        @JvmStatic
        var CELCIUS = "Celsius"
            private set
    }
}
