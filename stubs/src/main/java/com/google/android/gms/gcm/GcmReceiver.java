// Stand-in for Play services GCM's receiver (not served): forwards a received message to this
// app's service that handles the same action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setComponent(null).setPackage(context.getPackageName()));
    }
}
