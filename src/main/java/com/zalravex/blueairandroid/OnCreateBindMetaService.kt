/*
 * Subclass capturing MetaService as a runtime generic type for Kodein use.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.MetaService
import com.github.salomonbrys.kodein.TypeReference

class OnCreateBindMetaService : TypeReference<MetaService>()
