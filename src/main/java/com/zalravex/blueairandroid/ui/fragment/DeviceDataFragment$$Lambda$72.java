/*
 * Wraps a DeviceDataFragment and two boolean flags as a Runnable. Running it forwards them
 * unchanged, in constructor order, to the static _lambda$null$53 method of DeviceDataFragment.
 */
package com.zalravex.blueairandroid.ui.fragment;

final class DeviceDataFragment$$Lambda$72 implements Runnable {
    private final DeviceDataFragment fragment;
    private final boolean firstFlag;
    private final boolean secondFlag;

    private DeviceDataFragment$$Lambda$72(DeviceDataFragment deviceDataFragment, boolean firstFlag, boolean secondFlag) {
        this.fragment = deviceDataFragment;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    /**
     * Returns a fresh instance per call. The two flags are copied in now, so a later run sees the
     * values from creation time, not current ones.
     */
    public static Runnable lambdaFactory$(DeviceDataFragment deviceDataFragment, boolean firstFlag, boolean secondFlag) {
        return new DeviceDataFragment$$Lambda$72(deviceDataFragment, firstFlag, secondFlag);
    }

    public void run() {
        DeviceDataFragment._lambda$null$53(this.fragment, this.firstFlag, this.secondFlag);
    }
}
