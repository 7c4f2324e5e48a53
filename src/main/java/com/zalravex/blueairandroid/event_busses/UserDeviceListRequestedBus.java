/*
 * Reports the outcome of a device list request to listeners through one shared instance, as a
 * Value holding success and whether the devices changed.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

public class UserDeviceListRequestedBus {
    private PublishSubject<Value> subject = PublishSubject.create();
    private static UserDeviceListRequestedBus instance = null;

    public static class Value {
        public final boolean success;
        public final boolean changed;

        /**
         * These factories are the only way to build a Value; fail() always sets changed to false,
         * so changed is true only when success is true.
         */
        static Value success(boolean changed) { return new Value(true, changed); }

        static Value fail() { return new Value(false, false); }

        private Value(boolean success, boolean changed) {
            this.success = success;
            this.changed = changed;
        }
    }

    public static UserDeviceListRequestedBus getInstance() {
        if (instance == null) {
            instance = new UserDeviceListRequestedBus();
        }

        return instance;
    }

    public void success(boolean devicesChanged) { subject.onNext(Value.success(devicesChanged)); }

    public void fail() { subject.onNext(Value.fail()); }

    public Observable<Value> listen() { return subject.asObservable(); }
}
