/*
 * Action1 that casts each value to DeviceLinkedBus.Response and calls
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$22 with the fragment captured by
 * lambdaFactory$.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.event_busses.DeviceLinkedBus;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$22 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$22(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$22(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        // A non-null value that is not a DeviceLinkedBus.Response throws ClassCastException here,
        // before the fragment method runs.
        DeviceDataFragment._lambda$registerLifecycleEventSubs$22(this.fragment, (DeviceLinkedBus.Response) obj);
    }
}
