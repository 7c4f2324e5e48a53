/*
 * Checks Android connectivity, probes whether the internet is reachable over HTTP, and joins Wi-Fi
 * networks by SSID. The reachability check first asks ConnectivityManager for a connected network.
 * It then sends a HEAD request to the region-preferred URL and, after a 500 ms pause, retries once
 * against the other URL. The connect functions add and enable a WifiConfiguration, wait two
 * seconds, then compare the SSID reported by getActiveWiFiSSID (which itself gates on
 * isWifiConnected) with the requested one. Probes and sleeps block the calling thread, which is
 * why hasInternetAccessAsync wraps the probe in a Single.
 */
package com.zalravex.blueairandroid.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.support.annotation.RequiresApi

import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import rx.Single

object NetworkUtilities {
    private val LOG_TAG = NetworkUtilities::class.java.toString()

    /**
     * Order matters: getScanResultSecurity returns the first entry found in the capabilities
     * string, and entry 0 is also its fallback.
     */
    private val kSecurityModes = arrayOf("OPEN", "WEP", "PSK", "EAP")

    /**
     * The inChina flag only picks which of these two URLs is probed first; the other one is the
     * retry target.
     */
    private var CHINA_INTERNET_TEST_URL = "http://api-cn-north-1.quarorix.io/"
    private var NON_CHINA_INTERNET_TEST_URL = "http://clients3.google.com/generate_204"

    fun isNetworkConnected(context: Context?): Boolean {
        Log.d(LOG_TAG, "isNetworkConnected")
        // A null context is only logged here; the !! below then throws a NullPointerException.
        if (context == null) {
            Log.e(LOG_TAG, "isNetworkConnected: Context is null.")
        }
        val connMgr = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which yields false.
        return networkInfo?.isConnected ?: false
    }

    /**
     * fromCallable defers the blocking probe until subscription, so it runs on whatever scheduler
     * the caller subscribes on, and uncaught exceptions such as an interrupted sleep reach
     * onError.
     */
    fun hasInternetAccessAsync(context: Context, inChina: Boolean): Single<Boolean> {
        return Single.fromCallable<Boolean> { hasInternetAccess(context, inChina) }
    }

    /**
     * Builds a new client per call with 30 s connect, read and write timeouts. Any 2xx counts as
     * success, so the 204 endpoint passes. Any Throwable, including a timeout, yields false.
     */
    private fun hasInternetAccess(url: String): Boolean {
        Log.d(LOG_TAG, "hasInternetAccess: url = $url")
        var success = false
        try {
            val client: OkHttpClient = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build()
            // HEAD avoids downloading a response body; only the status code is used.
            val request: Request = Request.Builder().url(url).head().build()

            val response: Response = client.newCall(request).execute()
            success = response.isSuccessful
            Log.d(LOG_TAG, "hasInternetAccess: success = $success")
        } catch (t: Throwable) {
            Log.w(LOG_TAG, "hasInternetAccess: request failed, throwable = $t")
            Log.e(LOG_TAG, "hasInternetAccess: Error checking internet connection", t)
            success = false
        }
        return success

    }

    /**
     * Example: with inChina = false it probes the generate_204 URL first. On failure it sleeps 500
     * ms and probes the China URL. Without a connected network it returns false and sends no
     * request.
     */
    fun hasInternetAccess(context: Context, inChina: Boolean): Boolean {
        Log.d(LOG_TAG, "hasInternetAccess: inChina = $inChina, onMainThread = ${AsyncUtils.isOnMainThread()}")

        if (isNetworkConnected(context)) {
            if (hasInternetAccess(if (inChina) CHINA_INTERNET_TEST_URL else NON_CHINA_INTERNET_TEST_URL)) {
                return true
            }
            Log.d(LOG_TAG, "hasInternetAccess: attempt 1 failed. retry")
            // The sleep blocks the caller, and an InterruptedException from it is not caught here.
            Thread.sleep(500)
            if (hasInternetAccess(if (inChina) NON_CHINA_INTERNET_TEST_URL else CHINA_INTERNET_TEST_URL)) {
                return true
            }
            Log.d(LOG_TAG, "hasInternetAccess: attempt 2 failed.")
        } else {
            Log.d(LOG_TAG, "hasInternetAccess: No network available!")
        }

        return false
    }


