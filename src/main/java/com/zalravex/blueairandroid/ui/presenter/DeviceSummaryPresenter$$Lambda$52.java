/*
 * Defers a static DeviceSummaryPresenter computation until call() runs, handing it the captured
 * presenter and Context.
 */
package com.zalravex.blueairandroid.ui.presenter;

import android.content.Context;

import java.util.concurrent.Callable;

final class DeviceSummaryPresenter$$Lambda$52 implements Callable {
    private final DeviceSummaryPresenter arg$1;
    /**
     * The Context stays referenced for as long as this Callable is.
     */
    private final Context arg$2;

    private DeviceSummaryPresenter$$Lambda$52(DeviceSummaryPresenter deviceSummaryPresenter, Context context) {
        this.arg$1 = deviceSummaryPresenter;
        this.arg$2 = context;
    }

    public static Callable lambdaFactory$(DeviceSummaryPresenter deviceSummaryPresenter, Context context) {
        return new DeviceSummaryPresenter$$Lambda$52(deviceSummaryPresenter, context);
    }

    /**
     * The work runs on whichever thread invokes call(), and any exception it raises propagates to
     * that caller because call() declares throws Exception.
     */
    public Object call() throws Exception {
        return DeviceSummaryPresenter._lambda$attemptUpdateFromLastCareData$51(this.arg$1, this.arg$2);
    }
}
