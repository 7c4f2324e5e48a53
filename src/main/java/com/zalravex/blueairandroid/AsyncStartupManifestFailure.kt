/*
 * Handles a failed manifest fetch by applying the backup manifest to the config service. It then
 * starts analytics with the platforms that service reports, and logs the error.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.utilities.Log
import rx.functions.Action1

object AsyncStartupManifestFailure : Action1<Throwable> {
    override fun call(t: Throwable) {
        val appConfService = Zalravex.kodein.kodein.Instance(AsyncStartupFailureInstanceAppConfigService(), null)
        appConfService.setBackUpManifest()
        Zalravex.kodein.kodein.Instance(AsyncStartupFailureInstanceAnalyticsService(), null)
                .initialize(appConfService.analyticsPlatforms)
        Log.e(Zalravex.LOG_TAG, "fetchAppManifest failed", t)
    }
}
