/*
 * Handles a fetched manifest by logging it and applying its settings to the config service. When
 * its config is null, the backup manifest is applied instead.
 */
package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.models.AppManifest
import com.zalravex.blueairandroid.utilities.Log
import rx.functions.Action1

object AsyncStartupManifestSuccess : Action1<AppManifest> {
    override fun call(appManifest: AppManifest) {
        Log.d(Zalravex.LOG_TAG, "fetchAppManifest success, appManifest = $appManifest")
        val appConfService = Zalravex.kodein.kodein.Instance(AsyncStartupInstanceAppConfigService(), null)
        if (appManifest.config != null) {
            appConfService.setConfigSettings(appManifest)
        } else {
            appConfService.setBackUpManifest()
        }
        // Analytics starts after either branch, so it reads analyticsPlatforms from whichever
        // settings were just applied.
        Zalravex.kodein.kodein.Instance(AsyncStartupInstanceAnalyticsService(), null)
                .initialize(appConfService.analyticsPlatforms)
    }
}
