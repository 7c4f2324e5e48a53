/*
 * Action1 that calls DeviceDataFragment._lambda$registerLifecycleEventSubs$31 with the fragment
 * captured by lambdaFactory$.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$31 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$31(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$31(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        // Because of the cast to Void, only null passes through; any non-null value throws
        // ClassCastException.
        DeviceDataFragment._lambda$registerLifecycleEventSubs$31(this.fragment, (Void) obj);
    }
}
