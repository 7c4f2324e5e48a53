/*
 * Action1 bound to one DeviceDataFragment that casts each emitted value to Integer and passes it,
 * with that fragment, to DeviceDataFragment._lambda$registerLifecycleEventSubs$5.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$6 implements Action1 {
    private final DeviceDataFragment arg$1;

    private DeviceDataFragment$$Lambda$6(DeviceDataFragment deviceDataFragment) {
        this.arg$1 = deviceDataFragment;
    }

    /**
     * A new instance is built per fragment because the fragment reference is captured.
     */
    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$6(deviceDataFragment);
    }

    @Override
    public void call(Object obj) {
        // A null Integer passes the cast unchanged, and a value of any other type throws
        // ClassCastException.
        DeviceDataFragment._lambda$registerLifecycleEventSubs$5(this.arg$1, (Integer) obj);
    }
}
