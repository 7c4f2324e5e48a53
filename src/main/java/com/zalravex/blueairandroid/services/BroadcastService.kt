/*
 * Forwards result reports from background work to seven notifier objects, each built from the
 * given context on first use. Overloads that take a string resource id look the text up in
 * resources and then call the String overload, so both end in the same notifier call. Boolean
 * success flags become 1/0 or SUCCESS/ERROR before they are passed on. The three profile update
 * methods share one private method and differ only by a stage tag from the companion object.
 */
package com.zalravex.blueairandroid.services

import android.content.Context
import android.content.res.Resources
import android.os.Bundle

import com.zalravex.blueairandroid.notifiers.DeviceInfoBroadcastNotifier
import com.zalravex.blueairandroid.notifiers.OutdoorDataBroadcastNotifier
import com.zalravex.blueairandroid.notifiers.OutdoorListLoadBroadcastNotifier
import com.zalravex.blueairandroid.notifiers.ProfileDataBroadcastNotifier
import com.zalravex.blueairandroid.notifiers.ProgressBroadcastNotifier
import com.zalravex.blueairandroid.notifiers.SettingsBroadcastNotifier
import com.zalravex.blueairandroid.notifiers.UserManagementBroadcastNotifier

class BroadcastService(
    context: Context,
    val resources: Resources
) {
    // Lazy initialize broadcast notifiers only as needed
    private val progressBroadcastNotifier by lazy {
        ProgressBroadcastNotifier(context)
    }

    private val outdoorLoadBroadcastNotifier by lazy {
        OutdoorListLoadBroadcastNotifier(context)
    }

    private val outdoorDataBroadcastNotifier by lazy {
        OutdoorDataBroadcastNotifier(context)
    }

    private val mUserManagementBroadcastNotifier by lazy {
        UserManagementBroadcastNotifier(context)
    }

    private val mProfileDataBroadcastNotifier by lazy {
        ProfileDataBroadcastNotifier(context)
    }

    private val mSettingsBroadcastNotifier by lazy {
        SettingsBroadcastNotifier(context)
    }

    private val mDeviceInfoBroadcastNotifier by lazy {
        DeviceInfoBroadcastNotifier(context)
    }

    fun broadcastProgress(result: Int, messageRes: Int) {
        // getString throws Resources.NotFoundException when messageRes is not a string resource
        // id, so in that case nothing is broadcast.
        val message = resources.getString(messageRes);
        broadcastProgress(result, message)
    }

    fun broadcastProgress(result: Int, message: String) {
        // The integer result goes to the notifier unchanged, so callers choose the value.
        progressBroadcastNotifier.broadcastProgressResult(result, message)
    }

    fun broadcastOutdoorLoad(success: Boolean, messageRes: Int) {
        val message = resources.getString(messageRes);
        broadcastOutdoorLoad(success, message)
    }

    fun broadcastOutdoorLoad(success: Boolean, message: String) {
        // Success becomes 1 and failure 0, so a receiver of this broadcast sees only those two
        // values.
        outdoorLoadBroadcastNotifier.broadcastProgressResult(if (success) 1 else 0, message)
    }

    fun broadcastOutdoorData(
        success: Boolean,
        messageRes: Int,
        stationId: String,
        interval: Int,
        hasData: Boolean
    ) {
        // Only the message is resolved here; stationId, interval and hasData go on to the String
        // overload unchanged.
        val message = resources.getString(messageRes)
        broadcastOutdoorData(success, message, stationId, interval, hasData)
    }

    fun broadcastOutdoorData(
        success: Boolean,
        message: String,
        stationId: String,
        interval: Int,
        hasData: Boolean
    ) {
        // The station id, interval and hasData flag travel with the 1/0 result in the same
        // notifier call.
        outdoorDataBroadcastNotifier.broadcastProgressResult(
            if (success) 1 else 0,
            message,
            stationId,
            interval,
            hasData
        )
    }

    fun broadcastLogin(success: Boolean, phase: UserManagementBroadcastNotifier.LoginPhase, message: String) {
        // The Boolean becomes the notifier's Status enum, and the login phase goes with it so the
        // stage of a failure can be told apart.
        mUserManagementBroadcastNotifier.broadcastLoginResult(
            if (success) UserManagementBroadcastNotifier.Status.SUCCESS else UserManagementBroadcastNotifier.Status.ERROR,
            phase,
            message
        )
    }

    fun broadcastLogout(success: Boolean, message: String) {
        // The third argument is fixed to true for every logout broadcast, and callers cannot set
        // it.
        mUserManagementBroadcastNotifier.broadcastLogoutResult(
            if (success) UserManagementBroadcastNotifier.Status.SUCCESS else UserManagementBroadcastNotifier.Status.ERROR,
            message,
            true
        )
    }

    fun broadcastSignUp(success: Boolean, phase: UserManagementBroadcastNotifier.SignupPhase, message: String) {
        // Signup maps success the same way as login, but with its own SignupPhase type.
        mUserManagementBroadcastNotifier.broadcastSignupResult(
            if (success) UserManagementBroadcastNotifier.Status.SUCCESS else UserManagementBroadcastNotifier.Status.ERROR,
            phase,
            message
        )
    }

    /**
     * Private, so stage values only come from the three wrappers below. For example,
     * broadcastEmailUpdate passes EMAIL_UPDATE, which is 0.
     */
    private fun broadcastProfileUpdate(result: Int, message: String, updateStage: Int) {
        mProfileDataBroadcastNotifier.broadcastProfileUpdate(result, message, updateStage)
    }

    fun broadcastAddressUpdate(result: Int, message: String) {
        broadcastProfileUpdate(result, message, ADDRESS_UPDATE)
    }

    fun broadcastEmailUpdate(result: Int, message: String) {
        broadcastProfileUpdate(result, message, EMAIL_UPDATE)
    }

    fun broadcastUserInfoUpdate(result: Int, message: String) {
        broadcastProfileUpdate(result, message, USER_INFO_UPDATE)
    }

    fun broadcastSettingsResult(result: Int, message: String) {
        mSettingsBroadcastNotifier.broadcastProgressResult(result, message)
    }

    fun broadcastDeviceResult(result: Int, message: String) {
        mDeviceInfoBroadcastNotifier.broadcastProgressResult(result, message)
    }

    fun broadcastDeviceResult(result: Int, message: String, args: Bundle) {
        // Same as the overload above, but also passes the caller's Bundle to the device notifier.
        mDeviceInfoBroadcastNotifier.broadcastProgressResult(result, message, args)
    }

    companion object {
        /**
         * Stage tags: email 0, user info 1, address 2. The two var properties can only be set from
         * inside this class, and no code here sets them.
         */
        val EMAIL_UPDATE = 0
        var USER_INFO_UPDATE = 1
            private set
        var ADDRESS_UPDATE = 2
            private set
    }
}
