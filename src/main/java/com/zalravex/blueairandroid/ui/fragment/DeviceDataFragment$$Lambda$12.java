/*
 * Action1 that casts each value to Boolean and passes it, with the captured fragment, to
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$11.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$12 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$12(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    /**
     * Each call returns a fresh wrapper bound to the fragment it is given.
     */
    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$12(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$11(this.fragment, (Boolean) obj);
    }
}
