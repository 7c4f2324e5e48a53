@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiService
import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclass keeps the ZalravexApiService type argument available to Kodein at runtime.
 */
class ZalravexApiServiceRef19 : TypeReference<ZalravexApiService>()
