/*
 * Rx error callback that logs an error from the UserStationRemovedBus stream, with its throwable.
 */
package com.zalravex.blueairandroid.ui.activity

import com.zalravex.blueairandroid.utilities.Log

import rx.functions.Action1

internal object UserStationRemovedBusFailed : Action1<Throwable> {
    override fun call(t: Throwable)
    {
        Log.e(MapBoxActivity.LOG_TAG, "UserStationRemovedBus error", t)
    }
}
