/*
 * Runs a passive login through the AuthService resolved from Kodein. Any Throwable is caught and
 * logged, so a failed login never propagates to the caller.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.AuthService
import com.zalravex.blueairandroid.utilities.Log
import com.github.salomonbrys.kodein.TypeReference

object AsyncStartupPassiveLogin : () -> Unit {
    override fun invoke() {
        try {
            Zalravex.kodein.kodein.Instance(object : TypeReference<AuthService>() {}, null).passiveLoginUser()
        } catch (t: Throwable) {
            Log.e(Zalravex.LOG_TAG, "passiveLoginUser failed", t)
        }
    }
}
