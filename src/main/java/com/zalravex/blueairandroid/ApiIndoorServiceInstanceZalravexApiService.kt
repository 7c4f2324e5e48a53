/*
 * Keeps the ZalravexApiService type argument at runtime so ApiIndoorServiceBinding's Kodein lookup
 * can find its instance.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.ZalravexApiService
import com.github.salomonbrys.kodein.TypeReference

class ApiIndoorServiceInstanceZalravexApiService : TypeReference<ZalravexApiService>()
