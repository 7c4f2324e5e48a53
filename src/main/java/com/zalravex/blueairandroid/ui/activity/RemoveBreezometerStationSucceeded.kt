/*
 * Rx completion callback that logs, under MapBoxActivity's tag, that a favourite station was
 * removed from the active user.
 */
package com.zalravex.blueairandroid.ui.activity

import com.zalravex.blueairandroid.utilities.Log

import rx.functions.Action0

internal object RemoveBreezometerStationSucceeded : Action0 {
    override fun call()
    {
        Log.d(MapBoxActivity.LOG_TAG, "removeFavouriteStationFromActiveUserAsync success")
    }
}
