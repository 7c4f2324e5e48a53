// Stand-in for Google Maps' GoogleMap (served only on AndroidX): keeps its camera, markers and
// ground overlays in memory (tests read the lists); a camera move applies at once and reports a
// move and then idle. performLongClick and performMarkerClick play a user's touch to the listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private float maxZoom = 21;
    boolean myLocationEnabled;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveListener moveListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    private int width() {
        View view = fragment.getView();
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        View view = fragment.getView();
        return view == null ? 0 : view.getHeight();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag; the library's map throws SecurityException when location permission is
     * not granted and draws a location dot, which this stub never does.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMaxZoomPreference(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void animateCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(camera, width(), height());
        camera = new CameraPosition.Builder().target(next.target).zoom(Math.max(2, Math.min(maxZoom, next.zoom))).build();
        if (moveListener != null) moveListener.onCameraMove();
        if (idleListener != null) idleListener.onCameraIdle();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(groundOverlays, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        markers.clear();
        groundOverlays.clear();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void performLongClick(LatLng point) {
        if (longClickListener != null) longClickListener.onMapLongClick(point);
    }

    /**
     * With no listener, or one that returns false, nothing else happens here, whereas the
     * library's map then centres the camera on the marker and opens its info window.
     */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
