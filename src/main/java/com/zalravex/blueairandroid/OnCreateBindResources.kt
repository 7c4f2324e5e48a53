/*
 * Subclass capturing Android's Resources as a runtime generic type for Kodein.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.res.Resources
import com.github.salomonbrys.kodein.TypeReference

class OnCreateBindResources : TypeReference<Resources>()
