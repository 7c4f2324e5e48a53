/*
 * Resolves a country code for the app from a remote region endpoint, cached default
 * SharedPreferences and a fallback from LocationUtils. A lazily built Retrofit RegionApi serves
 * both the Single-based call and the blocking call. updateCountryRigorous uses the blocking call
 * and rewrites the cached country at most once per six-hour window. The country getter reads an
 * explicit preference first, then that cached value, then the fallback, and isInChina tests the
 * result.
 */
package com.zalravex.blueairandroid.services

import android.content.Context
import android.content.res.Resources
import android.preference.PreferenceManager

import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.rest.RegionApi
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.utilities.LocationUtils
import com.zalravex.blueairandroid.utilities.Log
import com.zalravex.blueairandroid.utilities.StringUtils

import java.io.IOException
import java.util.concurrent.TimeUnit

import org.joda.time.DateTimeUtils

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

import rx.Single

class LocationService(val resources: Resources, val context: Context) {

    /**
     * Built on first use, so the base URL resource is only read when a request is first made;
     * responses are parsed by Moshi and calls can be returned as RxJava types.
     */
    private val restAdapter: Retrofit by lazy {
        Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
    }
    private val baseUrl: String by lazy {  resources.getString(R.string.rest_base_region_url) }
    private val regionApi: RegionApi by lazy { restAdapter.create(RegionApi::class.java) }


    /**
     * Emits only the region string of the parsed response, which may be null.
     */
    fun fetchZalravexRegion(): Single<String> {
        return regionApi.getRegion().map { region -> region.region }
    }

    @Throws(IOException::class)
    fun fetchZalravexRegionSync(): String? {
        // execute() blocks the calling thread, and network failures surface as the declared
        // IOException.
        val response = regionApi.getRegionSync().execute()
        Log.d(LOG_TAG, "fetchRegionSync: response = $response")
        // An HTTP error status yields null rather than an exception, which the caller then handles
        // through the fallback branch.
        return if (response.isSuccessful) {
             Log.d(LOG_TAG, "fetchRegionSync: response.body = ${response.body()}")
            response.body()?.region
        } else {
            null
        }
    }

    @Throws(IOException::class)
    fun updateCountryRigorous() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val cachedCountryTimestamp = sharedPref.getLong(
            context.resources.getString(R.string.key_last_updated_country),
            0
        )
        Log.d(LOG_TAG, "updateCountryRigorous: country last updated: " + cachedCountryTimestamp + ", hours since last updated = "
                + (DateTimeUtils.currentTimeMillis() - cachedCountryTimestamp) / TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS) + " ")

        // A missing timestamp reads as 0, so the first call always fetches. With a six-hour
        // timeout of 21,600,000 ms, a value written five hours ago is kept.
        if (DateTimeUtils.currentTimeMillis() - cachedCountryTimestamp >= COUNTRY_TIMEOUT) {
            val region = fetchZalravexRegionSync()
            // Only a region that LocationUtils classes as China maps directly to "cn"; every other
            // region, including null, falls through to the fallback.
            var zalravexCountry: String? =
                if (LocationUtils.isZalravexRegionChina(region)) "cn" else null
            Log.d(LOG_TAG, "updateCountryRigorous: zalravexCountry = $zalravexCountry")
            if (zalravexCountry == null) {
                zalravexCountry = LocationUtils.getBackupCountryCascading(context)
            }
            Log.d(LOG_TAG, "updateCountryRigorous: country = $zalravexCountry")
            val editor = sharedPref.edit()
            editor.putString(LocationUtils.COUNTRY, zalravexCountry)
            editor.putLong(
                context.resources.getString(R.string.key_last_updated_country),
                System.currentTimeMillis()
            )
            // apply() commits the country and timestamp together but writes to disk
            // asynchronously.
            editor.apply()
        } else {
            Log.d(LOG_TAG, "updateCountryRigorous: existing value is new enough")
        }
    }

    val country: String
        get() {
            val countryCodePref = PreferenceHelper.getCountryCodePref()
            val country: String
            if (countryCodePref != null && countryCodePref.isNotEmpty()) {
                country = countryCodePref
                Log.d(LOG_TAG, "getCountry: pref country: $country")
            } else {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                val storedCountry: String? = sharedPref.getString(LocationUtils.COUNTRY, null)
                Log.d(LOG_TAG, "getCountry:  stored country: $storedCountry")
                // A stored empty string counts as missing. In that case the fallback value is
                // returned without being cached.
                if (!StringUtils.isNonEmpty(storedCountry)) {
                    return LocationUtils.getBackupCountryCascading(context)
                }
                country = storedCountry!!
            }
            return country
        }

    val isInChina: Boolean
        get() = LocationUtils.isInChina(country)



    companion object {
        private val LOG_TAG: String by lazy { LocationService::class.java.simpleName }
        // Six hours in milliseconds, which is 21,600,000.
        private val COUNTRY_TIMEOUT = TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS)
    }
}
