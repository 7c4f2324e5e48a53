/*
 * Defers a static DeviceSummaryPresenter computation, which takes only the captured presenter,
 * until call() runs.
 */
package com.zalravex.blueairandroid.ui.presenter;

import java.util.concurrent.Callable;

final class DeviceSummaryPresenter$$Lambda$46 implements Callable {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$46(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    public static Callable lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$46(deviceSummaryPresenter);
    }

    /**
     * The work runs on the thread that invokes call(), and an exception it raises propagates to
     * that caller unchanged.
     */
    public Object call() throws Exception {
        return DeviceSummaryPresenter._lambda$attemptUpdateFromLastConnectionStatus$45(this.arg$1);
    }
}
