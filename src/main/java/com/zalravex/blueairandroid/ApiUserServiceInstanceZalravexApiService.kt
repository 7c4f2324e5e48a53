@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiService
import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclassed so Kodein can read the ZalravexApiService type argument despite erasure.
 */
class ApiUserServiceInstanceZalravexApiService : TypeReference<ZalravexApiService>()
