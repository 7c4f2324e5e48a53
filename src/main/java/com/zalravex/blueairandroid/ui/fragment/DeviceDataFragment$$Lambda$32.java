/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$32.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$32 implements Action1 {
    /**
     * Captures nothing, so lambdaFactory$ always returns this one shared instance.
     */
    private static final DeviceDataFragment$$Lambda$32 instance = new DeviceDataFragment$$Lambda$32();

    private DeviceDataFragment$$Lambda$32() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$32((Throwable) obj);
    }
}
