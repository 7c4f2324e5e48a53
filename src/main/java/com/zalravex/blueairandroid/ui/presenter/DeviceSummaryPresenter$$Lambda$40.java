/*
 * Turns each DeviceLinkedBus.Response into the value returned by a static DeviceSummaryPresenter
 * function, which receives the captured presenter too, so a stream can transform or test bus
 * events.
 */
package com.zalravex.blueairandroid.ui.presenter;

import com.zalravex.blueairandroid.event_busses.DeviceLinkedBus;

import rx.functions.Func1;

final class DeviceSummaryPresenter$$Lambda$40 implements Func1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$40(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    public static Func1 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$40(deviceSummaryPresenter);
    }

    public Object call(Object obj) {
        // The result comes back untyped; the operator this Func1 is given to decides how it is
        // used, and a non-Response input fails the cast.
        return DeviceSummaryPresenter._lambda$registerCallbacks$39(this.arg$1, (DeviceLinkedBus.Response) obj);
    }
}
