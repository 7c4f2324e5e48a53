/*
 * Announces the UUID of a newly added user device to listeners through one shared instance; the
 * PublishSubject delivers each UUID only to subscribers already listening.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

@SuppressWarnings("WeakerAccess")
public class UserDeviceAddedBus {
    private PublishSubject<String> subject = PublishSubject.create();
    private static UserDeviceAddedBus instance = null;

    public static UserDeviceAddedBus getInstance() {
        if (instance == null) {
            instance = new UserDeviceAddedBus();
        }

        return instance;
    }

    public void trigger(String deviceUuid) { subject.onNext(deviceUuid); }

    public Observable<String> listen() { return subject.asObservable(); }
}
