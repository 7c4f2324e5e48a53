/*
 * Represents a monitoring station as a fixed set of identity, city-name and coordinate strings,
 * built from a database row, a copy or a Parcel. populateFromCursor reads a row shaped like
 * PROJECTION, and writeToParcel and the Parcel constructor keep the same field order so that
 * stations can be passed between Android components. Identity rests on stationId alone, the city
 * name is chosen per locale through LocationUtils, and the map position is parsed from the
 * coordinate strings on first use and then cached.
 */
package com.zalravex.blueairandroid.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.zalravex.blueairandroid.utilities.LocationUtils;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.google.android.gms.maps.model.LatLng;

/**
 * Models a station used by the app
 */
public class BAStation implements Parcelable {

    /**
     * Columns a station query should select; populateFromCursor looks them up by unqualified names
     * such as _id and station_id, so the result set must expose those names.
     */
    public final static String[] PROJECTION =
            new String[]{
                    "locations._id", "city_name", "city_name_cn", "station_name", "locations.station_id",
                    "latitude", "longitude"};

    public final int stationDbId;
    public final String stationId;
    public final String stationName;
    public final String latitude;
    public final String longitude;
    protected final String cityName;
    protected final String cityNameCN;
    /**
     * Filled on the first getPosition call; it is neither copied by the copy constructor nor
     * written to a Parcel, so each new instance recomputes it.
     */
    private LatLng latLng;

    public BAStation(int stationDbId, String cityName, String cityNameCn, String stationName, String stationId,
                     String latitude, String longitude) {
        this.stationDbId = stationDbId;
        this.cityName = cityName;
        this.cityNameCN = cityNameCn;
        this.stationName = stationName;
        this.stationId = stationId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public BAStation(@NonNull BAStation copy) {
        this(copy.stationDbId, copy.cityName, copy.cityNameCN, copy.stationName, copy.stationId,
                copy.latitude, copy.longitude);
    }

    /**
     * Create a BAStation from the current row of a cursor; columns are looked up by name.
     *
     * @param queryResult cursor positioned on a station row, or null
     * @return the station, or null if the cursor is null
     */
    public static BAStation populateFromCursor(Cursor queryResult) {
        BAStation station = null;
        if (queryResult != null) {
            // Reads only the current row, so the caller must position the cursor first;
            // getColumnIndex returns -1 when a column is absent.
            int columnIndex = queryResult.getColumnIndex("_id");
            int id = queryResult.getInt(columnIndex);

            columnIndex = queryResult.getColumnIndex("city_name_cn");
            String cityNameCn = queryResult.getString(columnIndex);
            columnIndex = queryResult.getColumnIndex("station_name");
            String stationName = queryResult.getString(columnIndex);
            columnIndex = queryResult.getColumnIndex("station_id");
            String stationId = queryResult.getString(columnIndex);
            columnIndex = queryResult.getColumnIndex("city_name");
            String cityName = queryResult.getString(columnIndex);
            // Capitalises only the first letter, so beijing becomes Beijing; names of zero or one
            // character are kept as read.
            if (cityName != null && cityName.length() > 1) {
                cityName = cityName.substring(0, 1).toUpperCase() + cityName.substring(1);
            }
            columnIndex = queryResult.getColumnIndex("latitude");
            String latitude = queryResult.getString(columnIndex);
            columnIndex = queryResult.getColumnIndex("longitude");
            String longitude = queryResult.getString(columnIndex);

            station = new BAStation(id, cityName, cityNameCn, stationName, stationId, latitude, longitude);
        }

        return station;
    }

    @Override
    public int hashCode() {
        // Hash and equality both use stationId only, so two stations with the same id but
        // different names are equal; stationId must be non-null here.
        return stationId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof BAStation && MiscUtils.equals(((BAStation) o).stationId, stationId);
    }

    @Override
    public String toString() {
        return "BAStation{" +
                "stationId='" + stationId + '\'' +
                ", stationName='" + stationName + '\'' +
                ", cityName='" + cityName + '\'' +
                '}';
    }

    public String getCityName(String locale) {
        return LocationUtils.INSTANCE.getDynamicLocaleString(cityName, cityNameCN, locale);
    }

    /**
     * Use this method to get the locale dependent city name
     */
    public String getCityName(Context context) {
        return LocationUtils.INSTANCE.getDynamicLocaleString(cityName, cityNameCN, context);
    }

    public LatLng getPosition() {
        if (latLng == null) {
            // Double.valueOf throws for null or non-numeric coordinate strings, and because
            // nothing is cached on failure, the exception repeats on each call.
            latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        }
        return latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, so adding a field
        // means changing both.
        dest.writeInt(this.stationDbId);
        dest.writeString(this.cityName);
        dest.writeString(this.cityNameCN);
        dest.writeString(this.stationName);
        dest.writeString(this.stationId);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
    }

    protected BAStation(Parcel in) {
        this.stationDbId = in.readInt();
        this.cityName = in.readString();
        this.cityNameCN = in.readString();
        this.stationName = in.readString();
        this.stationId = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
    }

    public static final Parcelable.Creator<BAStation> CREATOR = new Parcelable.Creator<BAStation>() {
        @Override
        public BAStation createFromParcel(Parcel source) {
            return new BAStation(source);
        }

        @Override
        public BAStation[] newArray(int size) {
            return new BAStation[size];
        }
    };
}
