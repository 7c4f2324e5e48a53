/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$2.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$3 implements Action1 {
    /**
     * No fragment is captured, so one instance is shared and lambdaFactory$ always returns it.
     */
    private static final DeviceDataFragment$$Lambda$3 instance = new DeviceDataFragment$$Lambda$3();

    private DeviceDataFragment$$Lambda$3() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$2((Throwable) obj);
    }
}
