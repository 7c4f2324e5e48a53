/*
 * Retrofit interface with two GET calls, on resourceparams and resourceparams_chn, each sending
 * its argument as the key query parameter and emitting a list of BreezometerCountry as an RxJava
 * Single.
 */
package com.zalravex.blueairandroid.data.rest;

import com.zalravex.blueairandroid.models.BreezometerCountry;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Single;

public interface BreezometerApi {

    @GET("resourceparams")
    Single<List<BreezometerCountry>> getBreezometerData( @Query("key") String param );

    @GET("resourceparams_chn")
    Single<List<BreezometerCountry>> getBreezometerDataChina( @Query("key") String param );
}
