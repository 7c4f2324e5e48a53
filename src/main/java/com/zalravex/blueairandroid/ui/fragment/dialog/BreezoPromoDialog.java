/*
 * Promo dialog whose content depends on whether location permission is already granted.
 * onCreateView checks the permission. If it is granted, the enable link is hidden and OK only
 * closes the dialog. If not, OK reads "no thanks" and records location as off, while the enable
 * link asks for fine and coarse location. onRequestPermissionsResult sends the outcome on
 * LocationEnabledDataBus, stores it through PreferenceHelper and closes the dialog.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.event_busses.LocationEnabledDataBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.utilities.LocationUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

public class BreezoPromoDialog extends DialogFragment {


    private static final String LOG_TAG = BreezoPromoDialog.class.getSimpleName();
    /**
     * The request code checked in onRequestPermissionsResult; results with any other code are
     * ignored.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 101;

    Activity activity;
    Button btnOk;
    TextView enableLocation;
    TextView enableLocationCopy;
    private AnalyticsService analyticsService;
    /**
     * True only when the permission was missing at view creation. It decides whether OK stores a
     * decline.
     */
    private boolean usePermissions = false;



    public BreezoPromoDialog() {
        analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_breezo_promo, container);
        // requestFeature must run before the dialog's content is set, which happens after
        // onCreateView returns. Calling it here removes the title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        analyticsService.screen(getActivity(), "Breezo Promo Dialog");

        enableLocationCopy = (TextView) view.findViewById(R.id.enable_location_text);
        enableLocation = (TextView) view.findViewById(R.id.enable_locations);
        btnOk = (Button) view.findViewById(R.id.breezo_ok);

        if (LocationUtils.INSTANCE.checkPermission(view.getContext())) {
            enableLocation.setVisibility(View.GONE);
            usePermissions = false;
        } else {
            usePermissions = true;
            btnOk.setText(getResources().getString(R.string.no_thanks));
            enableLocationCopy.setVisibility(View.VISIBLE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                breezoDialogClick();

                // Closing without granting is stored the same way as a denied request: location
                // off, and setCurrentLocationFirstTime is called.
                if (usePermissions) {
                    PreferenceHelper.setCurrentLocationEnabled(false);
                    PreferenceHelper.setCurrentLocationFirstTime();
                }
            }
        });

        enableLocation.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                analyticsService.evtEnableLocationServiceBreezoPromo();
                // Requesting through the fragment sends the result to this fragment's
                // onRequestPermissionsResult rather than only to the activity.
                requestPermissions(
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION
                );
            }
        });

        return view;
    }

    public void breezoDialogClick() {

        // Only an attached fragment is dismissed. dismissAllowingStateLoss also works after state
        // has been saved, which can be the case when the permission result arrives.
        if (isAdded() && !isDetached())
            dismissAllowingStateLoss();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // Only the first result, for fine location, is checked. An empty array, which the
                // system returns when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(LOG_TAG, "Sending permission granted");
                    LocationEnabledDataBus.getInstance().sendLocationEnabled(true);
                    PreferenceHelper.setCurrentLocationEnabled(true);
                } else {
                    LocationEnabledDataBus.getInstance().sendLocationEnabled(false);
                    PreferenceHelper.setCurrentLocationEnabled(false);
                    PreferenceHelper.setCurrentLocationFirstTime();
                }

                breezoDialogClick();

                break;
            default:
                break;
        }
    }
}
