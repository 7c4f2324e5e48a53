/*
 * Announces the outcome of device pairing as an in-process broadcast on kBroadcastAction. A
 * non-null DeviceInformation counts as a result: the intent then carries a true flag and the
 * object itself, while null sends only a false flag. Listeners should check the flag before
 * reading the device extra, since that extra is absent when the flag is false.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalravex.blueairandroid.device.DeviceInformation;

public class DevicePairBroadcastNotifier {
    private static final String LOG_TAG = DevicePairBroadcastNotifier.class.getSimpleName();

    public static final String kBroadcastAction = DevicePairBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";

    public static final String kBroadcastExtendedDataHasDeviceInformation = DevicePairBroadcastNotifier.class.getSimpleName() + "kBroadcastExtendedDataHasDeviceInformation";

    public static final String kBroadcastExtendedDataDeviceInformation = DevicePairBroadcastNotifier.class.getSimpleName() + "kBroadcastExtendedDataDeviceInformation";

    private LocalBroadcastManager mLocalBroadcastManager;

    public DevicePairBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void broadcastPairResult(DeviceInformation deviceInformation) {
        boolean hasDeviceInformation = false;

        if (deviceInformation != null) {
            hasDeviceInformation = true;
        }

        Intent intent = new Intent(kBroadcastAction)
                .putExtra(kBroadcastExtendedDataHasDeviceInformation, hasDeviceInformation);
        // Skipping the extra on null leaves the intent with only the flag, so a listener that asks
        // for the device object gets nothing back.
        if (hasDeviceInformation) {
            intent.putExtra(kBroadcastExtendedDataDeviceInformation, deviceInformation);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
