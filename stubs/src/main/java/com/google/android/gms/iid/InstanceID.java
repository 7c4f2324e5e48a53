// Stand-in for Play services InstanceID (not served): makes a random token once per sender and
// scope and keeps it in memory.
package com.google.android.gms.iid;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();
    private final Map<String, String> tokens = new HashMap<>();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope, android.os.Bundle extras) {
        String key = authorizedEntity + "/" + scope;
        if (!tokens.containsKey(key)) tokens.put(key, UUID.randomUUID().toString().replace("-", ""));
        return tokens.get(key);
    }
}
