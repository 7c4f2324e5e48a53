/*
 * Runtime type token for AnalyticsService, used by AsyncStartupManifestSuccess's Kodein Instance
 * lookup.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.AnalyticsService
import com.github.salomonbrys.kodein.TypeReference

class AsyncStartupInstanceAnalyticsService : TypeReference<AnalyticsService>()
