/*
 * Re-registers the app for push whenever the instance ID token is refreshed, unless the app is in
 * demo mode. Registration runs through PushService's asynchronous call on a computation thread.
 */
package com.zalravex.blueairandroid.services;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;
import com.google.android.gms.iid.InstanceIDListenerService;

import rx.schedulers.Schedulers;

public class GcmInstanceIdListenerService extends InstanceIDListenerService {
    private static final String LOG_TAG = GcmInstanceIdListenerService.class.getSimpleName();

    /**
     * Resolved from the app's Kodein container when the service object is constructed, so the
     * binding must exist before the system creates this service.
     */
    private final PushService pushService = Zalravex.getKodein().Instance(TypesKt.TT(PushService.class), null);

    public GcmInstanceIdListenerService() {
    }

    // Called when the InstanceID token is refreshed; registers the new token for push.
    @Override
    public void onTokenRefresh() {
        // register for push, except in demo mode
        if(!PreferenceHelper.isDemo()) {
            // Fire-and-forget: the success value is discarded, and a failure or exceeding 60 units
            // of the default timeout unit is only logged.
            pushService.registerForPushAsync()
                    .subscribeOn(Schedulers.computation())
                    .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                    .subscribe(success -> {
                    }, throwable -> Log.e(LOG_TAG, "registerForPushAsync failed", throwable));
        }
    }
}
