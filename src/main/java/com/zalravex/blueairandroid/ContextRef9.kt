/*
 * Kodein type reference for Context, holding the type argument available at runtime.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.Context
import com.github.salomonbrys.kodein.TypeReference

class ContextRef9 : TypeReference<Context>()
