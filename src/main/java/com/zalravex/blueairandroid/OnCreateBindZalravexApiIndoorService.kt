@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiIndoorService
import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclass keeps ZalravexApiIndoorService as a runtime generic type for Kodein binding.
 */
class OnCreateBindZalravexApiIndoorService : TypeReference<ZalravexApiIndoorService>()
