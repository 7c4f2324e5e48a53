/*
 * Moves sensor data between a phone or tablet and a wearable through the Wearable Data Layer. URI
 * helpers build wear: addresses for the station and device lists and for single items, either
 * scoped to one node or, without an authority, covering every node. A WearSensorDatum is flattened
 * into a DataMap under the *_KEY names and read back with defaults. The query helpers block on
 * await() and pass the list URIs to getSensors, which merges the ID lists stored in matching data
 * items.
 */
package com.zalravex.blueairandroid.utilities;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalravex.blueairandroid.models.WearSensorDatum;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility functions for moving data between phone/tablet and wear
 */
public class WearDataUtils {
    // Data Item keys
    public static final String DEVICE_LIST_KEY = "devices";
    /**
     * Key of the station ID list inside a stations data item, read by getStations and
     * getNodeStations through getSensors.
     */
    public static final String STATION_LIST_KEY = "stations";

    /**
     * Field keys of one sensor datum; wearSensorDataToDataMap writes and dataMapToSensorData reads
     * these same names, so renaming one stops already synced items from being read.
     */
    public static final String SENSOR_UUID_KEY = "sensor_uuid_key";
    public static final String SENSOR_NAME_KEY = "sensor_name_key";
    public static final String VAL_KEY = "val_key";
    public static final String STATUS_KEY = "status_key";
    public static final String INDOOR_KEY = "indoor_key";

    public static final String LOG_TAG = WearDataUtils.class.getSimpleName();

    //Use the following function to construct uri or path
    @NonNull
    public static final String STATION_LIST_PATH = "/stations";

    @NonNull
    public static Uri getStationListUriForNode(@NonNull String nodeId) {
        // wear://<nodeId>/stations
        return new Uri.Builder().scheme("wear").authority(nodeId).path(STATION_LIST_PATH).build();
    }

    /**
     * With no authority, getDataItems matches this URI on any node, so results from several nodes
     * are merged.
     */
    @NonNull
    public static Uri getStationListUri() {
        // wear:/stations
        return new Uri.Builder().scheme("wear").path(STATION_LIST_PATH).build();
    }

    @NonNull
    public static final String STATION_PATH_PREFIX = "/station";

    @NonNull
    public static Uri getStationUriForNode(@NonNull String nodeId, @NonNull String stationId) {
        // wear://<nodeId>/station/<stationId>
        return new Uri.Builder().scheme("wear").authority(nodeId).path(STATION_PATH_PREFIX).appendPath(stationId).build();
    }

    /**
     * appendPath percent-encodes stationId while getStationPath concatenates it raw, so the two
     * agree only for IDs with no characters that need encoding.
     */
    @NonNull
    public static Uri getStationUri(@NonNull String stationId) {
        // wear:/station/<stationId>
        return new Uri.Builder().scheme("wear").path(STATION_PATH_PREFIX).appendPath(stationId).build();
    }

    /**
     * Example: "abc" gives "/station/abc".
     */
    @NonNull
    public static String getStationPath(@NonNull String stationKey) {
        // /station/<stationId>
        return STATION_PATH_PREFIX + "/" + stationKey;
    }

    //Use the following function to contruct uri or path
    @NonNull
    public static final String DEVICE_LIST_PATH = "/devices";

    @NonNull
    public static Uri getDeviceListUriForNode(@NonNull String nodeId) {
        // wear://<nodeId>/devices
        return new Uri.Builder().scheme("wear").authority(nodeId).path(DEVICE_LIST_PATH).build();
    }

    @NonNull
    public static Uri getDeviceListUri() {
        // wear:/devices
        return new Uri.Builder().scheme("wear").path(DEVICE_LIST_PATH).build();
    }

    @NonNull
    public static final String DEVICE_PATH_PREFIX = "/device";

    @NonNull
    public static Uri getDeviceUriForNode(@NonNull String nodeId, @NonNull String deviceId) {
        // wear://<nodeId>/device/<deviceId>
        return new Uri.Builder().scheme("wear").authority(nodeId).path(DEVICE_PATH_PREFIX).appendPath(deviceId).build();
    }

    @NonNull
    public static Uri getDeviceUri(@NonNull String deviceId) {
        // wear:/device/<deviceId>
        return new Uri.Builder().scheme("wear").path(DEVICE_PATH_PREFIX).appendPath(deviceId).build();
    }

    @NonNull
    public static String getDevicePath(@NonNull String deviceKey) {
        // /device/<deviceId>
        return DEVICE_PATH_PREFIX + "/" + deviceKey;
    }

    /**
     * Writes into the request's own DataMap and returns that same request for chaining; the caller
     * still has to turn it into a data request and send it.
     */
    @NonNull
    public static PutDataMapRequest wearSensorDataToDataMap(@NonNull PutDataMapRequest dataMapReq, @NonNull WearSensorDatum wearData) {

        com.google.android.gms.wearable.DataMap dm = dataMapReq.getDataMap();

        dm.putString(SENSOR_UUID_KEY, wearData.sensorUuid);
        dm.putString(SENSOR_NAME_KEY, wearData.sensorName);
        dm.putString(VAL_KEY, wearData.value);
        dm.putString(STATUS_KEY, wearData.status);
        dm.putBoolean(INDOOR_KEY, wearData.indoor);

        return dataMapReq;
    }

