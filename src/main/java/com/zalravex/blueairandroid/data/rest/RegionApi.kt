/*
 * Fetches ZalravexRegion from the base URL itself, either as an RxJava Single or as a Retrofit
 * Call.
 */
package com.zalravex.blueairandroid.data.rest

import com.zalravex.blueairandroid.models.ZalravexRegion
import retrofit2.Call
import retrofit2.http.GET
import rx.Single

interface RegionApi {
    @GET(".")
    fun getRegion() : Single<ZalravexRegion>

    @GET(".")
    fun getRegionSync() : Call<ZalravexRegion>
}
