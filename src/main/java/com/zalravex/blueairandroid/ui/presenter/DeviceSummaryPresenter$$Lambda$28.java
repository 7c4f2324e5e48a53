/*
 * Adapts a DeviceSummaryPresenter into an RxJava Func1 that passes each BADeviceSensorData, with
 * the captured presenter, to the static _lambda$registerCallbacks$27 and returns its result.
 */
package com.zalravex.blueairandroid.ui.presenter;

final class DeviceSummaryPresenter$$Lambda$28 implements rx.functions.Func1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$28(DeviceSummaryPresenter presenter) {
        this.arg$1 = presenter;
    }

    @java.lang.Override
    public java.lang.Object call(java.lang.Object value) {
        // The static method's return value becomes this Func1's output unchanged; a value that is
        // not a BADeviceSensorData throws ClassCastException here.
        return com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter._lambda$registerCallbacks$27(this.arg$1, (com.zalravex.blueairandroid.models.BADeviceSensorData) value);
    }

    public static rx.functions.Func1 lambdaFactory$(DeviceSummaryPresenter presenter) {
        return new com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter$$Lambda$28(presenter);
    }
}
