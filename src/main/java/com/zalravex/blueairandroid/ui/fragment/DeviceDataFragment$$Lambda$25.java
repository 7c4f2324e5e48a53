/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$25.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$25 implements Action1 {
    /**
     * Captures nothing, so a single instance is made at class load and lambdaFactory$ always
     * returns it.
     */
    private static final DeviceDataFragment$$Lambda$25 instance = new DeviceDataFragment$$Lambda$25();

    private DeviceDataFragment$$Lambda$25() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$25((Throwable) obj);
    }
}
