/*
 * Binds one purifier device to a row of a RecyclerView list: a summary widget on the left, plus
 * name, model, status and update-date texts. The presenter drives it by calling initDeviceViews
 * once and then updateWidget on each data change. updateWidget keeps activeWidget as the layout
 * currently inflated into widgetLayout. It rebuilds that container only when the shown state
 * (offline, connecting or requested widget) changes, and otherwise just refreshes values in place.
 * The gauge, flow, dial and image fields are held only while the matching layout is inflated. Taps
 * on the foreground emit on onClick, and the ItemTouchHelper callbacks recolour the foreground
 * during a drag.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.helpers.TemperatureHelper;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.BADeviceCareData;
import com.zalravex.blueairandroid.models.BADeviceSensorData;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.ui.presenter.DeviceSummaryPresenter;
import com.zalravex.blueairandroid.ui.view.DialFlow;
import com.zalravex.blueairandroid.ui.view.DialFrame;
import com.zalravex.blueairandroid.ui.view.MedGaugeManagerOutdoor;
import com.zalravex.blueairandroid.ui.views.AutofitTextView;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.StringUtils;
import com.zalravex.blueairandroid.utilities.TimeUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;

import rx.subjects.PublishSubject;

/**
 * ViewHolder for a client Device
 */
public class DeviceSummaryHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    /**
     * Tag for every Log.d call in this holder, so the output can be filtered by class.
     */
    static final String LOG_TAG = DeviceSummaryHolder.class.getSimpleName();

    /**
     * Filter value compared by setOfflineFilter; only an exact match selects the alternate filter
     * label.
     */
    private static final String SMOKESTOP_ATTR = "cn";
    /**
     * Emits a null item on every tap of fgLayout; subscribers use it only as a signal and look up
     * the device themselves.
     */
    public PublishSubject<Void> onClick = PublishSubject.create();
    /**
     * Starts as NO_WIDGET, so the first updateWidget that requests a real widget differs from it
     * and forces the initial inflate.
     */
    @DeviceSummaryPresenter.DeviceWidget
    private int activeWidget = DeviceSummaryPresenter.NO_WIDGET;
    /**
     * These view references belong to whichever widget layout was last inflated; updateWidget
     * nulls most of them before removing the views so stale widgets are not written to.
     */
    private MedGaugeManagerOutdoor gaugeManager;
    private TextView gaugeUnitsLabel;
    private TextView gaugeUnitsMeasure;
    private DialFlow flowWidget;
    /**
     * Resolved once per holder from the Kodein container, using the demo flag at construction
     * time; a later change of demo mode does not reach an existing holder.
     */
    private IndoorService indoorService = Zalravex.getKodein().Factory(TypesKt.TT(Boolean.class), TypesKt.TT(IndoorService.class), null).invoke(PreferenceHelper.isDemo());
    private AppConfigService appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
    private String deviceUuid;
    private ImageView imageView;
    public View fgLayout;
    public ViewGroup widgetLayout;
    public View swipeLayout;
    private TextView deviceName;
    private TextView deviceCompat;
    private TextView deviceStatus;
    private TextView deviceBroken;
    private TextView deviceDate;
    private ProgressBar statusProgress;
    /**
     * True on low-density phones; the date then takes two lines and is hidden during learning (see
     * setDeviceDate).
     */
    private boolean isNonTabletLowDensity;
    /**
     * Ring around the fan dial; its stroke width shows whether auto mode is on.
     */
    private DialFrame autoDial;
    private int autoDialStrokeWidth;

    public DeviceSummaryHolder(View itemView) {
        super(itemView);
        fgLayout = itemView.findViewById(R.id.fg_layout);
        widgetLayout = (ViewGroup) itemView.findViewById(R.id.device_widget);
        swipeLayout = itemView.findViewById(R.id.swipe_layout);
        deviceName = (TextView) this.itemView.findViewById(R.id.device_name);
        deviceCompat = (TextView) this.itemView.findViewById(R.id.device_compat);
        deviceStatus = (TextView) this.itemView.findViewById(R.id.device_status);
        deviceBroken = (TextView) this.itemView.findViewById(R.id.device_maintenance);
        deviceDate = (TextView) this.itemView.findViewById(R.id.device_date);
        statusProgress = (ProgressBar) this.itemView.findViewById(R.id.status_progress);

        // Cached once because updateDeviceFanData switches the dial stroke between this width and
        // 0 on every fan update.
        autoDialStrokeWidth = itemView.getResources().getDimensionPixelSize(R.dimen.aware_inactive_stroke);

        // deviceUuid is only read for the log line here; the event itself carries no data.
        fgLayout.setOnClickListener(v -> {
            Log.d(LOG_TAG, "onClick " + deviceUuid);
            onClick.onNext(null);
        });

        // Tablets and custom tablets keep the default layout even at low density.
        isNonTabletLowDensity = ViewUtils.INSTANCE.isLowDensityCheck(itemView) &&
                !ViewUtils.INSTANCE.isTabletCheck(itemView) && !ViewUtils.INSTANCE.isCustomTablet(itemView);

        // Rebalances the widget and detail columns and lets the date wrap onto a second line,
        // matching the newline that setDeviceDate inserts.
        if (isNonTabletLowDensity) {
            ViewUtils.INSTANCE.updateListItemHorizontalWeightForLowDensity(itemView.findViewById(R.id.device_widget),
                    itemView.findViewById(R.id.device_details));
            ViewGroup.LayoutParams dateLayoutParams = deviceDate.getLayoutParams();
            deviceDate.setLayoutParams(dateLayoutParams);
            deviceDate.setMaxLines(2);
        }
    }

    /**
     * Inflates without attaching, as RecyclerView requires; it attaches the row itself.
     */
    public static View createView(@NonNull ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_device_summary, parent, false);
    }

    /**
     * Convenience for an adapter's onCreateViewHolder: inflate and wrap in one step.
     */
    public static DeviceSummaryHolder newInstance(@NonNull ViewGroup parent) {
        return new DeviceSummaryHolder(createView(parent));
    }

    /**
     * Clears the bound uuid when the row is recycled so a later tap does not log the previous
     * device.
     */
    public void onRecycled() {
        this.deviceUuid = null;
    }

    public void updateDevice(@NonNull String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    /**
     * Application context, so resource lookups through it do not hold on to an Activity.
     */
    public Context getContext() {
        return itemView.getContext().getApplicationContext();
    }

    /**
     * Lets the presenter skip work when the requested widget is already inflated.
     */
    public boolean isActiveWidget(@DeviceSummaryPresenter.DeviceWidget int widget) {
        return widget == activeWidget;
    }

    public void initDeviceViews(@DeviceSummaryPresenter.DeviceWidget int requestWidget, boolean isBroken, boolean isProgress,
                                @Nullable BADevice device, BADeviceCareData deviceCareData,
                                @Nullable BADeviceSensorData deviceSensorData, @Nullable BADeviceSettingsData deviceFanData,
                                boolean isLearningCalibration) {

        // A null device blanks the name and model texts rather than keeping values from a recycled
        // row.
        deviceName.setText(device != null ? device.deviceName : "");
        deviceCompat.setText(device != null ? deviceCompat.getResources().getString(DeviceUtils.INSTANCE.getDeviceNameResForDisplay(
                device.getDeviceCompatibilityCode())) : "");

        // Resets the status texts so a recycled row does not show another device's status before
        // updateWidget decides what to display.
        deviceStatus.setVisibility(View.INVISIBLE);
        deviceBroken.setVisibility(View.GONE);

        // While the connecting layout is shown, init leaves the widget alone; the next
        // updateWidget call replaces it once the state changes.
        if (!isActiveWidget(DeviceSummaryPresenter.PROGRESS_WIDGET))
            updateWidget(requestWidget, isBroken, isProgress, device, deviceCareData, deviceSensorData, deviceFanData, isLearningCalibration);

        // A recycled row may have been left with the drag-selected colour, so the normal
        // background is restored.
        setBackgroundStoppedColour();
    }

    //*** Summary for this Device was updated.
    public void updateWidget(@DeviceSummaryPresenter.DeviceWidget int requestWidget, boolean isBroken, boolean isProgress,
                             BADevice device, BADeviceCareData deviceCareData,
                             @Nullable BADeviceSensorData deviceSensorData, @Nullable BADeviceSettingsData deviceFanData,
                             boolean isLearningCalibration) {
        // Set when this call cleared the container; each branch below then inflates its layout
        // only if it is set. For example, with OFFLINE_WIDGET already active, a second broken
        // update skips the rebuild and only refreshes texts via setBrokenDevice.
        boolean updatingWidget = false;
        Log.d(LOG_TAG, "updateWidget: uuid = " + device.deviceUuid  +
                ", requestWidget = " + requestWidget + ", activeWidget = " + activeWidget +
                ", isBroken = " + isBroken + ", isProgress = " + isProgress + ", Device: " + device.deviceName +
                ", isLearningCalibration = " + isLearningCalibration);

        //Rebuild the widget only when the shown state changes
        if ((isBroken && activeWidget != DeviceSummaryPresenter.OFFLINE_WIDGET)
                || (isProgress && !isBroken && activeWidget != DeviceSummaryPresenter.PROGRESS_WIDGET)
                || (activeWidget != requestWidget && !isBroken && !isProgress)) {
            // Broken outranks progress, and both outrank the requested widget. OFFLINE_WIDGET marks
            // the offline layout and PROGRESS_WIDGET the progress layout. After a rebuild, the branches
            // below overwrite activeWidget with one of them, so leaving either state changes activeWidget !=
            // requestWidget and forces another rebuild.
            updatingWidget = true;
            // Drop references to views about to be removed; the branch that inflates the new
            // layout reassigns the ones it uses.
            gaugeManager = null;
            gaugeUnitsLabel = null;
            flowWidget = null;
            widgetLayout.removeAllViews();
            // Provisional value; the offline and progress branches, and the unknown-model
            // branches, overwrite it below.
            activeWidget = requestWidget;
            deviceStatus.setVisibility(View.INVISIBLE);
            deviceBroken.setVisibility(View.GONE);
            autoDial = null;
            imageView = null;
        }

        // The spinner shows only in the connecting state; a broken device hides it even if
        // progress is also reported.
        statusProgress.setVisibility(isProgress && !isBroken ? View.VISIBLE : View.GONE);

        if (isBroken) {
            if (updatingWidget) {
                // Recording OFFLINE_WIDGET rather than the requested widget means a later healthy
                // update always differs and triggers a rebuild.
                activeWidget = DeviceSummaryPresenter.OFFLINE_WIDGET;
                LayoutInflater.from(widgetLayout.getContext()).inflate(
                        R.layout.widget_offline,
                        widgetLayout, true);
                // imageView exists only in the offline and progress layouts; setBrokenDevice and
                // setProgressDevice rely on it being set here.
                imageView = widgetLayout.findViewById(R.id.offline_img);

                // Resizes the circle after layout, when its size is known.
                ViewUtils.INSTANCE.resizeWidgetCircleToFlowCircleOnLayout(widgetLayout.findViewById(R.id.gauge), true);
            }
            setBrokenDevice(requestWidget, device);

        } else if (isProgress) {
            if (updatingWidget) {
                // As with the offline case, PROGRESS_WIDGET makes the first normal update after
                // connecting rebuild the container.
                activeWidget = DeviceSummaryPresenter.PROGRESS_WIDGET;
                LayoutInflater.from(widgetLayout.getContext()).inflate(
                        R.layout.widget_indoor_progress,
                        widgetLayout, true);
                imageView = widgetLayout.findViewById(R.id.progress_img);

                ViewUtils.INSTANCE.resizeWidgetCircleToFlowCircleOnLayout(widgetLayout.findViewById(R.id.gauge), true);
            }
            setProgressDevice(requestWidget, device);
        } else {
            //Update device summary widget.
            switch (requestWidget) {
                case DeviceSummaryPresenter.GAUGE_WIDGET:
                    // The gauge manager is created fresh on each rebuild and reset before use, so
                    // no previous value or band is carried over.
                    if (updatingWidget) {
                        LayoutInflater.from(widgetLayout.getContext()).inflate(
                                R.layout.widget_indoor_gauge,
                                widgetLayout, true);
                        gaugeManager = new MedGaugeManagerOutdoor();
                        gaugeManager.init(itemView);
                        gaugeManager.reset();
                        gaugeUnitsLabel = widgetLayout.findViewById(R.id.gauge_units_label);
                        gaugeUnitsMeasure = widgetLayout.findViewById(R.id.gauge_measure);
                        ViewUtils.INSTANCE.resizeWidgetCircleToFlowCircleOnLayout(gaugeManager.gauge, true);
                    }
                    // Without sensor data the gauge keeps its reset state and no date is shown.
                    if (deviceSensorData != null) {
                        updateDeviceSensorData(deviceSensorData, device, isLearningCalibration);
                        setDeviceDate(deviceSensorData, isLearningCalibration);
                    }
                    break;
                case DeviceSummaryPresenter.FAN_WIDGET:
                    // Three model paths each inflate a different fan layout; any other model falls
                    // to the final else and gets no widget.
                    if (DeviceUtils.INSTANCE.isClassicWithoutSensorBoard(DeviceUtils.getDeviceCompatibilityFromModel(device.deviceCompatibility))) {
                        if (updatingWidget) {
                            LayoutInflater.from(widgetLayout.getContext()).inflate(R.layout.widget_indoor_fan_classic, widgetLayout, true);
                            flowWidget = widgetLayout.findViewById(R.id.flowSpeed);
                            autoDial = widgetLayout.findViewById(R.id.auto_dail);
                            // On the first inflate only auto-mode type 1 gets the resize; other
                            // types keep the layout's default circle size.
                            if (deviceFanData != null && deviceFanData.getAutoModeType() == 1) {
                                ViewUtils.INSTANCE.resizeWidgetCircleToFlowCircleOnLayout(autoDial, false);
                            }
                        }
                        if (deviceFanData != null) {
                            // On later updates the same auto-mode test switches between resizing
                            // and undoing it, so the dial follows mode changes without a rebuild.
                            if (!updatingWidget) {
                                if (deviceFanData.getAutoModeType() == 1) {
                                    Log.d(LOG_TAG, "FLOW_WIDGET auto, undoResizeWidgetCircleToFlowCircle");
                                    ViewUtils.INSTANCE.resizeWidgetCircleToFlowCircle(autoDial, false);
                                } else {
                                    Log.d(LOG_TAG, "FLOW_WIDGET NO-auto, resizeWidgetCircleToFlowCircle");
                                    undoResizeWidgetCircleToFlowCircle(autoDial, false);
                                }
                            }
                            // Passes true as isFlowWidget, which updateDeviceFanData uses only in
                            // its log line.
                            updateDeviceFanData(requestWidget, deviceFanData, device, true, isLearningCalibration);
                        }
                    } else if (device.getDeviceCompatibilityCode() == 2) {
                        if (updatingWidget) {
                            LayoutInflater.from(widgetLayout.getContext()).inflate(R.layout.widget_indoor_fan_sense, widgetLayout, true);
                            flowWidget = widgetLayout.findViewById(R.id.fanspeed);
                            autoDial = widgetLayout.findViewById(R.id.auto_dail);

                            ViewUtils.INSTANCE.resizeWidgetCircleToFlowCircleOnLayout(autoDial, false);
                        }
                        if (deviceFanData != null) {
                            updateDeviceFanData(requestWidget, deviceFanData, device, false, isLearningCalibration);
                        }
                    } else if (device.getDeviceCompatibilityCode() == 30) {
                        // Also re-inflates when the joy fan text is missing, meaning the container
                        // does not hold this layout, even if no rebuild was flagged.
                        if (updatingWidget || widgetLayout.findViewById(R.id.widget_joy_fan_text) == null) {
                            // Clears the container again because this path can run without the
                            // earlier reset.
                            widgetLayout.removeAllViews();
                            LayoutInflater.from(widgetLayout.getContext()).inflate(R.layout.widget_indoor_fan_joy, widgetLayout, true);
                            flowWidget = widgetLayout.findViewById(R.id.fanspeed);
                            autoDial = widgetLayout.findViewById(R.id.auto_dail);

                            ViewUtils.INSTANCE.resizeWidgetCircleToFlowCircleOnLayout(autoDial, false);
                        }
                        if (deviceFanData != null) {
                            updateDeviceFanData(requestWidget, deviceFanData, device, false, isLearningCalibration);
                        }
                    } else {
                        // NO_WIDGET never equals FAN_WIDGET, so each later update for this model
                        // rebuilds and empties the container again.
                        activeWidget = DeviceSummaryPresenter.NO_WIDGET;
                    }
                    break;
                default:
                    // Any requested widget other than gauge or fan leaves the container empty.
                    activeWidget = DeviceSummaryPresenter.NO_WIDGET;
                    break;
            }

            //Update device summary status.
            int deviceCompatibilityCode = device.getDeviceCompatibilityCode();
            boolean isDeviceWithSensor = DeviceUtils.isDeviceWithSensor(deviceCompatibilityCode);
            // Only reached on a normal update; broken and connecting states write their own texts
            // in setBrokenDevice and setProgressDevice.
            if (device.requiresLearning() && isLearningCalibration && isDeviceWithSensor) {
                setLearningPeriod(deviceCareData);
            } else if (DeviceUtils.INSTANCE.isDeviceWithFilter(deviceCompatibilityCode)) {
                setFilterUsage(deviceCareData);
            } else if (isDeviceWithSensor && deviceSensorData != null) {
                String pollutantType = getPollutantType(itemView.getContext(), deviceSensorData);
                setSensorStatus(deviceSensorData, pollutantType, device);
            }
        }
    }

    /**
     * Reverses the circle resize: true clears the margins, false clears the padding. It must be
     * called with the same flag that was used for the resize.
     */
    private void undoResizeWidgetCircleToFlowCircle(View view, boolean defExternalPadding) {
        //Clears the margins or the padding added by the circle resize
        if(defExternalPadding) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (params != null) {
                params.setMargins(0,0,0,0);
                view.setLayoutParams(params);
            }
        } else {
            view.setPadding(0,0,0,0);
        }
    }

    /**
     * Needs the gauge layout inflated: gaugeManager, gaugeUnitsLabel and gaugeUnitsMeasure are
     * dereferenced without checks.
     */
    private void updateDeviceSensorData(BADeviceSensorData deviceSensorData, BADevice device, boolean isLearningCalibration) {
        Log.d(LOG_TAG, "updateDeviceSensorData: deviceSensorData = " + deviceSensorData);
        Context context = itemView.getContext();
        // The pollutant is either the user's saved choice for this device or the one with the
        // highest reading.
        String curPollutant = getPollutantType(context, deviceSensorData);

        Log.d(LOG_TAG, "updateDeviceSensorData: setAqi");

        // Pollutant keys outside these five leave the previous label in place.
        if ("co2".equalsIgnoreCase(curPollutant)) {
            gaugeManager.setLabel(context.getString(R.string.co2_title_short));
        } else if ("voc".equalsIgnoreCase(curPollutant)) {
            gaugeManager.setLabel(context.getString(R.string.voc_title_short));
        } else if ("parts_per_million".equalsIgnoreCase(curPollutant)) {
            gaugeManager.setLabel(context.getString(R.string.pm25_title));
        } else if ("temperature".equalsIgnoreCase(curPollutant)) {
            gaugeManager.setLabel(context.getString(R.string.temp_short));
        } else if ("humidity".equalsIgnoreCase(curPollutant)) {
            gaugeManager.setLabel(context.getString(R.string.hum_short));
        }

        // Temperature and humidity have no severity bands, so the arc is hidden and the units are
        // greyed.
        if (DeviceUtils.INSTANCE.isTempHumPollutant(curPollutant)) {
            gaugeUnitsMeasure.setTextColor(getContext().getResources().getColor(R.color.light_gray));
            gaugeUnitsLabel.setTextColor(getContext().getResources().getColor(R.color.light_gray));
            gaugeManager.gauge.setArcVisible(false);
        } else {
            // Band limits come from an integer array resource chosen by the indoor service for
            // this pollutant.
            gaugeManager.gauge.setThresholdBands(context.getResources().getIntArray(indoorService.getIndoorThresholdsArrayId(curPollutant)));
            gaugeManager.gauge.setArcVisible(true);
        }

        if (curPollutant.equals("temperature")) {
            // Temperature is converted by TemperatureHelper before being capped for the mini
            // gauge; the int cast truncates, so a value of 21.7 shows as 21.
            gaugeManager.setAqi((int) SensorRangeUtils.checkDataMaxValueMiniGauge(TemperatureHelper.getTemperature(deviceSensorData.getPollutant(curPollutant))));
        } else if (curPollutant.equals("humidity")) {
            gaugeManager.setAqi((int) SensorRangeUtils.checkDataMaxValueMiniGauge(deviceSensorData.getPollutant(curPollutant)));
        } else if (isLearningCalibration) {
            gaugeManager.setLearning(context);
            deviceStatus.setTextColor(context.getResources().getColor(R.color.white));
            gaugeUnitsLabel.setTextColor(context.getResources().getColor(R.color.light_gray));
            gaugeManager.gauge.setArcVisible(false);
        } else {
            // Reset before setting the value so that a learning display from an earlier update is
            // cleared.
            gaugeManager.reset();
            gaugeManager.setAqi(SensorRangeUtils.checkDataMaxValueList(deviceSensorData.getPollutant(curPollutant)));
            gaugeManager.gauge.setArcVisible(true);
        }
        // Units text follows the pollutant in every branch, including learning.
        gaugeUnitsLabel.setText(context.getString(SensorRangeUtils.getIndoorUnitsId(curPollutant)));
    }

    @NonNull
    private String getPollutantType(Context context, BADeviceSensorData deviceSensorData) {
        // Assumes the preference lookup returns a non-null string; an empty string means no saved
        // choice for this uuid.
        String curPollutant = PreferenceHelper.getDeviceGaugePref(context, deviceSensorData.uuid);
        if (curPollutant.isEmpty()) {
            curPollutant = deviceSensorData.getMaxPollutantType(itemView.getContext().getApplicationContext());
        }
        return curPollutant;
    }

    /**
     * Needs flowWidget and autoDial from one of the fan layouts; updateWidget calls it only after
     * inflating one.
     */
    private void updateDeviceFanData(@DeviceSummaryPresenter.DeviceWidget int requestWidget, @NonNull BADeviceSettingsData deviceSettingsData,
                                     BADevice device, boolean isFlowWidget, boolean isLearningCalibration) {
        Log.d(LOG_TAG, "updateDeviceFanData: " + (isFlowWidget ? "FLOW_WIDGET" : "FAN_WIDGET")
                + "  deviceFanData = " + deviceSettingsData + ", autoModeType = " + deviceSettingsData.getAutoModeType() + ", isLinked = " + deviceSettingsData.isLinked());

        // The flow widget draws both the speed and the auto-mode type.
        flowWidget.setValue(deviceSettingsData.fanSpeed, deviceSettingsData.getAutoModeType());

        // A visible ring marks auto mode; width 0 hides it.
        if (deviceSettingsData.autoMode) {
            autoDial.setStrokeWidth(autoDialStrokeWidth);
        } else {
            autoDial.setStrokeWidth(0);
        }

        // For model code 30 the ring is drawn whatever the auto mode, overriding the choice above.
        if (device.getDeviceCompatibilityCode() == 30) {
            autoDial.setStrokeWidth(autoDialStrokeWidth);

            TextView joyFanSpeedText = widgetLayout.findViewById(R.id.widget_joy_fan_text);
            TextView joyFanSpeedPercent = widgetLayout.findViewById(R.id.widget_joy_fan_percent);
            // In manual mode the joy layout prints the numeric speed, e.g. fanSpeed 2 gives the
            // text "2"; in auto mode both texts are hidden but keep their space.
            if (!deviceSettingsData.autoMode) {
                joyFanSpeedText.setVisibility(View.VISIBLE);
                joyFanSpeedPercent.setVisibility(View.VISIBLE);
                // The typeface is loaded from assets on every manual-mode update.
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Light.ttf");
                joyFanSpeedText.setTypeface(typeface);
                joyFanSpeedText.setText(deviceSettingsData.fanSpeed + "");
            } else {
                joyFanSpeedText.setVisibility(View.INVISIBLE);
                joyFanSpeedPercent.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setSensorStatus(@NonNull BADeviceSensorData deviceSensorData, String curPollutant, BADevice device) {
        Log.d(LOG_TAG, "setSensorStatus");
        deviceDate.setVisibility(View.VISIBLE);
        deviceBroken.setVisibility(View.GONE);
        // VOC is left off the bottom of the severity scale when the app config asks for it or when
        // the device does not require learning.
        final boolean removeVocFromBottomScale = (appConfigService.shouldBottomScaleVoc() || !device.requiresLearning());
        // Temperature and humidity have no severity text, so the pill is removed from layout for
        // them.
        if (!DeviceUtils.INSTANCE.isTempHumPollutant(curPollutant)) {
            deviceStatus.setVisibility(View.VISIBLE);
        } else {
            deviceStatus.setVisibility(View.GONE);
        }

        float pollutantValue = deviceSensorData.getPollutant(curPollutant);
        String newText = SensorRangeUtils.mapValueToSeverityIndoor(itemView.getContext(), pollutantValue, curPollutant,
                removeVocFromBottomScale);
        String oldText = this.deviceStatus.getText().toString();
        // Text, colour and autofit are only reapplied when the severity text changes, so an
        // unchanged reading avoids re-measuring the autofit view.
        if (!MiscUtils.equals(newText, oldText)) {
            ((AutofitTextView)deviceStatus).setTextAndResetAutofit(newText);
            int color = SensorRangeUtils.mapValueToColorIndoor(itemView.getContext(), pollutantValue, curPollutant,
                    removeVocFromBottomScale);
            Log.d(LOG_TAG, "set color " + color);
            // The pill background is created once and mutated so tinting it does not change other
            // views that use the same drawable resource.
            if (this.deviceStatus.getBackground() == null) {
                Drawable drawable =
                        itemView.getContext().getResources().getDrawable(R.drawable.eq_colors);
                if (drawable != null) {
                    this.deviceStatus.setBackgroundDrawable(drawable.mutate());
                }
            }
            ViewUtils.INSTANCE.tintDrawable(this.deviceStatus.getBackground(), color);
        }
    }

    /**
     * Picks the offline image for the requested widget and model, then shows the offline label in
     * place of the status.
     */
    private void setBrokenDevice(@DeviceSummaryPresenter.DeviceWidget int requestWidget, BADevice device) {
        deviceStatus.setVisibility(View.GONE);
        deviceDate.setVisibility(View.GONE);
        // 0 means no image; the image view then keeps whatever it last showed.
        int drawableId = 0;
        if (requestWidget == DeviceSummaryPresenter.GAUGE_WIDGET) {
            if (device.getDeviceCompatibilityCode() == 1) {
                drawableId = R.drawable.ic_aware_offline;
            } else {
                drawableId = R.drawable.ic_classic_offline;
            }
        } else if (requestWidget == DeviceSummaryPresenter.FAN_WIDGET) {
            if (device.getDeviceCompatibilityCode() == 2) {
                drawableId = R.drawable.ic_sense_offline;
            } else if (DeviceUtils.INSTANCE.isClassicWithoutSensorBoard(DeviceUtils.getDeviceCompatibilityFromModel(device.deviceCompatibility))) {
                drawableId = R.drawable.ic_classic_offline;
            } else if (device.getDeviceCompatibilityCode() == 30) {
                //No offline image for this model
            }
            // Sets the filter label on the fan path only.
            setOfflineFilter(device);
        }
        if (drawableId != 0) {
            // imageView comes from the offline layout inflated by updateWidget.
            imageView.setImageDrawable(VectorDrawableCompat.create(widgetLayout.getResources(), drawableId, null));
        }
        String offlineString = deviceBroken.getContext().getResources().getString(R.string.offline_label);

        // Skips the write when the label is already shown, avoiding an autofit reset on every
        // update.
        if (!offlineString.equals(deviceBroken.getText())) {
            ((AutofitTextView)deviceBroken).setTextAndResetAutofit(offlineString);
        }
        deviceBroken.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the connecting label and a model image while a connection is in progress.
     */
    private void setProgressDevice(@DeviceSummaryPresenter.DeviceWidget int requestWidget, BADevice device) {
        String connectingString = deviceBroken.getContext().getResources().getString(R.string.connecting);

        if (!connectingString.equals(deviceBroken.getText())) {
            ((AutofitTextView)deviceBroken).setTextAndResetAutofit(connectingString);
        }

        deviceStatus.setVisibility(View.GONE);
        deviceDate.setVisibility(View.GONE);
        deviceBroken.setVisibility(View.VISIBLE);

        int drawableId = 0;
        // Gauge widget: code 1 and classic models with a sensor board have images; other models
        // show none.
        if (requestWidget == DeviceSummaryPresenter.GAUGE_WIDGET) {
            if (device.getDeviceCompatibilityCode() == 1) {
                drawableId = R.drawable.ic_device_aware;
            } else if (DeviceUtils.INSTANCE.isClassicWithSensorBoard(DeviceUtils.getDeviceCompatibilityFromModel(device.deviceCompatibility))) {
                drawableId = R.drawable.ic_device_classic;
            }
        } else if (requestWidget == DeviceSummaryPresenter.FAN_WIDGET) {
            if (DeviceUtils.INSTANCE.isClassicWithoutSensorBoard(DeviceUtils.getDeviceCompatibilityFromModel(device.deviceCompatibility))) {
                drawableId = R.drawable.ic_device_classic;
            } else if (device.getDeviceCompatibilityCode() == 2) {
                drawableId = R.drawable.ic_device_sense;
            } else if (device.getDeviceCompatibilityCode() == 30) {
                drawableId = R.drawable.device_joy;
            }
        }

        if (drawableId != 0) {
            imageView.setImageDrawable(VectorDrawableCompat.create(widgetLayout.getResources(), drawableId, null));
        }
    }

    /**
     * Null care data leaves the previous status text but still shows the pill.
     */
    private void setLearningPeriod(BADeviceCareData deviceCareData) {
        if (deviceCareData != null) {
            // The remaining days come from DeviceUtils using the device's initial usage period;
            // the pill is tinted grey as for the greyed gauge.
            deviceStatus.setText(String.format(getContext().getResources().getString(R.string.summary_days_remain), DeviceUtils.INSTANCE.learningDaysRemaining(Long.valueOf(deviceCareData.deviceInitUsagePeriod))));
            ViewUtils.INSTANCE.tintDrawable(deviceStatus.getBackground(), getContext().getResources().getColor(R.color.light_gray));
        }
        deviceStatus.setVisibility(View.VISIBLE);
        deviceBroken.setVisibility(View.GONE);
    }

    /**
     * The usage text must parse as an integer; a value below zero, an empty text or missing care
     * data hides the status. Example: "9" shows with the accent tint, "5" with the band-4 tint,
     * "-1" is hidden.
     */
    private void setFilterUsage(BADeviceCareData deviceCareData) {
        BADeviceCareData careData = deviceCareData;
        if (careData != null && StringUtils.isNonEmpty(careData.deviceFilterUsage) && Integer.valueOf(careData.deviceFilterUsage) >= 0) {
            String status = String.format(getContext().getResources().getString(R.string.filter_usage), careData.deviceFilterUsage);

            ((AutofitTextView)deviceStatus).setTextAndResetAutofit(status);
            ViewUtils.INSTANCE.tintDrawable(deviceStatus.getBackground(), filterWarning(careData.deviceFilterUsage)
                    ? getContext().getResources().getColor(R.color.accent)
                    : getContext().getResources().getColor(R.color.gauge_band_4_indoor));
            deviceStatus.setVisibility(View.VISIBLE);
        } else {
            deviceStatus.setVisibility(View.GONE);
        }
        deviceBroken.setVisibility(View.GONE);
    }

    /**
     * Usage above 7 counts as a warning, so 7 is the last value with the normal tint and 8 the
     * first with the accent tint.
     */
    private boolean filterWarning(String usage) {
        return Integer.valueOf(usage) > 7;
    }

    /**
     * Null, empty and any value other than SMOKESTOP_ATTR all select the particle filter label;
     * only an exact match selects the alternate one.
     */
    private void setOfflineFilter(BADevice device) {
        if (device.deviceFilter == null || device.deviceFilter.isEmpty() || !device.deviceFilter.equals(SMOKESTOP_ATTR)) {
            deviceBroken.setText(getContext().getResources().getString(R.string.filter_particle));
        } else {
            deviceBroken.setText(getContext().getResources().getString(R.string.filter_smokestop));
        }
    }

    /**
     * Builds "updated" plus the sensor's relative date; on low-density phones a newline puts the
     * date on its own line.
     */
    private void setDeviceDate(BADeviceSensorData deviceSensorData, boolean isLearning) {
        String dateStr = "";

        if (isNonTabletLowDensity) {
            if (deviceSensorData != null) {
                dateStr = itemView.getResources().getString(R.string.updated) + "\n " + deviceSensorData.relativeDate;
            }
        } else if (deviceSensorData != null) {
            dateStr = itemView.getResources().getString(R.string.updated) + " " + deviceSensorData.relativeDate;
        }

        // Demo mode replaces the text with a formatted demo date, whatever the sensor data holds.
        if (PreferenceHelper.isDemo()) {
            dateStr = itemView.getResources().getString(R.string.updated)
                    + " " + TimeUtils.INSTANCE.getDateStringFromLong(TimeUtils.INSTANCE.getDemoDate());
        }

        // During learning on low-density phones the date is hidden so the status has room.
        deviceDate.setVisibility(isLearning && isNonTabletLowDensity ? View.GONE : View.VISIBLE);
        ((AutofitTextView)deviceDate).setTextAndResetAutofit(dateStr);
    }

    /**
     * Normal row colour, shared with onItemClear.
     */
    public void setBackgroundStoppedColour() {
        fgLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
    }

    /**
     * Called when a drag or swipe starts on this row; the grey marks it as selected.
     */
    @Override
    public void onItemSelected() {
        fgLayout.setBackgroundColor(getContext().getResources().getColor(R.color.xlight_gray));
    }

    /**
     * Called when the drag ends; restores the same white as setBackgroundStoppedColour.
     */
    @Override
    public void onItemClear() {
        fgLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
    }
}
