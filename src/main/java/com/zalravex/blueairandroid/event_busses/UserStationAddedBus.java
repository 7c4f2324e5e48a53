/*
 * Passes the id of a station the user has added to every current listener through one lazily
 * created shared instance; later subscribers do not receive earlier ids.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

@SuppressWarnings("WeakerAccess")
public class UserStationAddedBus {
    private PublishSubject<String> subject = PublishSubject.create();
    private static UserStationAddedBus instance = null;

    public static UserStationAddedBus getInstance() {
        if (instance == null) {
            instance = new UserStationAddedBus();
        }

        return instance;
    }

    public void trigger(String stationId) { subject.onNext(stationId); }

    public Observable<String> listen() { return subject.asObservable(); }
}