    fun isWifiConnected(context: Context?): Boolean {
        val connMgr = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Picks the implementation by API level; a null context throws at the !! above.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  isWifiConnectedLollipop(connMgr) else isWifiConnectedLegacy(connMgr)
    }

    private fun isWifiConnectedLegacy(connMgr: ConnectivityManager): Boolean {
        val networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return networkInfo?.isConnected ?: false
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun isWifiConnectedLollipop(connMgr: ConnectivityManager): Boolean {
        // Every network from getAllNetworks is checked, not just the active one, so a connected
        // Wi-Fi network is reported even when it isn't the default.
        val networks = connMgr.getAllNetworks()
        if (networks != null && !networks.isEmpty()) {
            val info = networks
                .map { connMgr.getNetworkInfo(it) }
                .filter { it != null && it.type == ConnectivityManager.TYPE_WIFI && it.isConnected }

            // The loop returns on its first element, so the result is true exactly when the
            // filtered list is non-empty.
            for (wifi in info) {
                return true
            }
        }
        return false
    }

    fun getActiveWiFiSSID(context: Context?): String? {

        Log.d(LOG_TAG, "getActiveWiFiSSID")
        if (context == null) {
            Log.e(LOG_TAG, "Context is null.")
        }

        // Returns null early when no Wi-Fi is connected, so callers get null rather than a stale
        // SSID.
        if (!isWifiConnected(context)) {
            Log.d(LOG_TAG, "No connected wifi network found")
            return null
        }

        val wifiMgr = context!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifiMgr == null) {
            Log.e(LOG_TAG, "A Wi-Fi manager service could not be found.")
            return null
        }
        val wifiInfo = wifiMgr.connectionInfo
        if (wifiInfo == null) {
            Log.e(LOG_TAG, "Wi-Fi information is not available.")
            return null
        }

        // WifiInfo.getSSID wraps UTF-8 names in double quotes; the block below strips them.
        val activeSSID = wifiInfo!!.ssid!!


        Log.d(LOG_TAG, "Found SSID: $activeSSID")
        Log.d(LOG_TAG, "Suplicant State" + wifiInfo.supplicantState)

        // Example: "\"Home\"" becomes Home. A bare "\"\"" of length 2 fails the length check and
        // is returned unchanged.
        return if (activeSSID.length > 2 && activeSSID[0] == '"' && activeSSID[activeSSID.length - 1] == '"') {
            activeSSID.substring(1, activeSSID.length - 1)
        } else activeSSID

    }


