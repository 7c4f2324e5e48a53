@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiUserService
import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclass keeps ZalravexApiUserService as a runtime generic type for Kodein binding.
 */
class OnCreateBindZalravexApiUserService : TypeReference<ZalravexApiUserService>()
