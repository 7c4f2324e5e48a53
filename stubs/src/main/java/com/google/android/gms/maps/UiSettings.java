// Stand-in for Google Maps' UiSettings (served only on AndroidX): the map's control switches, kept.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mapToolbar, zoomControls, rotateGestures, tiltGestures, indoorLevelPicker;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }
}
