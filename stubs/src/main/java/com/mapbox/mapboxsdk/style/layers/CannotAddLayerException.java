// Stand-in for the Mapbox map SDK's CannotAddLayerException (its AAR is left out: native
// renderer): a layer of that id is on the map already.
package com.mapbox.mapboxsdk.style.layers;

public class CannotAddLayerException extends RuntimeException {
    public CannotAddLayerException(String message) {
        super(message);
    }
}
