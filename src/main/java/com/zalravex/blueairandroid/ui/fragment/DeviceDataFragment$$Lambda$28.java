/*
 * Func1 that casts each value to BADeviceSensorData and returns whatever
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$28 yields for it and the captured
 * fragment.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.models.BADeviceSensorData;

import rx.functions.Func1;

final class DeviceDataFragment$$Lambda$28 implements Func1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$28(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Func1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$28(deviceDataFragment);
    }

    @Override
    public Object call(Object obj) {
        // Unlike the Action1 adapters, this one hands the fragment method's result back to the
        // caller, without changing it.
        return DeviceDataFragment._lambda$registerLifecycleEventSubs$28(this.fragment, (BADeviceSensorData) obj);
    }
}
