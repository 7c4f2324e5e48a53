// Stand-in for the Mapbox map SDK's Projection (its AAR is left out: native renderer): Web
// Mercator with 512-pixel tiles between screen pixels and the camera of a map of the given size.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(PointF point) {
        double world = 512 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(camera.target.getLatitude()));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) + (point.y - height / 2.0) / world;
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))),
                camera.target.getLongitude() + (point.x - width / 2.0) / world * 360);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0, height))).include(fromScreenLocation(new PointF(width, 0))).build());
    }
}
