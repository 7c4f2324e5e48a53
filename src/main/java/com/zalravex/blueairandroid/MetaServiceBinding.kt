/*
 * Kodein binding that builds a new MetaService on each call, passing the Resources resolved
 * through MetaServiceInstanceResources.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.MetaService
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

internal object MetaServiceBinding : (NoArgBindingKodein) -> MetaService {
    override fun invoke(receiver: NoArgBindingKodein): MetaService =
        MetaService(receiver.kodein.Instance(MetaServiceInstanceResources(), null))
}
