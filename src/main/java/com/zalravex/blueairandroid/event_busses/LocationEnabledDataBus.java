/*
 * Broadcasts the location-enabled flag from a sender to subscribers through a single lazily
 * created instance; values pass straight through a PublishSubject, so nothing is replayed to
 * listeners who subscribe afterwards.
 */
package com.zalravex.blueairandroid.event_busses;

import com.zalravex.blueairandroid.utilities.Log;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Broadcasts whether location services are enabled.
 */

public class LocationEnabledDataBus {

    private static final String LOG_TAG = LocationEnabledDataBus.class.getSimpleName();

    private PublishSubject<Boolean> subject = PublishSubject.create();
    private static LocationEnabledDataBus instance = null;

    public static LocationEnabledDataBus getInstance() {
        if (instance == null) {
            instance = new LocationEnabledDataBus();
        }

        return instance;
    }

    public void sendLocationEnabled(Boolean isLocationEnabled) {
        subject.onNext(isLocationEnabled);
    }

    /**
     * Logs a debug line on each call, then returns the subject as a read-only Observable.
     */
    public Observable<Boolean> listen() {
        Log.d(LOG_TAG, "GETS HERE AAAARRRGGHHH");
        return subject.asObservable();
    }
}
