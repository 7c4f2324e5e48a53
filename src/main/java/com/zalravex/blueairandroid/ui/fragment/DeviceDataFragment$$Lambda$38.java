/*
 * Action0 that takes no arguments and calls the static DeviceDataFragment._lambda$onResume$39.
 */
package com.zalravex.blueairandroid.ui.fragment;

import rx.functions.Action0;

final class DeviceDataFragment$$Lambda$38 implements Action0 {
    /**
     * Nothing is captured, so lambdaFactory$ always returns this one instance built at class load.
     */
    private static final DeviceDataFragment$$Lambda$38 instance = new DeviceDataFragment$$Lambda$38();

    private DeviceDataFragment$$Lambda$38() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call() {
        DeviceDataFragment._lambda$onResume$39();
    }
}
