// Stand-in for the Mapbox map SDK's Mapbox (its renderer is native code for Android ABIs only):
// holds the access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static final Mapbox INSTANCE = new Mapbox();
    private static String accessToken;

    public static synchronized Mapbox getInstance(Context context, String token) {
        accessToken = token;
        return INSTANCE;
    }

    public static synchronized String getAccessToken() {
        return accessToken;
    }
}
