/*
 * Action1 that casts each value to BADeviceSensorData and passes it, with the fragment captured by
 * lambdaFactory$, to DeviceDataFragment._lambda$registerLifecycleEventSubs$29.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.models.BADeviceSensorData;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$29 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$29(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$29(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        // The result is discarded; a non-null value of another type throws ClassCastException
        // before the call.
        DeviceDataFragment._lambda$registerLifecycleEventSubs$29(this.fragment, (BADeviceSensorData) obj);
    }
}
