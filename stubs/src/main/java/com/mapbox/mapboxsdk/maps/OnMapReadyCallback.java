// Stand-in for the Mapbox map SDK's OnMapReadyCallback (its AAR is left out: native renderer).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
