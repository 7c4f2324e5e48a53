/*
 * Rx error callback that logs a failed editModeObserver, with its throwable, under
 * MapBoxActivity's tag.
 */
package com.zalravex.blueairandroid.ui.activity

import com.zalravex.blueairandroid.utilities.Log

import rx.functions.Action1

internal object EditModeObserverFailed : Action1<Throwable> {
    override fun call(t: Throwable)
    {
        Log.e(MapBoxActivity.LOG_TAG, "editModeObserver failed", t)
    }
}
