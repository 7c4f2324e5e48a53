/*
 * Fetches a list of BreezometerCountry records through a Retrofit client built on first use,
 * picking the base URL and the endpoint by appConfigService.useMapBox(). The Retrofit instance and
 * the BreezometerApi proxy are each created once and then reused. The returned Single calls
 * setTileBaseUrl on every country before it emits the list.
 */
package com.zalravex.blueairandroid.services

import android.content.Context
import android.content.res.Resources
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.rest.BreezometerApi
import com.zalravex.blueairandroid.models.BreezometerCountry
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import rx.Single

class BreezometerService(private val resources: Resources,
                         private val appContext: Context,
                         private val appConfigService: AppConfigService) {

    /**
     * The flag is read only on first access, so the base URL stays fixed for this instance even if
     * useMapBox() changes later, while fetchBreezometerData reads the flag on every call.
     */
    private val retrofitAdapter: Retrofit by lazy {
        val baseAPIUrl: String
        if (appConfigService.useMapBox()) {
            baseAPIUrl = resources.getString(R.string.breezometer_base_API_URL_China)
        }
        else {
            baseAPIUrl = resources.getString(R.string.breezometer_base_API_URL)
        }
        Retrofit.Builder().baseUrl(baseAPIUrl)
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
    }

    private val breezometerApi: BreezometerApi by lazy {
        retrofitAdapter.create(BreezometerApi::class.java)
    }

    fun fetchBreezometerData(): Single<List<BreezometerCountry>> {

        var data: Single<List<BreezometerCountry>>?
        if (appConfigService.useMapBox()) {
            data = breezometerApi.getBreezometerDataChina(resources.getString(R.string.breezometer_key))
        }
        else {
            data = breezometerApi.getBreezometerData(resources.getString(R.string.breezometer_key))
        }

        // Updates each country in place and emits the same list; an empty list passes through
        // unchanged.
        data = data.map({
            breezometerCountriesModel -> breezometerCountriesModel.forEach( {
                country -> country.setTileBaseUrl()
            })
            breezometerCountriesModel
        })

        return data
    }


}
