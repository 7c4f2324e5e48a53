/*
 * Func1 that captures a fragment, a boolean, a String and a CommonData.DataAggregation, then maps
 * each DataPointsWrapper it receives through DeviceDataFragment._lambda$handleHistoricData$52.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.data.CommonData;

import rx.functions.Func1;

final class DeviceDataFragment$$Lambda$49 implements Func1 {
    private final DeviceDataFragment arg$1;
    private final boolean arg$2;
    private final String arg$3;
    private final CommonData.DataAggregation arg$4;

    /**
     * The captured values stay fixed for the lifetime of this function, so every mapped element
     * sees the same flag, string and aggregation.
     */
    private DeviceDataFragment$$Lambda$49(DeviceDataFragment deviceDataFragment, boolean flag, String str, CommonData.DataAggregation dataAggregation) {
        this.arg$1 = deviceDataFragment;
        this.arg$2 = flag;
        this.arg$3 = str;
        this.arg$4 = dataAggregation;
    }

    public static Func1 lambdaFactory$(DeviceDataFragment deviceDataFragment, boolean flag, String str, CommonData.DataAggregation dataAggregation) {
        return new DeviceDataFragment$$Lambda$49(deviceDataFragment, flag, str, dataAggregation);
    }

    @Override
    public Object call(Object obj) {
        // The received value goes last, after the four captured ones; anything other than a
        // DataPointsWrapper fails the cast, and the target's return value becomes this function's
        // output.
        return DeviceDataFragment._lambda$handleHistoricData$52(this.arg$1, this.arg$2, this.arg$3, this.arg$4, (DeviceDataFragment.DataPointsWrapper) obj);
    }
}
