/*
 * Callable that captures a fragment, a Cursor, a String and a List, and on call() returns what
 * DeviceDataFragment._lambda$handleHistoricData$51 returns for them.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.database.Cursor;

import java.util.List;
import java.util.concurrent.Callable;

final class DeviceDataFragment$$Lambda$48 implements Callable {
    private final DeviceDataFragment arg$1;
    private final Cursor arg$2;
    private final String arg$3;
    private final List arg$4;

    /**
     * The parameter order fragment, cursor, string, list must match the argument order used in
     * call(), because the target receives them positionally.
     */
    private DeviceDataFragment$$Lambda$48(DeviceDataFragment deviceDataFragment, Cursor cursor, String str, List list) {
        this.arg$1 = deviceDataFragment;
        this.arg$2 = cursor;
        this.arg$3 = str;
        this.arg$4 = list;
    }

    public static Callable lambdaFactory$(DeviceDataFragment deviceDataFragment, Cursor cursor, String str, List list) {
        return new DeviceDataFragment$$Lambda$48(deviceDataFragment, cursor, str, list);
    }

    @Override
    public Object call() throws Exception {
        // Any exception thrown by the target method propagates out of call(), as the Callable
        // contract allows.
        return DeviceDataFragment._lambda$handleHistoricData$51(this.arg$1, this.arg$2, this.arg$3, this.arg$4);
    }
}
