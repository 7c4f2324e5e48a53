// Stand-in for Play services Wearable's DataItemBuffer (not served without AndroidX): the found items
// and the query status; release() empties it.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Result, Iterable<DataItem> {
    private final Status status;
    private final List<DataItem> items;

    DataItemBuffer(Status status, List<DataItem> items) {
        this.status = status;
        this.items = new ArrayList<>(items);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    public void release() {
        items.clear();
    }

    @Override
    public String toString() {
        return "DataItemBuffer(" + items.size() + ")";
    }
}
