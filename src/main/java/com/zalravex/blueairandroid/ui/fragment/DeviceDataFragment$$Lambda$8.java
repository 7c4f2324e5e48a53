/*
 * RxJava Action1 that takes each emitted value, casts it to Integer and passes it with the held
 * fragment to DeviceDataFragment._lambda$registerLifecycleEventSubs$7.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$8 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$8(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$8(deviceDataFragment);
    }

    @Override
    public void call(Object value) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$7(this.fragment, (Integer) value);
    }
}
