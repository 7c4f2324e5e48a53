/*
 * Runnable that captures a fragment, two boolean flags and a BADeviceSensorData, and on run()
 * passes all four to DeviceDataFragment._lambda$updateRealtimeSensorData$56.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.models.BADeviceSensorData;

final class DeviceDataFragment$$Lambda$52 implements Runnable {
    private final DeviceDataFragment arg$1;
    private final boolean arg$2;
    private final boolean arg$3;
    private final BADeviceSensorData arg$4;

    /**
     * The two flags have the same type, so swapping them at a call site still compiles but hands
     * the target the wrong values; keep firstFlag before secondFlag.
     */
    private DeviceDataFragment$$Lambda$52(DeviceDataFragment deviceDataFragment, boolean firstFlag, boolean secondFlag, BADeviceSensorData sensorData) {
        this.arg$1 = deviceDataFragment;
        this.arg$2 = firstFlag;
        this.arg$3 = secondFlag;
        this.arg$4 = sensorData;
    }

    public static Runnable lambdaFactory$(DeviceDataFragment deviceDataFragment, boolean firstFlag, boolean secondFlag, BADeviceSensorData sensorData) {
        return new DeviceDataFragment$$Lambda$52(deviceDataFragment, firstFlag, secondFlag, sensorData);
    }

    @Override
    public void run() {
        // The sensor data is the reference given at creation, so the target sees any changes made
        // to that object before run() executes.
        DeviceDataFragment._lambda$updateRealtimeSensorData$56(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
