/*
 * Error callback that forwards each Throwable to a static DeviceSummaryPresenter handler.
 */
package com.zalravex.blueairandroid.ui.presenter;

import rx.functions.Action1;

final class DeviceSummaryPresenter$$Lambda$48 implements Action1 {
    /**
     * No fields are captured, so this one shared instance is returned by every factory call.
     */
    private static final DeviceSummaryPresenter$$Lambda$48 instance = new DeviceSummaryPresenter$$Lambda$48();

    private DeviceSummaryPresenter$$Lambda$48() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    public void call(Object obj) {
        DeviceSummaryPresenter._lambda$attemptUpdateFromLastConnectionStatus$47((Throwable) obj);
    }
}
