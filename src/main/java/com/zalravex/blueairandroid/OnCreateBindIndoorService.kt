/*
 * Subclass capturing IndoorService as a runtime generic type for Kodein use.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.IndoorService
import com.github.salomonbrys.kodein.TypeReference

class OnCreateBindIndoorService : TypeReference<IndoorService>()
