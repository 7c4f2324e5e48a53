/*
 * Captures the ScreensaverService type for Kodein lookups, keeping its type argument despite
 * erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ScreensaverService
import com.github.salomonbrys.kodein.TypeReference

class ScreensaverServiceRef9 : TypeReference<ScreensaverService>()
