/*
 * Adapts DeviceDataFragment._lambda$registerLifecycleEventSubs$9 to RxJava's Action1 and holds the
 * fragment passed to lambdaFactory$.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.ui.view.DialFlow;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$10 implements Action1 {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$10(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$10(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        // The untyped argument is cast to DialFlow.Value, so a non-null value of any other type
        // throws ClassCastException here.
        DeviceDataFragment._lambda$registerLifecycleEventSubs$9(this.fragment, (DialFlow.Value) obj);
    }
}
