/*
 * Captures the BroadcastService type for Kodein lookups, keeping its type argument despite
 * erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.BroadcastService
import com.github.salomonbrys.kodein.TypeReference

class BroadcastServiceRef19 : TypeReference<BroadcastService>()
