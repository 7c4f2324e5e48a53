/*
 * Action1 that casts each value to DeviceNightModeDataRequestedBus.Value and passes it, with the
 * fragment captured by lambdaFactory$, to
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$26.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.event_busses.DeviceNightModeDataRequestedBus;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$26 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$26(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    /**
     * Each call returns a fresh wrapper, and that wrapper holds the given fragment for as long as
     * it is referenced.
     */
    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$26(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$26(this.fragment, (DeviceNightModeDataRequestedBus.Value) obj);
    }
}
