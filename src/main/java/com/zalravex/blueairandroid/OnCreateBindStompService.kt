/*
 * Subclass capturing StompService as a runtime generic type for Kodein use.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.StompService
import com.github.salomonbrys.kodein.TypeReference

class OnCreateBindStompService : TypeReference<StompService>()
