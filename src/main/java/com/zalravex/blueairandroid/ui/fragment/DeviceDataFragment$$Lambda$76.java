/*
 * Adapts AutoModeConfirmDialog.OnEnableAutoMode to DeviceDataFragment. When the dialog invokes
 * run, the held fragment is passed to the static _lambda$null$21 method, so the dialog's enable
 * callback lands back in the fragment.
 */
package com.zalravex.blueairandroid.ui.fragment;

import com.zalravex.blueairandroid.ui.fragment.dialog.AutoModeConfirmDialog;

final class DeviceDataFragment$$Lambda$76 implements AutoModeConfirmDialog.OnEnableAutoMode {
    private final DeviceDataFragment fragment;

    private DeviceDataFragment$$Lambda$76(DeviceDataFragment deviceDataFragment) {
        this.fragment = deviceDataFragment;
    }

    /**
     * Typed as the dialog's callback interface so it can be handed straight to the dialog.
     */
    public static AutoModeConfirmDialog.OnEnableAutoMode lambdaFactory$(DeviceDataFragment deviceDataFragment) {
        return new DeviceDataFragment$$Lambda$76(deviceDataFragment);
    }

    @Override
    public void run() {
        DeviceDataFragment._lambda$null$21(this.fragment);
    }
}
