/*
 * Callable that returns the result of DeviceDataFragment._lambda$onResume$38 for the fragment
 * captured by lambdaFactory$.
 */
package com.zalravex.blueairandroid.ui.fragment;

import java.util.concurrent.Callable;

final class DeviceDataFragment$$Lambda$37 implements Callable {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$37(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Callable lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$37(deviceDataFragment);
    }

    @Override
    public Object call() throws Exception {
        // Any exception from the fragment method propagates to the caller, as the throws Exception
        // clause allows.
        return DeviceDataFragment._lambda$onResume$38(this.fragment);
    }
}
