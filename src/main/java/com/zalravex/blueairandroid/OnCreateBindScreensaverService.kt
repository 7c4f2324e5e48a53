/*
 * Subclass capturing ScreensaverService as a runtime generic type for use with Kodein.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ScreensaverService
import com.github.salomonbrys.kodein.TypeReference

class OnCreateBindScreensaverService : TypeReference<ScreensaverService>()
