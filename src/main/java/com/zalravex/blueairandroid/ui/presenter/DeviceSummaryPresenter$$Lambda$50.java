/*
 * Receives each BADeviceSettingsData value and passes it, with the captured presenter, to a static
 * DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import com.zalravex.blueairandroid.models.BADeviceSettingsData;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$50 implements Action1 {
    private final DeviceSummaryPresenter arg$1;

    private DeviceSummaryPresenter$$Lambda$50(DeviceSummaryPresenter deviceSummaryPresenter) {
        this.arg$1 = deviceSummaryPresenter;
    }

    /**
     * Each factory call builds a fresh instance bound to the given presenter.
     */
    public static Action1 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter) {
        return new DeviceSummaryPresenter$$Lambda$50(deviceSummaryPresenter);
    }

    public void call(Object obj) {
        // A ClassCastException results if a value that is not BADeviceSettingsData reaches this
        // callback.
        DeviceSummaryPresenter._lambda$attemptUpdateFromLastFanData$49(this.arg$1, (BADeviceSettingsData) obj);
    }
}
