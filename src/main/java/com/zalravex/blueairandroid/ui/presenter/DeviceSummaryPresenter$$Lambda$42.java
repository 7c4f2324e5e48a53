/*
 * Error callback that forwards each Throwable to a static DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$42 implements Action1 {
    /**
     * It holds no fields, so one shared instance is reused for every subscription.
     */
    private static final DeviceSummaryPresenter$$Lambda$42 instance = new DeviceSummaryPresenter$$Lambda$42();

    private DeviceSummaryPresenter$$Lambda$42() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    public void call(Object obj) {
        DeviceSummaryPresenter._lambda$registerCallbacks$41((Throwable) obj);
    }
}
