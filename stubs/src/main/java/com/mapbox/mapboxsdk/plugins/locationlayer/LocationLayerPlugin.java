// Stand-in for the Mapbox location layer plugin 0.2.0 (its AAR draws through the Mapbox map SDK,
// left out): keeps its mode (0 = off) and, while on, follows the location engine's fixes.
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

public final class LocationLayerPlugin implements LocationEngineListener {
    private final LocationEngine engine;
    public int mode;
    public Location location;

    public LocationLayerPlugin(MapView mapView, MapboxMap map, LocationEngine engine) {
        this.engine = engine;
    }

    public void setLocationLayerEnabled(int mode) {
        this.mode = mode;
        if (engine == null) return;
        engine.removeLocationEngineListener(this);
        if (mode == 0) return;
        engine.addLocationEngineListener(this);
        location = engine.getLastLocation();
    }

    public void onStart() {
        setLocationLayerEnabled(mode);
    }

    public void onStop() {
        if (engine != null) engine.removeLocationEngineListener(this);
    }

    @Override
    public void onConnected() {
        engine.requestLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
