/*
 * Passes the id of a station the user removed to current listeners through one shared instance,
 * created on the first getInstance call; nothing is replayed to later subscribers.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

public class UserStationRemovedBus {
    private PublishSubject<String> subject = PublishSubject.create();
    private static UserStationRemovedBus instance = null;

    public static UserStationRemovedBus getInstance() {
        if (instance == null) {
            instance = new UserStationRemovedBus();
        }

        return instance;
    }

    public void trigger(String stationId) { subject.onNext(stationId); }

    public Observable<String> listen() { return subject.asObservable(); }
}
