// Stand-in for Play services Places' Place (not served): a place's name, position and viewport.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class Place {
    private final CharSequence name;
    private final LatLng latLng;
    private final LatLngBounds viewport;

    public Place(CharSequence name, LatLng latLng, LatLngBounds viewport) {
        this.name = name;
        this.latLng = latLng;
        this.viewport = viewport;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLngBounds getViewport() {
        return viewport;
    }
}
