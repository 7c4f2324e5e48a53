/*
 * Process-wide event channel that announces which pollutant a device's gauge should show, keyed by
 * uuid. The single instance is created lazily in getInstance. An update is emitted only when
 * StringUtils reports both strings as non-empty.
 */
package com.zalravex.blueairandroid.event_busses;

import com.zalravex.blueairandroid.utilities.StringUtils;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceGaugePrefUpdateBus {

    private static DeviceGaugePrefUpdateBus instance;
    private PublishSubject<Response> subject = PublishSubject.create();

    public static DeviceGaugePrefUpdateBus getInstance() {
        if (instance == null) {
            instance = new DeviceGaugePrefUpdateBus();
        }
        return instance;
    }

    public void onNext(String uuid, String pollutantKey) {
        // The key passed in is stored unchanged in the Response field named pollutant.
        if (StringUtils.INSTANCE.isNonEmpty(uuid) && StringUtils.INSTANCE.isNonEmpty(pollutantKey)) {
            subject.onNext(new Response(uuid, pollutantKey));
        }
    }

    public Observable<Response> getAsync() {
        // Late subscribers miss earlier preference changes, because the subject does not replay.
        return subject.asObservable();
    }

    public static class Response {
        public final String uuid;
        public final String pollutant;

        public Response(String uuid, String pollutant) {
            this.uuid = uuid;
            this.pollutant = pollutant;
        }
    }
}
