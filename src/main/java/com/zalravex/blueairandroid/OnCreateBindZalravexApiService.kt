@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiService
import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclass keeps ZalravexApiService as a runtime generic type for Kodein binding.
 */
class OnCreateBindZalravexApiService : TypeReference<ZalravexApiService>()
