/*
 * Holds one immutable reading of a device's sensors: particulates, co2, voc, temperature and
 * humidity, plus a timestamp. A reading is built from a database cursor, a live stomp datapoint or
 * ContentValues. The non-cursor factories put the CursorUtils error sentinels in fields they
 * cannot read, and hasData, getMaxPollutantType and toDatapoint check for those sentinels before
 * using a value. Readings are compared with a 0.5 tolerance per value, and toDatapoint turns one
 * value into a chart point, compressing large co2 and voc values logarithmically. The object is
 * Parcelable, and its relative date text is rebuilt rather than parcelled.
 */
package com.zalravex.blueairandroid.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.TimeUtils;
import com.quarorix.liblabclient.domain.SimpleDatapoint;
import com.shinobicontrols.charts.Data;
import com.shinobicontrols.charts.DataPoint;

import java.util.Date;

public class BADeviceSensorData implements Parcelable{
  private static final String LOG_TAG = BADeviceSensorData.class.getSimpleName();
  /**
   * Shared by equals, notEqualProp and equalProp, so all three agree on how far a value must move
   * to count as changed.
   */
  private static final float COMPARE_PRECISION = 0.5F;// very low precision for float, for sensor values comparison

  /**
   * Projection for reading sensor rows; populateFromCursor reads the value columns by their bare
   * names, so a cursor built from this list has everything it needs.
   */
  public static final String[] DEVICE_DATA_AWARE_LIST_COLUMNS = new String[]{
    "device_data._id",
    "co2",
    "humidity",
    "temperature",
    "voc",
    "parts_per_million",
    "date",
  };

  public final String uuid;
  public final float ppm;
  public final float co2;
  public final float voc;
  public final float temp;
  public final float humidity;
  /**
   * Held in seconds; getDataPointTime multiplies by 1000 wherever milliseconds are needed.
   */
  public final long date;
  /**
   * Computed once at construction against the current clock, so it goes stale as the object ages;
   * it is not parcelled.
   */
  public final String relativeDate;


  /**
   * Returns null for a null cursor. In demo mode the stored date goes through
   * TimeUtils.convertDemoDate with the latest demo indoor date before construction, so
   * relativeDate reflects the shifted date.
   */
  public static BADeviceSensorData populateFromCursor(final Cursor cursor, final String uuid) {
    BADeviceSensorData deviceData = null;
    if (cursor != null) {
      float ppm = CursorUtils.INSTANCE.getFloat("parts_per_million", cursor);
      float co2 = CursorUtils.INSTANCE.getFloat("co2", cursor);
      float voc = CursorUtils.INSTANCE.getFloat("voc", cursor);
      float temp = CursorUtils.INSTANCE.getFloat("temperature", cursor);
      float humidity = CursorUtils.INSTANCE.getFloat("humidity", cursor);
      long date = CursorUtils.getLong("date", cursor);
      if (PreferenceHelper.isDemo()) {
        date = TimeUtils.INSTANCE.convertDemoDate(date, PreferenceHelper.getDemoLatestIndoorDate());
      }

      deviceData = new BADeviceSensorData(uuid, ppm, co2, voc, temp, humidity, date);
    }
    return deviceData;
  }

  /**
   * Any field missing from the datapoint gets the error sentinel. Co2 and voc are stored as raw
   * values, as in the cursor path.
   */
  public static BADeviceSensorData populateFromStompMessage(SimpleDatapoint simpleDatapoint, String uuid) {
    BADeviceSensorData deviceData = null;
    if(simpleDatapoint != null) {
      float ppm = CursorUtils.getHACKY_ERROR_FLOAT();
      if(simpleDatapoint.pm != null) {
        ppm = simpleDatapoint.pm;
      }
      float co2 = CursorUtils.getHACKY_ERROR_FLOAT();
      if(simpleDatapoint.co2 != null) {
        co2 = simpleDatapoint.co2.floatValue();
      }
      float voc = CursorUtils.getHACKY_ERROR_FLOAT();
      if(simpleDatapoint.voc != null) {
        voc = simpleDatapoint.voc.floatValue();
      }
      float temp = CursorUtils.getHACKY_ERROR_FLOAT();
      if(simpleDatapoint.tmp != null) {
        temp = simpleDatapoint.tmp;
      }
      float humidity = CursorUtils.getHACKY_ERROR_FLOAT();
      if(simpleDatapoint.hum != null) {
        humidity = simpleDatapoint.hum;
      }
      // The time is taken as given, with no demo-date conversion as in the cursor path.
      long date = simpleDatapoint.time;

      deviceData = new BADeviceSensorData(uuid, ppm, co2, voc, temp, humidity, date);
    }
    return deviceData;
  }

