/*
 * A screen in the add-device flow with one button per model. Each click hands a fixed number to
 * AddDeviceService.selectDevice. The aware button passes 1, sense passes 2, classic passes 3 and
 * joy passes 30. The joy button is shown and given a listener only when
 * appConfigService.isJoyAllowed() is true at inflation. What a selection leads to is decided by
 * the service.
 */
package com.zalravex.blueairandroid.ui.fragment.addDevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.services.AddDeviceService;
import com.zalravex.blueairandroid.ui.fragment.BaseFragment;
import com.github.salomonbrys.kodein.TypesKt;

public class AddDeviceSelectModelFragment extends BaseFragment {

    private static final String LOG_TAG = AddDeviceSelectModelFragment.class.getSimpleName();

    /**
     * Takes no arguments, so a fresh instance is identical to one the system re-creates.
     */
    public static AddDeviceSelectModelFragment newInstance() {
        AddDeviceSelectModelFragment fragment = new AddDeviceSelectModelFragment();
        return fragment;
    }

    private int tapped = 0;
    /**
     * Resolved from the Kodein container when the fragment is constructed, so it is ready before
     * onCreateView wires the buttons.
     */
    private AddDeviceService addService = Zalravex.getKodein().Instance(TypesKt.TT(AddDeviceService.class), null);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_device_select_model, container, false);

        Button aware = (Button) v.findViewById(R.id.buttonDeviceSelectionAware);
        aware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addService.selectDevice(1);
            }
        });

        Button sense = (Button) v.findViewById(R.id.buttonDeviceSelectionSense);
        sense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addService.selectDevice(2);
            }
        });

        Button classic = (Button) v.findViewById(R.id.buttonDeviceSelectionClassic);
        classic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addService.selectDevice(3);
            }
        });

        Button joy = (Button) v.findViewById(R.id.buttonDeviceSelectionJoy);
        // The flag is read each time the view is inflated, so the button reflects its value at
        // that moment. When the flag is false the button is GONE, which also removes its space
        // from the layout, and it gets no click listener.
        if(appConfigService.isJoyAllowed()) {
            joy.setVisibility(View.VISIBLE);

            joy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addService.selectDevice(30);
                }
            });
        } else {
            joy.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_add_device_choose_model;
    }
}
