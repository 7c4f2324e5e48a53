/*
 * Captures the LocationService type for Kodein lookups, keeping its type argument despite erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.LocationService
import com.github.salomonbrys.kodein.TypeReference

class LocationServiceRef7 : TypeReference<LocationService>()