  /**
   * Returns null when the values are null or empty. Each field is read in its own try block, so a
   * missing key (getAsFloat returns null and unboxing throws) only sets that field to its
   * sentinel. A missing date gets the long sentinel, which makes hasData false.
   */
  public static BADeviceSensorData populateFromContentValues(final ContentValues deviceValues, final String uuid) {
    BADeviceSensorData deviceData = null;
    Log.d(LOG_TAG, "CONTENT VALUES");
    if (deviceValues != null && deviceValues.size() > 0) {
      float ppm;
      try {
        ppm = deviceValues.getAsFloat("parts_per_million");
      }catch (Exception e){
        ppm = CursorUtils.getHACKY_ERROR_FLOAT();
      }
      float co2;
      try {
        co2 = deviceValues.getAsFloat("co2");
      }catch (Exception e){
        co2 = CursorUtils.getHACKY_ERROR_FLOAT();
      }
      float voc;
      try {
        voc = deviceValues.getAsFloat("voc");
      }catch (Exception e){
        voc = CursorUtils.getHACKY_ERROR_FLOAT();
      }
      float temp;
      try {
        temp = deviceValues.getAsFloat("temperature");
      }catch (Exception e){
        temp = CursorUtils.getHACKY_ERROR_FLOAT();
      }
      float humidity;
      try {
        humidity = deviceValues.getAsFloat("humidity");
      }catch (Exception e){
        humidity = CursorUtils.getHACKY_ERROR_FLOAT();
      }
      long date;
      try {
        date = deviceValues.getAsLong("date");
      }catch (Exception e){
        date = CursorUtils.getHACKY_ERROR_LONG();
      }

      deviceData = new BADeviceSensorData(uuid, ppm, co2, voc, temp, humidity, date);
    }
    return deviceData;
  }

    /**
     * Stores values exactly as given, with no sentinel substitution; relativeDate is set last
     * because getDate reads date.
     */
    public BADeviceSensorData(String uuid, float ppm, float co2, float voc, float temp, float humidity, long date) {
        this.uuid = uuid;
        this.ppm = ppm;
        this.co2 = co2;
        this.voc = voc;
        this.temp = temp;
        this.humidity = humidity;
        this.date = date;
        this.relativeDate = getDate();
    }

    /**
     * Seconds to milliseconds, e.g. 1,500,000,000 becomes 1,500,000,000,000; used for relativeDate
     * and for chart x-values.
     */
    public long getDataPointTime(){
        return date * 1000;
    }

    private String getDate() {
        // Span from the reading to now at one-second granularity, formatted without the year.
        return String.valueOf(DateUtils.getRelativeTimeSpanString(getDataPointTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_NO_YEAR));
    }

    /**
     * A reading counts only when its date is real and at least one of ppm, co2 or voc is real;
     * temperature and humidity alone are not enough. For example, a datapoint carrying only tmp
     * and hum gives false.
     */
    public boolean hasData() {
        return (this.date != CursorUtils.getHACKY_ERROR_LONG()) &&
                !(this.ppm == CursorUtils.getHACKY_ERROR_FLOAT() && this.co2 == CursorUtils.getHACKY_ERROR_FLOAT() && this.voc == CursorUtils.getHACKY_ERROR_FLOAT());
    }

    /**
     * Matches the column name case-insensitively; an unknown name returns the float sentinel,
     * which callers cannot tell apart from a missing reading.
     */
    public float getPollutant(String pollutionType) {
        float pollution = CursorUtils.getHACKY_ERROR_FLOAT();
        if("co2".equalsIgnoreCase(pollutionType)) {
            pollution = this.co2;
        }else if("voc".equalsIgnoreCase(pollutionType)) {
            pollution = this.voc;
        }else if("parts_per_million".equalsIgnoreCase(pollutionType)) {
            pollution = this.ppm;
        }else if("temperature".equalsIgnoreCase(pollutionType)) {
            pollution = this.temp;
        }else if("humidity".equalsIgnoreCase(pollutionType)) {
            pollution = this.humidity;
        }
        return pollution;
    }

