/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$12.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$13 implements Action1 {
    /**
     * Nothing is captured, so one instance is shared and lambdaFactory$ always returns that same
     * object.
     */
    private static final DeviceDataFragment$$Lambda$13 instance = new DeviceDataFragment$$Lambda$13();

    private DeviceDataFragment$$Lambda$13() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$12((Throwable) obj);
    }
}
