/*
 * Broadcasts a logout signal with no payload; each trigger emits a null Void, delivered only to
 * subscribers already listening.
 */
package com.zalravex.blueairandroid.event_busses

import kotlin.jvm.JvmStatic
import rx.Observable
import rx.subjects.PublishSubject

object LogoutUserBus {
    private val subject: PublishSubject<Void> by lazy {
        PublishSubject.create<Void>()
    }

    fun trigger() {
        subject.onNext(null)
    }

    @JvmStatic
    val observable: Observable<Void>
        get() = subject.asObservable()
}
