/*
 * Shows the PM, VOC, CO2, humidity and temperature mini gauges and lets one be selected as the
 * data series to fetch. A tap maps the tapped gauge to a string key, publishes it on
 * fetchDataPointsBus and marks that gauge checked through updateChecked. updateData fills the
 * gauges from a sensor snapshot and hides any whose reading equals the CursorUtils error value; in
 * learning mode it refreshes only temperature and humidity. Both update paths end in
 * setMiniGaugeChecked, which reapplies the CO2 visibility rule and selects the gauge for the given
 * key without publishing it again. The click listener, updateChecked and getSelectedGauge share
 * the same key strings, which must stay identical.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.helpers.TemperatureHelper;
import com.zalravex.blueairandroid.models.BADeviceSensorData;
import com.zalravex.blueairandroid.ui.view.MiniGauge;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;

import rx.subjects.PublishSubject;

public class DeviceMiniGaugesHolder extends RecyclerView.ViewHolder {
    static final String LOG_TAG = DeviceMiniGaugesHolder.class.getSimpleName();

    /**
     * Receives the data key of each tapped gauge; it is assigned from the constructor argument.
     */
    public PublishSubject<String> fetchDataPointsBus;
    private MiniGauge mCo2Gauge;
    private MiniGauge mPmGauge;
    private MiniGauge mVocGauge;
    private MiniGauge mHumidityGauge;
    private MiniGauge mTemperatureGauge;
    private View.OnClickListener clickListener;
    /**
     * When false, the CO2 gauge is hidden on every selection pass, whatever its reading.
     */
    boolean isCO2Allowed = false;

    public static View createView(ViewGroup root) {
        return LayoutInflater.from(root.getContext()).inflate(R.layout.holder_device_mini_gauges, root, false);
    }

    public static DeviceMiniGaugesHolder newInstance(ViewGroup root, PublishSubject fetchDataPointsBus, String uuid, boolean isCO2Allowed) {
        return new DeviceMiniGaugesHolder(createView(root), fetchDataPointsBus, uuid, isCO2Allowed);
    }

    public DeviceMiniGaugesHolder(View root, final PublishSubject fetchDataPointsBus, String uuid, boolean isCO2Allowed) {
        super(root);
        this.fetchDataPointsBus = fetchDataPointsBus;
        Log.d(LOG_TAG, "create");
        this.isCO2Allowed = isCO2Allowed;

        mCo2Gauge = (MiniGauge)root.findViewById(R.id.mini_co2);
        mPmGauge = (MiniGauge)root.findViewById(R.id.mini_pm);
        mVocGauge = (MiniGauge)root.findViewById(R.id.mini_voc);
        mHumidityGauge = (MiniGauge)root.findViewById(R.id.mini_humidity);
        mTemperatureGauge = (MiniGauge)root.findViewById(R.id.mini_temperature);

        // One listener serves all five gauges and identifies the source by reference.
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A view other than the five gauges leaves dataKey null, so nothing is published.
                String dataKey = null;
                if (v == mCo2Gauge){
                    dataKey = "co2";
                }else if (v == mHumidityGauge){
                    dataKey = "humidity";
                }else if (v == mPmGauge){
                    dataKey = "parts_per_million";
                }else if (v == mTemperatureGauge){
                    dataKey = "temperature";
                }else if (v == mVocGauge){
                    dataKey = "voc";
                }
                Log.d(LOG_TAG, "onClick: dataKey = " + dataKey + ", this = " + DeviceMiniGaugesHolder.this);
                if (dataKey != null){
                    fetchDataPointsBus.onNext(dataKey);
                }
                // updateChecked only sets the tapped gauge checked; it does not clear the others.
                updateChecked(dataKey);
            }
        };

        mCo2Gauge.setOnClickListener(clickListener);
        mHumidityGauge.setOnClickListener(clickListener);
        mPmGauge.setOnClickListener(clickListener);
        mTemperatureGauge.setOnClickListener(clickListener);
        mVocGauge.setOnClickListener(clickListener);
    }

    /**
     * In learning mode, PM, VOC and CO2 get the calibration line but no new values, and only
     * temperature and humidity are refreshed. Unlike updateGauges, this path does not check data
     * for null or hasData.
     */
    public void setLearningGauges(BADeviceSensorData data, String selectedDataKey) {
        mPmGauge.setLearningCalibrationLine(true);
        mVocGauge.setLearningCalibrationLine(true);
        mCo2Gauge.setLearningCalibrationLine(true);

        // A reading equal to the CursorUtils error float means there is no value, so the gauge is
        // hidden instead of shown.
        if (data.temp != CursorUtils.getHACKY_ERROR_FLOAT()) {
            // The raw reading goes through TemperatureHelper.getTemperature and then
            // SensorRangeUtils.checkDataMaxValueMiniGauge before display.
            mTemperatureGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(TemperatureHelper.getTemperature(data.temp)));
            mTemperatureGauge.setVisibility(View.VISIBLE);
        } else {
            mTemperatureGauge.setVisibility(View.GONE);
        }

        // The unit label is set even when the gauge is hidden.
        if (PreferenceHelper.isFahrenheit()) {
            mTemperatureGauge.setValueUnit(itemView.getContext().getResources().getString(R.string.temp_fahr_short));
        } else {
            mTemperatureGauge.setValueUnit(itemView.getContext().getResources().getString(R.string.temp_celsius_short));
        }

        if (data.humidity != CursorUtils.getHACKY_ERROR_FLOAT()) {
            mHumidityGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(data.humidity));
            mHumidityGauge.setVisibility(View.VISIBLE);
        } else {
            mHumidityGauge.setVisibility(View.GONE);
        }
        setMiniGaugeChecked(selectedDataKey);
    }

    /**
     * isLearning selects between the two update paths, and both finish by reselecting
     * selectedDataKey.
     */
    public void updateData(BADeviceSensorData data, String selectedDataKey, boolean isLearning) {
        if (isLearning) {
            setLearningGauges(data, selectedDataKey);
        } else {
            updateGauges(data, selectedDataKey);
        }
    }

    private void updateGauges(BADeviceSensorData data, String selectedDataKey) {
        // Null or empty data leaves every gauge as it was and skips the selection pass.
        if (data != null && data.hasData()) {
            if (data.ppm != CursorUtils.getHACKY_ERROR_FLOAT()) {
                mPmGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(data.ppm));
                // Only PM, VOC and CO2 call updateMiniDial after a new value; temperature and
                // humidity only get setLastValue.
                mPmGauge.updateMiniDial();
                mPmGauge.setVisibility(View.VISIBLE);
            } else {
                mPmGauge.setVisibility(View.GONE);
            }

            if (data.voc != CursorUtils.getHACKY_ERROR_FLOAT()) {
                mVocGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(data.voc));
                mVocGauge.updateMiniDial();
                mVocGauge.setVisibility(View.VISIBLE);
            } else {
                mVocGauge.setVisibility(View.GONE);
            }

            // The visibility set here is overridden by sensorCountryConfig in setMiniGaugeChecked.
            // For example, a valid reading of 800 still ends up hidden when isCO2Allowed is false.
            if (data.co2 != CursorUtils.getHACKY_ERROR_FLOAT()) {
                mCo2Gauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(data.co2));
                mCo2Gauge.updateMiniDial();
                mCo2Gauge.setVisibility(View.VISIBLE);
            } else {
                mCo2Gauge.setVisibility(View.GONE);
            }

            if (data.temp != CursorUtils.getHACKY_ERROR_FLOAT()) {
                mTemperatureGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(TemperatureHelper.getTemperature(data.temp)));
                mTemperatureGauge.setVisibility(View.VISIBLE);
            } else {
                mTemperatureGauge.setVisibility(View.GONE);
            }

            if (PreferenceHelper.isFahrenheit()) {
                mTemperatureGauge.setValueUnit(itemView.getContext().getResources().getString(R.string.temp_fahr_short));
            } else {
                mTemperatureGauge.setValueUnit(itemView.getContext().getResources().getString(R.string.temp_celsius_short));
            }
            if (data.humidity != CursorUtils.getHACKY_ERROR_FLOAT()) {
                mHumidityGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(data.humidity));
                mHumidityGauge.setVisibility(View.VISIBLE);
            } else {
                mHumidityGauge.setVisibility(View.GONE);
            }

            setMiniGaugeChecked(selectedDataKey);
        }
    }

    /**
     * Returns the gauge for key after setting it checked, or null for an unrecognized key. A gauge
     * that is already checked is left as it is.
     */
    public MiniGauge updateChecked(String key) {
        MiniGauge gauge = null;

        switch (key) {
            case "parts_per_million":
                if (!mPmGauge.isChecked())mPmGauge.setChecked(true);
                gauge = mPmGauge;
                break;
            case "co2":
                if (!mCo2Gauge.isChecked())mCo2Gauge.setChecked(true);
                gauge = mCo2Gauge;
                break;
            case "voc":
                if (!mVocGauge.isChecked())mVocGauge.setChecked(true);
                gauge = mVocGauge;
                break;
            case "temperature":
                if (!mTemperatureGauge.isChecked())mTemperatureGauge.setChecked(true);
                gauge = mTemperatureGauge;
                break;
            case "humidity":
                if (!mHumidityGauge.isChecked())mHumidityGauge.setChecked(true);
                gauge = mHumidityGauge;
                break;
        }

        return gauge;
    }

    /**
     * The CO2 rule runs after the reading-based visibility, so it takes precedence.
     */
    private void setMiniGaugeChecked(String dataKey) {
        MiniGauge[] miniGauges = {mPmGauge, mCo2Gauge, mVocGauge, mHumidityGauge, mTemperatureGauge};
        sensorCountryConfig(miniGauges);
        MiniGauge gauge = getSelectedGauge(dataKey);
        // Only an unchecked gauge is clicked, so repeated updates with the same key do nothing.
        if (gauge != null && !gauge.isChecked()) {
            // The listener is detached for the programmatic click so clickListener does not
            // publish the key on fetchDataPointsBus again; it is restored right after.
            gauge.setOnClickListener(null);
            gauge.performClick();
            gauge.setOnClickListener(clickListener);
        }
    }

    /**
     * The loop visits all gauges, but only the one with id mini_co2 is acted on; the rest fall
     * through the switch.
     */
    private void sensorCountryConfig(MiniGauge[] miniGauges) {
        for(MiniGauge mini :miniGauges){
            switch(mini.getId()){
                case R.id.mini_co2:
                    if(!isCO2Allowed){
                        mCo2Gauge.setVisibility(View.GONE);
                    }else{
                        mCo2Gauge.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Uses the same key mapping as updateChecked but leaves the checked state alone. Unknown keys
     * give null, which setMiniGaugeChecked treats as no selection.
     */
    private MiniGauge getSelectedGauge(String dataKey) {
        MiniGauge gauge = null;
        switch (dataKey) {
            case "parts_per_million":
                gauge = mPmGauge;
                break;
            case "co2":
                gauge = mCo2Gauge;
                break;
            case "voc":
                gauge = mVocGauge;
                break;
            case "temperature":
                gauge = mTemperatureGauge;
                break;
            case "humidity":
                gauge = mHumidityGauge;
                break;
        }
        return gauge;
    }
}
