/*
 * Subclass that carries the Android Resources type argument into Kodein lookups despite erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.res.Resources
import com.github.salomonbrys.kodein.TypeReference

class ResourcesRef7 : TypeReference<Resources>()
