/*
 * Runnable that holds only a DeviceDataFragment and, when run, passes it to the static
 * _lambda$null$33 method of that class.
 */
package com.zalravex.blueairandroid.ui.fragment;

final class DeviceDataFragment$$Lambda$75 implements Runnable {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$75(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    /**
     * Builds a new wrapper each time, bound to the given fragment.
     */
    public static Runnable lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$75(deviceDataFragment);
    }

    @Override
    public void run() {
        DeviceDataFragment._lambda$null$33(this.fragment);
    }
}
