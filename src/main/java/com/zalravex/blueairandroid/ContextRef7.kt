/*
 * Subclass that carries the Android Context type argument into Kodein lookups despite erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.Context
import com.github.salomonbrys.kodein.TypeReference

class ContextRef7 : TypeReference<Context>()
