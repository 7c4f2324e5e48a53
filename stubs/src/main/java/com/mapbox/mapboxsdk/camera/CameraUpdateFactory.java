// Stand-in for the Mapbox map SDK's CameraUpdateFactory (its AAR is left out: native renderer):
// zoom by one step, go to a camera position or a point at a zoom, or fit bounds (with padding in
// pixels) into the map; Web Mercator with 512-pixel tiles.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate zoomIn() {
        return (c, w, h) -> new CameraPosition.Builder().target(c.target).zoom(c.zoom + 1).build();
    }

    public static CameraUpdate zoomOut() {
        return (c, w, h) -> new CameraPosition.Builder().target(c.target).zoom(c.zoom - 1).build();
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return (c, w, h) -> position;
    }

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return (c, w, h) -> new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return (c, w, h) -> {
            LatLng sw = bounds.getSouthWest();
            LatLng ne = bounds.getNorthEast();
            double dx = (ne.getLongitude() - sw.getLongitude()) / 360;
            double dy = y(sw.getLatitude()) - y(ne.getLatitude());
            double fit = Math.min(Math.max(1, w - 2 * padding) / (512 * dx), Math.max(1, h - 2 * padding) / (512 * dy));
            return new CameraPosition.Builder().target(bounds.getCenter()).zoom(Math.log(fit) / Math.log(2)).build();
        };
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
