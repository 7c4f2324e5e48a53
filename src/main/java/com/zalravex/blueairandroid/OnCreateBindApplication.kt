/*
 * Subclass capturing Android's Application as a runtime generic type for Kodein.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.app.Application
import com.github.salomonbrys.kodein.TypeReference

class OnCreateBindApplication : TypeReference<Application>()
