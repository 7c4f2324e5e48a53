/*
 * Announces the UUID of a removed user device to listeners through one shared instance; each
 * trigger call reaches only subscribers present at that moment, with nothing replayed.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

@SuppressWarnings("WeakerAccess")
public class UserDeviceRemovedBus {
    private PublishSubject<String> subject = PublishSubject.create();
    private static UserDeviceRemovedBus instance = null;

    public static UserDeviceRemovedBus getInstance() {
        if (instance == null) {
            instance = new UserDeviceRemovedBus();
        }

        return instance;
    }

    public void trigger(String deviceUuid) { subject.onNext(deviceUuid); }

    public Observable<String> listen() { return subject.asObservable(); }
}
