/*
 * Kodein type reference for LocationService, keeping the type argument readable at runtime.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.LocationService
import com.github.salomonbrys.kodein.TypeReference

class LocationServiceRef9 : TypeReference<LocationService>()
