/*
 * Holds one reading from a monitoring station (weather, an overall AQI and category, and
 * per-pollutant concentrations) and derives AQI figures from those concentrations. Most
 * measurement setters also raise a shared hasData flag once a usable value arrives, so callers can
 * tell an empty record from a filled one through hasData() or getHasData(). The per-pollutant AQI
 * getters pass a stored concentration, with its low and high bounds, to SensorRangeUtilsCommon,
 * and getCalculatedAQI gathers all six of those results into one figure. Two static helpers
 * convert gas readings between mass concentration and ppm at a fixed 25 degrees.
 */
package com.zalravex.blueairandroid.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zalravex.blueairandroid.utilities.SensorRangeUtilsCommon;

public class BAServiceStationData {

    /**
     * Sensor type codes accepted by the two conversion helpers; any other value leaves the
     * molecular weight at 0.0.
     */
    public static final int SENSOR_CO = 0;
    public static final int SENSOR_NO2 = 1;
    public static final int SENSOR_SO2 = 2;
    public static final int SENSOR_O3 = 3;

    /**
     * The fields are public, so assigning them directly skips the setters and leaves hasData
     * unchanged.
     */
    public String station_name;
    public Double temperature_min_c;
    public Double temperature_max_c;
    public Double temp_c;
    public String weather;
    public String date;
    public String aqi_category;
    public Double pm25_value;
    public Double S02_value;
    public Double pm10_value;
    public Double n02_value;
    public Double O3_value;
    public Double CO_value;
    public Double NO_value;
    public Double NOX_value;
    public Double NOY_value;
    public Double RHUM_value;
    public Integer aqi_value;
    public String relative_humidity;
    public long airDate;

    public long getAirDate(){
        return airDate;
    }

    public void setAirDate(long airDate){
        this.airDate = airDate;
    }

    public Double getNOY_value(){
        return NOY_value;
    }

    /**
     * A null, zero or negative value is stored but does not set hasData, and the flag is never
     * cleared, so a later null leaves it true; the other pollutant setters follow the same rule.
     */
    public void setNOY_value(Double NOY_value) {
        this.NOY_value = NOY_value;
        if (this.NOY_value != null && this.NOY_value > 0) {
            hasData = true;
        }
    }

    public Double getRHUM_value(){
        return RHUM_value;
    }

    public void setRHUM_value(Double RHUM_value) {
        this.RHUM_value = RHUM_value;
        if (this.RHUM_value != null && this.RHUM_value > 0) {
            hasData = true;
        }
    }

    public Double getNOX_value(){
        return NOX_value;
    }

    public void setNOX_value(Double NOX_value) {
        this.NOX_value = NOX_value;
        if (this.NOX_value != null && this.NOX_value > 0) {
            hasData = true;
        }
    }

    public Double getNO_value() {
        return NO_value;
    }

    public void setNO_value(Double NO_value) {
        this.NO_value = NO_value;
        if (this.NO_value != null && this.NO_value > 0) {
            hasData = true;
        }
    }

    public Double getTemperature_min_c() {
        return temperature_min_c;
    }

    /**
     * The min and max temperature, weather, category, date and station name setters never touch
     * hasData.
     */
    public void setTemperature_min_c(Double temperature_min_c) {
        this.temperature_min_c = temperature_min_c;
    }

    public Double getTemperature_max_c() {
        return temperature_max_c;
    }

    public void setTemperature_max_c(Double temperature_max_c) {
        this.temperature_max_c = temperature_max_c;
    }

    public Double getTemp_c() {
        return temp_c;
    }

