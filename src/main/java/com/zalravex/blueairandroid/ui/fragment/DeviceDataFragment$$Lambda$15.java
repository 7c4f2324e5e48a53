/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$14.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$15 implements Action1 {
    /**
     * Holds no state, so a single instance is built at class load and every lambdaFactory$ call
     * returns it.
     */
    private static final DeviceDataFragment$$Lambda$15 instance = new DeviceDataFragment$$Lambda$15();

    private DeviceDataFragment$$Lambda$15() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$14((Throwable) obj);
    }
}
