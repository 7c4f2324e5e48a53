/*
 * Rx error callback that logs a failed removal of a favourite station from the active user, with
 * its throwable.
 */
package com.zalravex.blueairandroid.ui.activity

import com.zalravex.blueairandroid.utilities.Log

import rx.functions.Action1

internal object RemoveBreezometerStationFailed : Action1<Throwable> {
    override fun call(t: Throwable)
    {
        Log.e(MapBoxActivity.LOG_TAG, "removeFavouriteStationFromActiveUserAsync fail", t)
    }
}
