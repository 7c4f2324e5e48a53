/*
 * Holds one StompMessenger per instance and makes every create, connect, disconnect, replace and
 * publish step run under a single lock. initialise builds a messenger from the given user plus the
 * stored user ID and auth token, then connects it. The safe* methods check presence and connection
 * state before touching the messenger and return whether they acted. Nested calls, such as
 * isNonNullAndConnected calling isNonNull inside its own synchronized block, work because the lock
 * is reentrant.
 */
package com.zalravex.blueairandroid.services

import com.zalravex.blueairandroid.helpers.PreferenceHelper
import com.zalravex.blueairandroid.utilities.Log
import com.quarorix.liblabclient.User
import com.quarorix.liblabclient.async.StompMessenger
import com.quarorix.liblabclient.type.PatateModeConfig

class ThreadSafeStompClient {
  companion object {
    val LOG_TAG: String by lazy { ThreadSafeStompClient::class.java.simpleName }
    /**
     * Lives in the companion object, so one lock is shared by all instances even though each
     * instance has its own messenger.
     */
    val syncLock = Object()
  }

  fun getMessenger(): StompMessenger? {
    synchronized(syncLock) {
      return _stompMessenger
    }
  }

  private var _stompMessenger: StompMessenger? = null

  /**
   * Replacing the messenger first disconnects the current one if it is connected. A failure there
   * is swallowed so the new value is still stored, and passing the same value does nothing.
   */
  private fun setMessenger(value: StompMessenger?) {
    Log.d(LOG_TAG, "setStompMessenger")
    synchronized(syncLock) {
      if (value != _stompMessenger) {
        try {
          safeDisconnect()
        } catch (exc: Exception) {
          // ignored
        }
        _stompMessenger = value
      }
    }
  }

  fun initialise(user: User): Boolean {
    Log.d(LOG_TAG, "initialise, isNonNullAndConnected = ${isNonNullAndConnected()}")
    synchronized(syncLock) {
      // An existing but disconnected messenger is replaced with a fresh one, not reconnected.
      if (!isNonNullAndConnected()) {
        setMessenger(StompMessenger(user, PreferenceHelper.getUserID(), PreferenceHelper.getJwtAuthToken()))
        try {
          safeConnect()
        } catch (exc: Exception) {
          Log.e(LOG_TAG, "initialise: Failed to initialise STOMP client.", exc)
          // After a failed connect the new messenger is cleared, so isNonNull reports false
          // afterwards.
          safeDisconnectAndRemove()
          return false
        }
      }
    }
    return true
  }

  fun isNonNull(): Boolean {
    synchronized(syncLock) {
      return _stompMessenger != null
    }
  }

  private fun isConnected(): Boolean {
    synchronized(syncLock) {
      try {
        // A null messenger gives null, which becomes false. A NullPointerException from inside the
        // messenger is also read as not connected.
        val isConnected = _stompMessenger?.isConnected
        return isConnected ?: false
      } catch (exc: NullPointerException) {
        return false
      }
    }
  }

  fun isNonNullAndConnected(): Boolean {
    synchronized(syncLock) {
      return isNonNull() && isConnected()
    }
  }

  fun isNonNullAndNotConnected(): Boolean {
    synchronized(syncLock) {
      return isNonNull() && !isConnected()
    }
  }

  @Throws(Exception::class)
  fun safeConnect(): Boolean {
    Log.d(LOG_TAG, "safeConnect")
    synchronized(syncLock) {
      // False means either no messenger or already connected, not a failure. Errors from connect
      // propagate to the caller.
      if (isNonNullAndNotConnected()) {
        Log.d(LOG_TAG, "safeConnect: _stompMessenger.connect()")
        _stompMessenger!!.connect()
        return true
      } else {
        Log.d(LOG_TAG, "safeConnect: wasConnected")
        return false
      }
    }
  }

  @Throws(Exception::class)
  fun safeDisconnect(): Boolean {
    Log.d(LOG_TAG, "safeDisconnect")
    synchronized(syncLock) {
      if (isNonNullAndConnected()) {
        Log.d(LOG_TAG, "safeDisconnect: disconnect")
        _stompMessenger!!.disconnect()
        return true
      } else {
        Log.d(LOG_TAG, "safeDisconnect: was disconnected")
        return false
      }
    }
  }

  @Throws(Exception::class)
  fun safeDisconnectAndRemove() {
    Log.d(LOG_TAG, "safeDisconnectAndRemove")
    synchronized(syncLock) {
      // By the time setMessenger(null) runs, the messenger is already disconnected, so its own
      // disconnect attempt does nothing.
      safeDisconnect()
      Log.d(LOG_TAG, "safeDisconnectAndRemove: setMessenger(null)")
      setMessenger(null)
    }
  }

  fun safePublishStartPatateMode(uuid: String, pmConfig: PatateModeConfig): Boolean
  {
    Log.d(LOG_TAG, "safePublishStartPatateMode: uuid = $uuid, isNonNullAndConnected = ${isNonNullAndConnected()}")
    synchronized(syncLock) {
      // The state is checked again under the lock, because the value logged above was read before
      // locking and may differ.
      if(isNonNullAndConnected()) {
        _stompMessenger!!.publishStartPatateMode(uuid, pmConfig)
        return true
      }
      else
      {
        Log.d(LOG_TAG, "safePublishStartPatateMode: NOT connected")
        return false
      }
    }
  }

  fun safePing(uuid: String): Boolean
  {
    Log.d(LOG_TAG, "safePing: uuid = $uuid, isNonNullAndConnected = ${isNonNullAndConnected()}")
    synchronized(syncLock) {
      // When not connected, nothing is sent and the ping is dropped, not retried.
      if(isNonNullAndConnected()) {
        _stompMessenger!!.ping(uuid)
        return true
      } else {
        return false
      }
    }
  }
}
