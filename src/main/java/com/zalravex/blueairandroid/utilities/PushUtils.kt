/*
 * Turns an incoming push into either an in-app dialog or a status-bar notification.
 * handlePushReceived is the entry point: it reads a JSON payload into a push type and a device
 * uuid. If an activity is visible, it starts PushDialogActivity at once; otherwise it picks one of
 * the send methods by type. Each send method builds a target Intent and hands it to
 * sendStatusBarNotification, which sets up the channel, wraps the intent in a PendingIntent and
 * posts it.
 */
package com.zalravex.blueairandroid.utilities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.helpers.ApplicationVisible
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.ui.activity.MainActivity
import com.zalravex.blueairandroid.ui.activity.OTADialogActivity
import com.zalravex.blueairandroid.ui.activity.PushDialogActivity

import org.json.JSONException
import org.json.JSONObject

object PushUtils {
    private val LOG_TAG = PushUtils::class.java.simpleName

    /**
     * These strings are used both as payload JSON keys (type, uuid, filter_reset, threshold) and
     * as push type values and intent extra keys read by the target activities.
     */
    private var PUSH_TYPE_KEY = "push_type"
    private var PUSH_TYPE_FILTER = "filter"
    private var PUSH_TYPE_OTA = "ota"
    private var PUSH_TYPE_NOTIFICATIONS = "notifications"
    private var EXTRA_TYPE = "type"
    private var EXTRA_UUID = "uuid"
    private var EXTRA_FILTER = "filter_reset"
    private var EXTRA_FILTER_MESSAGE = "filter_reset_message"
    private var EXTRA_NOTIFICATION = "threshold"
    private var EXTRA_NOTIFICATION_MESSAGE = "notify_message"

    /**
     * The match ignores case, so "OTA" and "ota" both count; the two checks below work the same
     * way.
     */
    fun isOTAPush(type: String) : Boolean{
        return PUSH_TYPE_OTA.equals(type, ignoreCase = true)
    }

    fun isFilterPush(type:String) : Boolean{
        return PUSH_TYPE_FILTER.equals(type, true)
    }

    fun isNotificationPush(type:String) : Boolean{
        return PUSH_TYPE_NOTIFICATIONS.equals(type, ignoreCase = true)
    }

    /**
     * The given type goes in the push_type extra, so one activity serves several push kinds
     * depending on what the caller passes.
     */
    private fun buildPushDialogIntent(context: Context, type: String, uuid: String, message: String?) : Intent{
        val intent = Intent(context, PushDialogActivity::class.java)
        intent.putExtra(PUSH_TYPE_KEY, type)
        intent.putExtra(PUSH_TYPE_FILTER, uuid)
        intent.putExtra(EXTRA_FILTER_MESSAGE, message)

        Log.d(LOG_TAG, "buildPushDialogIntent: intent = $intent, extras = ${intent.extras}")
        return intent
    }

    /**
     * Same target activity as buildPushDialogIntent, but the type is fixed to notifications and
     * the uuid and message go under the uuid and notify_message keys.
     */
    private fun buildNotifyIntent(context: Context, uuid: String, message: String?) : Intent {
        val intent = Intent(context, PushDialogActivity::class.java)
        intent.putExtra(PUSH_TYPE_KEY, PUSH_TYPE_NOTIFICATIONS)
        intent.putExtra(EXTRA_UUID, uuid)
        intent.putExtra(EXTRA_NOTIFICATION_MESSAGE, message)

        Log.d(LOG_TAG, "buildNotifyIntent: intent = $intent, extras = ${intent.extras}")
        return intent
    }

    private fun sendStatusBarNotification(context: Context, intent: Intent, message: String?) {
        // Get a reference to the NotificationManager:
        val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From Android O a notification must name a channel, so it is created here before posting;
        // repeating the call on every push reuses the channel with the same id.
        val channelId = context.resources.getString(R.string.key_zalravex_notification)
        val channelName = context.resources.getString(R.string.zalravex_notification)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notifManager.createNotificationChannel(channel)
        }

        // CLEAR_TOP removes any activities above an existing instance of the target when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the pending intent fire only once, matching setAutoCancel below;
        // FLAG_UPDATE_CURRENT gives it this push's extras rather than an earlier one's.
        val contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle("Zalravex")
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(soundUri) //This sets the sound to play
                .setContentIntent(contentIntent)
                .setChannelId(channelId)

