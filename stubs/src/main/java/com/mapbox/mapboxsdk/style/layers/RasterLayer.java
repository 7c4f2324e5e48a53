// Stand-in for the Mapbox map SDK's RasterLayer (its AAR is left out: native renderer): a layer
// that shows an image source.
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {
    public final String sourceId;

    public RasterLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }
}
