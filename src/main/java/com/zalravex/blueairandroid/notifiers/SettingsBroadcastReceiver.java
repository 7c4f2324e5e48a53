/*
 * Base receiver for SettingsBroadcastNotifier broadcasts. The int code chooses one of three
 * callbacks, and a final callback always follows. The message extra is kept in a field so the
 * callbacks can read it.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalravex.blueairandroid.utilities.Log;

public abstract class SettingsBroadcastReceiver extends BroadcastReceiver {

    private final String LOG_TAG = SettingsBroadcastReceiver.class.getSimpleName();

    protected String message;

    /**
     * Only Intents carrying SettingsBroadcastNotifier's action reach onReceive. Unregister the
     * same instance with unregisterReceiver.
     */
    public static void registerReceiver(Context context, SettingsBroadcastReceiver progressBroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(progressBroadcastReceiver, new IntentFilter(SettingsBroadcastNotifier.kBroadcastAction));
    }

    public static void unregisterReceiver(Context context, SettingsBroadcastReceiver progressBroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressBroadcastReceiver);
    }

    protected abstract void settingsSuccess();

    protected abstract void settingsFail();

    protected abstract void settingsFinally();

    protected abstract void settingsShowMessage();

    @Override
    public void onReceive(Context context, Intent i) {
        Log.d(LOG_TAG, "Received settings broadcast");
        // A missing result extra yields 0, which falls to settingsFail. For example, 1 leads to
        // success, 2 to the message, and 0 or 5 to failure.
        int result = i.getIntExtra(SettingsBroadcastNotifier.kBroadcastResult, 0);
        message = i.getStringExtra(SettingsBroadcastNotifier.kBroadcastMessage);
        if (result == 1) {
            settingsSuccess();
        } else if (result == 2) {
            settingsShowMessage();
        } else {
            settingsFail();
        }
        // Runs after every branch, including the message-only code 2.
        settingsFinally();
    }
}
