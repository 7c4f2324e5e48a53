/*
 * Error callback that forwards each Throwable to a static DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$54 implements Action1 {
    /**
     * Having no captured state, it is kept as a single shared instance returned by the factory.
     */
    private static final DeviceSummaryPresenter$$Lambda$54 instance = new DeviceSummaryPresenter$$Lambda$54();

    private DeviceSummaryPresenter$$Lambda$54() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    public void call(Object obj) {
        DeviceSummaryPresenter._lambda$attemptUpdateFromLastCareData$53((Throwable) obj);
    }
}
