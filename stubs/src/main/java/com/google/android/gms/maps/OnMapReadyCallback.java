// Stand-in for Google Maps' OnMapReadyCallback (served only on AndroidX): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
