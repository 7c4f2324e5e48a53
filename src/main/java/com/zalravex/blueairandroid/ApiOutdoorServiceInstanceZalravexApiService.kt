@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiService
import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclassing preserves the ZalravexApiService type argument that erasure would otherwise remove.
 */
class ApiOutdoorServiceInstanceZalravexApiService : TypeReference<ZalravexApiService>()
