/*
 * Callable that captures a fragment and a boolean, and returns the result of
 * DeviceDataFragment._lambda$updateRealtimeGraph$57 for those two values.
 */
package com.zalravex.blueairandroid.ui.fragment;

import java.util.concurrent.Callable;

final class DeviceDataFragment$$Lambda$53 implements Callable {
    private final DeviceDataFragment arg$1;
    private final boolean arg$2;

    private DeviceDataFragment$$Lambda$53(DeviceDataFragment deviceDataFragment, boolean flag) {
        this.arg$1 = deviceDataFragment;
        this.arg$2 = flag;
    }

    /**
     * A new instance is built per call because the flag and fragment differ between uses.
     */
    public static Callable lambdaFactory$(DeviceDataFragment deviceDataFragment, boolean flag) {
        return new DeviceDataFragment$$Lambda$53(deviceDataFragment, flag);
    }

    @Override
    public Object call() throws Exception {
        // Exceptions from the target method propagate out of call() unchanged.
        return DeviceDataFragment._lambda$updateRealtimeGraph$57(this.arg$1, this.arg$2);
    }
}
