/*
 * Subclass capturing Android's Context as a runtime generic type for Kodein.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.Context
import com.github.salomonbrys.kodein.TypeReference

class OnCreateInstanceContext : TypeReference<Context>()
