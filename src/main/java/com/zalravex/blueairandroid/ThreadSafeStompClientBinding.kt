/*
 * Kodein binding that returns a freshly built ThreadSafeStompClient per call, without reading
 * anything from its receiver.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ThreadSafeStompClient
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

internal object ThreadSafeStompClientBinding : (NoArgBindingKodein) -> ThreadSafeStompClient {
    override fun invoke(receiver: NoArgBindingKodein): ThreadSafeStompClient = ThreadSafeStompClient()
}
