/*
 * Builds API clients for users, owners, outdoor data and devices, and configures each one before
 * returning it. Every factory creates its client with the library's Build method, then runs
 * initApiClient. That step reads the backend choice from PreferenceHelper, may switch the user API
 * domain for production, optionally applies the stored JWT, and sets the matching API key and
 * environment. Resources are fetched lazily from the Kodein container on first use, so the
 * container must be ready before any factory runs. checkUserUnauthorised turns an
 * UnauthorizedException into a logout trigger.
 */
package com.zalravex.blueairandroid.utilities

import android.content.res.Resources
import com.zalravex.blueairandroid.Zalravex
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.event_busses.LogoutUserBus
import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.services.ZalravexApiService
import com.quarorix.client.zalravex.ZalravexDevice
import com.quarorix.liblabclient.ApiClient
import com.quarorix.liblabclient.Outdoor
import com.quarorix.liblabclient.Owner
import com.quarorix.liblabclient.User
import com.quarorix.liblabclient.core.ServiceResolver
import com.quarorix.liblabclient.domain.AuthData
import com.quarorix.liblabclient.exception.UnauthorizedException
import com.quarorix.liblabclient.exception.core.ExceptionLab
import com.github.salomonbrys.kodein.instance
import kotlin.jvm.JvmStatic

@Suppress("unused")
object ZalravexApiUtils {
  private val LOG_TAG by lazy { ZalravexApiUtils::class.java.simpleName }
  private val resources: Resources by lazy { 
    Zalravex.kodein.instance<Resources>()
  }

  /**
   * Picks the UAT or production key resource and reads its text from resources.
   */
  private fun getApiKey(isUatBackend: Boolean): String {
    Log.d(LOG_TAG, "getApiKey: isUatBackend = $isUatBackend")
    val resApiKey = if (isUatBackend)
      R.string.quarorix_api_uat
    else
      R.string.quarorix_api_production
    return resources.getString(resApiKey)
  }

  @Suppress("NAME_SHADOWING")
  fun isApiClientValid(client: ApiClient?, jwt: String?): Boolean {
    return client != null
        && (jwt?.let { jwt == client.jwt } ?: true)

  }

  @Suppress("NAME_SHADOWING")
  private fun initApiClient(client: ApiClient, logName: String, setJwt: Boolean = true) {
    val isUatBackend = PreferenceHelper.isUatBackend(resources)
    if (!isUatBackend) {
      val userApiDoman = PreferenceHelper.getUserApiDomain()
      Log.d(ZalravexApiService.LOG_TAG, "initApiClient: prefs.userApiDoman = $userApiDoman, " +
          "USER_API_DOMAIN = ${ApiClient.USER_API_DOMAIN}")
      // The domain is set on ApiClient itself, not on client, and only when the stored value is
      // non-null and differs; on UAT it is left alone.
      if (userApiDoman != null && userApiDoman != ApiClient.USER_API_DOMAIN)
        ApiClient.setUserApiDomain(userApiDoman)
    }

    // The stored token is applied only when isNonEmpty accepts it; callers passing false rely on
    // their AuthData or on no token.
    if (setJwt) {
      val jwtAuth: String = PreferenceHelper.getJwtAuthToken()
      if (StringUtils.isNonEmpty(jwtAuth)) {
        client.SetJwt(jwtAuth)
        Log.d(ZalravexApiService.LOG_TAG, "$logName JWT AUTH set")
      }
    }

    // The key and the environment both follow the one isUatBackend value read above, so they
    // always match each other.
    client.setApiKey(getApiKey(isUatBackend))
    client.SetEnvironment(if (isUatBackend)
      ServiceResolver.Environment.UAT
    else
      ServiceResolver.Environment.PROD)
  }

  /**
   * Gets both its credentials and any stored JWT.
   */
  @JvmStatic fun createZalravexUser(username: String, password: String): User {
    Log.d(LOG_TAG, "createZalravexUser: username = $username")
    val user = User.Build(username, AuthData(username, password))
    initApiClient(user, "User")
    return user
  }

  /**
   * Skips the stored JWT, so the client has only a username.
   */
  @JvmStatic fun createZalravexUser(username: String): User {
    val user = User.Build(username)
    initApiClient(user, "User", setJwt = false)
    return user
  }

  /**
   * Build already receives jwt, and initApiClient then also calls SetJwt with the stored token
   * whenever that token is non-empty.
   */
  fun createZalravexOwner(username: String, jwt: String): Owner {
    val owner = Owner.Build(username, jwt)
    initApiClient(owner, "Owner")
    return owner
  }

  /**
   * Same JWT handling as the owner factory, with the explicit jwt given first and the stored token
   * applied after.
   */
  fun createZalravexOutdoor(username: String, jwt: String): Outdoor {
    val outdoorClient = Outdoor.Build(username, jwt)
    initApiClient(outdoorClient, "Outdoor")
    return outdoorClient
  }

  /**
   * Uses fixed demo credentials instead of the signed-in user's, so no stored JWT is applied.
   */
  fun createZalravexOutdoorDummy(): Outdoor {
    val email = "demo-feed@mail.example"
    val password = "<OUTDOOR_ACCOUNT_PASSWORD>"
    val outdoorClient = Outdoor.Build(email, AuthData(email, password))
    initApiClient(outdoorClient, "Outdoor", setJwt = false)
    return outdoorClient
  }

  /**
   * Same JWT handling as the owner factory.
   */
  fun createZalravexDevice(deviceID: String, jwt: String): ZalravexDevice {
    val device = ZalravexDevice.Build(deviceID, jwt)
    initApiClient(device, "Device")
    return device
  }

  /**
   * Only UnauthorizedException triggers logout; any other ExceptionLab is ignored here.
   */
  fun checkUserUnauthorised(e: ExceptionLab) {
    if (e is UnauthorizedException) {
      LogoutUserBus.trigger()
    }
  }

}
