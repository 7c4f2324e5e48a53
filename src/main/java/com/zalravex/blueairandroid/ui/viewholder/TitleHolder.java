/*
 * A RecyclerView row that shows a data section's title with an info icon, and below it either a
 * "last updated" time or a device-learning button. newInstance inflates the row and builds the
 * holder; the constructor colours the title and icon for indoor or outdoor use and sends taps on
 * the info area to the title view. updateDataHeader sets the title text and info popup layout from
 * an indicator key, then picks between the learning button and the timestamp. Both the title's
 * popup and the learning button request a dialog through showDialog, which posts the popup's
 * layout id on the InfoDialogBus.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.LayoutRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.InfoDialogBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.ui.view.TextViewInfo;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.TimeUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TitleHolder extends RecyclerView.ViewHolder {
    static final String LOG_TAG = TitleHolder.class.getSimpleName();

    private TextViewInfo titleInfo;
    private TextView lastUpdatedTime;
    private Button deviceLearningButton;
    private Context mContext;
    private boolean indoor;
    /**
     * Kept between binds: a key that matches no case in setIndicatorType leaves the previous title
     * in place, and the title is empty on the first bind.
     */
    private String titleString = "";
    private InfoDialogBus infoDialogBus;

    /**
     * Private, so holders are built through newInstance, which inflates the matching layout.
     */
    private TitleHolder(View itemView, boolean indoor, InfoDialogBus infoDialogBus) {
        super(itemView);
        this.mContext = itemView.getContext();
        this.indoor = indoor;
        this.infoDialogBus = infoDialogBus;
        this.titleInfo = itemView.findViewById(R.id.info_title);
        this.lastUpdatedTime = itemView.findViewById(R.id.graph_updated_time);
        // The title view passes the layout id of its info popup; showDialog drops a 0 id.
        titleInfo.setOnShowDialogListener(layout -> {
            showDialog(layout);
        });
        ImageView titleInfoIcon = itemView.findViewById(R.id.info_icon);
        // Tapping anywhere in the info area, icon included, acts as a tap on the title, so it
        // opens the same popup.
        itemView.findViewById(R.id.info_layout).setOnClickListener(view -> {
            titleInfo.callOnClick();
        });
        deviceLearningButton = itemView.findViewById(R.id.device_learning_button);
        // Indoor rows get a blue title and the indoor icon; outdoor rows get a white title and the
        // outdoor icon.
        if (this.indoor) {
            titleInfo.setTextColor(itemView.getResources().getColor(R.color.blue));
            titleInfoIcon.setImageDrawable(VectorDrawableCompat.create(titleInfoIcon.getResources(),
                    R.drawable.ic_indoor_info, null));
        } else {
            titleInfo.setTextColor(itemView.getResources().getColor(R.color.white));
            titleInfoIcon.setImageDrawable(VectorDrawableCompat.create(titleInfoIcon.getResources(),
                    R.drawable.ic_outdoor_info, null));
        }
    }

    public static View createView(ViewGroup parentView) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return LayoutInflater.from(parentView.getContext()).inflate(R.layout.holder_data_title, parentView, false);
    }

    /**
     * indoor is unboxed for the constructor, so passing null throws a NullPointerException.
     */
    public static TitleHolder newInstance(ViewGroup parentView, Boolean indoor, InfoDialogBus infoDialogBus) {
        return new TitleHolder(createView(parentView), indoor, infoDialogBus);
    }

    /**
     * A layout id of 0 means there is no popup, so nothing is posted to the bus.
     */
    final void showDialog(@LayoutRes int layout) {
        if (layout != 0) {
            this.infoDialogBus.onNext(layout);
        }
    }

    /**
     * Passes 0 learning days, so this overload always takes the timestamp branch of the full
     * method.
     */
    public void updateDataHeader(String indicatorType, long timeStamp, String deviceUuid, int deviceCompatibilityCode) {
        updateDataHeader(indicatorType, 0, timeStamp, deviceUuid, deviceCompatibilityCode);
    }

    /**
     * If remain > 0, the learning button shows and the timestamp is hidden. Otherwise the button
     * is hidden and the timestamp shows only when timeStamp > 0; when it is 0 or less, the
     * timestamp keeps the visibility set by the previous bind.
     */
    public void updateDataHeader(String indicatorType, int remain, long timeStamp, String deviceUuid, int deviceCompatibilityCode) {
        Log.d(LOG_TAG, "updateDataHeader: indoor = " + indoor + ", isDemo = " + PreferenceHelper.isDemo() + ", learnPeriodRemain = " + remain);
        // A null key becomes "" because a switch on a null String throws; "" matches no case.
        setIndicatorType(indicatorType == null ? "" : indicatorType, deviceCompatibilityCode);
        if (remain > 0) {
            setDeviceLearningDays(remain, deviceCompatibilityCode);
            deviceLearningButton.setVisibility(View.VISIBLE);
        } else {
            deviceLearningButton.setVisibility(View.GONE);
            if (timeStamp > 0) {
                if (this.indoor) {
                    // Indoor timestamps are light gray and outdoor ones white, matching the title
                    // colours set in the constructor.
                    lastUpdatedTime.setTextColor(mContext.getResources().getColor(R.color.light_gray));
                } else {
                    lastUpdatedTime.setTextColor(mContext.getResources().getColor(R.color.white));
                }
                // In demo mode the passed timeStamp is ignored and the demo date is shown.
                if (PreferenceHelper.isDemo()) {
                    lastUpdatedTime.setText(mContext.getResources().getString(R.string.last_updated) + ": " +
                            TimeUtils.INSTANCE.getDateStringFromLong(TimeUtils.INSTANCE.getDemoDate()));
                } else {
                    // The server time is in seconds and is converted by getTimeString.
                    lastUpdatedTime.setText(mContext.getResources().getString(R.string.last_updated) + ": " + getTimeString(timeStamp));
                }
                lastUpdatedTime.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setDeviceLearningDays(int remain, int deviceCompatibilityCode) {
        // Hides the timestamp so the learning button takes its place.
        lastUpdatedTime.setVisibility(View.GONE);
        // remain fills the format argument of device_learn_label, for example 3 for three days
        // left.
        deviceLearningButton.setText(
                String.format(deviceLearningButton.getContext().getString(R.string.device_learn_label), remain));
        // The popup is chosen when the button is tapped: the aware variant when isAware accepts
        // the compatibility code, the classic one otherwise.
        deviceLearningButton.setOnClickListener(v -> { showDialog(DeviceUtils.INSTANCE.isAware(deviceCompatibilityCode)?R.layout.info_popup_device_learn_aware: R.layout.info_popup_device_learn_classic); });
        deviceLearningButton.setVisibility(View.VISIBLE);
    }

    // time is in seconds
    private String getTimeString(long time) {
        // Multiplies by 1000 because Date takes milliseconds, so 1,500 s becomes 1,500,000 ms; the
        // output uses the device's default time zone. A value of 0 or less gives an empty string.
        return time > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000)) : "";
    }

    private void setIndicatorType(String indicatorType, int deviceCompatibilityCode) {
        Log.d(LOG_TAG, "setIndicatorType: " + indicatorType);
        Resources res = mContext.getResources();
        // Measurement keys come first, then the numeric control panel tags "1" to "5".
        switch (indicatorType) {
            case "aqi":
                titleString = res.getString(R.string.aqi_expanded);
                // Each case picks the "_small" popup when isLowDensityCheck returns true for the
                // title view, and the full popup otherwise.
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_aqi_small : R.layout.info_popup_aqi);
                break;
            case "parts_per_million_25":
                titleString = res.getString(R.string.pm25_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_pm25_small : R.layout.info_popup_pm25);
                break;
            case "parts_per_million_10":
                titleString = res.getString(R.string.pm10_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_pm10_small :R.layout.info_popup_pm10);
                break;
            case "NO2":
                titleString = res.getString(R.string.no2_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_no2_small : R.layout.info_popup_no2);
                break;
            case "O3":
                titleString = res.getString(R.string.o3_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_o3_small : R.layout.info_popup_o3);
                break;
            case "SO2":
                titleString = res.getString(R.string.so2_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_so2_small : R.layout.info_popup_so2);
                break;
            case "CO":
                titleString = res.getString(R.string.co_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_co_small :R.layout.info_popup_co);
                break;
            case "temperature":
                titleString = res.getString(R.string.temp_expanded);
                // Temperature picks one of four popups: compact or full, each in a Fahrenheit or
                // Celsius variant depending on the unit preference.
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ?
                        (PreferenceHelper.isFahrenheit() ? R.layout.info_popup_temp_fahrenheit_small : R.layout.info_popup_temp_celsius_small) :
                        (PreferenceHelper.isFahrenheit() ? R.layout.info_popup_temp_fahrenheit : R.layout.info_popup_temp_celsius)
                );
                break;
            case "humidity":
                titleString = res.getString(R.string.hum_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_hum_small : R.layout.info_popup_hum);
                break;
            // "parts_per_million" shares the PM2.5 title and popups with "parts_per_million_25".
            case "parts_per_million":
                titleString = res.getString(R.string.pm25_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_pm25_small : R.layout.info_popup_pm25);
                break;
            case "co2":
                titleString = res.getString(R.string.co2_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_co2_small : R.layout.info_popup_co2);
                break;
            case "voc":
                titleString = res.getString(R.string.voc_expanded);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_voc_small : R.layout.info_popup_voc);
                break;
            // control panel setting tags
            case "1":
                // The fan popup is used for classic devices or code 2, and the joy fan popup for
                // code 30. Any other code keeps the previous info layout, but the fan title is
                // still set.
                if(DeviceUtils.INSTANCE.isClassic(deviceCompatibilityCode)
                        || deviceCompatibilityCode == 2){
                    titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ?  R.layout.info_popup_fan_small:R.layout.info_popup_fan);
                } else if(deviceCompatibilityCode == 30){
                    titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ?  R.layout.info_popup_joy_fan_small:R.layout.info_popup_joy_fan);
                }
                titleString = res.getString(R.string.fan_title);
                break;
            case "2":
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_brightness_small : R.layout.info_popup_brightness);
                titleString = res.getString(R.string.brightness_title);
                break;
            case "4":
                titleString = res.getString(R.string.nightmode_title);
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_nightmode_small : R.layout.info_popup_nightmode);
                break;
            case "3":
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_childlock_small : R.layout.info_popup_childlock);
                titleString = res.getString(R.string.childlock_title);
                break;
            case "5":
                titleInfo.setInfoLayout(ViewUtils.INSTANCE.isLowDensityCheck(titleInfo) ? R.layout.info_popup_linking_small : R.layout.info_popup_linking);
                titleString = res.getString(R.string.link_title);
                break;
        }
        // Applies whatever titleString now holds, which is the old title when no case matched, and
        // resets autofit so the new text is sized from scratch.
        titleInfo.setTextAndResetAutofit(titleString);
    }
}