        setStatusNotificationIcon(context, builder)
        // Every push uses notification id 0, so a new one replaces the one still shown instead of
        // adding another.
        notifManager.notify(0, builder.build())
    }

    private fun setStatusNotificationIcon(context: Context, builder: NotificationCompat.Builder) {
        // The accent colour is only applied above Lollipop, while the small icon is set on every
        // version.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.resources.getColor(R.color.blue))
        }
        // This is the icon to display
        builder.setSmallIcon(R.mipmap.ic_notification_icon)
    }

    fun sendMessageNotification(context: Context, message: String?) {
        Log.d(LOG_TAG, "sendMessageNotification: message = ${message!!}")

        // Pushes that carry only text open the main screen rather than a device dialog.
        val intent = Intent(context, MainActivity::class.java)
        sendStatusBarNotification(context, intent, message)
    }

    /**
     * OTA pushes open the firmware-update dialog for the device.
     */
    fun sendOTANotification(context: Context, uuid: String, message: String?) {
        Log.d(LOG_TAG, "sendOTANotification: message = $message")
        sendStatusBarNotification(context, Intent(context, OTADialogActivity::class.java).putExtra(EXTRA_UUID, uuid), message)
    }

    fun sendFilterNotification(context: Context, uuid: String, message: String?) {
        Log.d(LOG_TAG, "sendFilterNotification: uuid = $uuid, message = $message")

        val intent = buildPushDialogIntent(context, PUSH_TYPE_FILTER, uuid, message)
        sendStatusBarNotification(context, intent, message)
    }

    fun sendNotificationPush(context : Context, uuid : String, message : String?) {
        val intent = buildNotifyIntent(context, uuid, message)
        sendStatusBarNotification(context, intent, message)
    }

    /**
     * Used when the app is in the foreground. NEW_TASK lets the launch work from a context that is
     * not an activity, such as the service delivering the push.
     */
    fun showPushDialogActivity(context: Context, pushType: String, uuid: String, message: String?) {
        Log.d(LOG_TAG, "showPushDialogActivity: uuid = $uuid")

        val intent = buildPushDialogIntent(context, pushType, uuid, message)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Foreground counterpart of sendNotificationPush: it launches the same intent at once instead
     * of posting it.
     */
    fun showNotificationDeviceInfo(context: Context, uuid: String, message: String){
        val intent = buildNotifyIntent(context, uuid, message)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Does nothing unless a user is logged in. The type is taken from the explicit type key first.
     * Otherwise filter_reset set to true means a filter push, and the mere presence of threshold
     * means a notifications push.
     */
    fun handlePushReceived(context: Context, message: String?, payload: String?) {
        var type: String? = null
        var uuid: String? = null

        if (PreferenceHelper.isLoggedIn()) {
            try {
                if (payload?.isNotEmpty() == true) {
                    val jObject = JSONObject(payload)
                    if (jObject.has(EXTRA_TYPE)) {
                        type = jObject.getString(EXTRA_TYPE)
                    } else if (jObject.has(EXTRA_FILTER) && jObject.getBoolean(EXTRA_FILTER)) {
                        type = PUSH_TYPE_FILTER
                    } else if (jObject.has(EXTRA_NOTIFICATION)){
                        type = PUSH_TYPE_NOTIFICATIONS
                    }
                    // getString throws when uuid is absent, and the catch then leaves uuid null
                    // while type may already be set. For example, {"type":"ota"} gives type ota
                    // and uuid null, so the push falls through to the plain message branch.
                    uuid = jObject.getString(EXTRA_UUID)
                }
            } catch (e: JSONException) {
                Log.e(LOG_TAG, "Parse push payload fail.", e)
            }

            Log.d(LOG_TAG, "handlePushReceived: message = $message, type = $type, uuid = $uuid, payload = $payload")

            // Both values must be non-empty. A visible app shows the dialog for any type, but in
            // the background a type matching none of the three checks posts nothing.
            if (type?.isNotEmpty() == true && uuid?.isNotEmpty() == true) {
                if (ApplicationVisible.isActivityVisible())
                    showPushDialogActivity(context, type, uuid, message)
                else {
                    if (isOTAPush(type))
                        sendOTANotification(context, uuid, message)
                    else if (isFilterPush(type))
                        sendFilterNotification(context, uuid, message)
                    else if (isNotificationPush(type))
                        sendNotificationPush(context, uuid, message)
                }
            } else if (!message.isNullOrEmpty()) {
                sendMessageNotification(context, message)
            }
        }
    }
}
