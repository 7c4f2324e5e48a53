// Stand-in for Play services Wearable's DataApi (not served without AndroidX): keeps the data items
// put on the local node in memory; a uri without a node matches its path on every node.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataApi {
    private final Map<Uri, DataItem> items = new LinkedHashMap<>();

    public synchronized PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Status status = Wearable.status(client);
        if (status.isSuccess()) {
            Uri uri = new Uri.Builder().scheme("wear").authority(NodeApi.LOCAL.getId()).path(request.path).build();
            // The urgent flag is ignored and the item reaches no other node, unlike the library,
            // which syncs it.
            items.put(uri, new DataItem(uri, request.data));
        }
        return PendingResults.immediatePendingResult(new DataItemResult(status));
    }

    public synchronized PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
        Status status = Wearable.status(client);
        List<DataItem> found = new ArrayList<>();
        for (DataItem item : items.values()) {
            if (status.isSuccess() && matches(item.getUri(), uri)) found.add(item);
        }
        return PendingResults.immediatePendingResult(new DataItemBuffer(status, found));
    }

    public synchronized PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        Status status = Wearable.status(client);
        for (Iterator<Uri> it = items.keySet().iterator(); status.isSuccess() && it.hasNext(); ) {
            if (matches(it.next(), uri)) it.remove();
        }
        return PendingResults.immediatePendingResult(new DeleteDataItemsResult(status));
    }

    private static boolean matches(Uri itemUri, Uri query) {
        return itemUri.getPath().equals(query.getPath())
                && (query.getAuthority() == null || query.getAuthority().equals(itemUri.getAuthority()));
    }

    /**
     * Holds only the status; the library's result also gives the stored item through
     * getDataItem().
     */
    public static class DataItemResult implements Result {
        private final Status status;

        DataItemResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    /**
     * The library's delete result also reports getNumDeleted(); this one carries only the status.
     */
    public static class DeleteDataItemsResult extends DataItemResult {
        DeleteDataItemsResult(Status status) {
            super(status);
        }
    }
}
