/*
 * No-argument callback that runs a static DeviceSummaryPresenter action with the captured
 * presenter and Context.
 */
package com.zalravex.blueairandroid.ui.presenter;

import android.content.Context;

import rx.functions.Action0;

final class DeviceSummaryPresenter$$Lambda$55 implements Action0 {
    private final DeviceSummaryPresenter arg$1;
    /**
     * The Context is held for as long as this callback is referenced.
     */
    private final Context arg$2;

    private DeviceSummaryPresenter$$Lambda$55(DeviceSummaryPresenter deviceSummaryPresenter, Context context) {
        this.arg$1 = deviceSummaryPresenter;
        this.arg$2 = context;
    }

    /**
     * A new instance per call, because each one binds its own presenter and Context.
     */
    public static Action0 lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter, Context context) {
        return new DeviceSummaryPresenter$$Lambda$55(deviceSummaryPresenter, context);
    }

    /**
     * The action runs on whatever thread invokes call(), and receives no value from the stream.
     */
    public void call() {
        DeviceSummaryPresenter._lambda$fetchFanSpeedsAsync$54(this.arg$1, this.arg$2);
    }
}
