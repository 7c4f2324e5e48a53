/*
 * Captures the AnalyticsService type for Kodein lookups, keeping its type argument despite
 * erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.AnalyticsService
import com.github.salomonbrys.kodein.TypeReference

class AnalyticsServiceRef19 : TypeReference<AnalyticsService>()
