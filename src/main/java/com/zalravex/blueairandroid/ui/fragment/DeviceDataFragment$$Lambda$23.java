/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$23.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$23 implements Action1 {
    /**
     * Stateless, so one shared instance exists and lambdaFactory$ always returns it.
     */
    private static final DeviceDataFragment$$Lambda$23 instance = new DeviceDataFragment$$Lambda$23();

    private DeviceDataFragment$$Lambda$23() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$23((Throwable) obj);
    }
}
