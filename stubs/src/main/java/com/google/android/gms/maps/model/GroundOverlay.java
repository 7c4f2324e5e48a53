// Stand-in for Google Maps' GroundOverlay (served only on AndroidX): an image over bounds on a map's
// in-memory list; remove() takes it off that list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> map;
    final GroundOverlayOptions options;

    public GroundOverlay(Collection<GroundOverlay> map, GroundOverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLngBounds getBounds() {
        return options.bounds;
    }

    public void remove() {
        map.remove(this);
    }
}
