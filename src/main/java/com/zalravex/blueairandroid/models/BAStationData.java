/*
 * Holds one outdoor station reading on top of the AQI and the timestamp in seconds kept by
 * BAStationDatum: six pollutant concentrations, humidity, temperature with its minimum and
 * maximum, and an aggregation mode. Instances come from a database Cursor row, a
 * BreezoMeterStationData record or a BAServiceStationData record. Any value a source lacks is
 * stored as the error float from CursorUtils.getHACKY_ERROR_FLOAT. Cursor rows outside demo mode
 * and every service record have their AQI replaced by getCalculatedAQI, which turns each pollutant
 * into an individual index and combines the six. The class is a Parcelable, and its own fields
 * follow the superclass fields in the parcel.
 */
package com.zalravex.blueairandroid.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.zalravex.blueairandroid.data.CommonData;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtilsCommon;
import com.zalravex.blueairandroid.utilities.TimeUtils;
import com.quarorix.liblabclient.domain.outdoor.BreezoMeterStationData;

public class BAStationData extends BAStationDatum implements Parcelable {
    public static final String LOG_TAG = "BAStationData";

    /**
     * These pollutant and weather values are final. A value that was never supplied holds the
     * error float rather than zero, so readers compare against getHACKY_ERROR_FLOAT before using
     * it.
     */
    public final float o3;
    public final float so2;
    public final float ppm25;
    public final float ppm10;
    public final float co;
    public final float no2;
    public final float humidity;
    public final float temperature;
    public final float temperatureMin;
    public final float temperatureMax;
    /**
     * This is the only non-final field. It holds a CommonData.DataAggregation value, read from the
     * "aggregation" column or set to FASTEST for BreezoMeter records.
     */
    public int aggregation;

    /**
     * Reads every value from the cursor's current row, so the caller must position the cursor
     * first. A null cursor yields null rather than an exception. The station is passed in and is
     * not read from this row here.
     */
    public static BAStationData populateFromCursor(Cursor cursor, BAStation station) {
        BAStationData result = null;
        if (cursor != null) {
            CursorUtils cursorUtils = CursorUtils.INSTANCE;
            float o3 = cursorUtils.getFloat("O3", cursor);
            float so2 = cursorUtils.getFloat("SO2", cursor);
            float ppm25 = cursorUtils.getFloat("parts_per_million_25", cursor);
            float ppm10 = cursorUtils.getFloat("parts_per_million_10", cursor);
            float co = cursorUtils.getFloat("CO", cursor);
            float aqi = cursorUtils.getFloat("aqi", cursor);
            float no2 = cursorUtils.getFloat("NO2", cursor);
            float humidity = cursorUtils.getFloat("humidity", cursor);
            float temperature = cursorUtils.getFloat("temperature", cursor);
            float temp_min = cursorUtils.getFloat("temperature_min", cursor);
            float temp_max = cursorUtils.getFloat("temperature_max", cursor);
            int aggregateMode = cursorUtils.getInt("aggregation", cursor);

            // The timestamp is in seconds, since BAStationDatum.getDataPointTime multiplies it by
            // 1000.
            long date = CursorUtils.getLong("date", cursor);
            // In demo mode TimeUtils.convertDemoDate moves the stored date relative to the latest
            // demo outdoor date, and the AQI column is kept as stored. Outside demo mode the date
            // stays as read.
            if (PreferenceHelper.isDemo() ) {
                date = TimeUtils.INSTANCE.convertDemoDate(date, PreferenceHelper.getDemoLatestOutdoorDate());
            }

            //HACKY: compute the AQI on the phone instead of relying on data from DB
            if (!PreferenceHelper.isDemo()) {
                // Only the six pollutants feed this recalculation; humidity and temperature never
                // change the AQI.
                aqi = BAStationData.getCalculatedAQI(o3, so2, ppm25, ppm10, co, no2);
            }

            result = new BAStationData(station, o3, so2, ppm25, ppm10, co, aqi, no2, humidity, temperature, temp_min, temp_max, aggregateMode, date);
        }
        return result;
    }