    /**
     * Scores each present pollutant as a percentage of its indoor range and returns the column
     * name with the highest score. The comparison is strict, so on a tie the earlier check wins,
     * in the order co2, voc, ppm. Returns null when hasData is false or no present pollutant
     * scores above the starting -1.
     */
    public String getMaxPollutantType(Context context) {
        String maxPollutantType = null;
        if(hasData()){
            float maxPollution = -1;
            if(this.co2 != CursorUtils.getHACKY_ERROR_FLOAT()) {
                float currentCo2 = SensorRangeUtils.percentageFromIndoorRange(context, this.co2, "co2", false);
                if (currentCo2 > maxPollution) {
                    maxPollution = currentCo2;
                    maxPollutantType = "co2";
                }
            }
            if(this.voc != CursorUtils.getHACKY_ERROR_FLOAT()) {
                float currentVoc = SensorRangeUtils.percentageFromIndoorRange(context, this.voc, "voc", false);
                if (currentVoc > maxPollution) {
                    maxPollution = currentVoc;
                    maxPollutantType = "voc";
                }
            }
            if(this.ppm != CursorUtils.getHACKY_ERROR_FLOAT()) {
                float currentPpm = SensorRangeUtils.percentageFromIndoorRange(context, this.ppm, "parts_per_million", false);
                if (currentPpm > maxPollution) {
                    maxPollution = currentPpm;
                    maxPollutantType = "parts_per_million";
                }
            }
        }
        return maxPollutantType;
    }

    @Override
    public boolean equals(Object o) {
    // Equal only for the same uuid and the exact same date, with each of the five values within
    // the tolerance.
    return o != null && o instanceof BADeviceSensorData &&
            MiscUtils.equals(uuid, ((BADeviceSensorData) o).uuid) &&
            date == ((BADeviceSensorData) o).date &&
            MiscUtils.floatEquals(ppm, ((BADeviceSensorData) o).ppm, COMPARE_PRECISION) &&
            MiscUtils.floatEquals(co2, ((BADeviceSensorData) o).co2, COMPARE_PRECISION) &&
            MiscUtils.floatEquals(voc, ((BADeviceSensorData) o).voc, COMPARE_PRECISION) &&
            MiscUtils.floatEquals(temp, ((BADeviceSensorData) o).temp, COMPARE_PRECISION) &&
            MiscUtils.floatEquals(humidity, ((BADeviceSensorData) o).humidity, COMPARE_PRECISION);
  }

  /**
   * Returns the first value that differs beyond the tolerance, checked in the order ppm, co2, voc,
   * humidity, temperature; date is not compared. Also returns null for a null argument or a
   * different uuid, so null alone does not mean the readings match.
   */
  public String notEqualProp(BADeviceSensorData sensorData) {
    if(sensorData != null && MiscUtils.equals(uuid, sensorData.uuid)){
        if (!MiscUtils.floatEquals(ppm, sensorData.ppm, COMPARE_PRECISION)){
            return "parts_per_million";
        }
        if(!MiscUtils.floatEquals(co2, sensorData.co2, COMPARE_PRECISION)) {
            return "co2";
        }
        if(!MiscUtils.floatEquals(voc, sensorData.voc, COMPARE_PRECISION)) {
            return "voc";
        }
        if(!MiscUtils.floatEquals(humidity, sensorData.humidity, COMPARE_PRECISION)) {
            return "humidity";
        }
        if(!MiscUtils.floatEquals(temp, sensorData.temp, COMPARE_PRECISION)) {
          return "temperature";
        }
    }
    return null;
  }

