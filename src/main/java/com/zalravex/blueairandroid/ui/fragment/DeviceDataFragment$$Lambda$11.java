/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$10.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$11 implements Action1 {
    /**
     * No fragment is captured, so one shared instance is built when the class loads and
     * lambdaFactory$ always returns it.
     */
    private static final DeviceDataFragment$$Lambda$11 instance = new DeviceDataFragment$$Lambda$11();

    private DeviceDataFragment$$Lambda$11() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$10((Throwable) obj);
    }
}
