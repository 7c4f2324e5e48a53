/*
 * Broadcasts the outcome of a user station list request: either success with a flag for whether
 * the list changed, or failure.
 */
package com.zalravex.blueairandroid.event_busses

import rx.Observable
import rx.subjects.PublishSubject

object UserStationListRequestedBus {
    data class Value(
        val success : Boolean,
        val changed : Boolean,
    ) {
        companion object {
            fun success(changed: Boolean) : Value {
                return Value(true, changed)
            }

            /**
             * A failure always reports changed as false.
             */
            fun fail() : Value {
                return Value(false, false)
            }
        }
    }

    private val subject: PublishSubject<Value> by lazy {
        PublishSubject.create<Value>()
    }

    fun listen(): Observable<Value> {
        return subject.asObservable()
    }

    /**
     * Builds the Value directly, with the same result as Value.success(changed).
     */
    fun success(changed: Boolean){
         subject.onNext(Value(true, changed))
    }

    fun fail(){
        subject.onNext(Value.fail())
    }
}
