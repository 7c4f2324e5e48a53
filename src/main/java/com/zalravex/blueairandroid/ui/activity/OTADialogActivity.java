/*
 * Shows a firmware-updating alert for the device named by the "uuid" intent extra. Each time the
 * activity resumes it asks IndoorService for the device compatibility code off the main thread,
 * and builds the dialog if the activity is still alive. A progress broadcast receiver, registered
 * in onCreate when a uuid is present, can build the same dialog from a broadcast result. Both
 * paths turn the code (1, 2 or classic) into a message and icon. Confirming or dismissing the
 * dialog finishes the activity, and a code of 0 finishes it at once.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.notifiers.ProgressBroadcastNotifier;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OTADialogActivity extends BaseServiceActivity {

    private static final String LOG_TAG = OTADialogActivity.class.getSimpleName();
    /**
     * Set only when the intent carries a non-empty "uuid"; onResume passes it to the compatibility
     * lookup.
     */
    private String mUUID;
    /**
     * Holds the most recent dialog from either path, so onDestroy can dismiss whichever one is
     * showing.
     */
    private AlertDialog otaDialog;
    private ProgressBroadcastReceiver mProgressBroadcastReceiver =
      new ProgressBroadcastReceiver();


    /**
     * Resolved through a factory keyed by the demo-mode flag, so which service instance is used
     * depends on PreferenceHelper.isDemo() when the activity is constructed.
     */
    private IndoorService indoorService = Zalravex.getKodein().Factory(TypesKt.TT(Boolean.class), TypesKt.TT(IndoorService.class), null).
                    invoke(PreferenceHelper.isDemo());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String uuid = getIntent().getStringExtra("uuid");
        if (uuid != null && !uuid.isEmpty()) {
            mUUID = uuid;

            // The receiver hears only the local progress action, and the same receiver instance is
            // unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(
              mProgressBroadcastReceiver,
              new IntentFilter(ProgressBroadcastNotifier.kBroadcastAction));
        } else {
            Log.e(LOG_TAG, "No UUID received");
        }

    }

    @Override
    protected void onDestroy() {
        if (otaDialog != null) otaDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgressBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_ota;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The subscription goes into lifecycleSubs, inherited from the base activity. The lookup
        // runs on the computation scheduler and the result arrives on the main thread, where the
        // dialog must be built. Because this runs on every resume, the lookup and dialog repeat
        // each time the activity comes back.
        lifecycleSubs.add(indoorService.getDeviceCompatibilityFromUuidAsync(mUUID).subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(result -> {
                Log.d(LOG_TAG, "getDeviceCompatibilityFromUuidAsync success, deviceCompat = " + result);
                // isBasicallyDestroyedCompat keeps a late result from building a dialog on an
                // activity that is going away.
                if(result != null && !isBasicallyDestroyedCompat()) {
                    showOTADialog(result);
                }
            }, throwable -> Log.e(LOG_TAG, "getDeviceCompatibilityFromUuidAsync failed", throwable)));
    }

    private class ProgressBroadcastReceiver extends BroadcastReceiver {
        private final String LOG_TAG = ProgressBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Received progress broadcast");
            // A broadcast without a result extra reads as 0, which takes the unknown branch and
            // finishes the activity.
            int deviceCompat = intent.getIntExtra(ProgressBroadcastNotifier.kBroadcastResult, 0);
            String msg = intent.getStringExtra(ProgressBroadcastNotifier.kBroadcastMessage);
            if (deviceCompat != 0) {
                Log.e(LOG_TAG, "Device compatibility " + msg);
                String content = "";
                // These defaults stay for any nonzero code that is not 1, 2 or classic. For
                // example, code 3 with isClassic(3) false gives a dialog with the info icon and an
                // empty message.
                int actionName = R.drawable.ic_indoor_info;
                if(deviceCompat == 1) {
                    content = getString(R.string.firmware_updating_aware);
                    actionName = R.drawable.ic_aware_offline;
                } else if( deviceCompat == 2) {
                    content = getString(R.string.firmware_updating_sense);
                    actionName = R.drawable.ic_sense_offline;
                } else if(DeviceUtils.INSTANCE.isClassic(deviceCompat)) {
                    content = getString(R.string.firmware_updating_classic);
                    actionName = R.drawable.ic_classic_offline;
                }

                // The button and any other dismissal both call finish(), so the activity closes
                // however the dialog goes away.
                if(!isFinishing())
                    otaDialog = new android.app.AlertDialog.Builder(OTADialogActivity.this)
                            .setTitle(getString(R.string.firmware_updating))
                            .setMessage(content)
                            .setPositiveButton(getString(R.string.snackbar_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    finish();
                                }
                            })
                            .setIcon(actionName)
                            .show();

            } else {
                Log.e(LOG_TAG,  "Device compatibility UNKNOWN");
                finish();
            }
        }
    }

    /**
     * Mirrors the receiver's mapping: 0 logs and finishes, and any other code shows the firmware
     * dialog.
     */
    private void showOTADialog(int deviceCompat) {
        if (deviceCompat != 0) {

            // The display name only feeds the log line below.
            String compat = DeviceUtils.INSTANCE.getDeviceModelNameForDisplay(deviceCompat);

            Log.d(LOG_TAG, "showDialog: Device compatibility " + compat);
            String content = "";
            int actionName = R.drawable.ic_indoor_info;

            // Code 1 selects the aware text and icon, code 2 the sense ones, and codes that
            // DeviceUtils.isClassic accepts the classic ones.
            if (deviceCompat == 1) {
                content = getString(R.string.firmware_updating_aware);
                actionName = R.drawable.ic_aware_offline;
            } else if (deviceCompat == 2) {
                content = getString(R.string.firmware_updating_sense);
                actionName = R.drawable.ic_sense_offline;
            } else if (DeviceUtils.INSTANCE.isClassic(deviceCompat)) {
                content = getString(R.string.firmware_updating_classic);
                actionName = R.drawable.ic_classic_offline;
            }

            // No dialog is built while the activity is finishing, but otaDialog keeps any earlier
            // dialog for onDestroy.
            if (!isFinishing())
                otaDialog = new android.app.AlertDialog.Builder(OTADialogActivity.this)
                        .setTitle(getString(R.string.firmware_updating))
                        .setMessage(content)
                        .setPositiveButton(getString(R.string.snackbar_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();

                            }
                        })
                        .setIcon(actionName)
                        .show();

        } else {
            Log.e(LOG_TAG, "Device compatibility UNKNOWN");
            finish();
        }
    }
}
