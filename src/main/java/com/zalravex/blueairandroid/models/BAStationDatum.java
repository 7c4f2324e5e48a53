/*
 * Keeps a station together with one AQI value and a timestamp in unix seconds, plus a
 * relative-time string formatted once when the object is built. Instances come from a database
 * Cursor, where station and datum columns are read from the same row, or from a Parcel. In demo
 * mode the cursor date is shifted by TimeUtils. BAStationData extends this class with pollutant
 * and weather values.
 */
package com.zalravex.blueairandroid.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.TimeUtils;

import java.util.Date;

public class BAStationDatum extends BAStation implements Parcelable {
    static final String LOG_TAG = BAStationDatum.class.getSimpleName();

    public final float aqi;
    public final long date;
    public final String relativeDate;

    /**
     * Reads the station columns and then the datum columns from the cursor's current row; a null
     * cursor yields null.
     */
    public static BAStationDatum populateFromCursor(Cursor cursor) {
        BAStationDatum result = null;

        if (cursor != null) {
            BAStation station = BAStation.populateFromCursor(cursor);
            result = BAStationDatum.populateFromCursor(cursor, station);
        }

        return result;
    }

    public static BAStationDatum populateFromCursor(Cursor cursor, BAStation station) {
        BAStationDatum datum = null;
        if (cursor != null) {
            long date = CursorUtils.getLong("date", cursor);

            if (PreferenceHelper.isDemo()) {
                date = TimeUtils.INSTANCE.convertDemoDate(date, PreferenceHelper.getDemoLatestOutdoorDate());
            }

            float aqi = CursorUtils.INSTANCE.getFloat("aqi", cursor);

            datum = new BAStationDatum(station, aqi, date);
        }
        return datum;
    }

    /**
     * relativeDate is computed against the current clock here and never refreshed, so a long-lived
     * object keeps showing its original "minutes ago" text.
     */
    public BAStationDatum(BAStation station, float aqi, long date) {
        super(station);
        this.aqi = aqi;
        this.date = date;
        this.relativeDate = getDate();
    }

    /**
     * The error float from CursorUtils marks a missing AQI.
     */
    public boolean hasData() {
        return aqi != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT();
    }

    public String getAqiLabel(Context context) {
        return context.getResources().getString(R.string.aqi_title);
    }

    public String getAqiLevel(Context context) {
        return SensorRangeUtils.mapValueToSeverityOutdoor(context, this.aqi);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(this.aqi);
        dest.writeLong(this.date);
    }

    /**
     * relativeDate is not written to the parcel; it is recomputed from the date that was read,
     * against the clock at unparcel time.
     */
    protected BAStationDatum(Parcel in) {
        super(in);
        this.aqi = in.readFloat();
        this.date = in.readLong();
        this.relativeDate = getDate();
    }

    public static final Creator<BAStationDatum> CREATOR = new Creator<BAStationDatum>() {
        @Override
        public BAStationDatum createFromParcel(Parcel source) {
            return new BAStationDatum(source);
        }

        @Override
        public BAStationDatum[] newArray(int size) {
            return new BAStationDatum[size];
        }
    };

    @Override
    public String toString() {
        return "BAStationDatum{" +
                "stationId='" + stationId + '\'' +
                ", stationName='" + stationName + '\'' +
                ", cityName='" + cityName + '\'' +
                ", aqi=" + aqi +
                ", date timestamp=" + date +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // The superclass fields must also be equal. AQI is compared with float ==, so two missing
        // AQIs holding the error float match.
        if (o == null || !super.equals(o) || !(o instanceof BAStationDatum)) {
            return false;
        }
        BAStationDatum that = (BAStationDatum) o;
        return aqi == that.aqi && date == that.date;
    }

    private String getDate() {
        // Formats the gap to now with one-minute resolution and abbreviated units.
        return String.valueOf(DateUtils.getRelativeTimeSpanString(getDataPointTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
    }

    /**
     * Converts seconds to milliseconds; for example, 90 becomes 90000.
     */
    public long getDataPointTime() {
        return this.date * 1000L;
    }

    public Date getDataPointDate() {
        return new Date(getDataPointTime());
    }
}
