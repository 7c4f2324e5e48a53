/*
 * Drives a settings screen as a short, fixed list of rows: an optional scroll-arrow row, a row of
 * setting buttons, a title row and one content row whose control depends on the selected setting
 * code. getItemViewType picks each row's holder type and records the content row's type in
 * holderMap. onBindViewHolder then reads holderMap to know how to cast and fill each holder, so
 * binding depends on RecyclerView asking for the type first. Holders are built with the public
 * buses, so subscribers to those buses receive the user's changes to fan, brightness, child lock,
 * night mode and linked device. Callers push new data through the setters and then call the
 * matching notify method to refresh a row.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.InfoDialogBus;
import com.zalravex.blueairandroid.event_busses.ThrottleSafeEventBus;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.BADeviceNightData;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.ui.view.DialFlow;
import com.zalravex.blueairandroid.ui.viewholder.DeviceBrightnessHolder;
import com.zalravex.blueairandroid.ui.viewholder.DeviceDataScrollingHolder;
import com.zalravex.blueairandroid.ui.viewholder.DeviceFanHolder;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSettingsButtonHolder;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSettingsChildLockHolder;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSettingsLinkHolder;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSettingsNightModeHolder;
import com.zalravex.blueairandroid.ui.viewholder.TestViewHolder;
import com.zalravex.blueairandroid.ui.viewholder.TitleHolder;
import com.zalravex.blueairandroid.utilities.Log;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.PublishSubject;

public class DeviceSettingsDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final String LOG_TAG = DeviceSettingsDataAdapter.class.getSimpleName();
    private static final String RETAIN_IDENTITY = "foo";    // Used for partial update with no animation

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; no code depends on their numeric order, so the gaps in the sequence do not
     * matter.
     */
    private static final int BUTTON_HOLDER = 0;
    private static final int TITLE_HOLDER = 2;
    private static final int EMPTY_HOLDER = 3;
    private static final int BRIGHTNESS_HOLDER = 4;
    private static final int CHILDLOCK_HOLDER = 5;
    private static final int NIGHTMODE_HOLDER = 6;
    private static final int LINK_HOLDER = 7;
    private static final int FAN_HOLDER = 8;
    private static final int SCROLLING_HOLDER = 10;

    private List<BADevice> linkeableDevices = new ArrayList<>();
    private BADeviceSettingsData settingsData;
    private BADeviceNightData nightData;
    /**
     * Selected setting. mapContentCodeToViewHolder uses it to choose the content row's holder, and
     * getItemCount shrinks the list to a single row when it is 0.
     */
    private @DeviceUtils.DeviceSetting int contentCode;

    private boolean deviceConnected = false;
    /**
     * Arrow direction handed to the scrolling row on bind; setScrollDirection changes it and
     * redraws the row when the value flips.
     */
    boolean showScrollUp = true;

    private @interface DeviceHolderType {
    }

    /**
     * Maps position to holder type. The constructor fills it for the fixed rows, and
     * getItemViewType rewrites the content row's entry each time it is asked, so a changed
     * contentCode reaches binding on the next layout.
     */
    private SparseArray<Integer> holderMap = new SparseArray<>();

    private BADevice device;
    private boolean showScrollingButton;
    private Activity mActivity;

    //EventBus
    public PublishSubject<Integer> contentSwitchBus = PublishSubject.create();
    public PublishSubject<Void> scrollClickedBus = PublishSubject.create();
    public PublishSubject<BADeviceNightData> nightmodeFirstTimeBus = PublishSubject.create();
    private final InfoDialogBus infoDialogBus = InfoDialogBus.getInstance();
    /**
     * Each throttle-safe bus is passed to the matching control holder in onCreateViewHolder, and
     * that holder uses it to report the user's changes on its row.
     */
    public ThrottleSafeEventBus<Integer> brightnessChangeBus = new ThrottleSafeEventBus<>();
    public ThrottleSafeEventBus<Boolean> childLockChangeBus = new ThrottleSafeEventBus<>();
    public ThrottleSafeEventBus<DialFlow.Value> fanChangedBus = new ThrottleSafeEventBus<>();
    public ThrottleSafeEventBus<BADeviceNightData> nightmodeChangeBus = new ThrottleSafeEventBus<>();
    public ThrottleSafeEventBus<Boolean> nightmodeToggleBus = new ThrottleSafeEventBus<>();
    public ThrottleSafeEventBus<String> linkedDeviceChangedBus = new ThrottleSafeEventBus<>();

    /**
     * Starts on setting 2 for devices that DeviceUtils reports as aware and on setting 1
     * otherwise, which makes the first content row brightness or fan. Seeds holderMap with the
     * fixed rows, which shift down one position when the scrolling row is present.
     */
    public DeviceSettingsDataAdapter(@NonNull BADevice device, boolean showScrollingButton, Activity activity) {
        this.device = device;
        this.showScrollingButton = showScrollingButton;
        this.mActivity = activity;

        if (DeviceUtils.INSTANCE.isAware(device.getDeviceCompatibilityCode())) {
            setContent(2);
        } else {
            setContent(1);
        }

        if (showScrollingButton) {
            holderMap.put(0, SCROLLING_HOLDER);
            holderMap.put(1, BUTTON_HOLDER);
            holderMap.put(2, TITLE_HOLDER);
        } else {
            holderMap.put(0, BUTTON_HOLDER);
            holderMap.put(1, TITLE_HOLDER);
        }
    }

    public void setContent(@DeviceUtils.DeviceSetting int contentCode) {
        this.contentCode = contentCode;
    }

    public @DeviceUtils.DeviceSetting
    int getContent() {
        return contentCode;
    }

    public BADeviceSettingsData getSettingsData() {
        return settingsData;
    }

    /**
     * Only stores the data; a notify method must be called for any row to show it.
     */
    public void setSettingsData(BADeviceSettingsData settingsData, boolean waitingForLatestSettingsData) {
        this.settingsData = settingsData;
    }

    /**
     * False for a null object and for one whose hasData reports nothing.
     */
    public boolean hasSettingsData() {
        return settingsData != null && settingsData.hasData();
    }

    public BADeviceNightData getNightData() {
        return nightData;
    }

    public void setNightData(BADeviceNightData nightData) {
        this.nightData = nightData;
    }

    public boolean hasNightData() {
        return nightData != null && nightData.isValid();
    }

    /**
     * Returns a copy, so edits by the caller do not reach the list bound into the link row; the
     * setter, by contrast, keeps the caller's own list.
     */
    public List<BADevice> getLinkeableDevices() {
        return new ArrayList<>(linkeableDevices);
    }

    public void setLinkeableDevices(List<BADevice> devices) {
        linkeableDevices = devices;
    }

    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @DeviceHolderType int holderType) {
        Log.d(LOG_TAG, "onCreateViewHolder: holderType = " + holderType);
        RecyclerView.ViewHolder holder = null;
        switch (holderType) {
            case BUTTON_HOLDER:
                holder = DeviceSettingsButtonHolder.newInstance(parent, contentSwitchBus,
                        device.getDeviceCompatibilityCode(), contentCode);
                break;
            case FAN_HOLDER:
                holder = DeviceFanHolder.newInstance(parent,
                        device.getDeviceCompatibilityCode(), fanChangedBus);
                break;
            case TITLE_HOLDER:
                holder = TitleHolder.newInstance(parent, true, infoDialogBus);
                break;
            case EMPTY_HOLDER:
                holder = TestViewHolder.newInstance(parent, "EMPTY_HOLDER");
                break;
            case BRIGHTNESS_HOLDER:
                holder = DeviceBrightnessHolder.newInstance(parent, brightnessChangeBus);
                break;
            case CHILDLOCK_HOLDER:
                holder = DeviceSettingsChildLockHolder.newInstance(parent, childLockChangeBus);
                break;
            case NIGHTMODE_HOLDER:
                holder = DeviceSettingsNightModeHolder.newInstance(parent, nightmodeChangeBus, mActivity, device.deviceUuid,
                        device.getDeviceCompatibilityCode(), nightmodeToggleBus, nightmodeFirstTimeBus);
                break;
            case LINK_HOLDER:
                holder = DeviceSettingsLinkHolder.newInstance(parent, linkedDeviceChangedBus);
                break;
            case SCROLLING_HOLDER:
                holder = DeviceDataScrollingHolder.newInstance(parent, scrollClickedBus);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads the type from holderMap rather than recomputing it; a position with no entry is
        // left unbound.
        Integer holderObj = holderMap.get(position);
        if (holderObj == null) {
            return;
        }
        final int holderType = holderObj;
        Log.d(LOG_TAG, "onBindViewHolder: position = " + position + ", holderType = " + holderType +
                ", holder = " + holder);

        switch (holderType) {
            case BUTTON_HOLDER:
                DeviceSettingsButtonHolder buttonHolder = (DeviceSettingsButtonHolder) holder;
                buttonHolder.update(contentCode, settingsData);
                break;

            case TITLE_HOLDER:
                TitleHolder titleHolder = (TitleHolder) holder;
                // The header is keyed by the setting code as text, with a zero timestamp.
                titleHolder.updateDataHeader("" + contentCode, 0L, device.deviceUuid, device.getDeviceCompatibilityCode());
                break;

            case BRIGHTNESS_HOLDER: {
                DeviceBrightnessHolder brightnessHolder = (DeviceBrightnessHolder) holder;
                Log.d(LOG_TAG, "updateData " + settingsData);
                brightnessHolder.updateData(settingsData, deviceConnected);
                break;
            }

            case FAN_HOLDER: {
                DeviceFanHolder fanHolder = (DeviceFanHolder) holder;
                Log.d(LOG_TAG, "updateData " + settingsData);
                fanHolder.updateData(settingsData, deviceConnected, device.getDeviceCompatibilityCode());
                break;
            }

            case CHILDLOCK_HOLDER:
                DeviceSettingsChildLockHolder childHolder = (DeviceSettingsChildLockHolder) holder;
                childHolder.updateData(settingsData, deviceConnected);
                break;

            case NIGHTMODE_HOLDER:
                DeviceSettingsNightModeHolder nightHolder = (DeviceSettingsNightModeHolder) holder;
                // Night mode counts as off until settings data has arrived.
                nightHolder.updateData(settingsData != null && settingsData.nightMode, nightData);
                break;

            case LINK_HOLDER:
                DeviceSettingsLinkHolder linkeHolder = (DeviceSettingsLinkHolder) holder;
                linkeHolder.updateData(linkeableDevices, settingsData);
                break;

            case SCROLLING_HOLDER:
                DeviceDataScrollingHolder scrollHolder = (DeviceDataScrollingHolder) holder;
                scrollHolder.updateOrientation(showScrollUp);
                break;
        }
    }

    private @DeviceHolderType
    int mapContentCodeToViewHolder() {
        switch (contentCode) {
            case 1:
                return FAN_HOLDER;
            case 2:
                return BRIGHTNESS_HOLDER;
            case 3:
                return CHILDLOCK_HOLDER;
            case 4:
                return NIGHTMODE_HOLDER;
            case 5:
                return LINK_HOLDER;
            default:
                return EMPTY_HOLDER;
        }
    }

    @Override
    public @DeviceHolderType
    int getItemViewType(int position) {
        device.getDeviceCompatibilityCode();
        switch (position) {
            case 0:
                return showScrollingButton ? SCROLLING_HOLDER : BUTTON_HOLDER;

            case 1:
                return showScrollingButton ? BUTTON_HOLDER : TITLE_HOLDER;

            case 2: {
                if (!showScrollingButton) {
                    @DeviceHolderType int holderType = mapContentCodeToViewHolder();
                    holderMap.put(2, holderType);
                    return holderType ;
                }
                else {
                    return TITLE_HOLDER;
                }
            }

            case 3: {
                @DeviceHolderType int holderType = mapContentCodeToViewHolder();
                holderMap.put(3, holderType);
                return holderType;
            }

            default:
                break;
        }
        return EMPTY_HOLDER;
    }

    @Override
    public int getItemCount() {
        // With contentCode 0 only the first row is shown. Otherwise every row is shown: 4 rows
        // with the scrolling row, or 3 without it.
        return contentCode == 0 ? 1 : showScrollingButton ? 4 : 3;
    }

    /**
     * These row positions mirror the order in getItemViewType and shift by one when the scrolling
     * row is present.
     */
    private int getButtonsPos() {
        return showScrollingButton ? 1 : 0;
    }

    private int getTitlePos() {
        return showScrollingButton ? 2 : 1;
    }

    private int getContentDataPos() {
        return showScrollingButton ? 3 : 2;
    }

    public void notifyButtonsChanged() {
        // The payload makes this a partial change, so the existing button holder is rebound in
        // place.
        notifyItemChanged(getButtonsPos(), RETAIN_IDENTITY);
    }

    public void notifyTitleChanged() {
        notifyItemChanged(getTitlePos());
    }

    /**
     * Full change with no payload, used when the content row may need a different holder after a
     * setting switch; notifyContentDataChanged below refreshes values in place instead.
     */
    public void notifyContentChanged() {
        notifyItemChanged(getContentDataPos());
    }

    public void notifyContentDataChanged() {
        notifyItemChanged(getContentDataPos(), RETAIN_IDENTITY);
    }

    /**
     * Rebinds position 0 only when the direction actually flips, so repeated calls with the same
     * value cause no redraw.
     */
    public void setScrollDirection(boolean direction) {
        Log.d(LOG_TAG, "setScrollDirection: " + direction + ", currenVal = " + showScrollUp);
        if (direction != showScrollUp) {
            showScrollUp = direction;
            notifyItemChanged(0);
        } else {
            Log.d(LOG_TAG, "setScrollDirection: ignore");
        }
    }
}
