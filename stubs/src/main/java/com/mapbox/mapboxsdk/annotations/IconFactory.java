// Stand-in for the Mapbox map SDK's IconFactory (its AAR is left out: native renderer): wraps a
// bitmap as a marker image.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {
    private static final IconFactory INSTANCE = new IconFactory();

    public static IconFactory getInstance(Context context) {
        return INSTANCE;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }
}
