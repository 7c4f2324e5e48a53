/*
 * Captures the Android Application type as a Kodein type reference for runtime lookup.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.app.Application
import com.github.salomonbrys.kodein.TypeReference

class ApplicationRef7 : TypeReference<Application>()
