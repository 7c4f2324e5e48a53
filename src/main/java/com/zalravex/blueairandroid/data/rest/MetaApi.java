/*
 * Retrofit interface that fetches an AppManifest from the config path, sending the environment as
 * a query parameter and emitting the result as an RxJava Single.
 */
package com.zalravex.blueairandroid.data.rest;

import com.zalravex.blueairandroid.models.AppManifest;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Single;

public interface MetaApi {

    @GET("config")
    Single<AppManifest> getAppManifest(@Query("environment") String env);
}
