/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$35.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$34 implements Action1 {
    /**
     * Holds no fragment, so one instance is made at class load and lambdaFactory$ always returns
     * it.
     */
    private static final DeviceDataFragment$$Lambda$34 instance = new DeviceDataFragment$$Lambda$34();

    private DeviceDataFragment$$Lambda$34() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$35((Throwable) obj);
    }
}
