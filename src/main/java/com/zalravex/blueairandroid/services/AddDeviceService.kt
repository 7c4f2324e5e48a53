/*
 * Pairing runs as one Completable. It optionally joins the purifier's Wi-Fi, posts an empty
 * request to the purifier, broadcasts the answer, then checks and adds the device through the
 * indoor service. Screen calls push steps onto a single stream, and any pairing failure pushes
 * AUTO_CONFIG_FAILED onto that same stream. The shared state holds the chosen model and the
 * purifier's answer, and both are reset on each new selection.
 */
package com.zalravex.blueairandroid.services

import android.content.Context
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.device.DeviceInformation
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.UserDeviceAddedBus
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.notifiers.DevicePairBroadcastNotifier
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.NetworkUtilities
import com.github.salomonbrys.kodein.factory
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import rx.Completable
import rx.Observable
import rx.subjects.PublishSubject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Pairs a new purifier: joins its set-up Wi-Fi (auto) or uses the one the user joined (manual),
 * asks the purifier for its identity, then verifies it at the backend and adds it to the user.
 * The add-device screen follows [steps].
 */
class AddDeviceService(private val appContext: Context) {

    enum class Step { AUTO_CONFIG, AUTO_CONFIG_FAILED, MANUAL_CONFIG }

    /**
     * Fields are volatile so that writes made on the thread running the pairing action are visible
     * to readers on other threads.
     */
    class State {
        @Volatile var deviceModelType = 0
        /** What the purifier told about itself; null until it answered. */
        @Volatile var deviceInfo: DeviceInformation? = null
    }

    val state = State()

    /**
     * Serialized so that calls to onNext from screen methods and from the pairing error handler on
     * different threads cannot overlap. Subscribers see only steps emitted after they subscribe.
     */
    private val stepSubject = PublishSubject.create<Step>().toSerialized()
    val steps: Observable<Step> = stepSubject.asObservable()

    /**
     * Looked up from the Kodein factory on every read, keyed by the current demo flag, so pairing
     * uses the service that matches demo mode at that moment.
     */
    private val indoorService: IndoorService
        get() = Zalravex.kodein.factory<Boolean, IndoorService>().invoke(PreferenceHelper.isDemo())

    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS).build()

    /** Starts over for the chosen model; Joy has no automatic set-up screens, so it pairs manually. */
    fun selectDevice(modelType: Int) {
        state.deviceModelType = modelType
        state.deviceInfo = null
        // 30 is the Joy compatibility code in DeviceUtils; every other model starts with automatic
        // set-up.
        stepSubject.onNext(if (modelType == 30) Step.MANUAL_CONFIG else Step.AUTO_CONFIG)
    }

    fun restartAutoConfig() = stepSubject.onNext(Step.AUTO_CONFIG)

    fun startManualConfig() = stepSubject.onNext(Step.MANUAL_CONFIG)

    fun autoPairDeviceAsync(): Completable = pairDeviceAsync(true)

    fun manualPairDeviceAsync(): Completable = pairDeviceAsync(false)

    /**
     * Nothing runs until subscription. The action then blocks the subscribing thread through the
     * Wi-Fi join, the purifier call and the backend calls.
     */
    private fun pairDeviceAsync(joinDeviceWiFi: Boolean): Completable = Completable.fromAction {
        if (joinDeviceWiFi) {
            // The purifier's answer decides; a join the system does not confirm is only logged.
            val joined = NetworkUtilities.connectToWiFiWithSSID(appContext, appContext.getString(R.string.add_device_ssid), "")
            Log.d(LOG_TAG, "joined the purifier's Wi-Fi: $joined")
        }
        val notifier = DevicePairBroadcastNotifier(appContext)
        val info = try {
            requestDeviceInformation()
        } catch (e: Exception) {
            notifier.broadcastPairResult(null)
            throw e
        }
        // Stored before the backend steps, so the answer stays readable even if adding the device
        // fails afterwards.
        state.deviceInfo = info
        notifier.broadcastPairResult(info)
        addDevice(info)
    }.doOnError {
        Log.e(LOG_TAG, "pairing failed", it)
        stepSubject.onNext(Step.AUTO_CONFIG_FAILED)
    }

    private fun requestDeviceInformation(): DeviceInformation {
        val url = HttpUrl.parse(appContext.getString(R.string.add_device_host))!!
        // The POST carries an empty body with no media type; "pair" is resolved against the
        // configured host URL.
        val request = Request.Builder().url(url.resolve("pair")!!).post(RequestBody.create(null, ByteArray(0))).build()
        // use closes the response on every path, including the throw for a non-success status.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("purifier answered ${response.code()}")
            val json = JSONObject(response.body()!!.string())
            Log.d(LOG_TAG, "purifier ${json.getString("uuid")}, firmware ${json.optString("firmware")}")
            // Missing mac, uuid, model or compatibility makes getString throw JSONException. The
            // optional name and timezone default to empty. The request's host becomes the device
            // address.
            return DeviceInformation(url.host(), json.getString("mac"), json.getString("uuid"), json.optString("name"),
                json.getString("model"), json.getString("compatibility"), json.optString("timezone"))
        }
    }

    private fun addDevice(paired: DeviceInformation) {
        val indoor = indoorService
        // Each rejection throws AddDeviceBackendException, which aborts pairing before any remote
        // or local change.
        val verified = indoor.getVerifiedDeviceInfo(paired)
            ?: throw DeviceUtils.AddDeviceBackendException("device ${paired.id} not known to the backend")
        if (indoor.deviceAlreadyAssociatedWithUser(verified.id)) {
            throw DeviceUtils.AddDeviceBackendException("device ${verified.id} already associated with user")
        }
        val deviceInfoData = indoor.getVerifiedDeviceInfoData(verified)
            ?: throw DeviceUtils.AddDeviceBackendException("device ${verified.id} has no valid backend info")
        // The remote add comes first, so the local row, device setup and the added-device event
        // follow only after that call returns.
        indoor.addDeviceRemote(deviceInfoData.uuid!!)
        indoor.addDeviceLocal(deviceInfoData)
        indoor.initNewDevice(deviceInfoData)
        UserDeviceAddedBus.getInstance().trigger(deviceInfoData.uuid)
    }

    companion object {
        private val LOG_TAG = AddDeviceService::class.java.simpleName
    }
}
