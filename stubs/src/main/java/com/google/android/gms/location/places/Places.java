// Stand-in for Play services Places (not served): the Geo Data API handle for GoogleApiClient. Its
// client, like the served Play services clients, binds to Play services.
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
            new Api.AbstractClientBuilder<GeoDataClient, Api.ApiOptions.NoOptions>() {
                @Override
                public GeoDataClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                                 GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new GeoDataClient(context, looper, settings, callbacks, listener);
                }
            }, new Api.ClientKey<>());

    static final class GeoDataClient extends GmsClient<IInterface> {
        GeoDataClient(Context context, Looper looper, ClientSettings settings,
                      GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, 0, settings, callbacks, listener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.location.places.GeoDataApi";
        }

        @Override
        protected String getServiceDescriptor() {
            return getStartServiceAction();
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            // The raw binder comes back with no typed proxy, unlike the library's client, whose
            // service interface carries the Places requests.
            return () -> binder;
        }
    }
}
