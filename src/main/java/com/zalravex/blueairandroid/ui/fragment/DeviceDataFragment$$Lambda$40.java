/*
 * Stateless Action0 that forwards each call() to DeviceDataFragment._lambda$onResume$41, passing
 * no arguments.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action0;

final class DeviceDataFragment$$Lambda$40 implements Action0 {
    /**
     * The class captures no state, so this one instance is shared and lambdaFactory$ always
     * returns it.
     */
    private static final DeviceDataFragment$$Lambda$40 instance = new DeviceDataFragment$$Lambda$40();

    private DeviceDataFragment$$Lambda$40() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call() {
        DeviceDataFragment._lambda$onResume$41();
    }
}
