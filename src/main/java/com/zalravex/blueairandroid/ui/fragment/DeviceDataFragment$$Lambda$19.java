/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$18.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$19 implements Action1 {
    /**
     * Holds no fragment, so one instance is shared and lambdaFactory$ always returns that same
     * object.
     */
    private static final DeviceDataFragment$$Lambda$19 instance = new DeviceDataFragment$$Lambda$19();

    private DeviceDataFragment$$Lambda$19() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$18((Throwable) obj);
    }
}
