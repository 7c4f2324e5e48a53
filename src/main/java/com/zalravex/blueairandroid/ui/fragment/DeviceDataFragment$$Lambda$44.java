/*
 * Callable that captures a Cursor and a List when created and, when called, returns the result of
 * DeviceDataFragment._lambda$onLoadFinished$45 applied to both.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.database.Cursor;

import java.util.List;
import java.util.concurrent.Callable;

final class DeviceDataFragment$$Lambda$44 implements Callable {
    /**
     * Only the references are stored, so changes made to the cursor or list before call() runs are
     * visible to the target method.
     */
    private final Cursor arg$1;
    private final List arg$2;

    private DeviceDataFragment$$Lambda$44(Cursor cursor, List list) {
        this.arg$1 = cursor;
        this.arg$2 = list;
    }

    public static Callable lambdaFactory$(Cursor cursor, List list) {
        return new DeviceDataFragment$$Lambda$44(cursor, list);
    }

    @Override
    public Object call() throws Exception {
        return DeviceDataFragment._lambda$onLoadFinished$45(this.arg$1, this.arg$2);
    }
}
