/*
 * Lists indoor devices as summary rows, or as one empty-state row once loading has ended with no
 * devices. Each device uuid gets one DeviceSummaryPresenter, which is created on the first bind
 * and kept in PresenterMap. A holder is handed to or taken from its presenter as it is bound,
 * attached, detached or recycled, so the presenter outlives view recycling. A data observer
 * registered in the constructor applies remove and move notifications to the device list itself.
 * onPause and onResume put every stored presenter to sleep or wake it.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSummaryHolder;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.subjects.PublishSubject;

public class IndoorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final String LOG_TAG = IndoorListAdapter.class.getSimpleName();

    private static final int SUMMARY_HOLDER = 0;
    private static final int EMPTY_HOLDER = 1;

    private @interface HolderType {}

    public int selectedItem = 0;
    /**
     * Every presenter created in onBindViewHolder receives these same three subjects, so a single
     * subscriber hears from all rows.
     */
    public PublishSubject<BADevice> showDeviceDataBus = PublishSubject.create();
    public PublishSubject<Void> statusRequestNotifier = PublishSubject.create();
    public PublishSubject<Void> dataRequestNotifier = PublishSubject.create();

    private AppConfigService appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
    private List<BADevice> devices = new ArrayList<>();
    /**
     * Presenters keyed by device uuid; onBindViewHolder adds an entry the first time it binds a
     * device.
     */
    private PresenterMap presenters = new PresenterMap();
    /**
     * Starts true so the list shows nothing at all, not even the empty-state row, until setDevices
     * settles whether devices are still coming.
     */
    private boolean waitingForDevices = true;
    private boolean isCalibrationUIAllowed = false;

    public boolean hasData() {
        return devices.size() > 0;
    }

    public void setIsCalibrationUIAllowed(boolean nuIsCalibrationUIAllowed) {
        Log.d(LOG_TAG, "setIsCalibrationUIAllowed: nuIsCalibrationUIAllowed = " + nuIsCalibrationUIAllowed +
                ", isCalibrationUIAllowed = " + isCalibrationUIAllowed);

        if (nuIsCalibrationUIAllowed != isCalibrationUIAllowed) {
            isCalibrationUIAllowed = nuIsCalibrationUIAllowed;
            notifyDataSetChanged();
        }
    }

    public boolean isWaitingForDevices() {
        return waitingForDevices;
    }

    /**
     * Copies the new devices into the owned list. A non-empty list always ends the waiting state,
     * while a null or empty list takes the given flag. Nothing is notified here, so the caller
     * must trigger the redraw.
     */
    public void setDevices(List<BADevice> newDevices, boolean waitingForDevices) {
        Log.d(LOG_TAG, "setDevices: newDevices = " + newDevices);
        devices.clear();
        if (newDevices != null && newDevices.size() > 0) {
            devices.addAll(newDevices);
            this.waitingForDevices = false;
        } else {
            this.waitingForDevices = waitingForDevices;
        }
    }

    public List<BADevice> getDevices() {
        return new ArrayList<>(devices);
    }

    public IndoorListAdapter() {
        // The observer runs when the adapter's notify methods are called, so removals and moves
        // reach the device list through notifyItemRange calls rather than direct edits.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                Log.d(LOG_TAG, "onChanged");
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                Log.d(LOG_TAG, "onItemRangeChanged");
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                Log.d(LOG_TAG, "onItemRangeRemoved");
                // Collects the announced devices and drops them; if the range reaches past the end
                // of the list, nothing is removed. removeAll matches by equality, so any other
                // entry equal to a collected device is removed as well.
                List<BADevice> remDevices = new ArrayList<>();
                if (positionStart + itemCount <= devices.size()) {
                    for (int i = positionStart; i < positionStart + itemCount; i++) {
                        if (!devices.isEmpty() && i >= 0 && i < devices.size()) {
                            remDevices.add(devices.get(i));
                        }
                    }
                }
                devices.removeAll(remDevices);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                Log.d(LOG_TAG, "onItemRangeMoved");
                // The moved block is copied before removal, and toPosition indexes the shortened
                // list. For example, moving 1 item from 0 to 2 in [A, B, C] leaves [B, C], then
                // inserting A gives [B, C, A].
                List<BADevice> movingDevice = new ArrayList<>(devices.subList(fromPosition, fromPosition + itemCount));
                for (int i = 0; i < itemCount; i++)
                    devices.remove(fromPosition);
                devices.addAll(toPosition, movingDevice);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @HolderType int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == SUMMARY_HOLDER) {
            holder = DeviceSummaryHolder.newInstance(parent);
            Log.d(LOG_TAG, "create holder: id = " + holder);
        }
        else {
            int layout = R.layout.indoor_no_devices_layout;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            holder = new RecyclerView.ViewHolder(view) {
            };
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(LOG_TAG, "onBindViewHolder: position = " + position + ", presenter.size = " + presenters.size());
        if (hasData()) {
            BADevice device = devices.get(position);
            if (device != null) {
                if (holder instanceof DeviceSummaryHolder) {
                    DeviceSummaryPresenter presenter = presenters.get(device.deviceUuid);
                    Log.d(LOG_TAG, "onBindViewHolder: presenter = " + presenter);
                    if (presenter == null) {
                        presenter = new DeviceSummaryPresenter(showDeviceDataBus, statusRequestNotifier,
                                dataRequestNotifier, device);
                        presenters.put(device.deviceUuid, presenter);
                        Log.d(LOG_TAG, "onBindViewHolder: CREATE presenter = " + presenter);
                    } else if (device != null && !device.equals(presenter.device)){
                        presenter.device = device;
                    }

                    ((DeviceSummaryHolder) holder).updateDevice(device.deviceUuid);
                    presenter.update((DeviceSummaryHolder) holder, isCalibrationUIAllowed);
                    Log.d(LOG_TAG, "onBindViewHolder: updateHolder = " + holder);
                }
            }
        }
    }

    @Override
    public @HolderType
    int getItemViewType(int position) {
        // When any device is present every row is a summary; otherwise the single row uses the
        // empty layout.
        return hasData() ? SUMMARY_HOLDER : EMPTY_HOLDER;
    }

    public BADevice getDevice(String uuid) {
        if (uuid != null && !uuid.isEmpty()) {
            for (BADevice device : devices)
                if (uuid.equals(device.deviceUuid))
                    return device;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Three devices give 3 rows; an empty list gives 1 empty-state row once waiting is over,
        // or 0 rows while waiting.
        return Math.max(devices.size(), waitingForDevices ? 0 : 1);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof DeviceSummaryHolder) {
            Log.d(LOG_TAG, "onViewAttachedToWindow, position =  " + holder.getAdapterPosition() + ", uuid = " + ((DeviceSummaryHolder) holder).getDeviceUuid());
            DeviceSummaryHolder deviceHolder = (DeviceSummaryHolder) holder;
            if (deviceHolder.getDeviceUuid() != null) {
                DeviceSummaryPresenter presenter = presenters.get(deviceHolder.getDeviceUuid());
                if (presenter != null && presenter.getHolder() != deviceHolder) {
                    Log.d(LOG_TAG, "updateHolder " + deviceHolder.getDeviceUuid() + "  to " + deviceHolder);
                    presenter.updateHolder(deviceHolder);
                }
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof DeviceSummaryHolder) {
            Log.d(LOG_TAG, "onViewDetachedFromWindow, position =  " + holder.getAdapterPosition() + ", uuid = " + ((DeviceSummaryHolder) holder).getDeviceUuid());
            unBindViewHolderFromPresenter((DeviceSummaryHolder) holder);
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof DeviceSummaryHolder) {
            Log.d(LOG_TAG, "onViewRecycled, position =  " + holder.getAdapterPosition() + ", uuid = " + ((DeviceSummaryHolder) holder).getDeviceUuid());
            unBindViewHolderFromPresenter((DeviceSummaryHolder) holder);
        }
        super.onViewRecycled(holder);
    }

    /**
     * Clears the presenter's holder only if it is still this one, so a holder that has since taken
     * over the same uuid is not cut off.
     */
    private void unBindViewHolderFromPresenter(DeviceSummaryHolder deviceHolder) {
        if (deviceHolder.getDeviceUuid() != null) {
            DeviceSummaryPresenter presenter = presenters.get(deviceHolder.getDeviceUuid());
            if (presenter != null && presenter.getHolder() == deviceHolder) {
                Log.d(LOG_TAG, "updateHolder " + deviceHolder.getDeviceUuid() + "  to  null");
                presenter.updateHolder(null);
            }
        }
    }

    public void onPause() {
        presenters.sleepAll();
    }

    public void onResume() {
        presenters.wakeAll();
    }

    /**
     * Wraps an ArrayMap so that get, remove and contains return null or false for a null uuid
     * instead of querying the map.
     */
    static class PresenterMap {
        ArrayMap<String, DeviceSummaryPresenter> uuidMap = new ArrayMap<>();

        public int size() {
            return uuidMap.size();
        }

        public void put(String uuid, DeviceSummaryPresenter presenter) {
            uuidMap.put(uuid, presenter);
        }

        public DeviceSummaryPresenter get(String uuid) {
            return uuid != null ? uuidMap.get(uuid) : null;
        }

        public DeviceSummaryPresenter remove(String uuid) {
            return uuid != null ? uuidMap.remove(uuid) : null;
        }

        public void removeAll() {
            uuidMap.clear();
        }

        public boolean contains(String uuid) {
            return uuid != null && uuidMap.get(uuid) != null;
        }

        public void wakeAll() {
            Log.d(LOG_TAG, "PresenterMap wakeAll" );
            for (Map.Entry<String, DeviceSummaryPresenter> entry : uuidMap.entrySet()) {
                entry.getValue().wake();
            }
        }

        public void sleepAll() {
            Log.d(LOG_TAG, "PresenterMap sleepAll" );
            for (Map.Entry<String, DeviceSummaryPresenter> entry : uuidMap.entrySet()) {
                entry.getValue().sleep();
            }
        }
    }
}
