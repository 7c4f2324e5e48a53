/*
 * Drives a self-rescheduling loop on a Handler. Each run emits on the status notifier when the
 * accumulated time is a multiple of ten seconds, and on the data notifier at multiples of fifteen
 * seconds. It then advances the time and reposts itself after the gap to the nearest upcoming
 * multiple. stop() sets a flag and removes pending callbacks.
 */
package com.zalravex.blueairandroid.ui.timer

import android.os.Handler
import com.zalravex.blueairandroid.utilities.Log
import rx.subjects.PublishSubject

class IndoorTimer constructor(val handler: Handler, val statusRequestNotifier: PublishSubject<Void>,
                              val dataRequestNotifier: PublishSubject<Void>) : Runnable {

    companion object {
        private val LOG_TAG by lazy { IndoorTimer::class.java.simpleName}
        const val STATUS_DELAY : Long = 10 * 1000L
        const val DATA_DELAY : Long = 15 * 1000L
        private val DELAYS by lazy {
            listOf(STATUS_DELAY, DATA_DELAY)
        }
    }

    /**
     * @param testIterationTime initial iterationTime in ms. Used in tests.
     */
    constructor(handler: Handler, statusRequestNotifier: PublishSubject<Void>, dataRequestNotifier: PublishSubject<Void>,
                testIterationTime: Long) : this(handler, statusRequestNotifier, dataRequestNotifier) {
        this.iterationTime = testIterationTime
    }

    internal var iterationTime = 0L
        private set
    var stopped = false
        private set

    fun stop() {
        stopped = true
        handler.removeCallbacks(this)
    }

    override fun run () {
        Log.v(LOG_TAG, "loop start; iterationTime = " + iterationTime)

        if(doRequestState()) {
            Log.v(LOG_TAG, "requestState")
            statusRequestNotifier.onNext(null)
        }

        if(doRequestData()) {
            Log.v(LOG_TAG, "requestData")
            dataRequestNotifier.onNext(null)
        }

        val delayPeriod = getNextDelay()
        Log.v(LOG_TAG, "delayPeriod = " + delayPeriod)

        // Time advances only after both checks, so requests fire for the moment just reached;
        // stopped is read afterwards, so a stop() during notification prevents reposting.
        incState(delayPeriod)
        if (!stopped) {
            handler.postDelayed(this, delayPeriod)
        }

        Log.v(LOG_TAG, "loop end; iterationTime = " + iterationTime)
    }

    /**
     * Increase iterationTime to value of last period to next delay of timer.
     */
    internal fun incState(lastPeriod: Long) {
        // Near overflow, the stored value becomes the true sum minus Long.MAX_VALUE instead of
        // adding, which keeps it positive.
        if (Long.MAX_VALUE - lastPeriod < iterationTime) {
            iterationTime -= Long.MAX_VALUE - lastPeriod
        } else {
            iterationTime += lastPeriod
        }
    }

    internal fun doRequestState() : Boolean {
        return iterationTime % STATUS_DELAY == 0L
    }

    internal fun doRequestData() : Boolean {
        return iterationTime % DATA_DELAY == 0L
    }

    /**
     * Returns the gap to the nearest upcoming multiple of either delay; e.g. at 15000 ms status
     * needs 5000 and data 15000, so 5000 is chosen, landing on 20000.
     */
    internal fun getNextDelay() : Long {
        return DELAYS.map {
            val res = iterationTime % it
            it - res
        }.min()!!
    }
}
