// Stand-in for the Mapbox map SDK's VisibleRegion (its AAR is left out: native renderer): the
// bounds the map shows.
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
