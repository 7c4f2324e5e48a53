/*
 * Wraps the no-argument DeviceSummaryPresenter._lambda$startDataUpdating$10 as a stateless RxJava
 * Action0, and lambdaFactory$ hands out one shared instance.
 */
package com.zalravex.blueairandroid.ui.presenter;

final class DeviceSummaryPresenter$$Lambda$11 implements rx.functions.Action0 {
    private DeviceSummaryPresenter$$Lambda$11() {
    }

    @java.lang.Override
    public void call() {
        com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter._lambda$startDataUpdating$10();
    }

    public static rx.functions.Action0 lambdaFactory$() {
        return instance;
    }
    /**
     * Built during class initialization, before lambdaFactory$ can run, so each call gets this
     * same object.
     */
    private static final com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter$$Lambda$11 instance = new DeviceSummaryPresenter$$Lambda$11();
}