    /**
     * Builds a reading from a BreezoMeterStationData record, which must not be null because its
     * pollutants, AQI and datetime are read unconditionally. Humidity and the three temperature
     * values are always the error float, and aggregation is always FASTEST. The timestamp is
     * converted from the record's datetime by TimeUtils.unixTimeFromBreezometerDate.
     */
    public static BAStationData populateFromBreezometerStationData(
            //new Breezometer data
            BreezoMeterStationData breezometerStationDatum, BAStation station) {

        CursorUtils cursorUtils = CursorUtils.INSTANCE;
        // Every value the record does not supply gets this error float, the same marker that
        // hasData and get test for.
        float weatherDataNA = cursorUtils.getHACKY_ERROR_FLOAT();
        BAStationData stationData;
        BreezoMeterStationData.Pollutants pollutants = breezometerStationDatum.getPollutants();

        // A null pollutants block selects the AQI-only branch, where every concentration is also
        // the error float. The record's own AQI is kept in both branches and is never
        // recalculated.
        if (pollutants != null) {
            //create a new data point from the Breezometer data
            stationData = new BAStationData(
                    station,
                    pollutants.getO3().getConcentration(),
                    pollutants.getSo2().getConcentration(),
                    pollutants.getPm25().getConcentration(),
                    pollutants.getPm10().getConcentration(),
                    pollutants.getO3().getConcentration(),
                    breezometerStationDatum.getBreezometer_aqi(),
                    pollutants.getNo2().getConcentration(),
                    //NA for the weather-related stuff
                    weatherDataNA, weatherDataNA, weatherDataNA, weatherDataNA,
                    CommonData.DataAggregation.FASTEST.getValue(),
                    TimeUtils.INSTANCE.unixTimeFromBreezometerDate(breezometerStationDatum.getDatetime())
            );
        } else {
            //create a new data point from the Breezometer data, using only AQI information
            stationData = new BAStationData(
                    station,
                    weatherDataNA, weatherDataNA, weatherDataNA, weatherDataNA, weatherDataNA,
                    breezometerStationDatum.getBreezometer_aqi(),
                    //NA for NO2 and the weather-related stuff
                    weatherDataNA, weatherDataNA, weatherDataNA, weatherDataNA, weatherDataNA,
                    CommonData.DataAggregation.FASTEST.getValue(),
                    TimeUtils.INSTANCE.unixTimeFromBreezometerDate(breezometerStationDatum.getDatetime())
            );
        }

        return stationData;
    }

    /**
     * Boxed service values may be null. Null becomes the error float, and anything else is
     * narrowed to float, so a Double keeps only float precision.
     */
    private static float fromVal(Double val) {
        return val == null ? CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() : val.floatValue();
    }

    /**
     * Integer values follow the same null rule; integers beyond 2^24 in magnitude can round when
     * converted to float.
     */
    private static float fromVal(Integer val) {
        return val == null ? CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() : val.floatValue();
    }

    /**
     * Text is parsed with Float.valueOf. Null or text that fails to parse, such as "n/a", gives
     * the error float instead of throwing, while "12.5" gives 12.5f.
     */
    private static float fromVal(String val) {
        if (val == null) return CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT();

        try {
            float floatVal = Float.valueOf(val);
            return floatVal;
        } catch (Exception ex) {
            return CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT();
        }
    }

    /**
     * Converts a BAServiceStationData record, which must not be null, into a reading with the
     * caller's aggregation mode. Every missing or unparseable value becomes the error float
     * through the fromVal overloads.
     */
    public static BAStationData fromBAServiceData(
            @NonNull BAStation station,
            int aggregationMode,
            BAServiceStationData bas) {

        float o3 = fromVal(bas.getO3_value());
        float so2 = fromVal(bas.getS02_value());
        float pm25 = fromVal(bas.getPm25_value());
        float pm10 = fromVal(bas.getPm10_value());
        float co = fromVal(bas.getCO_value());
        // the service aqi is not used, the aqi is calculated below
        fromVal(bas.getAqi_value());
        float no2 = fromVal(bas.getN02_value());
        float humidity = fromVal(bas.getRelative_humidity());
        float temperature = fromVal(bas.getTemp_c());
        float temp_min = fromVal(bas.getTemperature_min_c());
        float temp_max = fromVal(bas.getTemperature_max_c());
        // The record's date object is preferred and converted with TimeUtils.unixTimeFromDate.
        // When it is null, the airDate field is used as it is.
        long date = bas.date != null ? TimeUtils.INSTANCE.unixTimeFromDate(bas.date) : bas.airDate;

        // Unlike populateFromCursor, this recalculation runs whether or not demo mode is on.
        float aqi = BAStationData.getCalculatedAQI(o3, so2, pm25, pm10, co, no2);

        return new BAStationData(station, o3, so2, pm25, pm10, co, aqi, no2, humidity, temperature, temp_min, temp_max, aggregationMode, date);
    }

