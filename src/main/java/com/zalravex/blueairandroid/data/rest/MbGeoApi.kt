/*
 * Retrofit interface with one call that fetches MbGeoLocations for a coordinate; the path puts
 * longitude before latitude, whatever order the arguments are passed in.
 */
package com.zalravex.blueairandroid.data.rest

import com.zalravex.blueairandroid.models.MbGeoLocations
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface MbGeoApi {
    @GET("{lon},{lat}.json")
    fun getPoint(
        @Path("lat") lat: String,
        @Path("lon") lon: String,
        @Query("access_token") key: String,
        @Query("language") lang: String
    ) : Call<MbGeoLocations>
}
