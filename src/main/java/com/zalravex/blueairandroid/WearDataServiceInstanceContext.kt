/*
 * Carries the Context type for WearDataServiceBinding's Kodein lookup despite erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.Context
import com.github.salomonbrys.kodein.TypeReference

class WearDataServiceInstanceContext : TypeReference<Context>()
