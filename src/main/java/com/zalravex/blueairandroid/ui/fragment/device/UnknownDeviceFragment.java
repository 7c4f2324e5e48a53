/*
 * newInstance stores the device, when one is given, as a parcelable argument, and onCreateView
 * reads it back to fill the name field. A null device, missing arguments or a device without a
 * name all end in an empty name, so the layout shows with the name blank.
 */
package com.zalravex.blueairandroid.ui.fragment.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.ui.fragment.BaseFragment;

/**
 * Shown in the device dialog for a missing device or one this app cannot show; it names the
 * device when there is one.
 */
public class UnknownDeviceFragment extends BaseFragment {
    public static final String TAG = "UnknownDeviceFragment";
    private static final String ARG_DEVICE = "device";

    public static UnknownDeviceFragment newInstance(BADevice device) {
        UnknownDeviceFragment fragment = new UnknownDeviceFragment();
        Bundle args = new Bundle();
        // Null is left out rather than stored, so a missing device reads back as null from
        // getParcelable.
        if (device != null) {
            args.putParcelable(ARG_DEVICE, device);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unknown_device, container, false);
        // Arguments survive recreation, so the device shown after a rotation is the one passed to
        // newInstance.
        BADevice device = getArguments() != null ? getArguments().getParcelable(ARG_DEVICE) : null;
        ((TextView) rootView.findViewById(R.id.unknown_device_name))
                .setText(device != null && device.deviceName != null ? device.deviceName : "");
        return rootView;
    }
}
