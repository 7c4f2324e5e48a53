/*
 * Stateless Action1 that casts each received value to Throwable and hands it to
 * DeviceDataFragment._lambda$updateLinkedDevice$72.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$67 implements Action1 {
    private static final DeviceDataFragment$$Lambda$67 instance = new DeviceDataFragment$$Lambda$67();

    private DeviceDataFragment$$Lambda$67() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        // A non-Throwable value throws ClassCastException here, and null reaches the target as
        // null.
        DeviceDataFragment._lambda$updateLinkedDevice$72((Throwable) obj);
    }
}
