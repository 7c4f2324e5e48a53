// Stand-in for Play services GCM topic subscriptions (not served): records each token's topics in memory.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();
    public final Map<String, Set<String>> subscriptions = new HashMap<>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * No network call or topic-name check, unlike the library, which does both.
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) {
        if (!subscriptions.containsKey(registrationToken)) subscriptions.put(registrationToken, new LinkedHashSet<String>());
        subscriptions.get(registrationToken).add(topic);
        Log.i("GcmPubSub", registrationToken + " subscribed to " + topic);
    }
}
