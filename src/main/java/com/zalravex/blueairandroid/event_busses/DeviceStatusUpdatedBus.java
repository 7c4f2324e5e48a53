/*
 * Process-wide event channel that broadcasts a device's status string, keyed by uuid. The single
 * instance is created on the first getInstance call. Calls with a missing uuid or an empty status
 * are dropped, and the stream returned to listeners drops events under backpressure.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceStatusUpdatedBus {

    private static DeviceStatusUpdatedBus instance;
    private PublishSubject<Response> subject = PublishSubject.create();

    public static DeviceStatusUpdatedBus getInstance() {
        if (instance == null) {
            instance = new DeviceStatusUpdatedBus();
        }
        return instance;
    }

    public void onNext(String uuid, String status) {

        // Both strings must be non-null and non-empty before a Response is emitted.
        if (uuid == null || uuid.isEmpty() || status == null || status.isEmpty()) {
            return;
        }

        subject.onNext(new Response(uuid, status));
    }

    public Observable<Response> getAsync() {
        // A slow subscriber loses status updates rather than buffering them.
        return subject.asObservable().onBackpressureDrop();
    }

    public static class Response {
        public final String status;
        public final String uuid;

        public Response(String uuid,
                        String status) {

            this.status = status;
            this.uuid = uuid;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "status='" + status + '\'' +
                    ", uuid='" + uuid + '\'' +
                    '}';
        }
    }
}
