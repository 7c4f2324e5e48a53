// Stand-in for the Mapbox map SDK's CameraUpdate (its AAR is left out: native renderer): a camera
// move, from the current camera and the map's size in pixels to the next camera.
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current, int width, int height);
}
