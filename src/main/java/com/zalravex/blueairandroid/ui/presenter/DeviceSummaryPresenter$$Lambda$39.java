/*
 * Error callback that forwards each Throwable to a static DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$39 implements Action1 {
    /**
     * It captures no state, so this single shared instance serves every caller.
     */
    private static final DeviceSummaryPresenter$$Lambda$39 instance = new DeviceSummaryPresenter$$Lambda$39();

    private DeviceSummaryPresenter$$Lambda$39() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    public void call(Object obj) {
        DeviceSummaryPresenter._lambda$registerCallbacks$38((Throwable) obj);
    }
}
