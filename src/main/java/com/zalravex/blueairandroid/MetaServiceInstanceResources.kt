/*
 * Carries the Android Resources type for MetaServiceBinding's Kodein lookup despite erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.res.Resources
import com.github.salomonbrys.kodein.TypeReference

class MetaServiceInstanceResources : TypeReference<Resources>()
