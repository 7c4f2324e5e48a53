/*
 * Stateless RxJava Action1 that casts each received value to Throwable and passes it to the static
 * DeviceDataFragment._lambda$registerLifecycleEventSubs$8.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$9 implements Action1 {
    private static final DeviceDataFragment$$Lambda$9 instance = new DeviceDataFragment$$Lambda$9();

    private DeviceDataFragment$$Lambda$9() {
    }

    /**
     * Holds no fields, so every call returns the one shared instance.
     */
    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object error) {
        DeviceDataFragment._lambda$registerLifecycleEventSubs$8((Throwable) error);
    }
}
