/*
 * Shows a selectable list of linkable devices inside a RecyclerView row, or an explanatory image
 * and text when there are none. The constructor wires the ListView to an AutomodeDeviceAdapter
 * that starts empty. updateData later fills the adapter and marks the row whose uuid equals the
 * settings' linkedUuid. A tap on a different row moves the adapter's selection and pushes the
 * chosen uuid, or null, onto the bus passed in, so the owner learns of link changes without
 * reading the adapter. The add button opens AddDeviceActivity except in demo mode, where it shows
 * a snackbar instead.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.event_busses.ThrottleSafeEventBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.ui.activity.AddDeviceActivity;
import com.zalravex.blueairandroid.ui.adapter.AutomodeDeviceAdapter;
import com.zalravex.blueairandroid.ui.views.AutofitTextView;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsLinkHolder extends RecyclerView.ViewHolder {
    private static final String LOG_TAG = DeviceSettingsLinkHolder.class.getSimpleName();

    private ListView deviceList;
    private AutofitTextView automodeDesc;
    private View mFab;
    private View awareImg;
    private AutomodeDeviceAdapter adapter;

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself;
     * parentView supplies only the context and layout params.
     */
    public static View createView(ViewGroup parentView) {
        return LayoutInflater.from(parentView.getContext())
                .inflate(R.layout.holder_device_linking, parentView, false);
    }

    public static DeviceSettingsLinkHolder newInstance(ViewGroup parentView, ThrottleSafeEventBus<String> linkedDeviceChangedBus) {
        return new DeviceSettingsLinkHolder(createView(parentView), linkedDeviceChangedBus);
    }

    public DeviceSettingsLinkHolder(View itemView, ThrottleSafeEventBus<String> linkedDeviceChangedBus) {
        super(itemView);

        deviceList = (ListView) itemView.findViewById(R.id.automode_list);
        automodeDesc = (AutofitTextView) itemView.findViewById(R.id.automode_description);
        mFab = itemView.findViewById(R.id.fab_auto_add);
        awareImg = itemView.findViewById(R.id.automode_aware);

        // The adapter starts with an empty list so the ListView has a valid adapter before
        // updateData supplies any devices.
        adapter = new AutomodeDeviceAdapter(itemView.getContext(), R.layout.automode_device_list_layout, new ArrayList<>());
        deviceList.setAdapter(adapter);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the row that is already selected does nothing, so the bus only receives
                // actual selection changes.
                if (i != adapter.getSelectedPosition()) {
                    adapter.setSelectedPosition(i);
                    adapter.notifyDataSetChanged();

                    Log.d(LOG_TAG, "setOnItemClickListener: i = " + i);
                    // Stays null when the adapter reports no selection after the update, so the
                    // bus can receive null as well as a uuid.
                    String selectedUuid = null;
                    if (!adapter.isNoneSelected()) {
                        selectedUuid = adapter.getItem(i).deviceUuid;
                    }

                    Log.d(LOG_TAG, "setOnItemClickListener: selectedUuid = " + selectedUuid);

                    linkedDeviceChangedBus.onNext(selectedUuid);
                }
            }
        });


        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode adding a device is refused with a snackbar rather than starting
                // AddDeviceActivity.
                if (PreferenceHelper.isDemo()){
                    SnackbarUtils.INSTANCE.showMessage(mFab, mFab.getContext(), itemView.getContext().getResources().getString(R.string.warn_demo_unsupported), SnackbarUtils.INSTANCE.getINDOOR());
                }
                else {
                    Intent intent = new Intent(v.getContext(), AddDeviceActivity.class);
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows the list when linkeablDevices has at least one entry and the aware image otherwise; a
     * null list takes the empty branch.
     */
    public void updateData(List<BADevice>  linkeablDevices, BADeviceSettingsData settingsData) {
        Log.d(LOG_TAG, "updateData, linkeablDevices " + linkeablDevices);
        if (linkeablDevices != null && linkeablDevices.size() > 0) {
            // Stays -1 when settingsData is null or no uuid matches; for devices [A, B, C] and
            // linkedUuid B the loop breaks with i = 1, so row 1 is highlighted.
            int selectedPosition = -1;

            if (settingsData != null) {
                int i = 0;
                for (BADevice device : linkeablDevices) {
                    if (MiscUtils.equals(device.deviceUuid, settingsData.linkedUuid)) {
                        selectedPosition = i;
                        break;
                    }

                    i++;
                }
            }

            // List, selection and notify are applied together so the adapter redraws once with the
            // new highlight.
            adapter.setDeviceList(linkeablDevices);
            adapter.setSelectedPosition(selectedPosition);
            adapter.notifyDataSetChanged();
            awareImg.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
            Log.d(LOG_TAG, "notifyDataSetChanged");
            // Two lines leave room for the list, while the empty state below allows five for the
            // longer linking text.
            automodeDesc.setMaxLines(2);
            automodeDesc.setTextAndResetAutofit(itemView.getResources().getString(R.string.automode_description));
        } else {
            // The adapter keeps whatever list it held before; only the ListView is hidden.
            awareImg.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
            automodeDesc.setMaxLines(5);
            automodeDesc.setTextAndResetAutofit(itemView.getResources().getString(R.string.device_linking));
        }
    }
}
