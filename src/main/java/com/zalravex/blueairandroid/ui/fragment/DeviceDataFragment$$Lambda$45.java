/*
 * Action1 bound to one DeviceDataFragment; each emitted value is cast to
 * DeviceDataFragment.LinkeableDevicesWrapper and passed with that fragment to
 * _lambda$onLoadFinished$47.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$45 implements Action1 {
    private final DeviceDataFragment arg$1;

    private DeviceDataFragment$$Lambda$45(DeviceDataFragment deviceDataFragment) {
        this.arg$1 = deviceDataFragment;
    }

    /**
     * A new object is built on every call because each one carries its own fragment reference.
     */
    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$45(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$onLoadFinished$47(this.arg$1, (DeviceDataFragment.LinkeableDevicesWrapper) obj);
    }
}