    /**
     * Passes station, AQI and date to BAStationDatum, which also formats the relative date string
     * at this moment. The other values are stored as given, with no range checks.
     */
    public BAStationData(@NonNull BAStation station, float o3, float so2, float ppm25, float ppm10, float co, float aqi, float no2, float humidity, float temperature, float temperatureMin, float temperatureMax, int aggregationMode, long date) {
        super(station, aqi, date);
        this.o3 = o3;
        this.so2 = so2;
        this.ppm25 = ppm25;
        this.ppm10 = ppm10;
        this.co = co;
        this.no2 = no2;
        this.humidity = humidity;
        this.temperature = temperature;
        this.temperatureMin = temperatureMin;
        this.temperatureMax = temperatureMax;
        this.aggregation = aggregationMode;
    }

    /**
     * Reports data when at least one of the AQI, the six pollutants, humidity or temperature
     * differs from the error float. temperatureMin and temperatureMax are not checked, so a
     * reading carrying only those two still reports no data.
     */
    @Override
    public boolean hasData() {
        return
                aqi != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() ||
                        o3 != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() ||
                        so2 != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() ||
                        ppm25 != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() ||
                        ppm10 != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() ||
                        co != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() ||
                        no2 != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() ||
                        humidity != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT() ||
                        temperature != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT();
    }

    /**
     * Each per-pollutant getter maps one concentration to an individual index through
     * SensorRangeUtils.convertMeasurementToiAQI, using that pollutant's LOW and HIGH bounds from
     * SensorRangeUtilsCommon.
     */
    public int getNo2AQI() {
        return SensorRangeUtils.convertMeasurementToiAQI(no2, SensorRangeUtilsCommon.NO2_LOW, SensorRangeUtilsCommon.NO2_HIGH);
    }

    public int getPm10AQI() {
        return SensorRangeUtils.convertMeasurementToiAQI(ppm10, SensorRangeUtilsCommon.PM10_LOW, SensorRangeUtilsCommon.PM10_HIGH);
    }

    public int getPm25AQI() {
        return SensorRangeUtils.convertMeasurementToiAQI(ppm25, SensorRangeUtilsCommon.PM25_LOW, SensorRangeUtilsCommon.PM25_HIGH);
    }

    public int getSo2AQI() {
        return SensorRangeUtils.convertMeasurementToiAQI(so2, SensorRangeUtilsCommon.SO2_LOW, SensorRangeUtilsCommon.SO2_HIGH);
    }

    public int getCoAQI() {
        return SensorRangeUtils.convertMeasurementToiAQI(co, SensorRangeUtilsCommon.CO_LOW, SensorRangeUtilsCommon.CO_HIGH);
    }

    public int getO3AQI() {
        return SensorRangeUtils.convertMeasurementToiAQI(o3, SensorRangeUtilsCommon.O3_LOW, SensorRangeUtilsCommon.O3_HIGH);
    }

    /**
     * Looks values up by the same column names that populateFromCursor reads; for example
     * get("NO2") returns no2. "aqi" does not return the stored aqi field; it recombines the six
     * individual indices through getAQIFromIndividualAQI. Null, an unknown name, "temperature_min"
     * and "temperature_max" all return the error float.
     */
    public float get(String varName) {
        if (varName == null) return CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT();

        if ("aqi".equals(varName)) {
            int[] aqiArray = {getNo2AQI(), getPm10AQI(), getPm25AQI(), getSo2AQI(), getCoAQI(), getO3AQI()};
            return SensorRangeUtilsCommon.getAQIFromIndividualAQI(aqiArray);
        } else if ("CO".equals(varName)) {
            return co;
        } else if ("humidity".equals(varName)) {
            return humidity;
        } else if ("NO2".equals(varName)) {
            return no2;
        } else if ("O3".equals(varName)) {
            return o3;
        } else if ("SO2".equals(varName)) {
            return so2;
        } else if ("parts_per_million_10".equals(varName)) {
            return ppm10;
        } else if ("parts_per_million_25".equals(varName)) {
            return ppm25;
        } else if ("temperature".equals(varName)) {
            return temperature;
        }
        //no match
        return CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT();
    }

