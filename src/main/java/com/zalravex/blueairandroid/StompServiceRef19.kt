/*
 * Captures the StompService type for Kodein lookups, keeping its type argument despite erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.StompService
import com.github.salomonbrys.kodein.TypeReference

class StompServiceRef19 : TypeReference<StompService>()