  /**
   * Compares one named value within the tolerance. A null argument, null property, different uuid
   * or unrecognised name gives false, and names match case-sensitively, unlike getPollutant.
   */
  public boolean equalProp(BADeviceSensorData sensorData, String property) {
    boolean equalFlag = false;
    if(sensorData != null && property != null && MiscUtils.equals(uuid, sensorData.uuid)){
      switch (property){
        case "parts_per_million":
          equalFlag = MiscUtils.floatEquals(ppm, sensorData.ppm, COMPARE_PRECISION);
          break;
        case "co2":
          equalFlag = MiscUtils.floatEquals(co2, sensorData.co2, COMPARE_PRECISION);
          break;
        case "voc":
          equalFlag = MiscUtils.floatEquals(voc, sensorData.voc, COMPARE_PRECISION);
          break;
        case "humidity":
          equalFlag = MiscUtils.floatEquals(humidity,sensorData.humidity, COMPARE_PRECISION);
          break;
        case "temperature":
          equalFlag = MiscUtils.floatEquals(temp, sensorData.temp, COMPARE_PRECISION);
          break;
      }
    }
    return equalFlag;
  }

  /**
   * Places the named value at getDataPointTime, log-compressing co2 and voc. A null or unknown
   * name leaves the double sentinel in place and returns null.
   */
  public Data<Date, Double> toDatapoint(String propertyToPlot) {
      Data<Date,Double> dataPoint = null;
      if(propertyToPlot != null){
          double point = CursorUtils.getHACKY_ERROR_DOUBLE();
          switch (propertyToPlot){
              case "parts_per_million":
                  point = this.ppm;
                  break;
              case "co2":
                  point = getLogConvertedValue(co2, propertyToPlot);
                  break;
              case "voc":
                  point = getLogConvertedValue(voc, propertyToPlot);
                  break;
              case "humidity":
                  point = this.humidity;
                  break;
              case "temperature":
                  point = this.temp;
                  break;
          }
          if(point != CursorUtils.getHACKY_ERROR_DOUBLE()) {
              dataPoint = new DataPoint<>(new Date(getDataPointTime()), point);
          }
      }
      return dataPoint;
  }

    // Compresses large co2 / voc values onto a logarithmic scale for plotting
    public static double getLogConvertedValue(double pointVal, String propertyToPlot){
        double dataPoint = pointVal;
        // Any other property passes through unchanged.
        switch (propertyToPlot){
            case "co2":
                // Above 2500 a value becomes log10(value - 2500) / 5 * 720 + 2300; e.g. 2600 gives
                // log10(100) = 2, then 2 / 5 * 720 = 288, plotted at 2588.
                dataPoint = pointVal > 2500 ? Math.log10(pointVal - 2500)/5 * 720 + 2300 : pointVal;
                break;
            case "voc":
                // Same shape for voc: 700 gives log10(100) = 2, then 2 / 5 * 140 = 56, plotted at
                // 636; values up to 600 pass through.
                dataPoint = pointVal > 600 ? Math.log10(pointVal - 600)/5 * 140 + 580 : pointVal;
                break;
        }
        return dataPoint;
    }

  @Override
  public String toString() {
    return "BADeviceSensorData{" +
            ", uuid='" + uuid + '\'' +
            ", ppm='" + ppm + '\'' +
            ", co2='" + co2 + '\'' +
            ", voc='" + voc + '\'' +
            ", temp='" + temp + '\'' +
            ", humidity='" + humidity + '\'' +
            ", date timestamp='" + date + '|' +
            '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match the reads in the Parcel constructor; relativeDate is not written.
    dest.writeString(this.uuid);
    dest.writeFloat(this.ppm);
    dest.writeFloat(this.co2);
    dest.writeFloat(this.voc);
    dest.writeFloat(this.temp);
    dest.writeFloat(this.humidity);
    dest.writeLong(this.date);
  }

  protected BADeviceSensorData(Parcel in) {
    this.uuid = in.readString();
    this.ppm = in.readFloat();
    this.co2 = in.readFloat();
    this.voc = in.readFloat();
    this.temp = in.readFloat();
    this.humidity = in.readFloat();
    this.date = in.readLong();
      // Recomputed against the clock at unparcelling time, so it can differ from the sender's
      // text.
      this.relativeDate = getDate();
  }

  /**
   * Lets Android rebuild instances through the protected Parcel constructor.
   */
  public static final Creator<BADeviceSensorData> CREATOR = new Creator<BADeviceSensorData>() {
    @Override
    public BADeviceSensorData createFromParcel(Parcel source) {
      return new BADeviceSensorData(source);
    }

    @Override
    public BADeviceSensorData[] newArray(int size) {
      return new BADeviceSensorData[size];
    }
  };
}
