/*
 * Wraps a DeviceDataFragment and one BADeviceSensorData value as a Runnable. Running it passes
 * both to the static _lambda$null$50 method of DeviceDataFragment.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.models.BADeviceSensorData;

final class DeviceDataFragment$$Lambda$73 implements Runnable {
    private final DeviceDataFragment fragment;
    private final BADeviceSensorData sensorData;

    private DeviceDataFragment$$Lambda$73(DeviceDataFragment deviceDataFragment, BADeviceSensorData sensorData) {
        this.fragment = deviceDataFragment;
        this.sensorData = sensorData;
    }

    /**
     * A new wrapper per call. Only the sensor-data reference is held, so changes made to that
     * object before run executes are visible when it does.
     */
    public static Runnable lambdaFactory$(DeviceDataFragment deviceDataFragment, BADeviceSensorData sensorData) {
        return new DeviceDataFragment$$Lambda$73(deviceDataFragment, sensorData);
    }

    public void run() {
        DeviceDataFragment._lambda$null$50(this.fragment, this.sensorData);
    }
}
