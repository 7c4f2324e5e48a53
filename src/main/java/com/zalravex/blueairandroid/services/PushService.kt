/*
 * Registers the device for push delivery through a GCM instance-ID token, subscribed to each topic
 * in TOPICS, and a Pushy id. It then attaches both to the current user as a DeviceToken and stores
 * them in the default shared preferences. registerForPushAsync wraps the blocking registration in
 * a Single. setPushDevice and removePushDevice do nothing when userService.user is null, and they
 * log library exceptions instead of rethrowing them.
 */
package com.zalravex.blueairandroid.services

import android.content.Context
import android.content.res.Resources
import android.preference.PreferenceManager
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils
import com.quarorix.liblabclient.domain.DeviceToken
import com.quarorix.liblabclient.exception.core.ExceptionLab
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.gcm.GcmPubSub
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.android.gms.iid.InstanceID
import java.io.IOException
import me.pushy.sdk.Pushy
import me.pushy.sdk.util.exceptions.PushyException
import rx.Single

class PushService(private val appContext: Context,
                  private val resources: Resources,
                  private val userService: UserService) {
	companion object {
		private val LOG_TAG: String by lazy {
			PushService::class.java.simpleName
		}

		/**
		 * Each name becomes a GCM topic path, so "global" subscribes to "/topics/global".
		 */
		private val TOPICS = arrayOf("global")
	}

	@Throws(IOException::class)
	private fun subscribeTopics(token: String) {
		val pubSub: GcmPubSub = GcmPubSub.getInstance(appContext)
		// An IOException from any subscription stops the remaining topics and reaches
		// registerForPush's catch.
		for (topic: String in TOPICS) {
			pubSub.subscribe(token, "/topics/$topic", null)
		}
	}

	/**
	 * Checks whether Google Play Services is available on the device.
	 */
	private fun checkPlayServices(): Boolean {
		val apiAvailability = GoogleApiAvailability.getInstance()
		val resultCode = apiAvailability.isGooglePlayServicesAvailable(appContext)
		// Any other result code, such as services missing or out of date, yields false.
		return resultCode == ConnectionResult.SUCCESS
	}

	fun setPushDevice(token: String, pushyId: String) {
		Log.d(LOG_TAG, "setPushDevice($token, $pushyId)")
		// With no current user, no device is registered.
		userService.user?.also { user ->
			try {
				val deviceToken = DeviceToken()
				deviceToken.setAndroid(token)
				deviceToken.setPushyId(pushyId)
				user.AddPushDevice(deviceToken)
			} catch (e: ExceptionLab) {
				Log.e(LOG_TAG, "Failed to set push device", e)
			}

		}

	}

	fun removePushDevice(token: String, pushyId: String?) {
		Log.d(AuthService.LOG_TAG, "removePushDevice($token, $pushyId)")
		userService.user?.also { user ->
			try {
				val deviceToken = DeviceToken()
				deviceToken.setAndroid(token)
				deviceToken.setPushyId(pushyId)
				user.RemovePushDevice(deviceToken)
			} catch (e: ExceptionLab) {
				Log.e(AuthService.LOG_TAG, "Failed to remove push device", e)
			}
		}
	}

	fun registerForPushAsync() : Single<Boolean> {
		Log.d(LOG_TAG, "registerForPushAsync()")
		// fromCallable defers registration until subscription; the token calls block, so callers
		// choose the thread with subscribeOn.
		return Single.fromCallable {registerForPush()}
	}

	private fun registerForPush() : Boolean {
		Log.d(LOG_TAG, "registerForPush()")

		try {
			// Stays empty when Play Services is unavailable. Topic subscription is then skipped,
			// but Pushy registration and saving still run with an empty GCM token.
			var token = ""

			if (checkPlayServices()) {
				val instanceID = InstanceID.getInstance(appContext)

				token = instanceID.getToken(resources.getString(R.string.google_project_id),
						GoogleCloudMessaging.INSTANCE_ID_SCOPE, null)
			} else {
				Log.e(LOG_TAG, "Play Services not available")
			}

			Log.d(LOG_TAG, "GCM Registration Token: $token")

			if(StringUtils.isNonEmpty(token)) {
				subscribeTopics(token)
			}

			// Register with Pushy to get a push notification id
			val pushyID = Pushy.register(appContext)

			Log.d(LOG_TAG, "Pushy Registration Token: $pushyID")

			// ExceptionLab failures are logged inside setPushDevice, so the tokens are still saved
			// and true is returned.
			setPushDevice(token, pushyID)

			// Save the tokens to preferences
			val sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext)
			with(sharedPref.edit()) {
				putString(resources.getString(R.string.key_gcm_token), token)
				putString(resources.getString(R.string.key_pushy_id), pushyID)

				Log.d(LOG_TAG, "gcmToken = $token, pushyID = $pushyID")

				// apply commits in memory at once and writes to disk in the background.
				apply()
			}

			return true
		} catch (e: IOException) {
			Log.e(LOG_TAG, "Failed to generate device token", e)
		} catch (pe: PushyException) {
			Log.e(LOG_TAG, "Failed to set pushy id: " + pe.message)
		}

		return false
	}
}
