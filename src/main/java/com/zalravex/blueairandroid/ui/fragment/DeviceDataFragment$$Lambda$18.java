/*
 * Action1 that casts each value to BADeviceNightData and passes it, with the captured fragment, to
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$17.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.models.BADeviceNightData;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$18 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$18(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$18(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        // A non-null value of another type fails the cast with ClassCastException, and the
        // fragment method is never reached.
        DeviceDataFragment._lambda$registerLifecycleEventSubs$17(this.fragment, (BADeviceNightData) obj);
    }
}
