/*
 * onCreate sets the layout and the toolbar's up button, shows the model choice on a fresh start,
 * then subscribes on the main thread to the service's step stream and to UserDeviceAddedBus.
 * showStep maps each step to a fragment built for the model type held in the service state, and
 * show puts it in the single container. Both subscriptions sit in one CompositeSubscription that
 * onDestroy clears, so neither a step nor a result reaches a destroyed activity.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.event_busses.UserDeviceAddedBus;
import com.zalravex.blueairandroid.services.AddDeviceService;
import com.zalravex.blueairandroid.ui.fragment.addDevice.AddDeviceAutoConfigProgressFragment;
import com.zalravex.blueairandroid.ui.fragment.addDevice.AddDeviceAutoConfigurationFailed;
import com.zalravex.blueairandroid.ui.fragment.addDevice.AddDeviceManualConfigProgressFragment;
import com.zalravex.blueairandroid.ui.fragment.addDevice.AddDeviceSelectModelFragment;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Hosts the add-device steps, started for result (MainActivity.REQUEST_ADD_DEVICE). It opens on the
 * model choice; each step AddDeviceService reports swaps in its fragment. A device added for the
 * user ends it with RESULT_OK and the uuid in "SELECTED_DEVICE"; back or up cancels.
 */
public class AddDeviceActivity extends BaseServiceActivity {

    private static final String LOG_TAG = AddDeviceActivity.class.getSimpleName();

    public static final String SELECTED_DEVICE = "SELECTED_DEVICE";

    /**
     * Resolved from the app's Kodein container when the activity is constructed; its getState()
     * supplies the model type each step fragment is built with.
     */
    private final AddDeviceService addService = Zalravex.getKodein()
            .Instance(TypesKt.TT(AddDeviceService.class), null);

    private final CompositeSubscription stepSubs = new CompositeSubscription();

    @Override
    protected int getScreenNameRes() {
        // The step fragments report their own screens.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.core_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // On a recreated activity the fragment manager restores the current step, so the model
        // choice is added only on a fresh start.
        if (savedInstanceState == null) {
            show(AddDeviceSelectModelFragment.newInstance());
        }
        stepSubs.add(addService.getSteps()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showStep, t -> Log.e(LOG_TAG, "steps failed", t)));
        // Fires with the uuid of the added device; the result is set before finish so the caller's
        // onActivityResult receives it.
        stepSubs.add(UserDeviceAddedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uuid -> {
                    setResult(RESULT_OK, new Intent().putExtra(SELECTED_DEVICE, uuid));
                    finish();
                }, t -> Log.e(LOG_TAG, "UserDeviceAddedBus failed", t)));
    }

    @Override
    protected void onDestroy() {
        stepSubs.clear();
        super.onDestroy();
    }

    private void showStep(AddDeviceService.Step step) {
        // Read at each step, so a fragment gets the model type current when the step arrives. A
        // step not listed in the switch leaves the shown fragment in place.
        int modelType = addService.getState().getDeviceModelType();
        switch (step) {
            case AUTO_CONFIG:
                show(AddDeviceAutoConfigProgressFragment.Companion.newInstance(modelType));
                break;
            case AUTO_CONFIG_FAILED:
                show(AddDeviceAutoConfigurationFailed.Companion.newInstance(modelType));
                break;
            case MANUAL_CONFIG:
                show(AddDeviceManualConfigProgressFragment.Companion.newInstance(modelType));
                break;
        }
    }

    /**
     * Replaces without a back stack entry, so back leaves the activity instead of returning to an
     * earlier step.
     */
    private void show(Fragment fragment) {
        // Steps may arrive while the screen is stopped (the user is in the Wi-Fi settings).
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.add_device_container, fragment)
                .commitAllowingStateLoss();
    }
}
