/*
 * Stateless Action0 that forwards each call() to DeviceDataFragment._lambda$updateChildLock$73,
 * passing no arguments.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action0;

final class DeviceDataFragment$$Lambda$68 implements Action0 {
    /**
     * No state is captured, so this one shared instance serves every caller.
     */
    private static final DeviceDataFragment$$Lambda$68 instance = new DeviceDataFragment$$Lambda$68();

    private DeviceDataFragment$$Lambda$68() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call() {
        DeviceDataFragment._lambda$updateChildLock$73();
    }
}
