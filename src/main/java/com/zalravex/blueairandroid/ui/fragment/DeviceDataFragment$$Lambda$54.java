/*
 * Action1 that captures a fragment and a boolean, and passes each received List to
 * DeviceDataFragment._lambda$updateRealtimeGraph$59 after those two values.
 */
package com.zalravex.blueairandroid.ui.fragment;

import java.util.List;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$54 implements Action1 {
    private final DeviceDataFragment arg$1;
    private final boolean arg$2;

    private DeviceDataFragment$$Lambda$54(DeviceDataFragment deviceDataFragment, boolean flag) {
        this.arg$1 = deviceDataFragment;
        this.arg$2 = flag;
    }

    /**
     * Each call builds a new instance bound to the given fragment and flag.
     */
    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment, boolean flag) {
        return new DeviceDataFragment$$Lambda$54(deviceDataFragment, flag);
    }

    @Override
    public void call(Object obj) {
        // The raw List cast checks only the container type, so element types are left to the
        // target method.
        DeviceDataFragment._lambda$updateRealtimeGraph$59(this.arg$1, this.arg$2, (List) obj);
    }
}
