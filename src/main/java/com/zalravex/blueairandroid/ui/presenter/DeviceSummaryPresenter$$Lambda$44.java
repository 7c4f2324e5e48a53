/*
 * Receives each BADeviceSensorData value and passes it, with the captured presenter, to a static
 * DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import com.zalravex.blueairandroid.models.BADeviceSensorData;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$44 implements Action1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$44(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    /**
     * Each factory call builds a fresh instance bound to the given presenter.
     */
    public static Action1 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$44(deviceSummaryPresenter);
    }

    public void call(Object obj) {
        // A ClassCastException results if a value that is not BADeviceSensorData reaches this
        // callback.
        DeviceSummaryPresenter._lambda$attemptUpdateFromLastSensorData$43(this.arg$1, (BADeviceSensorData) obj);
    }
}
