/*
 * Consumes each DeviceLinkedBus.Response by passing it, with the captured presenter, to a static
 * DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import com.zalravex.blueairandroid.event_busses.DeviceLinkedBus;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$41 implements Action1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$41(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    /**
     * A new instance is built per call because each one holds its own presenter reference.
     */
    public static Action1 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$41(deviceSummaryPresenter);
    }

    public void call(Object obj) {
        // Throws ClassCastException if the emitted value is not a DeviceLinkedBus.Response.
        DeviceSummaryPresenter._lambda$registerCallbacks$40(this.arg$1, (DeviceLinkedBus.Response) obj);
    }
}
