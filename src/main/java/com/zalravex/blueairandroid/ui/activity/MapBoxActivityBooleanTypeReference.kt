/*
 * Captures the generic type Boolean as a Kodein TypeReference token.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid.ui.activity

import com.github.salomonbrys.kodein.TypeReference

internal class MapBoxActivityBooleanTypeReference : TypeReference<Boolean>() {}
