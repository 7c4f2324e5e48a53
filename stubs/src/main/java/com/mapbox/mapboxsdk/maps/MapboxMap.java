// Stand-in for the Mapbox map SDK's MapboxMap (its renderer is native code for Android ABIs only):
// keeps its camera, style layers (bottom first), sources and markers in memory, for tests to read;
// a camera move applies at once and reports a move and then idle. performLongClick and
// performMarkerClick play a user's touch to the listeners.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapboxMap {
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
    public final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private boolean myLocationEnabled;
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerClickListener;

    MapboxMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(camera, view.getWidth(), view.getHeight());
        camera = new CameraPosition.Builder().target(next.target).zoom(Math.max(0, Math.min(22, next.zoom))).build();
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) listener.onCameraMove();
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
    }

    /**
     * The move applies at once here, with no animation, whereas Mapbox animates the camera and
     * reports idle only when the animation ends.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration and easing flag are ignored here, whereas Mapbox eases the camera over
     * durationMs.
     */
    public void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator) {
        moveCamera(update);
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public void addLayerBelow(Layer layer, String below) {
        for (Layer l : layers) {
            if (l.getId().equals(layer.getId())) throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        int index = layers.size();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) index = i;
        }
        layers.add(index, layer);
    }

    public Layer removeLayer(String layerId) {
        for (Layer l : layers) {
            if (l.getId().equals(layerId)) {
                layers.remove(l);
                return l;
            }
        }
        return null;
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source removeSource(String sourceId) {
        return sources.remove(sourceId);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Mapbox's MapboxMap has no such method; here it calls the long-click listener as a touch
     * would, and does nothing when no listener is set.
     */
    public void performLongClick(LatLng point) {
        if (longClickListener != null) longClickListener.onMapLongClick(point);
    }

    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
