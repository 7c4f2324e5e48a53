/*
 * Captures the Android Resources type as a Kodein type reference for runtime lookup.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.res.Resources
import com.github.salomonbrys.kodein.TypeReference

class ResourcesRef21 : TypeReference<Resources>()
