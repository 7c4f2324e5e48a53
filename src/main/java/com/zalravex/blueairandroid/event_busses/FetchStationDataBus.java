/*
 * Process-wide channel that carries station ids whose data should be fetched, with the single
 * instance created lazily in getInstance.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

public class FetchStationDataBus {

    private static FetchStationDataBus instance;
    private PublishSubject<String> subject = PublishSubject.create();

    public static FetchStationDataBus getInstance() {
        if (instance == null) {
            instance = new FetchStationDataBus();
        }
        return instance;
    }

    public void request(String stationId) {
        // The id is emitted unchanged, with no null or empty check.
        subject.onNext(stationId);
    }

    public Observable<String> getRequestsAsync() {
        // The subject itself is returned, typed only as an Observable.
        return subject;
    }
}
