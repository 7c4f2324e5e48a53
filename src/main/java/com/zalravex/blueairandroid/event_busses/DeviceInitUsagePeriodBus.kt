/*
 * Process-wide RxJava bus that passes a device UUID with its initial usage period to current
 * subscribers; PublishSubject keeps no history, so subscribers see only events emitted after they
 * subscribe.
 */
package com.zalravex.blueairandroid.event_busses

import com.zalravex.blueairandroid.utilities.StringUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import rx.Observable
import rx.subjects.PublishSubject

object DeviceInitUsagePeriodBus {
    private val subject: PublishSubject<Response> by lazy {
        PublishSubject.create<Response>()
    }

    fun onNext(deviceUUID: String, initUsagePeriod: String){
        // Events where either string fails isNonEmpty are dropped without any error.
        if(StringUtils.isNonEmpty(deviceUUID) && StringUtils.isNonEmpty(initUsagePeriod)) {
            subject.onNext(Response(deviceUUID, initUsagePeriod))
        }
    }

    @JvmStatic
    fun getAsync(): Observable<Response> {
        return subject.asObservable()
    }

    class Response(
        @JvmField val deviceUUID: String,
        @JvmField val initUsagePeriod : String,
    )
}
