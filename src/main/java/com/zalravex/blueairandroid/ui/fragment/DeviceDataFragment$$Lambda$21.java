/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$20.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$21 implements Action1 {
    /**
     * No fragment is captured, so lambdaFactory$ always returns this single instance made at class
     * load.
     */
    private static final DeviceDataFragment$$Lambda$21 instance = new DeviceDataFragment$$Lambda$21();

    private DeviceDataFragment$$Lambda$21() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$20((Throwable) obj);
    }
}
