/*
 * Process-wide event channel for a device's link state, where a null linked uuid means the device
 * was unlinked. The single instance is created lazily in getInstance, and onLink and onUnLink both
 * funnel into one private emitter.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceLinkedBus {

    private static DeviceLinkedBus instance;
    private PublishSubject<Response> subject = PublishSubject.create();

    public static DeviceLinkedBus getInstance() {
        if (instance == null) {
            instance = new DeviceLinkedBus();
        }

        return instance;
    }

    public void onLink(String uuid, String linkedUid) {
        // A null linkedUid here emits the same event as onUnLink.
        onNext(uuid, linkedUid);
    }

    public void onUnLink(String uuid) {
        onNext(uuid, null);
    }

    private void onNext(String uuid, String linkedUuid) {
        // Only a null uuid is rejected; an empty string is still emitted.
        if (uuid != null) {
            subject.onNext(new Response(uuid, linkedUuid));
        }
    }

    public Observable<Response> listen() {
        return subject.asObservable();
    }

    public static class Response {
        public final String uuid;
        public final String linkedUuid;

        public Response(String uuid, String linkedUuid) {
            this.uuid = uuid;
            this.linkedUuid = linkedUuid;
        }

        public boolean isLinked() {
            // Link state comes only from linkedUuid being non-null, so unlink events report false.
            return linkedUuid != null;
        }
    }

}
