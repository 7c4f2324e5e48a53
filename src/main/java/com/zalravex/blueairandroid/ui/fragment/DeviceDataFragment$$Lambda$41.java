/*
 * Stateless Action1 that casts each received value to Throwable and hands it to
 * DeviceDataFragment._lambda$onResume$42.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$41 implements Action1 {
    private static final DeviceDataFragment$$Lambda$41 instance = new DeviceDataFragment$$Lambda$41();

    private DeviceDataFragment$$Lambda$41() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        // A value that is not a Throwable makes the cast throw ClassCastException, while null
        // passes the cast unchanged.
        DeviceDataFragment._lambda$onResume$42((Throwable) obj);
    }
}
