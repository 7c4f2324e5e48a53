// Stand-in for mapbox-android-ui's GeocoderAutoCompleteView (it queries Mapbox's servers): a text
// field that keeps its token and place types; picking a CarmenFeature from its adapter's list tells
// the feature listener.
package com.mapbox.services.android.ui.geocoder;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;

public class GeocoderAutoCompleteView extends AppCompatAutoCompleteTextView {
    public interface OnFeatureListener {
        void onFeatureClick(CarmenFeature feature);
    }

    String accessToken;
    String[] types;
    private OnFeatureListener listener;

    public GeocoderAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (listener != null && item instanceof CarmenFeature) listener.onFeatureClick((CarmenFeature) item);
        });
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public void setOnFeatureListener(OnFeatureListener listener) {
        this.listener = listener;
    }
}
