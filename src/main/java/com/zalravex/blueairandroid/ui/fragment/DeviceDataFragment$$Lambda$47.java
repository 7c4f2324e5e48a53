/*
 * Runnable holding a DeviceDataFragment reference; run() calls
 * DeviceDataFragment._lambda$onLoadFinished$49 with that fragment and nothing else.
 */
package com.zalravex.blueairandroid.ui.fragment;

final class DeviceDataFragment$$Lambda$47 implements Runnable {
    private final DeviceDataFragment arg$1;

    private DeviceDataFragment$$Lambda$47(DeviceDataFragment deviceDataFragment) {
        this.arg$1 = deviceDataFragment;
    }

    /**
     * Every call yields a fresh instance tied to the given fragment, so separate fragments never
     * share a Runnable.
     */
    public static Runnable lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$47(deviceDataFragment);
    }

    @Override
    public void run() {
        DeviceDataFragment._lambda$onLoadFinished$49(this.arg$1);
    }
}
