/*
 * No-argument callback that runs a static DeviceSummaryPresenter action with the captured
 * presenter.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action0;

final class DeviceSummaryPresenter$$Lambda$7 implements Action0 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$7(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    /**
     * A fresh instance per call, since each one carries its own presenter reference.
     */
    public static Action0 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$7(deviceSummaryPresenter);
    }

    public void call() {
        // Takes no stream value; only the presenter is passed on.
        DeviceSummaryPresenter._lambda$startDataUpdating$6(this.arg$1);
    }
}
