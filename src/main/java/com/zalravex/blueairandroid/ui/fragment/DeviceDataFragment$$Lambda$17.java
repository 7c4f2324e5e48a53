/*
 * Passes each Throwable it receives as an Action1 to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$16.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$17 implements Action1 {
    /**
     * Captures nothing, so this single shared instance is what lambdaFactory$ always hands out.
     */
    private static final DeviceDataFragment$$Lambda$17 instance = new DeviceDataFragment$$Lambda$17();

    private DeviceDataFragment$$Lambda$17() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$16((Throwable) obj);
    }
}
