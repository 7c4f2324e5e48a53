/*
 * Captures the PushService type for Kodein lookups, keeping its type argument despite erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.PushService
import com.github.salomonbrys.kodein.TypeReference

class PushServiceRef19 : TypeReference<PushService>()
