// Stand-in for the Mapbox map SDK's PropertyFactory (its AAR is left out: native renderer): makes
// style property values.
package com.mapbox.mapboxsdk.style.layers;

public final class PropertyFactory {
    public static PropertyValue<Float> rasterOpacity(Float value) {
        return new PropertyValue<>("raster-opacity", value);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<>("text-field", value);
    }
}
