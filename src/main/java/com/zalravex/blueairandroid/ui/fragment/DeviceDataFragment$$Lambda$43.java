/*
 * Stateless Action1 that casts each received value to Throwable and hands it to
 * DeviceDataFragment._lambda$onResume$44.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$43 implements Action1 {
    private static final DeviceDataFragment$$Lambda$43 instance = new DeviceDataFragment$$Lambda$43();

    private DeviceDataFragment$$Lambda$43() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        // A value that is not a Throwable makes the cast throw ClassCastException, while null
        // passes the cast unchanged.
        DeviceDataFragment._lambda$onResume$44((Throwable) obj);
    }
}
