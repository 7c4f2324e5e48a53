/*
 * Stores the south-west and north-east corners of a latitude/longitude rectangle, taken either
 * from four doubles or from a Google Maps LatLngBounds. It derives the four corner points and a
 * LatLngBounds from those corners. The setters change single coordinates with no ordering check.
 */
package com.zalravex.blueairandroid.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class BreezometerBounds {

    private double SW_Lat;

    private double SW_Lng;

    private double NE_Lat;

    private double NE_Lng;

    public BreezometerBounds(double swLat, double swLng, double neLat, double neLng) {
        SW_Lat = swLat;
        SW_Lng = swLng;
        NE_Lat = neLat;
        NE_Lng = neLng;
    }

    public BreezometerBounds(LatLngBounds latLngBounds) {
        SW_Lat = latLngBounds.southwest.latitude;
        SW_Lng = latLngBounds.southwest.longitude;
        NE_Lat = latLngBounds.northeast.latitude;
        NE_Lng = latLngBounds.northeast.longitude;
    }

    public double getSwLat() {
        return SW_Lat;
    }

    public void setSwLat(double swLat) {
        SW_Lat = swLat;
    }

    public double getSwLng() {
        return SW_Lng;
    }

    public void setSwLng(double swLng) {
        SW_Lng = swLng;
    }

    public double getNeLat() {
        return NE_Lat;
    }

    public void setNeLat(double neLat) {
        NE_Lat = neLat;
    }

    public double getNeLng() {
        return NE_Lng;
    }

    public void setNeLng(double neLng) {
        NE_Lng = neLng;
    }

    /**
     * "Top" uses the north-east latitude and "left" the south-west longitude; the other three
     * corners mix the stored coordinates in the same way.
     */
    public LatLng getTopLeftPoint() {
        return new LatLng(NE_Lat, SW_Lng);
    }

    public LatLng getTopRightPoint() {
        return new LatLng(NE_Lat, NE_Lng);
    }

    public LatLng getBottomLeftPoint() {
        return new LatLng(SW_Lat, SW_Lng);
    }

    public LatLng getBottomRightPoint() {
        return new LatLng(SW_Lat, NE_Lng);
    }

    /**
     * Rebuilds bounds from the south-west and north-east corners only. While no setter has been
     * called, this returns the same corners passed to the LatLngBounds constructor.
     */
    public LatLngBounds getLatLngBoundsObject() {
        return new LatLngBounds(getBottomLeftPoint(), getTopRightPoint());
    }
}
