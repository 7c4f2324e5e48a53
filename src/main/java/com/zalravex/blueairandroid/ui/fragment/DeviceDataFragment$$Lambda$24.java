/*
 * Action1 that casts each value to DeviceSettingsDataRequestedBus.Value and passes it, with the
 * fragment captured by lambdaFactory$, to
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$24.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.event_busses.DeviceSettingsDataRequestedBus;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$24 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$24(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    /**
     * A new wrapper is built per call, so each one keeps a reference to its own fragment for as
     * long as it lives.
     */
    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$24(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$24(this.fragment, (DeviceSettingsDataRequestedBus.Value) obj);
    }
}
