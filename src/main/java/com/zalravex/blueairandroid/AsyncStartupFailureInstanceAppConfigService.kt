/*
 * Runtime type token for AppConfigService, used by AsyncStartupManifestFailure's Kodein Instance
 * lookup.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.AppConfigService
import com.github.salomonbrys.kodein.TypeReference

class AsyncStartupFailureInstanceAppConfigService : TypeReference<AppConfigService>()
