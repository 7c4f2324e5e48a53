/*
 * Stateless Action0 that forwards each call() to DeviceDataFragment._lambda$updateLinkedDevice$69,
 * passing no arguments.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action0;

final class DeviceDataFragment$$Lambda$64 implements Action0 {
    /**
     * No state is captured, so this one shared instance serves every caller.
     */
    private static final DeviceDataFragment$$Lambda$64 instance = new DeviceDataFragment$$Lambda$64();

    private DeviceDataFragment$$Lambda$64() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call() {
        DeviceDataFragment._lambda$updateLinkedDevice$69();
    }
}
