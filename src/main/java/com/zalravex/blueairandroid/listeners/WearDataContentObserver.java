/*
 * Listens for changes on the "wear" copies of the device, device data, location data and favourite
 * station content URIs, and turns each change into a call on WearDataService. Notifiers build the
 * URI with getNotifyBuilder, which swaps the authority and adds an action query parameter.
 * onChange matches the path to one of four codes, copies the query parameters into a map and hands
 * it to the handler for that table. Each handler checks the action and the parameters it needs,
 * then queues the service call on the executor thread; anything it cannot handle is only logged.
 * register must be called before changes arrive, and unregister ends all four registrations.
 */
package com.zalravex.blueairandroid.listeners;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.data.CommonData;
import com.zalravex.blueairandroid.services.WearDataService;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Watches the "wear" authority copies of content URIs and passes device and station changes to
 * WearDataService, in order, on a single background thread.
 */
public class WearDataContentObserver extends ContentObserver {
    static final String TAG = "WearDataContentObserver";
    static final String AUTHORITY = "wear";
    static final String LOG_TAG = WearDataContentObserver.class.getSimpleName();

    /**
     * Codes the matcher returns for the four supported paths; onChange switches on them.
     */
    public static final int DEVICE = 1;
    public static final int DEVICE_DATA = 2;
    public static final int FAVORITE_STATION = 3;
    public static final int STATION_DATA = 4;

    /**
     * The matcher is built on the first getUriMatcher call, and class initialization makes that
     * build happen once even with concurrent callers.
     */
    private static class LazyHolder {
        private static final UriMatcher uriMatcher = WearDataContentObserver.buildUriMatcher();
    }

    public static UriMatcher getUriMatcher() {
        return LazyHolder.uriMatcher;
    }

    public static Uri.Builder convertToWearContentUri(Uri uri) {
        return uri.buildUpon()
                .authority(WearDataContentObserver.AUTHORITY);
    }

    /**
     * True only when the path is exactly one of the four single segments; authority and query are
     * ignored, so both the normal and the wear form of a URI pass.
     */
    public static boolean isSupported(Uri uri) {
        return getUriMatcher().match(uri) != UriMatcher.NO_MATCH;
    }

    @Nullable
    public static Uri.Builder getNotifyBuilder(@NonNull Uri uri, @NonNull String action) {
        return isSupported(uri) ?
                convertToWearContentUri(uri)
                        .appendQueryParameter("action", action)
                : null;
    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // The "*" authority matches any authority, and each pattern is one fixed segment, so a
        // path such as devices/5 gets NO_MATCH.
        uriMatcher.addURI("*", "devices", DEVICE);
        uriMatcher.addURI("*", "device_data", DEVICE_DATA);
        uriMatcher.addURI("*", "location_data", STATION_DATA);
        uriMatcher.addURI("*", "favourite_station", FAVORITE_STATION);

        return uriMatcher;
    }

    WearDataService wearService;

    public WearDataContentObserver(Handler handler, WearDataService wearService) {
        super(handler);
        this.wearService = wearService;
    }

    /**
     * notifyForDescendants is true, so URIs below each wear path are delivered too; onChange
     * ignores those the matcher does not recognise.
     */
    public void register(ContentResolver contentResolver) {
        contentResolver.registerContentObserver(
                convertToWearContentUri(ZalravexContract.DeviceEntry.getContentUri()).build(), true, this);
        contentResolver.registerContentObserver(
                convertToWearContentUri(ZalravexContract.DeviceDataEntry.getContentUri()).build(), true, this);
        contentResolver.registerContentObserver(
                convertToWearContentUri(ZalravexContract.LocationDataEntry.getContentUri()).build(), true, this);
        contentResolver.registerContentObserver(
                convertToWearContentUri(ZalravexContract.FavouriteStationEntry.getContentUri()).build(), true, this);
    }

    /**
     * One call removes this observer from all four registrations.
     */
    public void unregister(ContentResolver contentResolver) {
        contentResolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        int uriMatch = getUriMatcher().match(uri);
        Log.v(TAG, "onChange: selfChange = " + selfChange + ", uri = " + uri
                + ", uriMatch = " + uriMatch);

        // Parameters are copied only for recognised URIs, so an unmatched URI leaves the map empty
        // and fails the action check below. When a name repeats, getQueryParameter keeps its first
        // value.
        Map<String, String> params = new ArrayMap<>();
        if (uriMatch != UriMatcher.NO_MATCH) {
            for (String param : uri.getQueryParameterNames()) {
                params.put(param, uri.getQueryParameter(param));
            }
        }

        Log.d(LOG_TAG, "onChange: uriMatch = " + uriMatch + ", params + " + params);
        // A notification without an action parameter is ignored without a log line.
        if (params.containsKey("action")) {
            switch (uriMatch) {
                case DEVICE: handleDevice(params); break;
                case DEVICE_DATA: handleDeviceData(params); break;
                case FAVORITE_STATION: handleStation(params); break;
                case STATION_DATA: handleStationData(params); break;
                default: Log.w(LOG_TAG,
                        "Wear Observer does not recogize uriMatch " + uriMatch
                                + " for uri " + uri);
            }
        }
    }

