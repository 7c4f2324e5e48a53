// Stand-in for Play services Places' PlaceAutocomplete (not served): the intent names a search
// screen that need not exist; its result carries the place as extras "name" (CharSequence),
// "latLng" (double[] lat, lng) and "viewport" (double[] south, west, north, east), or on
// RESULT_ERROR a Status as "status".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static Place getPlace(Context context, Intent data) {
        double[] at = data.getDoubleArrayExtra("latLng");
        double[] view = data.getDoubleArrayExtra("viewport");
        return new Place(data.getCharSequenceExtra("name"), new LatLng(at[0], at[1]),
                new LatLngBounds(new LatLng(view[0], view[1]), new LatLng(view[2], view[3])));
    }

    public static Status getStatus(Context context, Intent data) {
        return data.getParcelableExtra("status");
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.AUTOCOMPLETE").putExtra("mode", mode);
        }
    }
}
