/*
 * Builds a Retrofit client for the geocoding endpoint on first use and asks it for the places at a
 * given latitude and longitude. The caller gets an unexecuted Call and chooses whether to run it
 * at once or enqueue it.
 */
package com.zalravex.blueairandroid.services

import android.content.res.Resources
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.rest.MbGeoApi
import com.zalravex.blueairandroid.models.MbGeoLocations
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Locale

/**
 * Reverse geocoding through the Mapbox geocoding API, answered in the device language.
 */
class MbGeoService(private val resources: Resources) {
    /**
     * Created once, on the first getLocations call, so the base URL and the Moshi converter are
     * read only when needed; later calls reuse the same client.
     */
    private val mbGeoApi: MbGeoApi by lazy {
        Retrofit.Builder()
            .baseUrl(resources.getString(R.string.mapbox_geocoding_base_url))
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(MbGeoApi::class.java)
    }

    fun getLocations(lat: String, lon: String): Call<MbGeoLocations> =
        mbGeoApi.getPoint(lat, lon, resources.getString(R.string.mapbox_auth_key), Locale.getDefault().language)
}
