/*
 * Publishes events to subscribers while also holding the latest one with its send time, so code
 * that was not subscribed can still fetch it later. onNext sets the pending wrapper and emits it;
 * the get methods read it, and the AndClear variants or clear() drop it, all under the instance
 * lock.
 */
package com.zalravex.blueairandroid.event_busses;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Event bus that also keeps the last event pending until it is read and cleared.
 *
 * @param <T>
 */
public class ThrottleSafeEventBus<T> {
    private final PublishSubject<ThrottleSafeEventWrapper<T>> eventBus =
            PublishSubject.create();

    /**
     * Latest wrapper sent by onNext, or null before any event and after a clear; a new onNext
     * overwrites it.
     */
    private ThrottleSafeEventWrapper<T> eventWrapper;

    public ThrottleSafeEventBus() {
        super();
    }

    public static class ThrottleSafeEventWrapper<T> {
        public final T evt;
        public final long timeStamp;

        public ThrottleSafeEventWrapper(T evt) {
            this.evt = evt;
            // Stamped when the wrapper is built, which happens inside onNext, so it is the send
            // time in epoch milliseconds.
            this.timeStamp = System.currentTimeMillis();
        }
    }

    synchronized public void onNext(T evt) {
        eventWrapper = new ThrottleSafeEventWrapper<>(evt);
        eventBus.onNext(eventWrapper);
    }

    synchronized public ThrottleSafeEventWrapper<T> getPendingWrapper() {
        return eventWrapper;
    }

    synchronized public T getPending() {
        ThrottleSafeEventWrapper<T> wrapper = this.getPendingWrapper();
        return wrapper != null ? wrapper.evt : null;
    }

    synchronized public void clear() {
        eventWrapper = null;
    }

    /**
     * Reading and nulling happen under one lock, so two callers cannot both receive the same
     * pending event; the second gets null.
     */
    synchronized public ThrottleSafeEventWrapper<T> getPendingWrapperAndClear() {
        ThrottleSafeEventWrapper<T> response = eventWrapper;
        eventWrapper = null;
        return response;
    }

    synchronized public T getPendingAndClear() {
        ThrottleSafeEventWrapper<T> wrapper = this.getPendingWrapperAndClear();
        return wrapper != null ? wrapper.evt : null;
    }

    /*
        To analyse event timestamp.
     */
    public Observable<ThrottleSafeEventWrapper<T>> observeWrapper() {
        return eventBus.asObservable();
    }

    /*
        To analyse event.
     */
    public Observable<T> observe() {
        return observeWrapper().map(new Func1<ThrottleSafeEventWrapper<T>, T>() {
            @Override
            public T call(ThrottleSafeEventWrapper<T> wrapper) {
                return wrapper.evt;
            }
        });
    }
}
