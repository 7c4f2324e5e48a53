/*
 * Process-wide event channel that broadcasts a device's filter usage as an unparsed string, keyed
 * by device uuid. The single instance is created on the first getInstance call. An update is
 * emitted only when StringUtils reports both the uuid and the usage value as non-empty.
 * Subscribers receive events as they happen, with no replay.
 */
package com.zalravex.blueairandroid.event_busses;

import com.zalravex.blueairandroid.utilities.StringUtils;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceFilterUsageUpdateBus {

    private static DeviceFilterUsageUpdateBus instance;
    private PublishSubject<Response> subject = PublishSubject.create();

    public static DeviceFilterUsageUpdateBus getInstance() {
        if (instance == null) {
            instance = new DeviceFilterUsageUpdateBus();
        }
        return instance;
    }

    public void onNext(String deviceUUID, String deviceFilterUsage) {
        // If either check fails, the call returns without emitting anything.
        if (StringUtils.INSTANCE.isNonEmpty(deviceUUID) && StringUtils.INSTANCE.isNonEmpty(deviceFilterUsage)) {
            subject.onNext(new Response(deviceUUID, deviceFilterUsage));
        }
    }

    public Observable<Response> getAsync() {
        return subject.asObservable();
    }

    public static class Response {

        public final String deviceUUID;
        public final String deviceFilterUsage;

        /**
         * The constructor's uuid argument is stored in deviceUUID, so listeners must read that
         * field name.
         */
        public Response(String uuid, String deviceFilterUsage) {
            deviceUUID = uuid;
            this.deviceFilterUsage = deviceFilterUsage;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "deviceUUID='" + deviceUUID + '\'' +
                    ", deviceFilterUsage='" + deviceFilterUsage + '\'' +
                    '}';
        }
    }
}
