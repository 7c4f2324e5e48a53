/*
 * Keeps one STOMP session per active user and routes what arrives on it into the indoor-device
 * layer. initialiseStomp connects through the wrapper, subscribes each known device and adds one
 * attribute-change subscription that forwards mode and fan-speed changes. Outgoing requests, such
 * as starting sensor streaming or pinging for online status, first call reInitStompIfRequired,
 * which rebuilds the session when it is down and makes the caller skip its work. syncLock
 * serialises connect, disconnect and subscription. statusLock guards the map of pending
 * online-status queries: a ping reply clears a device's entry, and an entry past its expiry marks
 * the device disconnected.
 */
package com.zalravex.blueairandroid.services

import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.device.DeviceUtils
import com.zalravex.blueairandroid.event_busses.DeviceRealtimeDataUpdatedBus
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.utilities.AsyncUtils
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.SensorRangeUtils
import com.quarorix.liblabclient.async.AttributeMessageListener
import com.quarorix.liblabclient.async.SimpleDatapointMessageListener
import com.quarorix.liblabclient.async.StompMessenger
import com.quarorix.liblabclient.async.StringMessageListener
import com.quarorix.liblabclient.domain.Attribute
import com.quarorix.liblabclient.domain.DeviceStatus
import com.quarorix.liblabclient.domain.SimpleDatapoint
import com.quarorix.liblabclient.type.PatateModeConfig
import com.github.salomonbrys.kodein.factory
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/*
* Execution may occur on in arbitrary/main/background threads, prepare accordingly
* */
class StompService(
        private val stompWrapper: ThreadSafeStompClient,
        private val userService: UserService,
        private val appConfigService: AppConfigService
) {

    companion object {
        /**
         * The tag is computed lazily on first use, from the runtime class's simple name.
         */
        private val LOG_TAG: String by lazy { StompService::class.java.simpleName }
        /**
         * Passed unchanged to PatateModeConfig as refresh frequency and TTL in
         * requestDeviceStreamDataForPeriod.
         */
        private const val AWARE_STREAMING_INTERVAL: Int = 2
        private const val AWARE_STREAMING_TTL = 10
        /**
         * Both locks live in the companion, so every StompService instance shares them. A thread
         * holding a lock can take it again, which the nested lifecycle calls rely on.
         */
        private val syncLock = Any()
        private val statusLock = Any()
    }


    // resolved on every access, since the demo flag may change
    private val indoorService: IndoorService
        get() = Zalravex.kodein.factory<Boolean, IndoorService>().invoke(PreferenceHelper.isDemo())

    /**
     * Holds one pending online-status query per device UUID. An entry is added on the first
     * request and removed by a ping reply, by expiry or by clearDeviceOnlineStatusRequests.
     */
    private val mDeviceOfflineQueries = ConcurrentHashMap<String, LiveIndoorService.DeviceStatusQuery>()

    fun initialiseStomp() {
        Log.d(LOG_TAG, "initialiseStomp start")
        synchronized(syncLock) {
            // The user is read once, and both the active-user flag and non-null are required
            // before connecting.
            val user = userService.user;
            if (!userService.hasActiveUser() || user == null) {
                Log.w(LOG_TAG, "initialiseStomp: No active user!")
                return
            }

            if (stompWrapper.initialise(user)) {
                Log.d(LOG_TAG, "initialiseStomp: stompWrapper initialise success")

                // Devices are subscribed only after a successful initialise. This is also how a
                // reconnect restores per-device subscriptions.
                val allUUIDs = indoorService.deviceUUIDs;
                if (allUUIDs.isNotEmpty()) {
                    for(uuid in allUUIDs) {
                        registerDeviceForStomp(uuid)
                    }
                }

                try {
                    Log.d(LOG_TAG, "initialiseStomp: subscribeToDeviceAttributeChanges")
                    // If the wrapper returns no messenger, the safe call skips the subscription
                    // without logging anything.
                    stompWrapper.getMessenger()?.subscribeToDeviceAttributeChanges(object : AttributeMessageListener {
                        override fun onMessage(t: StompMessenger.BasicStompMessage<Attribute>) {
                            Log.d(LOG_TAG, "StompMessenger.subscribeToDeviceAttributeChanges.onMessage")
                            val attribute = t.content
                            val attrName = attribute.name
                            when (attrName) {
                                "mode" ->
                                    indoorService.updateDeviceMode(attribute.uuid, attribute.currentValue)
                                "fan_speed" ->
                                    indoorService.updateDeviceFanSpeed(attribute.uuid, attribute.currentValue)
                                else ->
                                    Log.i(LOG_TAG, "Attribute '$attrName' not supported.")
                            }
                        }
                    })
                } catch (e: Throwable) {
                    // Catching Throwable keeps a failed subscription from escaping; the session
                    // stays initialised without attribute updates.
                    Log.e(LOG_TAG, "initialiseStomp subscribing failed", e)
                }

            } else {
                Log.d(LOG_TAG, "iniinitialisetialiseStomp: stompWrapper initialise FAIL")
            }

        } //synchronized
        Log.d(LOG_TAG, "initialiseStomp fin")
    }

    fun destroySTOMPClient() {
        Log.d(LOG_TAG, "destroySTOMPClientImpl")
        synchronized(syncLock) {
            try {
                stompWrapper.safeDisconnectAndRemove()
            } catch (e: Exception) {
                // Disconnect errors are only logged, so a reinitialise carries on to
                // initialiseStomp.
                Log.e(LOG_TAG, "Failed to disconnect STOMP messenger.", e)
            }
        }
    }

    fun isStompMessengerConnected(): Boolean {
        Log.d(LOG_TAG, "isStompMessengerConnected")
        synchronized(syncLock) {
            return stompWrapper.isNonNullAndConnected()
        }
    }

    private fun reInitialiseStomp() {
        Log.d(LOG_TAG, "reInitialiseStomp")
        // On the main thread the reconnect runs on a new minimum-priority thread, so the main
        // thread does not block on the network. Elsewhere it runs on the caller's thread.
        if (AsyncUtils.isOnMainThread()) {
            _reInitialiseStompAsync()
        } else {
            _reInitialiseStompSync()
        }
    }

    private fun _reInitialiseStompAsync() {
        Log.d(LOG_TAG, "_reInitialiseStompAsync")
        thread (priority = Thread.MIN_PRIORITY) {
            _reInitialiseStompSync()
        }
    }

    private fun _reInitialiseStompSync() {
        // Holding syncLock across destroy and initialise stops other lifecycle calls from running
        // between the two steps.
        synchronized(syncLock) {
            destroySTOMPClient()
            initialiseStomp()
        }
    }

    /**
     * A true result means the session was not connected, so a rebuild has started (or, off the
     * main thread, has finished). Callers treat true as "skip this request". From the main thread
     * the rebuild may still be running when this returns.
     */
    fun reInitStompIfRequired(): Boolean {
        synchronized(syncLock) {
            if (!isStompMessengerConnected()) {
                reInitialiseStomp()
                return true
            }
            return false
        }

    }

    fun registerDeviceForStomp(uuid: String) {
        // This connection check runs outside syncLock and is used only for logging.
        Log.d(LOG_TAG, "registerDeviceForStomp: uuid = $uuid, isStompMessengerConnected = ${isStompMessengerConnected()}")
        synchronized(syncLock) {
            // When a rebuild was needed, the device is not subscribed here. The rebuild's
            // initialiseStomp subscribes again every UUID that indoorService reports.
            if (reInitStompIfRequired()) {
                Log.w(LOG_TAG, "registerDeviceForStomp: stomp not connected!")
                return
            }

            val deviceCompatibility = indoorService.getDeviceCompatibilityFromUuid(uuid)
            try {
                // Only sensor-capable devices get the datapoint stream. The ping subscription
                // below is added for every device.
                if (DeviceUtils.isDeviceWithSensor(deviceCompatibility)) {
                    stompWrapper.getMessenger()?.subscribeToPatateMode(object : SimpleDatapointMessageListener {
                        override fun onMessage(t: StompMessenger.BasicStompMessage<SimpleDatapoint>) {
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage --------")
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage uuid: $uuid")
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage time: ${t.content.time}")
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage tmp: ${t.content.tmp}")
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage allpollu: ${t.content.allpollu}")
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage co2: ${t.content.co2}")
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage hum: ${t.content.hum}")
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage pm: ${t.content.pm}")
                            Log.d(LOG_TAG, "StompMessenger.BasicStompMessage.onMessage voc: ${t.content.voc}")

                            // VOC is rescaled in place only when the app config enables it and the
                            // device requires learning, so subscribers on the bus see the adjusted
                            // value.
                            if (appConfigService.shouldBottomScaleVoc() && indoorService.doesDeviceRequireLearning(uuid)) {
                                t.content.voc = SensorRangeUtils.bottomScaleVoc(t.content.voc.toDouble(),appConfigService.vocBottomScaleBreakpoint.toDouble())
                            }

                            DeviceRealtimeDataUpdatedBus.getInstance().onNext(
                                    t.content,
                                    uuid)
                        }
                    }, uuid)
                }

                stompWrapper.getMessenger()?.subscribeToPing(object : StringMessageListener {

                    // Each device's ping listener has its own timestamp, so the 5000 ms throttle
                    // applies per subscription. It starts at 0, so the first ping always passes.
                    internal var lastUpdateTimestamp: Long = 0

                    override fun onMessage(t: StompMessenger.BasicStompMessage<String>) {
                        // Any ping reply ends this device's pending online-status query, so a
                        // later requestDeviceOnlineStatus starts a fresh query.
                        if (removeDeviceOnlineStatusRequest(uuid)) {
                            Log.d(LOG_TAG, "onPing: close request" + uuid)
                        }
                        val currentTimestamp = System.currentTimeMillis()
                        // OK is written at most once per 5000 ms. For example, with the last
                        // update at 100000 ms, a ping at 103000 skips the write and a ping at
                        // 106000 writes it.
                        if (currentTimestamp - lastUpdateTimestamp > 5000) {
                            Log.d(LOG_TAG, "onPing: set OK")
                            lastUpdateTimestamp = currentTimestamp
                            indoorService.updateDeviceStatusLocal(uuid, DeviceStatus.OK)
                        }
                    }
                }, uuid)

            } catch (e: Throwable) {
                Log.e(LOG_TAG, "registerDeviceForStomp subscribing failed", e)
            }

        } //synchronized
    }


    fun requestDeviceStreamDataForPeriod(deviceUUID: String) {
        // Streaming is never requested in demo mode or while logged out.
        if (PreferenceHelper.isDemo() || !PreferenceHelper.isLoggedIn()) {
            return
        }

        // The on/off flag sent in the streaming config.
        val state = 1

        // syncLock covers only the connection check. The publish below runs after the lock is
        // released.
        synchronized(syncLock) {

            if (reInitStompIfRequired()) {
                Log.w(LOG_TAG, "requestDeviceStreamDataForPeriod: stomp not connected!")
                return@requestDeviceStreamDataForPeriod
            }
        }

        var streamingConfig = PatateModeConfig()
                .setOnOff(state)
                .setRefreshFreq(AWARE_STREAMING_INTERVAL)
                .setTtl(AWARE_STREAMING_TTL)

        // A failed publish is only logged; there is no retry.
        if (!stompWrapper.safePublishStartPatateMode(deviceUUID, streamingConfig)) {
            Log.w(LOG_TAG, "Unable to refresh streaming config to state $state for deviceUUID $deviceUUID")
        }
    }

    fun requestDeviceOnlineStatus(deviceUUID: String) {
        if (PreferenceHelper.isDemo() || !PreferenceHelper.isLoggedIn()) {
            return
        }

        synchronized(syncLock) {

            // A disconnected session triggers a rebuild, and this request is dropped rather than
            // queued.
            if (reInitStompIfRequired()) {
                Log.w(LOG_TAG, "requestDeviceStreamDataForPeriod: stomp not connected!")
                return@requestDeviceOnlineStatus
            }
        }

        synchronized(statusLock) {

            val currentTimestamp = System.currentTimeMillis()
            val lastQuery = mDeviceOfflineQueries.get(deviceUUID)
            val firstQuery = (lastQuery == null)
            Log.d(LOG_TAG, "requestDeviceOnlineStatus: $deviceUUID, timeSinceLastAttempt = ${if (firstQuery) 0 else (currentTimestamp - lastQuery?.lastAttemptTimestamp!!)}, timeTillExpire = ${if (firstQuery) "unknown" else (lastQuery?.expire!! - currentTimestamp)}, lastQuery = $lastQuery")

            // When lastQuery is non-null, firstQuery is false, so this only rejects retries within
            // 10000 ms of the last attempt. For example, with the last attempt at 100000, a call
            // at 105000 is ignored and one at 112000 goes on.
            if (lastQuery != null && (firstQuery || (currentTimestamp - lastQuery.lastAttemptTimestamp < 10_000))) {
                Log.d(LOG_TAG, "requestDeviceOnlineStatus: $deviceUUID too soon -- ignore")
                return@requestDeviceOnlineStatus
            }

            // Once the time passes expire with no ping reply having removed the entry, the device
            // is marked DISCONNECTED locally and no ping is sent.
            if (lastQuery != null && currentTimestamp > lastQuery.expire) {
                Log.d(LOG_TAG, "requestDeviceOnlineStatus: $deviceUUID expires -- set disconnected")
                mDeviceOfflineQueries.remove(deviceUUID)
                indoorService.updateDeviceStatusLocal(deviceUUID, DeviceStatus.DISCONNECTED)
                return@requestDeviceOnlineStatus
            }

            val deviceStatusQuery =
                    if (lastQuery == null) {
                        // Both branches set expiry to 30000 ms after the first attempt, whatever
                        // the current status string is.
                        var expire = currentTimestamp + 30_000
                        val currentStatus = indoorService.getDeviceOnlineStatus(deviceUUID)
                        if ("ok".equals(currentStatus, ignoreCase = true)) {
                            expire = currentTimestamp + 30_000
                        }
                        val query = LiveIndoorService.DeviceStatusQuery(currentTimestamp, expire)
                        // The entry is stored before pinging, so a reply that arrives quickly
                        // still finds it and removes it.
                        mDeviceOfflineQueries.put(deviceUUID, query)
                        Log.d(LOG_TAG, "requestDeviceOnlineStatus: $deviceUUID FIRST attempt, currentStatus = $currentStatus, timeTillExpire = ${query.expire - currentTimestamp}")
                        query
                    } else {
                        lastQuery.retry(currentTimestamp)
                        Log.d(LOG_TAG, "requestDeviceOnlineStatus: $deviceUUID retry")
                        lastQuery
                    }
            Log.d(LOG_TAG, "requestDeviceOnlineStatus: $deviceUUID ping")
            // A reply to this ping arrives through the ping listener registered in
            // registerDeviceForStomp, which clears the query. A failed send is only logged, and
            // the entry is left to expire.
            if (!stompWrapper.safePing(deviceUUID)) {
                Log.w(LOG_TAG, "Unable to ping deviceUUID $deviceUUID")
            }

        } //synchronized
    }

    /**
     * Returns true only if an entry existed, which the ping listener uses to log that it closed a
     * request.
     */
    private fun removeDeviceOnlineStatusRequest(deviceUUID: String): Boolean {
        synchronized(statusLock) {
            return mDeviceOfflineQueries.remove(deviceUUID) != null
        }
    }

    /**
     * Drops all pending queries without changing any device status, so none of them will later
     * expire into DISCONNECTED.
     */
    fun clearDeviceOnlineStatusRequests() {
        synchronized(statusLock) {
            mDeviceOfflineQueries.clear()
        }
    }

}
