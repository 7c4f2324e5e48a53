/*
 * Fetches the app manifest from MetaService and subscribes the success and failure handlers, which
 * configure settings and analytics.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.utilities.Log

object AsyncStartupServiceCalls : () -> Unit {
    override fun invoke() {
        Log.d(Zalravex.LOG_TAG, "asyncStartupServiceCalls")
        Zalravex.kodein.kodein.Instance(AsyncStartupInstanceMetaService(), null)
                .fetchAppManifest()
                .subscribe(AsyncStartupManifestSuccess, AsyncStartupManifestFailure)
    }
}
