/*
 * Subclass capturing WearDataService as a runtime generic type for use with Kodein.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.WearDataService
import com.github.salomonbrys.kodein.TypeReference

class OnCreateBindWearDataService : TypeReference<WearDataService>()
