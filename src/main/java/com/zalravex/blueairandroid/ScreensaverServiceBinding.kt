/*
 * Kodein binding that ignores its receiver and returns a newly constructed ScreensaverService on
 * every call.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ScreensaverService
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

internal object ScreensaverServiceBinding : (NoArgBindingKodein) -> ScreensaverService {
    override fun invoke(receiver: NoArgBindingKodein): ScreensaverService = ScreensaverService()
}
