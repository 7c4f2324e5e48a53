/*
 * Captures BreezometerService as a Kodein TypeReference token, so lookups keep the full generic
 * type.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid.ui.activity

import com.zalravex.blueairandroid.services.BreezometerService
import com.github.salomonbrys.kodein.TypeReference

internal class MapBoxActivityBreezometerServiceTypeReference : TypeReference<BreezometerService>() {}
