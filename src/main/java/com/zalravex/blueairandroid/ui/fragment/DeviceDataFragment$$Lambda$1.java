/*
 * Wraps a DeviceDataFragment in a Runnable, so that running it calls
 * DeviceDataFragment._lambda$new$0 with that fragment. Each lambdaFactory$ call builds a new
 * wrapper.
 */
package com.zalravex.blueairandroid.ui.fragment;

final class DeviceDataFragment$$Lambda$1 implements Runnable {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$1(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Runnable lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$1(deviceDataFragment);
    }

    @Override
    public void run() {
        DeviceDataFragment._lambda$new$0(this.fragment);
    }
}