    /**
     * Prints only the inherited station, AQI and date fields; pollutant and weather values are
     * left out.
     */
    @Override
    public String toString() {
        return "BAStationData{" +
                "stationId='" + stationId + '\'' +
                ", stationName='" + stationName + '\'' +
                ", cityName='" + cityName + '\'' +
                ", aqi=" + aqi +
                ", date timestamp=" + date +
                '}';
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The superclass writes its fields first, then these follow in a fixed order that the Parcel
     * constructor reads back one for one. Adding, removing or reordering a field on only one side
     * shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeFloat(this.o3);
        dest.writeFloat(this.so2);
        dest.writeFloat(this.ppm25);
        dest.writeFloat(this.ppm10);
        dest.writeFloat(this.co);
        dest.writeFloat(this.no2);
        dest.writeFloat(this.humidity);
        dest.writeFloat(this.temperature);
        dest.writeFloat(this.temperatureMin);
        dest.writeFloat(this.temperatureMax);
        dest.writeInt(this.aggregation);
    }

    /**
     * super(in) must run first so the parcel position is past the superclass fields before this
     * class reads its own.
     */
    protected BAStationData(Parcel in) {
        super(in);
        this.o3 = in.readFloat();
        this.so2 = in.readFloat();
        this.ppm25 = in.readFloat();
        this.ppm10 = in.readFloat();
        this.co = in.readFloat();
        this.no2 = in.readFloat();
        this.humidity = in.readFloat();
        this.temperature = in.readFloat();
        this.temperatureMin = in.readFloat();
        this.temperatureMax = in.readFloat();
        this.aggregation = in.readInt();
    }

    /**
     * Parcelable uses this static CREATOR to rebuild instances. It always reads the extra subclass
     * fields, so it only fits parcels written by BAStationData.
     */
    public static final Creator<BAStationData> CREATOR = new Creator<BAStationData>() {
        @Override
        public BAStationData createFromParcel(Parcel source) {
            return new BAStationData(source);
        }

        @Override
        public BAStationData[] newArray(int size) {
            return new BAStationData[size];
        }
    };

    /**
     * Converts each concentration to an individual index with
     * SensorRangeUtilsCommon.convertMeasurementToiAQI, widening to double first, then combines the
     * six with getAQIFromIndividualAQI. Being static, it can be called by the factories before the
     * object exists.
     */
    public static int getCalculatedAQI(float o3, float so2, float ppm25, float ppm10, float co, float no2){
        int o3AQI = SensorRangeUtilsCommon.convertMeasurementToiAQI((double) o3, SensorRangeUtilsCommon.O3_LOW, SensorRangeUtilsCommon.O3_HIGH);
        int so2AQI = SensorRangeUtilsCommon.convertMeasurementToiAQI((double) so2, SensorRangeUtilsCommon.SO2_LOW, SensorRangeUtilsCommon.SO2_HIGH);
        int ppm25AQI = SensorRangeUtilsCommon.convertMeasurementToiAQI((double) ppm25, SensorRangeUtilsCommon.PM25_LOW, SensorRangeUtilsCommon.PM25_HIGH);
        int ppm10AQI = SensorRangeUtilsCommon.convertMeasurementToiAQI((double) ppm10, SensorRangeUtilsCommon.PM10_LOW, SensorRangeUtilsCommon.PM10_HIGH);
        int coAQI = SensorRangeUtilsCommon.convertMeasurementToiAQI((double) co, SensorRangeUtilsCommon.CO_LOW, SensorRangeUtilsCommon.CO_HIGH);
        int no2AQI = SensorRangeUtilsCommon.convertMeasurementToiAQI((double) no2, SensorRangeUtilsCommon.NO2_LOW, SensorRangeUtilsCommon.NO2_HIGH);
        int[] aqiArray = {o3AQI, so2AQI, ppm25AQI, ppm10AQI, coAQI, no2AQI};
        return SensorRangeUtilsCommon.getAQIFromIndividualAQI(aqiArray);
    }
}
