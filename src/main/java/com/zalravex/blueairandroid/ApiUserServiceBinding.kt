/*
 * Kodein binding function that resolves a ZalravexApiService from the container by the
 * ApiUserServiceInstanceZalravexApiService type reference and a null tag.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiService
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

internal object ApiUserServiceBinding : (NoArgBindingKodein) -> ZalravexApiService {
    override fun invoke(receiver: NoArgBindingKodein): ZalravexApiService =
        receiver.kodein.kodein.Instance(ApiUserServiceInstanceZalravexApiService(), null)
}
