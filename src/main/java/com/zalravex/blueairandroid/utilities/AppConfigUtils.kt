/*
 * Helpers for country-list checks and for loading a JSON config file bundled in the app's assets.
 * getManifestFromJson asks getAssetsConfigForEnvironment for an asset file name taken from string
 * resources, reads that asset as UTF-8 text, and returns null if reading fails.
 */
package com.zalravex.blueairandroid.utilities

import android.content.Context

import com.zalravex.blueairandroid.R

import java.io.IOException
import java.nio.charset.Charset

object AppConfigUtils {

    private val LOG_TAG = AppConfigUtils::class.java.simpleName

    private var PROD = "prod"
    private var BETA = "beta"
    private var DEVELOP = "dev"

    /**
     * With allow true the list acts as an allow list, and with allow false as a block list. A null
     * list lets every code through in block mode and none in allow mode. For example, allow=false
     * with countries ["DE"] and code "DE" gives false.
     */
    fun allow(allow: Boolean, countries: List<String>?, countryCode: String): Boolean {
        var allowed: Boolean
        if (countries == null) {
            allowed = !allow
        } else {
            Log.d(LOG_TAG, "COUNTRIES SIZE: " + countries.size)
            if (allow) {
                allowed = countries.contains(countryCode)
            } else {
                allowed = if (countries.contains(countryCode)) false else true
            }
        }
        return allowed
    }

    fun getManifestFromJson(context: Context): String? {
        var json: String? = null
        // On an IOException json stays null, so callers get null instead of an exception.
        try {
            val filename = getAssetsConfigForEnvironment(context)
            val inputStream = context.assets.open(filename)
            var size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, Charset.forName("UTF-8"))
        } catch (ex: IOException) {
            ex.message
        }

        return json
    }

    fun isNonEmptyList(s: List<String>?): Boolean {
        if (s != null && !s.isEmpty()) {
            return true
        } else {
            return false
        }
    }

    /**
     * Returns true for an empty list, since the parameter type does not accept null.
     */
    fun isNullOrEmptyList(s: List<String>): Boolean {
        return !isNonEmptyList(s)
    }

    fun isNonNullList(ls: List<String>?): Boolean {
        if (ls != null) {
            return true
        } else {
            return false
        }
    }

    private fun getAssetsConfigForEnvironment(context: Context): String {
        // configEnv is fixed to "prod", so the prod fallback name is the one returned.
        val configEnv = "prod"
        var r: String = ""
        if (configEnv == PROD) {
            r = context.resources.getString(R.string.fallback_prod)
        } else if (configEnv == BETA){
            r = context.resources.getString(R.string.fallback_beta)
        } else if (configEnv == DEVELOP) {
            r = context.resources.getString(R.string.fallback_dev)
        } else {
            r = context.resources.getString(R.string.fallback_prod)
        }

        return r
    }
}