    /**
     * Succeeds only if addNetwork returned an ID, enableNetwork and setWifiEnabled both returned
     * true, and the SSID seen after a fixed 2 s wait equals networkSSID. Slower associations
     * therefore report false.
     */
    fun connectToWiFiWithSSID(context: Context?, networkSSID: String, networkPassword: String): Boolean {

        Log.d(LOG_TAG, "connectToWiFiWithSSID: $networkSSID")

        if (context == null) {
            Log.e(LOG_TAG, "Context is null.")
        }
        val wifiMgr = context!!.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val wifiConfig = WifiConfiguration()
        // WifiConfiguration expects the SSID and passphrase in quotes when given as plain text.
        wifiConfig.SSID = "\"" + networkSSID + "\""
        // An empty password selects an open network (KeyMgmt.NONE); anything else is treated as
        // WPA-PSK.
        if (networkPassword.isEmpty()) {
            Log.d(LOG_TAG, "OPEN")
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            Log.d(LOG_TAG, "PSK")
            wifiConfig.preSharedKey = "\"" + networkPassword + "\""
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        }

        var success = false
        // addNetwork returns -1 on failure. The -1 is still passed to enableNetwork and is only
        // rejected in the final check.
        val netID = wifiMgr.addNetwork(wifiConfig)
        Log.d(LOG_TAG, "Network ID: $netID")
        // The second argument disables other configured networks so the device connects to this
        // one.
        val enabledNet = wifiMgr.enableNetwork(netID, true)
        wifiMgr.saveConfiguration()
        val setWifiEnabled = wifiMgr.setWifiEnabled(true)

        try {
            TimeUnit.SECONDS.sleep(2)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // Comparing with the unquoted networkSSID works because getActiveWiFiSSID strips the
        // surrounding quotes.
        val connectedSSID = getActiveWiFiSSID(context)

        if (netID != -1 && enabledNet && setWifiEnabled && connectedSSID != null && connectedSSID == networkSSID) {
            success = true
        }

        return success
    }

    /**
     * Same sequence as connectToWiFiWithSSID for open networks only, but a null context returns
     * false instead of throwing.
     */
    fun connectToOpenWiFiWithSSID(context: Context?, networkSSID: String): Boolean {
        Log.d(LOG_TAG, "connectToOpenWiFiWithSSID: $networkSSID")
        if (context == null) {
            Log.e(LOG_TAG, "Context is null.")
            return false
        }
        val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val wifiConfig = WifiConfiguration()
        wifiConfig.SSID = "\"" + networkSSID + "\""
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        var success = false

        if (wifiMgr == null) {
            return success
        }
        val netID = wifiMgr.addNetwork(wifiConfig)
        Log.d(LOG_TAG, "network ID: $netID")
        val enabledNet = wifiMgr.enableNetwork(netID, true)
        Log.d(LOG_TAG, "enableNetwork: $enabledNet")
        wifiMgr.saveConfiguration()
        val setWifiEnabled = wifiMgr!!.setWifiEnabled(true)
        Log.d(LOG_TAG, "wifiEnabled: $setWifiEnabled")

        try {
            TimeUnit.SECONDS.sleep(2)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        val connectedSSID = getActiveWiFiSSID(context)

        if (netID != -1 && enabledNet && setWifiEnabled && connectedSSID != null && connectedSSID == networkSSID) {
            success = true
        }


        return success
    }

    fun getScanResultSecurity(scanResult: ScanResult): String {
        Log.d(LOG_TAG, "getScanResultSecurity")

        // Substring matching on capabilities. Example: "[WPA2-PSK-CCMP][ESS]" yields "PSK",
        // "[WPA2-EAP-CCMP]" yields "EAP", and "[ESS]" matches nothing and falls back to "OPEN".
        for (s in kSecurityModes.indices) {
            val securityMode = kSecurityModes[s]
            if (scanResult.capabilities.contains(securityMode)) {
                return securityMode
            }
        }

        return kSecurityModes[0]
    }

    /**
     * checks whether a vpn is currently active or not
     *
     * @param context the current context
     * @return vpn status, true or false
     */
    fun checkVPN(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // finds vpn on android >= 5.0
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr?.getNetworkInfo(ConnectivityManager.TYPE_VPN)

            return networkInfo?.isConnected ?: false
        } else {
            // finds vpn on android < 5.0
            try {
                // Below API 21, any interface named tun0 that is up or has addresses counts as a
                // VPN; a SocketException leaves the result false.
                val networkList = Collections.list(NetworkInterface.getNetworkInterfaces())

                for (networkInterface in networkList) {
                    if (networkInterface!!.isUp || networkInterface.interfaceAddresses.size > 0) {
                        if (networkInterface.name == "tun0") {
                            return true
                        }
                    }
                }
            } catch (e: SocketException) {
                // ignore
            }

        }
        return false
    }
}
