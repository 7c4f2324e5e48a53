/*
 * Error callback that forwards each Throwable to a static DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$6 implements Action1 {
    /**
     * No fields are captured, so this one shared instance is returned by every factory call.
     */
    private static final DeviceSummaryPresenter$$Lambda$6 instance = new DeviceSummaryPresenter$$Lambda$6();

    private DeviceSummaryPresenter$$Lambda$6() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    public void call(Object obj) {
        DeviceSummaryPresenter._lambda$startDataUpdating$5((Throwable) obj);
    }
}
