/*
 * Rx error callback that logs a failed removeObserver under MapBoxActivity's tag, using the same
 * message as RemoveObserverFailed.
 */
package com.zalravex.blueairandroid.ui.activity

import com.zalravex.blueairandroid.utilities.Log

import rx.functions.Action1

internal object RemoveObserverFailedAgain : Action1<Throwable> {
    override fun call(t: Throwable)
    {
        Log.e(MapBoxActivity.LOG_TAG, "removeObserver failed", t)
    }
}
