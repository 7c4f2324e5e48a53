@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.github.salomonbrys.kodein.TypeReference

/**
 * Subclass keeps Zalravex as a runtime generic type for Kodein lookup.
 */
class OnCreateInstanceZalravex : TypeReference<Zalravex>()
