/*
 * Action1 that casts each value to DeviceSensorDataRequestedBus.Value and passes it, with the
 * fragment captured by lambdaFactory$, to
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$36.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.event_busses.DeviceSensorDataRequestedBus;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$35 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$35(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$35(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        // A non-null value of any other type throws ClassCastException here, and the fragment
        // method is never called.
        DeviceDataFragment._lambda$registerLifecycleEventSubs$36(this.fragment, (DeviceSensorDataRequestedBus.Value) obj);
    }
}