    /**
     * Each onChange call builds a new params map and nothing changes it afterwards, so the queued
     * runnables can read it later on the executor thread.
     */
    private void handleDevice(final Map<String, String> params) {
        Log.d(LOG_TAG, "handleDevice: action = " + params.get("action") +
                ", params = " + params);

        if (MiscUtils.equals(params.get("action"), "INSERT")) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    // INSERT passes _id, uuid and name; any of them that is missing reaches the
                    // service as null.
                    wearService.addDevice(
                            params.get("_id"),
                            params.get("uuid"),
                            params.get("name"));
                }
            });
        } else if (MiscUtils.equals(params.get("action"), "DELETE")) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    wearService.removeDevice(
                            params.get("uuid"));
                }
            });
        } else if (MiscUtils.equals(params.get("action"), "UPDATE")) {
            // display_order takes precedence: an UPDATE carrying display_order, uuid and name
            // rebuilds the whole list rather than refreshing one device.
            if (params.containsKey("display_order")) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        wearService.updateDeviceList();
                    }
                });
            } else if (params.containsKey("uuid")
                    && params.containsKey("name")) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        wearService.updateDeviceFromUuid(
                                params.get("uuid"));
                    }
                });
            } else {
                Log.w(LOG_TAG, "handleDevice: Do not know how to handle observed wear " +
                        "UPDATE callback " + params);
            }
        } else {
            Log.w(LOG_TAG, "handleDevice: Do not know how to handle observed wear " +
                    "related callback " + params);
        }
    }

    private void handleDeviceData(final Map<String, String> params) {
        Log.d(LOG_TAG, "handleDeviceData: action = " + params.get("action") +
                ", params = " + params);

        // Only an INSERT with a device_id and the fastest aggregation refreshes a device. The
        // aggregation is compared against FASTEST's value written as a decimal string, and any
        // other case is logged and dropped.
        if (MiscUtils.equals(params.get("action"), "INSERT")
                && params.containsKey("device_id")
                && MiscUtils.equals(params.get("aggregation"),
                        CommonData.DataAggregation.FASTEST.getValue() + "")) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    wearService.updateDeviceFromRowId(
                            params.get("device_id"));
                }
            });
        } else {
            Log.w(LOG_TAG, "handleDevice: Do not know how to handle observed wear " +
                    "related callback " + params);
        }
    }

    private void handleStation(final Map<String, String> params) {
        Log.d(LOG_TAG, "handleStation: action = " + params.get("action") +
                ", params = " + params);

        // Station INSERT and DELETE are keyed by station_id.
        if (MiscUtils.equals(params.get("action"), "INSERT")) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    wearService.addStation(params.get("station_id"));
                }
            });
        } else if (MiscUtils.equals(params.get("action"), "DELETE")) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    wearService.removeStation(
                            params.get("station_id"));
                }
            });
        } else if (MiscUtils.equals(params.get("action"), "UPDATE")
                    && params.containsKey("display_order")) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    wearService.updateStationList();
                }
            });
        } else {
            Log.w(LOG_TAG, "handleStation: Do not know how to handle observed wear " +
                    "related callback " + params);
        }
    }

    private void handleStationData(final Map<String, String> params) {
        Log.d(LOG_TAG, "handleStationData: params = " + params);

        // Actions other than INSERT are dropped without a log line. An INSERT needs the fastest
        // aggregation and a non-null location_id.
        if (MiscUtils.equals(params.get("action"), "INSERT")) {
            if (MiscUtils.equals(params.get("aggregation"),
                    CommonData.DataAggregation.FASTEST.getValue() + "")
                    && params.get("location_id") != null) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        wearService.updateStation(
                                params.get("location_id"));
                    }
                });
            } else {
                Log.w(LOG_TAG, "handleStationData: Do not know how to handle observed " +
                        "wear related callback " + params);
            }
        }
    }

    /**
     * One worker thread at minimum priority runs queued calls one after another, so service calls
     * never overlap. Each observer instance has its own executor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    /**
     * All changes run on one background thread in the order they arrive, so an INSERT quickly
     * followed by a DELETE reaches wearService in that order.
     */
    private void runAsync(Runnable r) {
        executor.execute(r);
    }
}
