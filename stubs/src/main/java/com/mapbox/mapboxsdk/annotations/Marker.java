// Stand-in for the Mapbox map SDK's Marker (its AAR is left out: native renderer): a marker on a
// map's in-memory list, with a title; remove() takes it off that list.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    final MarkerOptions options;
    private String title;

    public Marker(Collection<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void remove() {
        map.remove(this);
    }
}