    /**
     * Unlike the pollutant setters, any non-null temperature counts as data, including zero and
     * readings below zero.
     */
    public void setTemp_c(Double temp_c) {
        this.temp_c = temp_c;
        if (this.temp_c != null) {
            hasData = true;
        }
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getRelative_humidity() {
        return relative_humidity;
    }

    public void setRelative_humidity(String relative_humidity) {
        this.relative_humidity = relative_humidity;
        // Humidity arrives as text, so the test is that the string is present rather than that a
        // value is positive.
        if (!TextUtils.isEmpty(this.relative_humidity)) {
            hasData = true;
        }
    }


    public Integer getAqi_value() {
        return aqi_value;
    }

    public void setAqi_value(Integer aqi_value) {
        this.aqi_value = aqi_value;
        if (this.aqi_value != null && this.aqi_value > 0) {
            hasData = true;
        }
    }

    public String getAqi_category() {
        return aqi_category;
    }

    public void setAqi_category(String aqi_category) {
        this.aqi_category = aqi_category;
    }

    public Double getPm25_value() {
        return pm25_value;
    }

    public void setPm25_value(Double pm25_value) {
        this.pm25_value = pm25_value;
        if (this.pm25_value != null && this.pm25_value > 0) {
            hasData = true;
        }
    }

    public Double getPm10_value() {
        return pm10_value;
    }

    public void setPm10_value(Double pm10_value) {
        this.pm10_value = pm10_value;
        if (this.pm10_value != null && this.pm10_value > 0) {
            hasData = true;
        }
    }

    public Double getN02_value() {
        return n02_value;
    }

    public void setN02_value(Double n02_value) {
        this.n02_value = n02_value;
        if (this.n02_value != null && this.n02_value > 0) {
            hasData = true;
        }
    }

    public Double getS02_value() {
        return S02_value;
    }

    public void setS02_value(Double s02_value) {
        S02_value = s02_value;
        if (S02_value != null && S02_value > 0) {
            hasData = true;
        }
    }

    public Double getO3_value() {
        return O3_value;
    }

    public void setO3_value(Double o3_value) {
        O3_value = o3_value;
        if (O3_value != null && O3_value > 0) {
            hasData = true;
        }
    }

    public Double getCO_value() {
        return CO_value;
    }

    public void setCO_value(Double CO_value) {
        this.CO_value = CO_value;
        if (this.CO_value != null && this.CO_value > 0) {
            hasData = true;
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStation_name() {
        return station_name;
    }

    public void setStation_name(String station_name) {
        this.station_name = station_name;
    }

    /**
     * Starts false and only ever moves to true; no method resets it, so an instance that is
     * refilled keeps its earlier state.
     */
    private boolean hasData;

    public boolean hasData(){
        return hasData;
    }

    /**
     * Convert a gas measurement (CO, NO2, SO2 or O3) from mg/m3 to ppm
     */
    public static Double convertMgm3ToPPM(@NonNull Double measurementInUg, int sensorType) {
        // The gas constant is applied at 25 degrees, which 273.15 + temperature turns into 298.15
        // K; for CO (28.01), an input of 1.145 gives 1.145 × 298.15 / (12.187 × 28.01) ≈ 1.0 ppm.
        Double temperature = 25.0;
        Double gasLawConstant = 12.187;

        Double molecularWeight = 0.0;
        // An unrecognised sensorType falls through with a weight of 0.0, so the division below
        // produces Infinity, or NaN for a zero input.
        switch (sensorType) {
            case SENSOR_CO:
                molecularWeight = 28.01;
                break;
            case SENSOR_NO2:
                molecularWeight = 46.0055;
                break;
            case SENSOR_SO2:
                molecularWeight = 64.066;
                break;
            case SENSOR_O3:
                molecularWeight = 48.0;
                break;
        }
        measurementInUg = measurementInUg * (273.15 + temperature) / (gasLawConstant * molecularWeight);
        return measurementInUg;
    }

    /**
     * Convert a gas measurement (CO, NO2, SO2 or O3) from ppm to mg/m3
     */
    public static Double convertPPMToMgm3(@NonNull Double measurementInPPM, int sensorType) {
        // Exact inverse of convertMgm3ToPPM with the same constants: 1.0 ppm of CO gives 1.0 ×
        // 12.187 × 28.01 / 298.15 ≈ 1.145, while an unrecognised sensorType yields 0.0.
        Double temperature = 25.0;
        Double gasLawConstant = 12.187;

        Double molecularWeight = 0.0;
        switch (sensorType) {
            case SENSOR_CO:
                molecularWeight = 28.01;
                break;
            case SENSOR_NO2:
                molecularWeight = 46.0055;
                break;
            case SENSOR_SO2:
                molecularWeight = 64.066;
                break;
            case SENSOR_O3:
                molecularWeight = 48.0;
                break;
        }
        measurementInPPM = measurementInPPM * gasLawConstant * molecularWeight / (273.15 + temperature);
        return measurementInPPM;
    }

    /**
     * Returns the same flag as hasData().
     */
    public boolean getHasData() {
        return hasData;
    }

    public int getNo2AQI()
    {
        // Unboxes the stored value, so calling this before n02_value is set throws
        // NullPointerException; each AQI getter below behaves the same way with its own field.
        return SensorRangeUtilsCommon.convertMeasurementToiAQI(n02_value.doubleValue(),
                SensorRangeUtilsCommon.NO2_LOW, SensorRangeUtilsCommon.NO2_HIGH);
    }

    public int getPm10AQI()
    {
        return SensorRangeUtilsCommon.convertMeasurementToiAQI(pm10_value.doubleValue(),
                SensorRangeUtilsCommon.PM10_LOW, SensorRangeUtilsCommon.PM10_HIGH);
    }

    public int getPm25AQI()
    {
        return SensorRangeUtilsCommon.convertMeasurementToiAQI(pm25_value.doubleValue(),
                SensorRangeUtilsCommon.PM25_LOW, SensorRangeUtilsCommon.PM25_HIGH);
    }

    public int getSo2AQI()
    {
        return SensorRangeUtilsCommon.convertMeasurementToiAQI(S02_value.doubleValue(),
                SensorRangeUtilsCommon.SO2_LOW, SensorRangeUtilsCommon.SO2_HIGH);
    }

    public int getCoAQI()
    {
        return SensorRangeUtilsCommon.convertMeasurementToiAQI(CO_value.doubleValue(),
                SensorRangeUtilsCommon.CO_LOW, SensorRangeUtilsCommon.CO_HIGH);
    }

    public int getO3AQI()
    {
        return SensorRangeUtilsCommon.convertMeasurementToiAQI(O3_value.doubleValue(),
                SensorRangeUtilsCommon.O3_LOW, SensorRangeUtilsCommon.O3_HIGH);
    }

    public int getCalculatedAQI()
    {
        // Calls all six getters, so the NO2, PM10, PM2.5, SO2, CO and O3 values must all be
        // non-null; the NO, NOX, NOY and RHUM values play no part. The array order here is the
        // order the combining helper receives.
        int[] arrAQIs = new int[]{getNo2AQI(), getPm10AQI(), getPm25AQI(), getSo2AQI(), getCoAQI(), getO3AQI()};

        return SensorRangeUtilsCommon.getAQIFromIndividualAQI(arrAQIs);
    }
}
