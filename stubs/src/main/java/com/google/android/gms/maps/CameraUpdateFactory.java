// Stand-in for Google Maps' CameraUpdateFactory (served only on AndroidX): zoom by one step, go to a
// camera position, or fit bounds (with padding in pixels) into the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate((c, w, h) -> new CameraPosition.Builder().target(c.target).zoom(c.zoom + amount).build());
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((c, w, h) -> position);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h) -> {
            double dx = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
            double dy = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
            double fit = Math.min(Math.max(1, w - 2 * padding) / (256 * (dx < 0 ? dx + 1 : dx)), Math.max(1, h - 2 * padding) / (256 * dy));
            return new CameraPosition.Builder().target(bounds.getCenter()).zoom((float) (Math.log(fit) / Math.log(2))).build();
        });
    }
}
