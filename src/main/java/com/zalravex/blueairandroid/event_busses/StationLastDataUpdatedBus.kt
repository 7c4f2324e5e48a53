/*
 * Relays each BAServiceStationData update, tagged with its station id, through a PublishSubject;
 * nothing is cached, so late subscribers miss earlier updates.
 */
package com.zalravex.blueairandroid.event_busses

import com.zalravex.blueairandroid.models.BAServiceStationData
import rx.Observable
import rx.subjects.PublishSubject

object StationLastDataUpdatedBus {
    data class Value(
        val stationId: String,
        val data: BAServiceStationData
    )

    private val subject: PublishSubject<Value> by lazy {
        PublishSubject.create<Value>()
    }

    /**
     * Every call emits, with no filtering of repeated values.
     */
    fun onNext(stationId: String, data: BAServiceStationData){
        subject.onNext(Value(stationId, data))
    }

    fun getDataStream(): Observable<Value> {
        return subject.asObservable()
    }
}
