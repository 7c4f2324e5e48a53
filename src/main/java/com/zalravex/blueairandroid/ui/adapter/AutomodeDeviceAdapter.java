/*
 * Backs a radio-button list of devices that has one extra row, labelled "None", placed after the
 * last device at position deviceList.size(). The selection is a single int in which -1 stands for
 * that "None" row, and getView shows the trailing row as checked whenever nothing else is
 * selected.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.models.BADevice;

import java.util.List;

public class AutomodeDeviceAdapter extends ArrayAdapter<BADevice> {

    private static final String LOG_TAG = AutomodeDeviceAdapter.class.getSimpleName();
    /**
     * Sentinel value for the "None" row; isNoneSelected compares selectedPosition against it.
     */
    public static int NONE_SELECTED_POSITION = -1;
    /**
     * Caches the RadioButton lookup on the row view's tag, so a recycled row skips findViewById.
     */
    private static class AutoModeHolder {

        RadioButton device;

        public AutoModeHolder(View view) {
            device = (RadioButton) view.findViewById(R.id.radio_device);
        }

    }

    private final Context mContext;

    private List<BADevice> deviceList;
    private int selectedPosition = NONE_SELECTED_POSITION;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The trailing row's position is stored as the sentinel rather than as an index. With 3
     * devices, setSelectedPosition(3) stores -1, while 0, 1 or 2 is stored unchanged; a null list
     * also stores -1.
     */
    public void setSelectedPosition(int selectedPosition) {
        // If don't want any device has been selected,
        // set invalid value to selectedPosition.
        if (deviceList == null || deviceList.size() == selectedPosition) {
            this.selectedPosition = NONE_SELECTED_POSITION;
        } else {
            this.selectedPosition = selectedPosition;
        }
    }

    public AutomodeDeviceAdapter(Context context, int resourceId, List<BADevice> deviceList) {
        super(context, resourceId);
        this.mContext = context;
        this.deviceList = deviceList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AutoModeHolder holder;
        // Positions at or past the list size keep this label, which is how the extra trailing row
        // gets its text.
        String deviceName = "None";

        if (deviceList != null && position < deviceList.size()) {
            deviceName = deviceList.get(position).deviceName;
        }

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.automode_device_list_layout, parent, false);
            holder = new AutoModeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AutoModeHolder) convertView.getTag();
        }

        // A row is checked when it matches the stored position, or when it is the trailing row and
        // nothing is selected, so "None" appears checked by default.
        holder.device.setChecked(position == selectedPosition ||
                        ((selectedPosition == NONE_SELECTED_POSITION)
                                && deviceList != null
                                && position == deviceList.size())
        );

        holder.device.setText(deviceName);
        // Tags the button with its row position so a click listener can tell which row was
        // pressed.
        holder.device.setTag(position);

        return convertView;
    }

    public void setDeviceList(List<BADevice> deviceList) {
        this.deviceList = deviceList;
    }

    /**
     * With 3 devices this gives 4 rows; a null list gives 0 rows, with no "None" row either.
     */
    @Override
    public int getCount() {
        // Add 1 because we have "None" item.
        return deviceList != null ? (deviceList.size() + 1) : 0;
    }

    @Override
    public BADevice getItem(int position) {
        // Returns null for the trailing "None" row as well as for a null list.
        return deviceList != null && position < deviceList.size() ? deviceList.get(position) : null;
    }

    public boolean isNoneSelected() {
        return selectedPosition == NONE_SELECTED_POSITION;
    }
}
