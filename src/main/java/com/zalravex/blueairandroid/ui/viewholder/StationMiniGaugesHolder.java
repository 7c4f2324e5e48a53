/*
 * Renders small gauges for outdoor station readings: AQI, PM2.5, PM10, CO, SO2, NO2, O3,
 * temperature and humidity. When tapped, each gauge pushes a fixed metric key onto the
 * fetchDataPointsBus given at construction, so the subscriber learns which metric was chosen.
 * updateData writes the latest station values into every gauge and redraws the dials.
 * visibilityCheck then hides gauges whose getGaugeVisible reports false. Once per holder, it also
 * checks and clicks the first visible gauge, so a metric is selected and emitted without user
 * input.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.helpers.TemperatureHelper;
import com.zalravex.blueairandroid.models.BAStationData;
import com.zalravex.blueairandroid.ui.view.MiniGauge;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtilsCommon;

import rx.subjects.PublishSubject;

public class StationMiniGaugesHolder extends RecyclerView.ViewHolder {
    final static String LOG_TAG = "StationMiniGaugesHolder";

    /**
     * Holds the last BAStationData passed to updateData and is null until the first call.
     */
    BAStationData stationData = null;

    /**
     * Cleared after the first visible gauge is auto-selected, so later updateData calls never
     * click a gauge again.
     */
    boolean firstGauge = true;

    private MiniGauge mO3Gauge;
    private MiniGauge mTemperatureGauge;
    private MiniGauge mPPM25Gauge;
    private MiniGauge mPPM10Gauge;
    private MiniGauge mHumidityGauge;
    private MiniGauge mCOGauge;
    private MiniGauge mAQIGauge;
    private MiniGauge mNO2Gauge;
    private MiniGauge mSO2Gauge;

    public static View createView(ViewGroup parentView) {
        return LayoutInflater.from(parentView.getContext())
                .inflate(R.layout.holder_station_mini_gauges, parentView, false);
    }

    /**
     * The PublishSubject is raw, so any object could be emitted; the listeners below only emit
     * String keys.
     */
    public static StationMiniGaugesHolder newInstance(ViewGroup parentView, PublishSubject fetchDataPointsBus) {
        return new StationMiniGaugesHolder(createView(parentView), fetchDataPointsBus);
    }

    public StationMiniGaugesHolder(View itemView, PublishSubject fetchDataPointsBus) {
        super(itemView);

        Log.d(LOG_TAG, "create");

        // Each listener emits a fixed key such as O3 or parts_per_million_25, and these strings
        // are exactly what the bus subscriber receives, so renaming one changes what the
        // subscriber sees.
        mO3Gauge = (MiniGauge) itemView.findViewById(R.id.mini_o3);
        mO3Gauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("O3");
            }
        });

        mTemperatureGauge = (MiniGauge) itemView.findViewById(R.id.mini_temperature_outdoor);
        mTemperatureGauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("temperature");
            }
        });

        mPPM25Gauge = (MiniGauge) itemView.findViewById(R.id.mini_pm25);
        mPPM25Gauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("parts_per_million_25");
            }
        });

        mPPM10Gauge = (MiniGauge) itemView.findViewById(R.id.mini_pm10);
        mPPM10Gauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("parts_per_million_10");
            }
        });

        mHumidityGauge = (MiniGauge) itemView.findViewById(R.id.mini_humidity_outdoor);
        mHumidityGauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("humidity");
            }
        });

        mCOGauge = (MiniGauge) itemView.findViewById(R.id.mini_co_outdoor);
        mCOGauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("CO");
            }
        });

        mAQIGauge = (MiniGauge) itemView.findViewById(R.id.mini_aqi);
        mAQIGauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("aqi");
            }
        });

        mNO2Gauge = (MiniGauge) itemView.findViewById(R.id.mini_no2);
        mNO2Gauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("NO2");
            }
        });

        mSO2Gauge = (MiniGauge) itemView.findViewById(R.id.mini_so2);
        mSO2Gauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDataPointsBus.onNext("SO2");
            }
        });
    }

    public void updateData(@NonNull BAStationData data) {
        Log.d(LOG_TAG, "updateData");

        stationData = data;

        int no2AQI = stationData.getNo2AQI();
        int pm10AQI = stationData.getPm10AQI();
        int pm25AQI = stationData.getPm25AQI();
        int so2AQI = stationData.getSo2AQI();
        int coAQI = stationData.getCoAQI();
        int o3AQI = stationData.getO3AQI();
        // The two arrays are parallel: the index returned for allAQI picks the name at the same
        // position, so an index of 4 yields pm25 because pm25AQI sits fifth in allAQI.
        String aqiMetric[] = {"co", "no2", "o3", "pm10", "pm25", "so2"};
        int allAQI[] = {coAQI, no2AQI, o3AQI, pm10AQI, pm25AQI, so2AQI};
        // Names the pollutant that the returned index selects; below, the gauge for that pollutant
        // gets a second updateMiniDial call.
        String metric = aqiMetric[SensorRangeUtilsCommon.getAQImetricFromIndividualAQI(allAQI)];

        Log.d(LOG_TAG,"Station Mini Gauge Values unchecked: \n" +
                "AQI: " + stationData.aqi + "\n" +
                "PM25: " + stationData.ppm25 + "\n" +
                "PM10: " + stationData.ppm10 + "\n" +
                "CO: " + stationData.co + "\n" +
                "SO2: " + stationData.so2 + "\n" +
                "NO2: " + stationData.no2 + "\n" +
                "O3: " + stationData.o3);

        // Logs each value after checkDataMaxValueMiniGauge so it can be compared with the
        // unchecked values above.
        Log.d(LOG_TAG,"Station Mini Gauge Values checked: \n" +
                "AQI: " + SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.aqi) + "\n" +
                "PM25: " + SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.ppm25) + "\n" +
                "PM10: " + SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.ppm10) + "\n" +
                "CO: " + SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.co) + "\n" +
                "SO2: " + SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.so2) + "\n" +
                "NO2: " + SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.no2) + "\n" +
                "O3: " + SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.o3));

        // The AQI gauge takes only the value, while the pollutant gauges below also receive their
        // own individual AQI through the two-argument setLastValue.
        mAQIGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.aqi));
        mAQIGauge.setGaugeVisibility(true);
        mAQIGauge.updateMiniDial();

        // Each pollutant gauge follows the same order: set value and AQI, mark visible, redraw,
        // then redraw again if it is the selected metric.
        mPPM25Gauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.ppm25), pm25AQI);
        mPPM25Gauge.setGaugeVisibility(true);
        mPPM25Gauge.updateMiniDial();
        if(metric.equals("pm25")){
            mPPM25Gauge.updateMiniDial();
        }

        mPPM10Gauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.ppm10), pm10AQI);
        mPPM10Gauge.setGaugeVisibility(true);
        mPPM10Gauge.updateMiniDial();
        if(metric.equals("pm10")){
            mPPM10Gauge.updateMiniDial();
        }

        mCOGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.co), coAQI);
        mCOGauge.setGaugeVisibility(true);
        mCOGauge.updateMiniDial();
        if(metric.equals("co")){
            mCOGauge.updateMiniDial();
        }

        mSO2Gauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.so2), so2AQI);
        mSO2Gauge.setGaugeVisibility(true);
        mSO2Gauge.updateMiniDial();
        if(metric.equals("so2")){
            mSO2Gauge.updateMiniDial();
        }

        Log.d(LOG_TAG,"no2: no2AQI = " + no2AQI + ", no2 = " + stationData.no2 + ", no2.float() = " + stationData.no2);
        mNO2Gauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.no2), no2AQI);
        mNO2Gauge.setGaugeVisibility(true);
        mNO2Gauge.updateMiniDial();
        if(metric.equals("no2")){
            mNO2Gauge.updateMiniDial();
        }

        mO3Gauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.o3), o3AQI);
        mO3Gauge.setGaugeVisibility(true);
        mO3Gauge.updateMiniDial();
        if(metric.equals("o3")){
            mO3Gauge.updateMiniDial();
        }

        // Temperature passes through TemperatureHelper.getTemperature before the range check. The
        // unit label is chosen separately from PreferenceHelper.isFahrenheit. Neither this gauge
        // nor humidity gets an updateMiniDial call here.
        mTemperatureGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(TemperatureHelper.getTemperature(stationData.temperature)));
        mTemperatureGauge.setGaugeVisibility(true);
        if(PreferenceHelper.isFahrenheit()) {
            mTemperatureGauge.setValueUnit(itemView.getContext().getResources().getString(R.string.temp_fahr_short));
        }
        else {
            mTemperatureGauge.setValueUnit(itemView.getContext().getResources().getString(R.string.temp_celsius_short));
        }

        mHumidityGauge.setLastValue(SensorRangeUtils.checkDataMaxValueMiniGauge(stationData.humidity));
        mHumidityGauge.setGaugeVisibility(true);

        // The order here decides which gauge visibilityCheck auto-selects: the first visible one,
        // starting from AQI.
        MiniGauge array[] = {mAQIGauge, mPPM25Gauge, mPPM10Gauge, mCOGauge, mSO2Gauge, mNO2Gauge, mO3Gauge, mTemperatureGauge, mHumidityGauge};

        visibilityCheck(array);
    }

    /**
     * Hides each gauge through the field matched by its layout id, not through the loop variable;
     * an id outside the listed cases is left untouched.
     */
    private void visibilityCheck(MiniGauge[] array){
        for (MiniGauge gauge : array){
            if(!gauge.getGaugeVisible()){
                switch(gauge.getId()){
                case R.id.mini_aqi:
                    mAQIGauge.setVisibility(View.GONE);
                    break;
                case R.id.mini_pm25:
                    mPPM25Gauge.setVisibility(View.GONE);
                    break;
                case R.id.mini_pm10:
                    mPPM10Gauge.setVisibility(View.GONE);
                    break;
                case R.id.mini_co_outdoor:
                    mCOGauge.setVisibility(View.GONE);
                    break;
                case R.id.mini_no2:
                    mNO2Gauge.setVisibility(View.GONE);
                    break;
                case R.id.mini_o3:
                    mO3Gauge.setVisibility(View.GONE);
                    break;
                case R.id.mini_so2:
                    mSO2Gauge.setVisibility(View.GONE);
                    break;
                case R.id.mini_temperature_outdoor:
                    mTemperatureGauge.setVisibility(View.GONE);
                    break;
                case R.id.mini_humidity_outdoor:
                    mHumidityGauge.setVisibility(View.GONE);
                    break;
                    default:
                        break;
                }
            } else {
                // Example: on the first update, if AQI is hidden and PM2.5 is visible, PM2.5 is
                // checked and performClick runs its listener, emitting parts_per_million_25. The
                // flag then stays false for the holder's life.
                if (firstGauge) {
                    gauge.setChecked(true);
                    gauge.performClick();
                    firstGauge = false;
                }
            }
        }
    }
}
