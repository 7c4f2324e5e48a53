/*
 * Adapts a DeviceSummaryPresenter into an RxJava Action1 that hands each
 * DeviceSensorDataRequestedBus.Value, with the captured presenter, to the static
 * _lambda$registerCallbacks$25 method.
 */
package com.zalravex.blueairandroid.ui.presenter;

final class DeviceSummaryPresenter$$Lambda$26 implements rx.functions.Action1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$26(DeviceSummaryPresenter presenter) {
        this.arg$1 = presenter;
    }

    @java.lang.Override
    public void call(java.lang.Object value) {
        // A null value passes the cast to the static method; an object of another type throws
        // ClassCastException before it is reached.
        com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter._lambda$registerCallbacks$25(this.arg$1, (com.zalravex.blueairandroid.event_busses.DeviceSensorDataRequestedBus.Value) value);
    }

    public static rx.functions.Action1 lambdaFactory$(DeviceSummaryPresenter presenter) {
        return new com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter$$Lambda$26(presenter);
    }
}
