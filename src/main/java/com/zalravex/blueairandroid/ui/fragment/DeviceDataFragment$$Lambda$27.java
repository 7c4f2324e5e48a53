/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$27.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$27 implements Action1 {
    /**
     * Holds no state, so lambdaFactory$ always returns this one instance built when the class
     * loads.
     */
    private static final DeviceDataFragment$$Lambda$27 instance = new DeviceDataFragment$$Lambda$27();

    private DeviceDataFragment$$Lambda$27() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$27((Throwable) obj);
    }
}
