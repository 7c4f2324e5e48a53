/*
 * Error callback that forwards each Throwable to a static DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$4 implements Action1 {
    /**
     * It captures no state, so this one shared instance is returned every time.
     */
    private static final DeviceSummaryPresenter$$Lambda$4 instance = new DeviceSummaryPresenter$$Lambda$4();

    private DeviceSummaryPresenter$$Lambda$4() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    public void call(Object obj) {
        DeviceSummaryPresenter._lambda$startDataUpdating$3((Throwable) obj);
    }
}
