/*
 * Adapts a DeviceSummaryPresenter into an RxJava Action1 that forwards each emitted value, with
 * the captured presenter, to the static _lambda$startDataUpdating$0 method.
 */
package com.zalravex.blueairandroid.ui.presenter;

final class DeviceSummaryPresenter$$Lambda$1 implements rx.functions.Action1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$1(DeviceSummaryPresenter presenter) {
        this.arg$1 = presenter;
    }

    @java.lang.Override
    public void call(java.lang.Object value) {
        // The cast to Void lets a null emission through, while an object of any other type throws
        // ClassCastException here.
        com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter._lambda$startDataUpdating$0(this.arg$1, (java.lang.Void) value);
    }

    public static rx.functions.Action1 lambdaFactory$(DeviceSummaryPresenter presenter) {
        return new com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter$$Lambda$1(presenter);
    }
}
