/*
 * Adapts an RxJava Action1 so that each DeviceAutoModeUpdatedBus.Response it receives goes,
 * together with the captured presenter, to a static handler on DeviceSummaryPresenter.
 */
package com.zalravex.blueairandroid.ui.presenter;

import com.zalravex.blueairandroid.event_busses.DeviceAutoModeUpdatedBus;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$38 implements Action1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$38(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    public static Action1 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$38(deviceSummaryPresenter);
    }

    public void call(Object obj) {
        // The unchecked cast throws ClassCastException if a value of any other type is emitted to
        // this callback.
        DeviceSummaryPresenter._lambda$registerCallbacks$37(this.arg$1, (DeviceAutoModeUpdatedBus.Response) obj);
    }
}
