/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$37.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$36 implements Action1 {
    /**
     * Stateless, so lambdaFactory$ always returns this single shared instance.
     */
    private static final DeviceDataFragment$$Lambda$36 instance = new DeviceDataFragment$$Lambda$36();

    private DeviceDataFragment$$Lambda$36() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$37((Throwable) obj);
    }
}
