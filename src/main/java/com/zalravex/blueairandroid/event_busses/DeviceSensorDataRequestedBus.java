/*
 * Process-wide event channel that reports, per device uuid, whether a sensor-data request
 * succeeded and for which DataAggregation. The single instance is created on the first getInstance
 * call. trigger emits each Value as given with no checks, and listeners receive only values sent
 * after they subscribe.
 */
package com.zalravex.blueairandroid.event_busses;

import com.zalravex.blueairandroid.data.CommonData;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceSensorDataRequestedBus {

    private static DeviceSensorDataRequestedBus instance;
    private PublishSubject<Value> subject = PublishSubject.create();

    public static DeviceSensorDataRequestedBus getInstance() {
        if (instance == null) {
            instance = new DeviceSensorDataRequestedBus();
        }

        return instance;
    }

    public void trigger(Value value) {
        subject.onNext(value);
    }

    public Observable<Value> listen() {
        return subject.asObservable();
    }

    public static class Value {
        public final String deviceUUID;
        public final boolean success;
        /**
         * This field tells listeners which aggregation the request used, so they can match a
         * result to the request they care about.
         */
        public final CommonData.DataAggregation dataAggregation;

        @Override
        public String toString() {
            return "Value{" +
                    "deviceUUID='" + deviceUUID + '\'' +
                    ", success=" + success +
                    ", dataAggregation=" + dataAggregation +
                    '}';
        }

        public Value(String deviceUUID, boolean success, CommonData.DataAggregation dataAggregation) {
            this.deviceUUID = deviceUUID;
            this.success = success;
            this.dataAggregation = dataAggregation;
        }
    }
}
