/*
 * Process-wide event channel that broadcasts changes to a device's auto-mode setting, keyed by
 * device uuid. The single instance is created on the first getInstance call. A string setting is
 * converted to a boolean through DeviceUtils, while the boolean overload sends its value as is.
 * Subscribers get only the events emitted after they subscribe.
 */
package com.zalravex.blueairandroid.event_busses;

import com.zalravex.blueairandroid.device.DeviceUtils;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceAutoModeUpdatedBus {

    private static DeviceAutoModeUpdatedBus instance;
    /**
     * A PublishSubject keeps no history, so a listener that subscribes late misses earlier
     * updates.
     */
    private PublishSubject<Response> subject = PublishSubject.create();

    public static DeviceAutoModeUpdatedBus getInstance() {
        if (instance == null) {
            instance = new DeviceAutoModeUpdatedBus();
        }
        return instance;
    }

    public void onNext(String uuid, String autoMode) {
        // Calls with a missing uuid or an empty setting are dropped silently rather than emitted.
        if (uuid == null || uuid.isEmpty() || autoMode == null || autoMode.isEmpty()) {
            return;
        }

        subject.onNext(new Response(uuid, DeviceUtils.INSTANCE.getIsAutoModeSettingOn(autoMode)));
    }

    public void onNext(String uuid, boolean autoMode) {
        // Only the uuid is checked here, because a boolean setting cannot be missing.
        if (uuid == null || uuid.isEmpty()) {
            return;
        }

        subject.onNext(new Response(uuid, autoMode));
    }

    public Observable<Response> getAsync() {
        // asObservable hides the subject, so listeners can receive events but cannot emit them.
        return subject.asObservable();
    }

    public static class Response {
        public final boolean autoMode;
        public final String uuid;

        public Response(String uuid,
                        boolean autoMode) {

            this.autoMode = autoMode;
            this.uuid = uuid;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "autoMode=" + autoMode +
                    ", uuid='" + uuid + '\'' +
                    '}';
        }
    }
}
