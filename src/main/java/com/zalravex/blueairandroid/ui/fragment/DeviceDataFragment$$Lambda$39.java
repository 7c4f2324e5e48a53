/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$onResume$40.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$39 implements Action1 {
    /**
     * Holds no state, so one instance is shared and lambdaFactory$ always returns it.
     */
    private static final DeviceDataFragment$$Lambda$39 instance = new DeviceDataFragment$$Lambda$39();

    private DeviceDataFragment$$Lambda$39() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$onResume$40((Throwable) obj);
    }
}
