/*
 * Carries requests to show or hide a loading indicator from callers to listeners through one
 * shared instance; each request becomes an immutable Value pushed on a PublishSubject, so late
 * subscribers miss earlier requests.
 */
package com.zalravex.blueairandroid.event_busses;

import android.view.View;

import rx.Observable;
import rx.subjects.PublishSubject;

public class LoadingIndicatorBus {
    private PublishSubject<Value> subject = PublishSubject.create();
    private static LoadingIndicatorBus instance = null;

    public static class Value {
        public final boolean show;
        public final boolean animate;
        public final View parentView;

        @Override
        public String toString() {
            return "Value{" +
                    "show='" + show + '\'' +
                    ", animate=" + animate + "'" +
                    ", parentView=" + parentView +
                    '}';
        }

        /**
         * Hide request: show is false and no parent view is kept.
         */
        Value(boolean animate) {
            this.show = false;
            this.animate = animate;
            this.parentView = null;
        }

        /**
         * Show request: show is true and parent is the view passed to show().
         */
        Value(boolean animate, View parent) {
            this.show = true;
            this.animate = animate;
            this.parentView = parent;
        }
    }

    public static LoadingIndicatorBus getInstance() {
        if (instance == null) {
            instance = new LoadingIndicatorBus();
        }

        return instance;
    }

    public void show(View parent, boolean animate) {
        subject.onNext(new Value(animate, parent));
    }

    public void hide(boolean animate) {
        subject.onNext(new Value(animate));
    }

    /**
     * Listeners get Values only, without access to the subject.
     */
    public Observable<Value> listen() {
        return subject.asObservable();
    }
}
