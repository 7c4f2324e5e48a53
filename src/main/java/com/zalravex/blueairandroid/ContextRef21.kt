/*
 * Captures the Android Context type as a Kodein type reference for runtime lookup.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.Context
import com.github.salomonbrys.kodein.TypeReference

class ContextRef21 : TypeReference<Context>()
