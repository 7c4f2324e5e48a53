/*
 * Captures the UserService type for Kodein lookups, keeping its type argument despite erasure.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package com.zalravex.blueairandroid

import com.zalravex.blueairandroid.services.UserService
import com.github.salomonbrys.kodein.TypeReference

class UserServiceRef19 : TypeReference<UserService>()
