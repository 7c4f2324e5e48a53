// Stand-in for the Mapbox map SDK's LatLngBounds (its AAR is left out: native renderer): the box
// around the points a Builder is given.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final LatLng southWest;
    private final LatLng northEast;

    private LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public LatLng getSouthWest() {
        return southWest;
    }

    public LatLng getNorthEast() {
        return northEast;
    }

    public LatLng getCenter() {
        return new LatLng((southWest.getLatitude() + northEast.getLatitude()) / 2, (southWest.getLongitude() + northEast.getLongitude()) / 2);
    }

    @Override
    public String toString() {
        return "LatLngBounds [southWest=" + southWest + ", northEast=" + northEast + "]";
    }

    public static final class Builder {
        private double south = Double.MAX_VALUE, west = Double.MAX_VALUE, north = -Double.MAX_VALUE, east = -Double.MAX_VALUE;

        public Builder include(LatLng point) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
            return this;
        }

        /**
         * With no point included, this gives a south of MAX_VALUE above a north of -MAX_VALUE,
         * whereas Mapbox's builder throws when given fewer than two points.
         */
        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
