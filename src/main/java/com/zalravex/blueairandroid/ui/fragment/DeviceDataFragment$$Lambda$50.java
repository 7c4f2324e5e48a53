/*
 * Action1 that captures a fragment, a CommonData.DataAggregation and a Cursor, and passes each
 * received List to DeviceDataFragment._lambda$handleHistoricData$54 after those three values.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.database.Cursor;

import com.zalravex.blueairandroid.data.CommonData;

import java.util.List;

import rx.functions.Action1;

final class DeviceDataFragment$$Lambda$50 implements Action1 {
    private final DeviceDataFragment arg$1;
    private final CommonData.DataAggregation arg$2;
    private final Cursor arg$3;

    /**
     * The aggregation and cursor are fixed when the action is built, so a later change to the
     * fragment's chosen aggregation does not affect this instance.
     */
    private DeviceDataFragment$$Lambda$50(DeviceDataFragment deviceDataFragment, CommonData.DataAggregation dataAggregation, Cursor cursor) {
        this.arg$1 = deviceDataFragment;
        this.arg$2 = dataAggregation;
        this.arg$3 = cursor;
    }

    public static Action1 lambdaFactory$(DeviceDataFragment deviceDataFragment, CommonData.DataAggregation dataAggregation, Cursor cursor) {
        return new DeviceDataFragment$$Lambda$50(deviceDataFragment, dataAggregation, cursor);
    }

    @Override
    public void call(Object obj) {
        // The emitted object is cast to the raw List type; this checks only that it is a List, not
        // what type its elements have.
        DeviceDataFragment._lambda$handleHistoricData$54(this.arg$1, this.arg$2, this.arg$3, (List) obj);
    }
}
