// Stand-in for the Mapbox map SDK's UiSettings (its AAR is left out: native renderer): the map's
// control switches, kept.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    /**
     * These defaults are fixed here, whereas Mapbox takes them from the map's options and layout
     * attributes.
     */
    private boolean zoomControls, zoomGestures = true, rotateGestures = true, tiltGestures = true, compass = true;

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGestures;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGestures;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
