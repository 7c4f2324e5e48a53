/*
 * Wraps a DeviceDataFragment and two boolean flags as a Runnable. Running it hands all three, in
 * constructor order, to the fragment class's static _lambda$null$58 method.
 */
package com.zalravex.blueairandroid.ui.fragment;

final class DeviceDataFragment$$Lambda$71 implements Runnable {
    private final DeviceDataFragment fragment;
    private final boolean firstFlag;
    private final boolean secondFlag;

    private DeviceDataFragment$$Lambda$71(DeviceDataFragment deviceDataFragment, boolean firstFlag, boolean secondFlag) {
        this.fragment = deviceDataFragment;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    /**
     * Each call builds a new wrapper. The flags are fixed when it is built, so whatever values the
     * caller had at that moment are the ones run later passes on.
     */
    public static Runnable lambdaFactory$(DeviceDataFragment deviceDataFragment, boolean firstFlag, boolean secondFlag) {
        return new DeviceDataFragment$$Lambda$71(deviceDataFragment, firstFlag, secondFlag);
    }

    public void run() {
        DeviceDataFragment._lambda$null$58(this.fragment, this.firstFlag, this.secondFlag);
    }
}
