package com.zalravex.blueairandroid.utilities

import android.os.Looper

import java.util.concurrent.TimeUnit

object AsyncUtils {


    const val DEFAULT_TIMEOUT = 60L
    @JvmField
    val DEFAULT_TIMEOUT_UNIT = TimeUnit.SECONDS

    /**
     * @return `true` if it's currently running on the main thread.
     */
    fun isOnMainThread(): Boolean {
        val mainLooper = Looper.getMainLooper()
        // myLooper() is null on threads without a Looper, so those report false.
        val currentLooper = Looper.myLooper()
        return currentLooper == mainLooper
    }

}
