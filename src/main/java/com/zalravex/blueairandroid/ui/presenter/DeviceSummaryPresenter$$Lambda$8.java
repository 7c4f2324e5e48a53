/*
 * Error callback that, unlike the stateless ones, passes each Throwable together with the captured
 * presenter to a static DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$8 implements Action1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$8(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    /**
     * A new instance is built per call because it holds a presenter reference.
     */
    public static Action1 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$8(deviceSummaryPresenter);
    }

    public void call(Object obj) {
        // The cast throws ClassCastException if anything other than a Throwable is delivered.
        DeviceSummaryPresenter._lambda$startDataUpdating$7(this.arg$1, (Throwable) obj);
    }
}
