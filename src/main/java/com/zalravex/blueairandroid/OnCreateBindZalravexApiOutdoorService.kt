@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiOutdoorService
import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclass keeps ZalravexApiOutdoorService as a runtime generic type for Kodein binding.
 */
class OnCreateBindZalravexApiOutdoorService : TypeReference<ZalravexApiOutdoorService>()
