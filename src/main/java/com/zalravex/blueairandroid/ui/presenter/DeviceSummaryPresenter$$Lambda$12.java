/*
 * Wraps DeviceSummaryPresenter._lambda$startDataUpdating$11 as a stateless RxJava Action1 taking a
 * Throwable, and lambdaFactory$ hands out one shared instance.
 */
package com.zalravex.blueairandroid.ui.presenter;

final class DeviceSummaryPresenter$$Lambda$12 implements rx.functions.Action1 {
    private DeviceSummaryPresenter$$Lambda$12() {
    }

    @java.lang.Override
    public void call(java.lang.Object value) {
        com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter._lambda$startDataUpdating$11((java.lang.Throwable) value);
    }

    public static rx.functions.Action1 lambdaFactory$() {
        return instance;
    }
    /**
     * Built during class initialization, which finishes before lambdaFactory$ can run, so each
     * call returns this same non-null object.
     */
    private static final com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter$$Lambda$12 instance = new DeviceSummaryPresenter$$Lambda$12();
}
