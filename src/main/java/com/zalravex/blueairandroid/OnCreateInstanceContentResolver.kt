/*
 * Subclass capturing Android's ContentResolver as a runtime generic type for Kodein lookup.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import android.content.ContentResolver
import com.github.salomonbrys.kodein.TypeReference

class OnCreateInstanceContentResolver : TypeReference<ContentResolver>()
