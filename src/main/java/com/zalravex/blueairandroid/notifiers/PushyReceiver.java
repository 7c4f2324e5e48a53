package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalravex.blueairandroid.utilities.PushUtils;

/**
 * Hands each Pushy broadcast (its "message" and JSON "payload" extras) on to PushUtils.
 */
public class PushyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        PushUtils.INSTANCE.handlePushReceived(context, i.getStringExtra("message"), i.getStringExtra("payload"));
    }
}
