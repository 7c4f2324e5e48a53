/*
 * Declares how the User client is read, re-authenticated, stored and rebuilt.
 */
package com.zalravex.blueairandroid.services

import com.quarorix.liblabclient.User

interface ZalravexApiUserService {
    val user: User?
    fun reAuthUser(): Boolean
    fun setAuthedUser(authedUser: User)
    fun forceRecreateUser(): User
}
