/*
 * Process-wide event channel that forwards updated BADevice objects, with the single instance
 * created on the first getInstance call.
 */
package com.zalravex.blueairandroid.event_busses;

import com.zalravex.blueairandroid.models.BADevice;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceInfoUpdatedBus {

    private static DeviceInfoUpdatedBus instance;
    private PublishSubject<BADevice> subject = PublishSubject.create();

    public static DeviceInfoUpdatedBus getInstance() {
        if (instance == null) {
            instance = new DeviceInfoUpdatedBus();
        }

        return instance;
    }

    public void onNext(BADevice dev) {
        // The device is forwarded unchanged, with no null or content checks.
        subject.onNext(dev);
    }

    public Observable<BADevice> listen() {
        return subject.asObservable();
    }
}