    /**
     * Missing keys fall back to "" for name, value and status and to false for indoor, but the
     * UUID has no default and comes back null.
     */
    @NonNull
    public static WearSensorDatum dataMapToSensorData(@NonNull com.google.android.gms.wearable.DataMap dm) {
        return new WearSensorDatum(dm.getString(SENSOR_UUID_KEY), dm.getString(SENSOR_NAME_KEY, ""), dm.getString(VAL_KEY, ""), dm.getString(STATUS_KEY, ""), dm.getBoolean(INDOOR_KEY, false));
    }

    // Utility functions to query node or local device information
    @Nullable
    public static String getLocalNodeId(@NonNull GoogleApiClient apiClient) {
        // await() blocks until the node API answers, so this and the other query helpers must not
        // run on the main thread; a failed status yields null.
        Log.d(LOG_TAG, "getLocalNodeId");
        NodeApi.GetLocalNodeResult localNode = Wearable.NodeApi.getLocalNode(apiClient).await();
        Log.d(LOG_TAG, "getLocalNode success = " + localNode.getStatus().isSuccess());
        return localNode.getStatus().isSuccess() ? localNode.getNode().getId() : null;
    }

    //Get IDs of all connected nodes
    @NonNull
    public static List<String> getConnectedNodes(@NonNull GoogleApiClient apiClient) {
        // Collects the ID of every connected node with no further filtering; a failed status gives
        // an empty list, not null.
        Log.d(LOG_TAG, "getNodes");
        List<String> wearNodesWithApp = new ArrayList<>();
        NodeApi.GetConnectedNodesResult connectedNodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
        Log.d(LOG_TAG, "getConnectedNodes: success = " + connectedNodes.getStatus().isSuccess());
        if (connectedNodes.getStatus().isSuccess()) {
            for (Node node : connectedNodes.getNodes()) {
                Log.d(LOG_TAG, "getConnectedNodes: name = " + node.getDisplayName() + ", id = " + node.getId());
                wearNodesWithApp.add(node.getId());
            }
        }
        return wearNodesWithApp;
    }

    /**
     * Merges the string lists under listKey from every data item matching sensorsUri, dropping
     * repeats but keeping first-seen order: items holding [a, b] and [b, c] give [a, b, c]. Items
     * without the key, or with an empty list, add nothing, and a failed query returns an empty
     * list.
     */
    @NonNull
    public static List<String> getSensors(@NonNull GoogleApiClient apiClient, @NonNull Uri sensorsUri, @NonNull String listKey) {
        Log.d(LOG_TAG, "getSensors: sensorsUri = " + sensorsUri);
        DataItemBuffer dataItems = Wearable.DataApi.getDataItems(apiClient, sensorsUri).await();
        Log.d(LOG_TAG, "getSensors: success = " + dataItems.getStatus().isSuccess() + ", dataItems = " + dataItems);
        Set<String> sensorSet = new HashSet<>();
        List<String> sensorUuids = new ArrayList<>();
        if (dataItems.getStatus().isSuccess()) {
            int i = 0;
            for (DataItem item : dataItems) {
                Log.d(LOG_TAG, "getSensors: item " + i + "'s uri = " + item.getUri() + ", data = " + item.getData());
                DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                List<String> sensorList = dataMapItem.getDataMap().getStringArrayList(listKey);
                if (sensorList != null && sensorList.size() > 0) {
                    for (String sensor : sensorList) {
                        // HashSet.add returns false for an ID already seen, so the result holds
                        // each ID once.
                        if (sensorSet.add(sensor))
                            sensorUuids.add(sensor);
                    }
                }
                // The counter only numbers items in the log line.
                i++;
            }
        }
        // The buffer is released on both the success and the failure path, since a DataItemBuffer
        // holds its resources until released.
        dataItems.release();
        Log.d(LOG_TAG, "getSensors: sensorUuids " + sensorUuids);
        return sensorUuids;
    }

    /**
     * Queries whatever URI it is given: getStationListUri reads every node's lists, while
     * getStationListUriForNode reads just one node's.
     */
    @NonNull
    public static List<String> getStations(@NonNull GoogleApiClient apiClient, @NonNull Uri stationsUri) {
        Log.d(LOG_TAG, "getStations: stationsUri = " + stationsUri);
        return getSensors(apiClient, stationsUri, STATION_LIST_KEY);
    }

    @NonNull
    public static List<String> getNodeStations(@NonNull GoogleApiClient apiClient, @NonNull String nodeId) {
        Log.d(LOG_TAG, "getNodeStations");
        Uri stationsUri = getStationListUriForNode(nodeId);
        Log.d(LOG_TAG, "getNodeStations: queryUri = " + stationsUri);
        return getSensors(apiClient, stationsUri, STATION_LIST_KEY);
    }

    @NonNull
    public static List<String> getDevices(@NonNull GoogleApiClient apiClient, @NonNull Uri devicesUri) {
        Log.d(LOG_TAG, "getDevices: devicesUri = " + devicesUri);
        return getSensors(apiClient, devicesUri, DEVICE_LIST_KEY);
    }

    /**
     * Goes through getDevices, while getNodeStations calls getSensors directly; both end in the
     * same getSensors query.
     */
    @NonNull
    public static List<String> getNodeDevices(@NonNull GoogleApiClient apiClient, @NonNull String nodeId) {
        Log.d(LOG_TAG, "getNodeDevices");
        Uri devicesUri = getDeviceListUriForNode(nodeId);
        Log.d(LOG_TAG, "getNodeDevices: queryUri = " + devicesUri);
        return getDevices(apiClient, devicesUri);
    }
}
