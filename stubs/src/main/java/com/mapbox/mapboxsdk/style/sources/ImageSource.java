// Stand-in for the Mapbox map SDK's ImageSource (its AAR is left out: native renderer): an image
// and the four corners it covers.
package com.mapbox.mapboxsdk.style.sources;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.geometry.LatLngQuad;

public class ImageSource extends Source {
    public final LatLngQuad coordinates;
    public final Bitmap image;

    public ImageSource(String id, LatLngQuad coordinates, Bitmap image) {
        super(id);
        this.coordinates = coordinates;
        this.image = image;
    }
}
