/*
 * Mirrors the user's favourite air-quality stations and devices from the app's content provider
 * onto the Wearable Data Layer. Each sensor gets one data item, and the ordered id lists go to a
 * "/stations" and a "/devices" item. Static helpers query the provider and flatten cursor rows
 * into column-name-to-string maps. Instance methods turn those maps into WearSensorDatum objects
 * and put or delete data items with blocking await() calls. When the GoogleApiClient connects, a
 * background full refresh runs first, and the incremental add, remove and update methods do
 * nothing until its flags are set.
 */
package com.zalravex.blueairandroid.services;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.listeners.WearDataContentObserver;
import com.zalravex.blueairandroid.models.WearSensorDatum;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.WearDataUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The service registers itself as both the connection callback and the failure listener of its own
 * GoogleApiClient, so connecting drives the first refresh.
 */
public class WearDataService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    static final String LOG_TAG = WearDataService.class.getSimpleName();

    /**
     * Aggregate column expression; removeTableName leaves it untouched, so its value lands in
     * result maps under the key "MAX(location_data.date)" itself.
     */
    static final String MAX_LOCATION_DATA_DATE = "MAX(location_data.date)";
    /**
     * Projection for getActiveStationsFull; rows are then read by the bare names station_id,
     * city_name, aqi, aqi_category and display_order.
     */
    private static final String[] STATIONS_SEARCH_COLUMNS = {
            "locations.city_name",
            "favourite_station.user_id",
            "favourite_station.station_id",
            "location_data.aqi",
            "location_data.aqi_category",
            "favourite_station.display_order",
            MAX_LOCATION_DATA_DATE
    };


    /**
     * Aggregate column expression kept whole by removeTableName, so its map key is the expression
     * string itself.
     */
    static final String MAX_DEVICE_DATA_DATE = "MAX(device_data.date)";
    /**
     * Projection for getActiveDevicesFull; rows are read back by the bare names uuid, name,
     * parts_per_million and display_order.
     */
    private static final String[] DEVICES_SEARCH_COLUMNS = {
            "devices.user_id",
            "devices.uuid",
            "devices.name",
            "devices.status",
            "device_data.parts_per_million",
            "devices.display_order",
            MAX_DEVICE_DATA_DATE
    };

    /**
     * After removeTableName these map to the keys _id, uuid, name and status; the update methods
     * read _id, uuid and name from that map.
     */
    private static final String[] DEVICE_COLUMNS = {
            "devices._id",
            "devices.uuid",
            "devices.name",
            "devices.status",
    };

    /**
     * Only parts_per_million is read back, by getDBDeviceDatumValue; the other columns still end
     * up in the map.
     */
    private static final String[] DEVICE_DATA_COLUMNS = {
            "device_data.device_id",
            "device_data.parts_per_million",
            MAX_DEVICE_DATA_DATE,
    };

    // strips the "table." prefix from a column name, aggregate columns (MAX(...)) are kept as they are
    static String removeTableName(String columnName) {
        // The lowercase check means "MAX(device_data.date)", "max(x.y)" and any other name
        // starting with "max" keep their dots; a null name falls through and is returned as null.
        if (columnName != null && !columnName.toLowerCase().startsWith("max")) {
            // Only the first dot counts: "location_data.aqi" becomes "aqi", "locations._id"
            // becomes "_id", and a name with no dot is returned unchanged.
            int tableIndex = columnName.indexOf(".");
            if (tableIndex >= 0) {
                columnName = columnName.substring(tableIndex + 1);
            }
        }
        return columnName;
    }

    /**
     * Walks every remaining row of the cursor and writes each column into one map keyed by the
     * stripped column name. With several rows a key is overwritten, so the last row's value wins;
     * for example rows aqi=40 then aqi=55 leave aqi=55. The lookups here select by id, where one
     * row is the expected case.
     */
    static void addCursorValuesToMap(Cursor data, Map<String, String> valueMap) {
        Log.d(LOG_TAG, "addCursorValuesToMap: data rows = " + data.getCount());

        // From a freshly queried cursor moveToNext lands on the first row; an empty cursor leaves
        // the map as it was.
        while (data.moveToNext()) {
            String[] columnNames = data.getColumnNames();
            for (int col = 0; col < data.getColumnCount(); col++) {
                // The try is per column, so one unreadable column is logged and skipped while the
                // rest of the row is still stored.
                try {
                    String key = removeTableName(columnNames[col]);
                    Log.d(LOG_TAG, "addCursorValuesToMap: key=" + key);
                    // Every value is taken as a string, so numeric columns reach callers as text
                    // and are parsed later, for example by getDeviceStatus.
                    String value = data.getString(col);
                    Log.d(LOG_TAG, "addCursorValuesToMap: value=" + value);
                    valueMap.put(key, value);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "addCursorValuesToMap: value " + columnNames[col] + " is not retrievable in cursor results", e);
                }
            }
        }
    }

    /**
     * Runs a selection against the devices content URI and returns the flattened map, empty when
     * nothing matches.
     */
    private static Map<String, String> getDBDeviceValues(String selection, String[] selectionArgs, String[] columns, Context context) {
        Log.d(LOG_TAG, "getDBDeviceValues: selection = " + selection);
        Map<String, String> deviceValues = new ArrayMap<>();
        Cursor cursor = context.getContentResolver().query(
                ZalravexContract.DeviceEntry.getContentUri(),
                columns,
                selection,
                selectionArgs,
                null
        );
        // There is no catch here, so a failure while flattening reaches the caller; the finally
        // only guarantees the cursor is closed.
        try {
            addCursorValuesToMap(cursor, deviceValues);
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return deviceValues;
    }

    /**
     * Looks a device up by its uuid column, binding the value as a selection argument.
     */
    private static Map<String, String> getDBDeviceValuesFromUuid(String deviceUUID, String[] columns, Context context) {
        Log.d(LOG_TAG, "getDBDeviceValuesFromUuid: deviceUUID = " + deviceUUID);
        return getDBDeviceValues("uuid=?", new String[]{deviceUUID}, columns, context);
    }

    /**
     * Looks a device up by its provider row id, binding the value as a selection argument.
     */
    private static Map<String, String> getDBDeviceValuesFromRowID(String rowId, String[] columns, Context context) {
        Log.d(LOG_TAG, "getDBDeviceValuesFromUuid: rowId = " + rowId);
        return getDBDeviceValues("_id=?", new String[]{rowId}, columns, context);
    }

    /**
     * Reads the latest data for one device through the device-with-data URI built from its row
     * key; no selection is passed because the URI already names the device.
     */
    private static Map<String, String> getDBDeviceDataValues(@NonNull String deviceDbKey, String[] columns, Context context) {
        Log.d(LOG_TAG, "getDBDeviceDataValues: deviceDbKey = " + deviceDbKey);
        Map<String, String> deviceDataValues = new ArrayMap<>();
        // Long.valueOf runs before the try, so a key that is not a decimal long throws
        // NumberFormatException straight to the caller.
        Uri deviceDataUri = ZalravexContract.DeviceEntry.buildUriWithData(Long.valueOf(deviceDbKey));
        Log.d(LOG_TAG, "getDeviceDatumValue: deviceDataUri = " + deviceDataUri);
        Cursor data = context.getContentResolver().query(
                deviceDataUri,
                columns,
                null,
                null,
                null
        );
        Log.d(LOG_TAG, "getDBDeviceDataValues: cursor = " + data);
        // Unlike the other query helpers, a failure here is logged and whatever was collected
        // before it is returned.
        try {
            addCursorValuesToMap(data, deviceDataValues);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDBDeviceDataValues: parse db data failed", e);
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return deviceDataValues;
    }

    /**
     * Turns a parts_per_million string into a severity label through SensorRangeUtils; a null
     * value or one Float.valueOf cannot parse gives null. For example "12.5" is parsed to 12.5f
     * and passed on, while "n/a" is logged and yields null.
     */
    private static String getDeviceStatus(String value, Context context) {
        String status = null;
        if (value != null) {
            try {
                float val = Float.valueOf(value);
                status = SensorRangeUtils.mapValueToSeverityIndoor(context, val, "parts_per_million", false);
            } catch (Exception e) {
                Log.w(LOG_TAG, "getDeviceStatus: convert value " + value + " to status failed", e);
            }
        }
        Log.d(LOG_TAG, "getDeviceStatus: status = " + status);
        return status;
    }

    /**
     * Station counterpart of DEVICE_DATA_COLUMNS; aqi and aqi_category are read back as the value
     * and status sent to the wearable.
     */
    private static final String[] STATION_DATA_COLUMNS = {
            "location_data.aqi",
            "location_data.aqi_category",
            MAX_LOCATION_DATA_DATE,
    };

    /**
     * After stripping these give the keys _id, station_id and city_name used by addStation and
     * updateStation.
     */
    private static final String[] STATION_COLUMNS = {
            "locations._id",
            "locations.station_id",
            "locations.city_name"
    };

    /**
     * Runs a selection against the locations content URI and returns the flattened map, empty when
     * nothing matches; errors reach the caller after the cursor is closed.
     */
    private static Map<String, String> getDBStationValues(String selection, String[] selectionArgs, String[] columns, Context context) {
        Log.d(LOG_TAG, "getDBStationValues: selection = " + selection);
        Map<String, String> stationValues = new ArrayMap<>();
        Cursor cursor = context.getContentResolver().query(
                ZalravexContract.LocationEntry.getContentUri(),
                columns,
                selection,
                selectionArgs,
                null
        );
        try {
            addCursorValuesToMap(cursor, stationValues);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stationValues;
    }

    /**
     * Looks a station up by its station_id column.
     */
    private static Map<String, String> getDBStationValuesFromUuid(String stationUUID, String[] columns, Context context) {
        Log.d(LOG_TAG, "getDBStationValuesFromUuid: stationUUID = " + stationUUID);
        return getDBStationValues("station_id=?", new String[]{stationUUID}, columns, context);
    }

    /**
     * Looks a station up by its provider row id.
     */
    private static Map<String, String> getDBStationValuesFromRowId(String rowId, String[] columns, Context context) {
        Log.d(LOG_TAG, "getDBStationValuesFromRowId: rowId = " + rowId);
        return getDBStationValues("_id=?", new String[]{rowId}, columns, context);
    }

    /**
     * Reads the latest data for one station through the location-with-data URI; like the device
     * version, the key must parse as a long before the query runs.
     */
    private static Map<String, String> getDBStationDataValues(String stationDbKey, String[] columns, Context context) {
        Log.d(LOG_TAG, "getDBStationDataValues: stationDbKey = " + stationDbKey);
        Map<String, String> stationDataValues = new ArrayMap<>();
        Uri stationDataUri = ZalravexContract.LocationEntry.buildUriWithData(Long.valueOf(stationDbKey));
        Cursor cursor = context.getContentResolver().query(
                stationDataUri,
                columns,
                null,
                null,
                null
        );
        try {
            addCursorValuesToMap(cursor, stationDataValues);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stationDataValues;
    }

    /**
     * Context used for all provider queries by the instance methods that take no context argument.
     */
    private Context context;
    /**
     * Client for every Data Layer call; it is built in the constructor but only connected by
     * connect().
     */
    private GoogleApiClient apiClient;
    /**
     * Observer registered on connect() and unregistered on disconnect(); it is handed this service
     * at construction.
     */
    private WearDataContentObserver wearObserver;

    /**
     * Written by refreshStations, which refreshStationsAndDevicesAsync runs on its own thread;
     * volatile makes that write visible to threads calling the station methods. Until it is true,
     * addStation, removeStation and updateStation return without acting.
     */
    private volatile boolean refreshedSations = false;
    /**
     * In-memory copy of the last station id list written to the "/stations" item;
     * updateMemNodeStations replaces it under the list's own lock so clear and addAll happen as
     * one step.
     */
    private List<String> stationIds = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Device counterpart of refreshedSations, set at the end of refreshDevices and gating the
     * incremental device methods.
     */
    private volatile boolean refreshedDevices = false;
    /**
     * In-memory copy of the last device id list written to the "/devices" item, replaced whole by
     * updateMemNodeDevices.
     */
    private List<String> deviceIds = Collections.synchronizedList(new ArrayList<String>());


    /**
     * Building the client does not connect it; connect() must be called before any Data Layer work
     * can succeed.
     */
    public WearDataService(Context context) {
        this.context = context;
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The observer's Handler is bound to the main looper, so its callbacks are delivered on
        // the main thread.
        wearObserver = new WearDataContentObserver(
                new Handler(Looper.getMainLooper()), this);
    }

    public boolean isConnected() {
        return apiClient.isConnected();
    }

    /**
     * connect() on GoogleApiClient returns immediately and onConnected fires later to start the
     * refresh; the observer is registered on every call, whether or not the client was already
     * connected.
     */
    public void connect() {
        Log.d(LOG_TAG, "connect");
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
        wearObserver.register(context.getContentResolver());
    }

    /**
     * Disconnects the client only when connected, but always unregisters the observer.
     */
    public void disconnect() {
        Log.d(LOG_TAG, "disconnect");
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        wearObserver.unregister(context.getContentResolver());
    }

    // Devices:

    // get all active devices, that are stored in our DB and available to the user / app

    private List<String> getActiveDeviceUuids(Context context) {
        // Selects the uuid of each device whose user_id matches the stored user key, sorted by
        // display_order, so the returned list follows display order. A null or empty cursor gives
        // an empty list.
        Log.d(LOG_TAG, "getActiveDeviceUuids");
        List<String> deviceUUIDs = new ArrayList<>();
        String[] projection = {
                "uuid",
        };
        Cursor cursor = context.getContentResolver().query(
                ZalravexContract.DeviceEntry.getContentUri(),
                projection,
                "user_id=?",
                new String[]{String.valueOf(PreferenceHelper.getUserDbKey())},
                "display_order ASC"
        );
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String deviceUUID = cursor.getString(0);
                    Log.d(LOG_TAG, "deviceUUID: " + deviceUUID);
                    deviceUUIDs.add(deviceUUID);
                }
            }
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return deviceUUIDs;
    }

    /**
     * Builds one WearSensorDatum per row of the user's devices-with-data query. A failure partway
     * is logged and the devices read so far are returned.
     */
    private List<WearSensorDatum> getActiveDevicesFull(long userDbKey, Context context) {
        Log.d(LOG_TAG, "getActiveDevicesFull: userDbKey = " + userDbKey);
        List<WearSensorDatum> devices = new ArrayList<>();
        Uri userDeviceDataUri = ZalravexContract.UserEntry.buildUriWithDevicesAndData(userDbKey);
        Log.d(LOG_TAG, "getActiveDevicesFull: userDeviceDataUri = " + userDeviceDataUri);
        Cursor data = context.getContentResolver().query(
                ZalravexContract.UserEntry.buildUriWithDevicesAndData(userDbKey),
                DEVICES_SEARCH_COLUMNS,
                null,
                null,
                null
        );

        Log.d(LOG_TAG, "getActiveDevicesFull: cursor = " + data);
        try {
            // A null cursor or a missing column throws inside this try and is caught below, so the
            // method then returns the list gathered up to that point.
            while (data.moveToNext()) {
                String sensorUuid = data.getString(data.getColumnIndex("uuid"));
                String sensorName = data.getString(data.getColumnIndex("name"));
                String value = data.getString(data.getColumnIndex("parts_per_million"));
                // Status is computed from the raw value before the default below, so a device with
                // no reading is sent as value "0" with a null status.
                String status = getDeviceStatus(value, context);
                String order = data.getString(data.getColumnIndex("display_order"));
                Log.d(LOG_TAG, "getActiveDevicesFull: db device: sensorName=" + sensorName + ", order=" + order + ", sensorUuid=" + sensorUuid + ", value=" + value + ", status=" + status);
                if (value == null) {
                    value = String.valueOf(0);
                }
                if (sensorName == null) {
                    sensorName = "";
                } else if (!sensorName.isEmpty() && sensorName.length() > 12) {
                    sensorName = sensorName.substring(0, 13);
                }
                // The final true marks the datum as a device; station data are built with false.
                devices.add(new WearSensorDatum(sensorUuid, sensorName, value, status, true));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "parse db data failed", e);
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return devices;
    }

    /**
     * Returns the latest parts_per_million string for one device row key, or null when the data
     * query finds none.
     */
    private String getDBDeviceDatumValue(String deviceDbKey, Context context) {
        Log.d(LOG_TAG, "getDBDeviceDatumValue: deviceDbKey = " + deviceDbKey);
        Map<String, String> deviceDataValues = getDBDeviceDataValues(deviceDbKey, DEVICE_DATA_COLUMNS, context);
        Log.d(LOG_TAG, "getDBDeviceDatumValue: values = " + deviceDataValues);
        return deviceDataValues.get("parts_per_million");
    }

    /**
     * Writes the id list under listKey on the given path and waits for the put. The cast to
     * ArrayList holds because every caller in this class passes a list built with new ArrayList.
     */
    private void updateNodeSensors(List<String> sensors, String uriPath, String listKey) {
        Log.d(LOG_TAG, "updateNodeSensors: sensors = " + sensors);
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(uriPath);
        putDataMapRequest.getDataMap().putStringArrayList(listKey, (ArrayList<String>) sensors);
        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        // Marks the list update urgent on the request, whereas per-sensor items from
        // addSensorDatum are sent without it.
        request.setUrgent();
        // await() blocks the calling thread until the put completes; the result is only logged, so
        // a failed put does not stop the caller.
        DataApi.DataItemResult result = Wearable.DataApi.putDataItem(apiClient, request)
                .await();
        Log.d(LOG_TAG, "updateNodeSensors: success = " + result.getStatus().isSuccess());
    }

    /**
     * Deletes the data items matching the URI and blocks until done; the result is only logged.
     */
    private void removeSensorDatum(Uri sensorUri) {
        Log.d(LOG_TAG, "removeSensor: stationUri = " + sensorUri);
        DataApi.DeleteDataItemsResult result =
                Wearable.DataApi.deleteDataItems(apiClient, sensorUri).await();
        Log.d(LOG_TAG, "removeSensor: success = " + result.getStatus().isSuccess());
    }

    /**
     * Serialises one sensor into a data map through WearDataUtils and puts it at uriPath, blocking
     * until the put completes.
     */
    private void addSensorDatum(WearSensorDatum sensorMeasure, String uriPath) {
        Log.d(LOG_TAG, "addSensorDatum: sensorMeasure = " + sensorMeasure + ", uriPath = " + uriPath);
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(uriPath);
        PutDataRequest request = WearDataUtils
                .wearSensorDataToDataMap(putDataMapRequest, sensorMeasure)
                .asPutDataRequest();
        DataApi.DataItemResult result =
                Wearable.DataApi.putDataItem(apiClient, request).await();
        Log.d(LOG_TAG, "addSensorDatum: success = " + result.getStatus().isSuccess());
    }

    /**
     * Replaces the in-memory device list under its lock so concurrent contains checks see either
     * the old or the new list, never a half-built one.
     */
    private void updateMemNodeDevices(List<String> devices) {
        Log.d(LOG_TAG, "updateMemNodeDevices: devices = " + devices);
        synchronized (deviceIds) {
            deviceIds.clear();
            deviceIds.addAll(devices);
        }
    }

    /**
     * The in-memory list is updated before the Data Layer put, so it changes even if the put
     * fails.
     */
    private void updateNodeDevices(List<String> devices) {
        Log.d(LOG_TAG, "updateNodeDevices: devices = " + devices);
        updateMemNodeDevices(devices);
        updateNodeSensors(devices, "/devices", "devices");
    }

    /**
     * Maps the device id to its data item URI through WearDataUtils and deletes that item.
     */
    private void removeDeviceDatum(String deviceId) {
        Log.d(LOG_TAG, "removeDeviceDatum: deviceId = " + deviceId);
        Uri deviceUri = WearDataUtils.getDeviceUri(deviceId);
        Log.d(LOG_TAG, "removeDeviceDatum: stationUri = " + deviceUri);
        removeSensorDatum(deviceUri);
    }

    /**
     * Puts the device under the path WearDataUtils derives from its sensorUuid, which is the same
     * id removeDeviceDatum later deletes by.
     */
    private void addDeviceDatum(WearSensorDatum device) {
        Log.d(LOG_TAG, "addDeviceDatum: device = " + device);
        String devicePath = WearDataUtils.getDevicePath(device.sensorUuid);
        Log.d(LOG_TAG, "addDeviceDatum: devicePath = " + devicePath);
        addSensorDatum(device, devicePath);
    }

    /**
     * Full resync of devices: provider rows are compared with the id list WearDataUtils returns
     * for the local node. For example, last [A, B] and active [B, C] give addSet {C} and removeSet
     * {A}. Items B and C are put, the list becomes [B, C], and item A is deleted.
     */
    public void refreshDevices(long userDbKey, Context context) {
        Log.d(LOG_TAG, "refreshDevices");
        List<WearSensorDatum> activeDevices = getActiveDevicesFull(userDbKey, context);
        Log.d(LOG_TAG, "refreshDevices: activeDevices = " + activeDevices);
        String localNodeId = WearDataUtils.getLocalNodeId(apiClient);
        Log.d(LOG_TAG, "refreshDevices: localNodeId = " + localNodeId);
        List<String> lastDeviceIds = WearDataUtils.getNodeDevices(apiClient, localNodeId);
        Log.d(LOG_TAG, "refreshDevices: lastDeviceIds = " + lastDeviceIds);

        List<String> activeDeviceIds = new ArrayList<>();
        for (WearSensorDatum device : activeDevices) {
            activeDeviceIds.add(device.sensorUuid);
        }
        Log.d(LOG_TAG, "refreshDevices: activeDeviceIds = " + activeDeviceIds);

        boolean isAdded;
        // Set difference active minus last gives the newly added ids; it only feeds logging, since
        // every active device is put below anyway.
        Set<String> addSet = new HashSet<>(activeDeviceIds);
        addSet.removeAll(lastDeviceIds);
        isAdded = addSet.size() > 0;
        Log.d(LOG_TAG, "refreshDevices: isAdded = " + isAdded + ", addSet = " + addSet);

        boolean isRemoved;
        // Set difference last minus active gives ids whose data items must be deleted.
        Set<String> removeSet = new HashSet<>(lastDeviceIds);
        removeSet.removeAll(activeDeviceIds);
        isRemoved = removeSet.size() > 0;
        Log.d(LOG_TAG, "refreshDevices: isRemoved = " + isRemoved + ", removeSet = " + removeSet);

        boolean isChanged = isAdded || isRemoved;

        Log.d(LOG_TAG, "refreshDevices: isChanged = " + isChanged + ", isAdded = " + isAdded + ", isRemoved = " + isRemoved);

        Log.d(LOG_TAG, "add " + addSet.size() + " devices");
        // Every active device is re-put, not just those in addSet, so existing items also receive
        // fresh values.
        for (WearSensorDatum device : activeDevices) {
            Log.d(LOG_TAG, "device value = " + device.value);
            addDeviceDatum(device);
        }
        // The list is written after the items, so each id listed has had its item put first.
        updateNodeDevices(activeDeviceIds);

        if (isRemoved) {
            Log.d(LOG_TAG, "delete " + removeSet.size() + " devices");
            for (String sensorUuid : removeSet) {
                removeDeviceDatum(sensorUuid);
            }
        }

        // Set only after every step returns; if any step throws, the flag stays false and the
        // incremental device methods keep returning early.
        refreshedDevices = true;
    }

    /**
     * Adds one device incrementally; it is ignored before the first refresh, while disconnected,
     * or when the uuid is already listed.
     */
    public void addDevice(@NonNull String rowId, @NonNull String uuid, @NonNull String name) {
        Log.d(LOG_TAG, "addDevice: rowId = " + rowId + ", uuid = " + uuid + ", name " + name + ", activeDevices = " + deviceIds);
        if (!refreshedDevices || (!isConnected())) {
            Log.w(LOG_TAG, "addDevice not performed since still waiting on WearDataService to refresh devices");
            return;
        }
        if (deviceIds.contains(uuid)) {
            Log.w(LOG_TAG, "addDevice not performed since device's ID is already in active list:" + deviceIds);
            return;
        }

        // rowId, not uuid, keys the data lookup, so it must be the device's numeric provider row
        // id.
        String value = getDBDeviceDatumValue(rowId, context);
        Log.d(LOG_TAG, "addDevice: value = " + value);

        WearSensorDatum device = new WearSensorDatum(uuid, name, value, getDeviceStatus(value, context), true);
        addDeviceDatum(device);
        // The list is re-read from the provider instead of appending uuid, so the stored order
        // follows display_order.
        List<String> activeDeviceUuids = getActiveDeviceUuids(context);
        Log.d(LOG_TAG, "addDevice: activeDeviceUuids = " + activeDeviceUuids);
        updateNodeDevices(activeDeviceUuids);
    }

    /**
     * The list is rewritten from the provider before the item is deleted, so the id leaves the
     * list before its data item goes.
     */
    public void removeDevice(@NonNull String uuid) {
        Log.d(LOG_TAG, "removeDevice: uuid = " + uuid);
        if (!refreshedDevices || (!isConnected())) {
            Log.w(LOG_TAG, "removeDevice not performed since still waiting on WearDataService to refresh devices");
            return;
        }
        if (!deviceIds.contains(uuid)) {
            Log.w(LOG_TAG, "removeDevice not performed since device's ID is not in active list: " + deviceIds);
            return;
        }

        List<String> activeDeviceUuids = getActiveDeviceUuids(context);
        Log.d(LOG_TAG, "removeDevice: activeDeviceUuids = " + activeDeviceUuids);
        updateNodeDevices(activeDeviceUuids);
        removeDeviceDatum(uuid);
    }

    /**
     * Re-sends one listed device's current name and reading, found by uuid.
     */
    public void updateDeviceFromUuid(@NonNull String uuid) {
        Log.d(LOG_TAG, "updateDeviceFromUuid: uuid = " + uuid);
        if (!refreshedDevices || (!isConnected())) {
            Log.w(LOG_TAG, "updateDeviceFromUuid: updateDevice not performed since still waiting on WearDataService to refresh devices");
            return;
        }
        if (!deviceIds.contains(uuid)) {
            Log.w(LOG_TAG, "updateDeviceFromUuid: updateDevice not performed since device's ID is not in active list:" + deviceIds);
            return;
        }

        Map<String, String> deviceValues = getDBDeviceValuesFromUuid(uuid, DEVICE_COLUMNS, context);
        Log.d(LOG_TAG, "updateDeviceFromUuid: deviceValues = " + deviceValues);
        String dataValue = null;
        // Without an _id row, dataValue stays null and the datum goes out with a null value and
        // status; name is null too in that case.
        if (deviceValues.containsKey("_id")) {
            dataValue = getDBDeviceDatumValue(deviceValues.get("_id"), context);
            Log.d(LOG_TAG, "updateDeviceFromUuid: dataValue = " + dataValue);
        } else {
            Log.w(LOG_TAG, "updateDeviceFromUuid: updateDevice sending lots of null values since Device's ID could not be found in Device table");
        }
        WearSensorDatum device = new WearSensorDatum(uuid,
                deviceValues.get("name"),
                dataValue,
                getDeviceStatus(dataValue, context),
                true);
        Log.d(LOG_TAG, "updateDeviceFromUuid: device = " + device);
        addDeviceDatum(device);
    }

    /**
     * Same as updateDeviceFromUuid but starts from the row key; the uuid found for that row must
     * be in deviceIds.
     */
    public void updateDeviceFromRowId(@NonNull String deviceDBKey) {
        Log.d(LOG_TAG, "updateDeviceFromRowId: deviceDBKey = " + deviceDBKey);
        if (!refreshedDevices || (!isConnected())) {
            Log.w(LOG_TAG, "updateDeviceFromRowId: updateDevice not performed since still waiting on WearDataService to refresh devices");
            return;
        }

        Map<String, String> deviceValues = getDBDeviceValuesFromRowID(deviceDBKey, DEVICE_COLUMNS, context);
        Log.d(LOG_TAG, "updateDeviceFromRowId: deviceValues = " + deviceValues);
        String uuid = deviceValues.get("uuid");
        // A row that is missing or has no uuid yields null here and is treated like an unlisted
        // device.
        if (uuid == null || !deviceIds.contains(uuid)) {
            Log.w(LOG_TAG, "updateDeviceFromRowId: updateDevice not performed since device's ID is not in active list:" + deviceIds);
            return;
        }

        String dataValue = getDBDeviceDatumValue(deviceDBKey, context);
        Log.d(LOG_TAG, "updateDeviceFromRowId: dataValue = " + dataValue);
        WearSensorDatum device = new WearSensorDatum(uuid,
                deviceValues.get("name"),
                dataValue,
                getDeviceStatus(dataValue, context),
                true);
        Log.d(LOG_TAG, "updateDeviceFromRowId: device = " + device);
        addDeviceDatum(device);
    }

    /**
     * Rewrites the device list from the provider; unlike the other public methods it does not
     * check the refresh flag or the connection.
     */
    public void updateDeviceList() {
        List<String> activeDeviceUuids = getActiveDeviceUuids(context);
        Log.d(LOG_TAG, "updateDeviceList: activeDeviceUuids = " + activeDeviceUuids);
        updateNodeDevices(activeDeviceUuids);
    }

    // Stations:

    // get all active stations, that are stored in our DB and available to the user / app

    private List<String> getActiveStationUuids(Context context) {
        // Station ids come from the favourite station table for the stored user, sorted by
        // display_order; a null or empty cursor gives an empty list.
        Log.d(LOG_TAG, "getActiveStationUuids()");
        List<String> stationIDs = new ArrayList<>();
        String[] projection = {
                "station_id",
        };
        Cursor favouriteStationsCursor = context.getContentResolver().query(
                ZalravexContract.FavouriteStationEntry.getContentUri(),
                projection,
                "user_id=?",
                new String[]{String.valueOf(PreferenceHelper.getUserDbKey())},
                "display_order ASC"
        );
        try {
            if (favouriteStationsCursor != null && favouriteStationsCursor.getCount() > 0) {
                while (favouriteStationsCursor.moveToNext()) {
                    stationIDs.add(favouriteStationsCursor.getString(0));
                }
            }
        } finally {
            if(favouriteStationsCursor!=null)
                favouriteStationsCursor.close();
        }
        return stationIDs;
    }

    /**
     * Builds one station datum per row of the user's locations-with-data query, applying the same
     * "0" default and 13-character name cut as devices.
     */
    private List<WearSensorDatum> getActiveStationsFull(long userDbKey, Context context) {
        Log.d(LOG_TAG, "getActiveStationsFull: userDbKey = " + userDbKey);
        List<WearSensorDatum> stations = new ArrayList<>();
        Uri userStationDataUri = ZalravexContract.UserEntry.buildUriWithLocationsAndData(userDbKey);
        Log.d(LOG_TAG, "getActiveStationsFull: userStationDataUri = " + userStationDataUri);
        Cursor data = context.getContentResolver().query(
                ZalravexContract.UserEntry.buildUriWithLocationsAndData(userDbKey),
                STATIONS_SEARCH_COLUMNS,
                null,
                null,
                null
        );

        try {
            while (data.moveToNext()) {
                String sensorUuid = data.getString(data.getColumnIndex("station_id"));
                String sensorName = data.getString(data.getColumnIndex("city_name"));
                String value = data.getString(data.getColumnIndex("aqi"));
                // Stations take their status straight from aqi_category instead of mapping the
                // value through SensorRangeUtils as devices do.
                String status = data.getString(data.getColumnIndex("aqi_category"));
                String order = data.getString(data.getColumnIndex("display_order"));
                Log.d(LOG_TAG, "getActiveStationsFull: db station: sensorName=" + sensorName + ", order=" + order + ", sensorUuid=" + sensorUuid + ", value=" + value + ", status=" + status);
                if (value == null) {
                    value = String.valueOf(0);
                }
                if (sensorName == null) {
                    sensorName = "";
                } else if (!sensorName.isEmpty() && sensorName.length() > 12) {
                    sensorName = sensorName.substring(0, 13);
                }
                stations.add(new WearSensorDatum(sensorUuid, sensorName, value, status, false));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "parse db data failed", e);
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return stations;
    }

    /**
     * Replaces the in-memory station list under its lock, mirroring updateMemNodeDevices.
     */
    private void updateMemNodeStations(List<String> stations) {
        Log.d(LOG_TAG, "updateMemNodeStations: stations = " + stations);
        synchronized (stationIds) {
            stationIds.clear();
            stationIds.addAll(stations);
        }
    }

    /**
     * Updates the in-memory list first, then writes the "/stations" item with key "stations".
     */
    private void updateNodeStations(List<String> stations) {
        Log.d(LOG_TAG, "updateNodeStations: stations = " + stations);
        updateMemNodeStations(stations);
        updateNodeSensors(stations, "/stations", "stations");
    }

    /**
     * Maps the station id to its data item URI through WearDataUtils and deletes that item.
     */
    private void removeStationDatum(String stationId) {
        Log.d(LOG_TAG, "removeStationDatum: stationId = " + stationId);
        Uri stationUri = WearDataUtils.getStationUri(stationId);
        Log.d(LOG_TAG, "removeStationDatum: stationUri = " + stationUri);
        removeSensorDatum(stationUri);
    }

    /**
     * Puts the station under the path WearDataUtils derives from its sensorUuid, which holds the
     * station_id.
     */
    private void addStationDatum(WearSensorDatum station) {
        Log.d(LOG_TAG, "addStationDatum: station = " + station);
        String stationPath = WearDataUtils.getStationPath(station.sensorUuid);
        Log.d(LOG_TAG, "addStationDatum: stationPath = " + stationPath);
        addSensorDatum(station, stationPath);
    }

    /**
     * Station counterpart of refreshDevices with the same diff and order: put every active item,
     * write the list, then delete ids that dropped out. For example, last [X] and active [] give
     * removeSet {X}, an empty list write and X's item deleted.
     */
    public void refreshStations(long userDbKey, Context context) {
        Log.d(LOG_TAG, "refreshStations");
        List<WearSensorDatum> activeStations = getActiveStationsFull(userDbKey, context);
        Log.d(LOG_TAG, "refreshStations: activeStations = " + activeStations);
        String localNodeId = WearDataUtils.getLocalNodeId(apiClient);
        Log.d(LOG_TAG, "refreshStations: localNodeId = " + localNodeId);
        List<String> lastStationIds = WearDataUtils.getNodeStations(apiClient, localNodeId);
        Log.d(LOG_TAG, "refreshStations: lastStationIds = " + lastStationIds);

        List<String> activeStationIds = new ArrayList<>();
        for (WearSensorDatum station : activeStations) {
            activeStationIds.add(station.sensorUuid);
        }
        Log.d(LOG_TAG, "refreshStations: activeStationIds = " + activeStationIds);

        boolean isAdded;
        Set<String> addSet = new HashSet<>(activeStationIds);
        addSet.removeAll(lastStationIds);
        isAdded = addSet.size() > 0;
        Log.d(LOG_TAG, "refreshStations: isAdded = " + isAdded + ", addSet = " + addSet);

        boolean isRemoved;
        Set<String> removeSet = new HashSet<>(lastStationIds);
        removeSet.removeAll(activeStationIds);
        isRemoved = removeSet.size() > 0;
        Log.d(LOG_TAG, "refreshStations: isRemoved = " + isRemoved + ", removeSet = " + removeSet);

        boolean isChanged = isAdded || isRemoved;

        Log.d(LOG_TAG, "refreshStations: isChanged = " + isChanged + ", isAdded = " + isAdded + ", isRemoved = " + isRemoved);

        for (WearSensorDatum station : activeStations) {
            Log.d(LOG_TAG, "station value = " + station.value);
            addStationDatum(station);
        }
        updateNodeStations(activeStationIds);

        if (isRemoved) {
            Log.d(LOG_TAG, "delete " + removeSet.size() + " stations");
            for (String sensorUuid : removeSet) {
                removeStationDatum(sensorUuid);
            }
        }

        refreshedSations = true;
    }

    /**
     * Both refreshes run in sequence on one minimum-priority thread, keeping their blocking
     * await() calls off the caller's thread. If refreshStations throws, refreshDevices does not
     * run on that thread.
     */
    public void refreshStationsAndDevicesAsync(final long userDbKey, final Context context) {
        Thread refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                refreshStations(userDbKey, context);
                refreshDevices(userDbKey, context);
            }
        });
        refreshThread.setPriority(Thread.MIN_PRIORITY);
        refreshThread.start();
    }

    /**
     * Adds one station incrementally; it is ignored before the first station refresh, while
     * disconnected, or when the id is already listed.
     */
    public void addStation(@NonNull String uuid) {
        Log.d(LOG_TAG, "addStation: uuid = " + uuid + ", activeStations = " + stationIds);
        if (!refreshedSations || (!isConnected())) {
            Log.w(LOG_TAG, "addStation not performed since still waiting on WearDataService to refresh devices");
            return;
        }
        if (stationIds.contains(uuid)) {
            Log.w(LOG_TAG, "addStation not performed since station's ID is already in active list:" + stationIds);
            return;
        }
        Map<String, String> stationValues = getDBStationValuesFromUuid(uuid, STATION_COLUMNS, context);
        Log.d(LOG_TAG, "addStation: stationValues = " + stationValues);
        String name = stationValues.get("city_name");
        String status = null;
        String value = null;
        // A station missing from the locations table keeps name as the null map lookup and sends
        // null value and status.
        if (stationValues.get("_id") != null) {
            name = stationValues.get("city_name");
            Map<String, String> stationDataValues = getDBStationDataValues(stationValues.get("_id"), STATION_DATA_COLUMNS, context);
            Log.d(LOG_TAG, "addScheduledStation: stationDataValues = " + stationDataValues);
            value = stationDataValues.get("aqi");
            status = stationDataValues.get("aqi_category");
        } else {
            Log.w(LOG_TAG, "addStation sending lots of null values since favourite station could not be found in Locations table");
        }
        WearSensorDatum station = new WearSensorDatum(uuid, name, value, status, false);
        Log.d(LOG_TAG, "addStation: station = " + station);
        addStationDatum(station);

        // The list is re-read from the provider so its order follows display_order rather than
        // insertion order.
        List<String> activeStationUuids = getActiveStationUuids(context);
        Log.d(LOG_TAG, "addScheduledStation: activeStationUuids = " + activeStationUuids);
        updateNodeStations(activeStationUuids);
    }

    /**
     * The list is rewritten first, then the item deleted, matching removeDevice.
     */
    public void removeStation(@NonNull String uuid) {
        Log.d(LOG_TAG, "removeStation: uuid = " + uuid + ", activeStations = " + stationIds);
        if (!refreshedSations || (!isConnected())) {
            Log.w(LOG_TAG, "removeStation not performed since still waiting on WearDataService to refresh stations");
            return;
        }
        if (!stationIds.contains(uuid)) {
            Log.w(LOG_TAG, "removeStation not performed since station's ID is not in active list: " + stationIds);
            return;
        }
        List<String> activeStationUuids = getActiveStationUuids(context);
        Log.d(LOG_TAG, "removeStation: activeStationUuids = " + activeStationUuids);
        updateNodeStations(activeStationUuids);
        removeStationDatum(uuid);
    }

    /**
     * Re-sends one listed station found by its locations row key.
     */
    public void updateStation(@NonNull String stationDbKey) {
        Log.d(LOG_TAG, "updateStation: stationDbKey = " + stationDbKey);
        if (!refreshedSations || (!isConnected())) {
            Log.w(LOG_TAG, "updateStation not performed since still waiting on WearDataService to refresh stations");
            return;
        }
        Map<String, String> stationValues = getDBStationValuesFromRowId(stationDbKey, STATION_COLUMNS, context);
        Log.d(LOG_TAG, "updateStation: stationValues = " + stationValues);
        String stationId = stationValues.get("station_id");
        // A row key that finds no station, or one not in stationIds, is dropped.
        if (stationId == null || !stationIds.contains(stationId)) {
            Log.w(LOG_TAG, "updateStation not performed since station's ID is not in active list: " + stationIds);
            return;
        }
        // The same row key drives the data lookup, so it must parse as a long.
        Map<String, String> stationDataValues = getDBStationDataValues(stationDbKey, STATION_DATA_COLUMNS, context);
        Log.d(LOG_TAG, "updateStation: stationDataValues = " + stationDataValues);

        WearSensorDatum station = new WearSensorDatum(
                stationValues.get("station_id"),
                stationValues.get("city_name"),
                stationDataValues.get("aqi"),
                stationDataValues.get("aqi_category"),
                false);
        Log.d(LOG_TAG, "updateStation: station = " + station);
        addStationDatum(station);
    }

    /**
     * Rewrites the station list from the provider without checking the refresh flag or the
     * connection.
     */
    public void updateStationList() {
        List<String> activeStationUuids = getActiveStationUuids(context);
        Log.d(LOG_TAG, "updateStationList: activeStationUuids = " + activeStationUuids);
        updateNodeStations(activeStationUuids);
    }

    // ConnectionCallbacks:

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Each successful connection starts a full refresh for the stored user key, which resets
        // both lists to the provider's contents.
        Log.w(LOG_TAG, "GoogleApiClient connected");
        refreshStationsAndDevicesAsync(PreferenceHelper.getUserDbKey(), context);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; the refreshed flags stay as they were, and the incremental methods check
        // isConnected() before acting.
        Log.w(LOG_TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; no retry is made here, so a later connect() call is needed to try again.
        Log.w(LOG_TAG, "GoogleApiClient connection failed, result = " + connectionResult);
    }
}
