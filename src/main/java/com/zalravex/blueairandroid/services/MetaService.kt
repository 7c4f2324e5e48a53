/*
 * Builds a Retrofit client whose base URL comes from a string resource picked by the build flavor,
 * and uses it to fetch the app manifest for an environment name derived from the same flavor.
 * Every member is lazy, so the first fetchAppManifest call resolves environment, baseUrl,
 * restAdapter and metaApi.
 */
package com.zalravex.blueairandroid.services

import android.content.res.Resources
import com.zalravex.blueairandroid.BuildConfig
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.data.rest.MetaApi
import com.zalravex.blueairandroid.models.AppManifest
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Single

class MetaService(private val resources: Resources) {
	private val baseUrl: String by lazy {
		when {
			BuildConfig.FLAVOR.equals("dev", ignoreCase = true) -> resources.getString(R.string.rest_base_config_url_dev)
			BuildConfig.FLAVOR.equals("beta", ignoreCase = true) -> resources.getString(R.string.rest_base_config_url_beta)
			else -> resources.getString(R.string.rest_base_config_url_prod)
		}
	}

	/**
	 * Example: flavor "prod" sends "production", while "dev" or any other flavor apart from beta
	 * falls through to "develop".
	 */
	private val environment: String by lazy {
		when {
			BuildConfig.FLAVOR.equals("beta", ignoreCase = true) -> "beta"
			BuildConfig.FLAVOR.equals("prod", ignoreCase = true) -> "production"
			else -> "develop"
		}
	}

	/**
	 * Moshi parses JSON bodies and the RxJava adapter lets MetaApi methods return Single.
	 */
	private val restAdapter by lazy {
		Retrofit.Builder()
				.baseUrl(baseUrl)
				.addConverterFactory(MoshiConverterFactory.create())
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.build()
	}

	private val metaApi: MetaApi by lazy {
		restAdapter.create(MetaApi::class.java)
	}

	fun fetchAppManifest() : Single<AppManifest> {
		return metaApi.getAppManifest(environment)
	}
}
