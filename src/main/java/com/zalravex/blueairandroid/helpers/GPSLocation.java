package com.zalravex.blueairandroid.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import com.zalravex.blueairandroid.utilities.LocationUtils;

/**
 * The device's last known position, as the location providers last reported it.
 */
public class GPSLocation {
    private final Context context;

    public GPSLocation(Context context) {
        this.context = context;
    }

    /**
     * The most recent last-known fix among the enabled providers; null without location
     * permission or when no provider has a fix.
     */
    @Nullable
    public Location getLocation() {
        if (context == null || !LocationUtils.INSTANCE.checkPermission(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
