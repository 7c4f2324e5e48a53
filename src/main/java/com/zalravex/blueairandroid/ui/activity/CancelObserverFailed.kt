/*
 * Rx error callback that logs a failed cancelObserver, with its throwable, under MapBoxActivity's
 * tag.
 */
package com.zalravex.blueairandroid.ui.activity

import com.zalravex.blueairandroid.utilities.Log

import rx.functions.Action1

internal object CancelObserverFailed : Action1<Throwable> {
    override fun call(t: Throwable)
    {
        Log.e(MapBoxActivity.LOG_TAG, "cancelObserver failed", t)
    }
}
