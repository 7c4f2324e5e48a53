/*
 * No-argument callback that runs a static DeviceSummaryPresenter action.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action0;

final class DeviceSummaryPresenter$$Lambda$5 implements Action0 {
    /**
     * It captures nothing, so one shared instance is reused for every caller.
     */
    private static final DeviceSummaryPresenter$$Lambda$5 instance = new DeviceSummaryPresenter$$Lambda$5();

    private DeviceSummaryPresenter$$Lambda$5() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    public void call() {
        DeviceSummaryPresenter._lambda$startDataUpdating$4();
    }
}
