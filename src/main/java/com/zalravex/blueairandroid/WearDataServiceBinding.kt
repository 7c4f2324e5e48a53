/*
 * Kodein binding that constructs a WearDataService per call from the Context resolved by the
 * WearDataServiceInstanceContext type reference.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.WearDataService
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

internal object WearDataServiceBinding : (NoArgBindingKodein) -> WearDataService {
    override fun invoke(receiver: NoArgBindingKodein): WearDataService =
        WearDataService(receiver.kodein.Instance(WearDataServiceInstanceContext(), null))
}
