/*
 * Process-wide event channel that reports, per device uuid, whether a settings-data request
 * succeeded. The single instance is created lazily in getInstance. trigger emits the Value
 * unchanged, and subscribers see only the values sent after they subscribe.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceSettingsDataRequestedBus {

    private static DeviceSettingsDataRequestedBus instance;
    private PublishSubject<Value> subject = PublishSubject.create();

    public static DeviceSettingsDataRequestedBus getInstance() {
        if (instance == null) {
            instance = new DeviceSettingsDataRequestedBus();
        }

        return instance;
    }

    public void trigger(Value value) {
        // No validation is done, so a null Value or a null uuid reaches every listener.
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
