/*
 * Receives each String value and passes it, with the captured presenter, to a static
 * DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$47 implements Action1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$47(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    /**
     * A fresh instance per call, since each one carries its own presenter reference.
     */
    public static Action1 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$47(deviceSummaryPresenter);
    }

    public void call(Object obj) {
        // Throws ClassCastException if the emitted value is not a String.
        DeviceSummaryPresenter._lambda$attemptUpdateFromLastConnectionStatus$46(this.arg$1, (String) obj);
    }
}
