/*
 * No-argument callback that runs a static DeviceSummaryPresenter action.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action0;

final class DeviceSummaryPresenter$$Lambda$9 implements Action0 {
    /**
     * It captures nothing, so one shared instance is reused for every caller.
     */
    private static final DeviceSummaryPresenter$$Lambda$9 instance = new DeviceSummaryPresenter$$Lambda$9();

    private DeviceSummaryPresenter$$Lambda$9() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    public void call() {
        DeviceSummaryPresenter._lambda$startDataUpdating$8();
    }
}
