// Stand-in for Firebase Analytics (not served without AndroidX): keeps events, user id, user
// properties and the current screen in memory while collection is enabled, and logs them.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public final List<String> events = new ArrayList<>();
    public final List<Bundle> eventParams = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();
    public String userId;
    public String currentScreen;
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!enabled) return;
        events.add(name);
        eventParams.add(params);
        Log.i(TAG, "event " + name + " " + params);
    }

    public synchronized void setUserId(String id) {
        if (enabled) userId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (!enabled) return;
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
    }

    /**
     * The screenClassOverride argument is ignored here; Firebase records it as the screen class in
     * place of the activity's class name.
     */
    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (!enabled) return;
        currentScreen = screenName;
        Log.i(TAG, "screen " + screenName + " in " + activity.getClass().getSimpleName());
    }

    public static class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
    }
}
