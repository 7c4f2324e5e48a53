/*
 * Process-wide event channel that broadcasts a device's fan speed as an int, keyed by uuid. The
 * single instance is created lazily in getInstance. A string speed is emitted only if it is a
 * plain digit string, while the int overload emits any value for a non-empty uuid.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceFanSpeedUpdatedBus {

    private static DeviceFanSpeedUpdatedBus instance;
    private PublishSubject<Response> subject = PublishSubject.create();

    public static DeviceFanSpeedUpdatedBus getInstance() {
        if (instance == null) {
            instance = new DeviceFanSpeedUpdatedBus();
        }
        return instance;
    }

    public void onNext(String uuid, String fanSpeed) {

        // The pattern admits only unsigned digits, so "3" passes and "-1", "2.5" and "" are
        // dropped; a digit string beyond the int range, such as "99999999999", makes
        // Integer.valueOf throw.
        if (uuid == null || uuid.isEmpty() || fanSpeed == null || !fanSpeed.matches("\\d+")) {
            return;
        }

        subject.onNext(new Response(uuid, Integer.valueOf(fanSpeed)));
    }

    public void onNext(String uuid, int fanSpeed) {

        // The int overload skips the digit check, so negative speeds pass through.
        if (uuid == null || uuid.isEmpty()) {
            return;
        }

        subject.onNext(new Response(uuid, fanSpeed));
    }

    public Observable<Response> getAsync() {
        // Listeners get a read-only view and see only events sent after they subscribe.
        return subject.asObservable();
    }

    public static class Response {
        public final String uuid;
        public final int fanSpeed;

        public Response(String uuid,
                        int fanSpeed) {

            this.uuid = uuid;
            this.fanSpeed = fanSpeed;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "fanSpeed=" + fanSpeed +
                    ", uuid='" + uuid + '\'' +
                    '}';
        }
    }
}
