/*
 * Error callback that forwards each Throwable to a static DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$56 implements Action1 {
    /**
     * It holds no fields, so one shared instance is reused for every subscription.
     */
    private static final DeviceSummaryPresenter$$Lambda$56 instance = new DeviceSummaryPresenter$$Lambda$56();

    private DeviceSummaryPresenter$$Lambda$56() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    public void call(Object obj) {
        DeviceSummaryPresenter._lambda$fetchFanSpeedsAsync$55((Throwable) obj);
    }
}
