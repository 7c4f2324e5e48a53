/*
 * Runnable that captures a fragment, two boolean flags and two BADeviceSettingsData objects, and
 * on run() passes all five, in that order, to DeviceDataFragment._lambda$presentSettingsData$75.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.models.BADeviceSettingsData;

final class DeviceDataFragment$$Lambda$70 implements Runnable {
    private final DeviceDataFragment arg$1;
    private final boolean arg$2;
    private final boolean arg$3;
    private final BADeviceSettingsData arg$4;
    private final BADeviceSettingsData arg$5;

    /**
     * Both flags share one type, and so do both settings objects, so swapping either pair at a
     * call site still compiles but gives the target the wrong values; keep the declared order.
     */
    private DeviceDataFragment$$Lambda$70(DeviceDataFragment deviceDataFragment, boolean firstFlag, boolean secondFlag, BADeviceSettingsData settingsData, BADeviceSettingsData otherSettingsData) {
        this.arg$1 = deviceDataFragment;
        this.arg$2 = firstFlag;
        this.arg$3 = secondFlag;
        this.arg$4 = settingsData;
        this.arg$5 = otherSettingsData;
    }

    /**
     * A new instance is built per call because all five values are captured for later use.
     */
    public static Runnable lambdaFactory$(DeviceDataFragment deviceDataFragment, boolean firstFlag, boolean secondFlag, BADeviceSettingsData settingsData, BADeviceSettingsData otherSettingsData) {
        return new DeviceDataFragment$$Lambda$70(deviceDataFragment, firstFlag, secondFlag, settingsData, otherSettingsData);
    }

    @Override
    public void run() {
        // The settings objects are passed as the references given at creation, so any change made
        // to them before run() executes is what the target sees.
        DeviceDataFragment._lambda$presentSettingsData$75(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5);
    }
}
