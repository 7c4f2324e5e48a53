// Stand-in for Google Maps' CameraUpdate (served only on AndroidX): a camera move, from the current
// camera and the map's size in pixels to the next camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
