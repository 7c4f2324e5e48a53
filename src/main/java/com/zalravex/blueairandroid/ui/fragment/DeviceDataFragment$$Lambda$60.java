/*
 * Stateless Action0 that forwards each call() to DeviceDataFragment._lambda$updateFan$65, passing
 * no arguments.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action0;

final class DeviceDataFragment$$Lambda$60 implements Action0 {
    /**
     * No state is captured, so this one shared instance serves every caller.
     */
    private static final DeviceDataFragment$$Lambda$60 instance = new DeviceDataFragment$$Lambda$60();

    private DeviceDataFragment$$Lambda$60() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call() {
        DeviceDataFragment._lambda$updateFan$65();
    }
}
