/*
 * Relays integer layout resources from any sender to whoever listens, through one shared instance;
 * a PublishSubject delivers each value only to subscribers present when it is sent.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.subjects.PublishSubject;

@SuppressWarnings("WeakerAccess")
public class InfoDialogBus {
    private PublishSubject<Integer> subject = PublishSubject.create();
    private static InfoDialogBus instance = null;

    public static InfoDialogBus getInstance() {
        if (instance == null) {
            instance = new InfoDialogBus();
        }

        return instance;
    }

    public void onNext(int layoutRes) {
        subject.onNext(layoutRes);
    }

    public Observable<Integer> listen() {
        return subject.asObservable();
    }
}
