/*
 * Stateless Action0 that forwards each call() to DeviceDataFragment._lambda$onResume$43, passing
 * no arguments.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action0;

final class DeviceDataFragment$$Lambda$42 implements Action0 {
    /**
     * The class captures no state, so this one instance is shared and lambdaFactory$ always
     * returns it.
     */
    private static final DeviceDataFragment$$Lambda$42 instance = new DeviceDataFragment$$Lambda$42();

    private DeviceDataFragment$$Lambda$42() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call() {
        DeviceDataFragment._lambda$onResume$43();
    }
}
