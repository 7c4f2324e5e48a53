package com.zalravex.blueairandroid.services;

import android.os.Bundle;

import com.zalravex.blueairandroid.utilities.PushUtils;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives GCM messages and hands their "message" and JSON "payload" on to PushUtils.
 */
public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        PushUtils.INSTANCE.handlePushReceived(this, data.getString("message"), data.getString("payload"));
    }
}
