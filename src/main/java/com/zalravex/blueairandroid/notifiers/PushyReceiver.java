package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast delivered here is accepted and nothing is done with it.
 */
public class PushyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
    }
}
