/*
 * Subclass capturing Boolean as a runtime generic type for Kodein use.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.github.salomonbrys.kodein.TypeReference

class OnCreateMultitonBoolean : TypeReference<Boolean>()
