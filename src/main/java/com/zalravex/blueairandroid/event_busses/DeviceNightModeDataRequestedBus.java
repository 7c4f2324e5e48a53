/*
 * Process-wide event channel that reports, per device uuid, whether a night-mode data request
 * succeeded. The single instance is created lazily in getInstance. trigger emits the given Value
 * without checks, and listeners see only the values sent after they subscribe.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceNightModeDataRequestedBus {

    private static DeviceNightModeDataRequestedBus instance;
    private PublishSubject<Value> subject = PublishSubject.create();

    public static DeviceNightModeDataRequestedBus getInstance() {
        if (instance == null) {
            instance = new DeviceNightModeDataRequestedBus();
        }

        return instance;
    }

    public void trigger(Value value) {
        // A null Value or a null deviceUUID inside it is passed through as is.
        subject.onNext(value);
    }

    public Observable<Value> listen() {
        return subject.asObservable();
    }

    public static class Value {
        public final String deviceUUID;
        public final boolean success;

        @Override
        public String toString() {
            return "Value{" +
                    "deviceUUID='" + deviceUUID + '\'' +
                    ", success=" + success +
                    '}';
        }

        public Value(String deviceUUID, boolean success) {
            this.deviceUUID = deviceUUID;
            this.success = success;
        }
    }
}
