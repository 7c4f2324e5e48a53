// Stand-in for Play services Wearable's PutDataRequest (not served without AndroidX): a path, its
// bytes and the urgent flag.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final byte[] data;
    boolean urgent;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }
}
