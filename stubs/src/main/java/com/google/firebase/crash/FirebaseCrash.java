// Stand-in for Firebase Crash Reporting (not served): keeps the logged messages in memory and logs them.
package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrash {
    public static final List<String> LOG = new ArrayList<>();

    public static synchronized void log(String message) {
        LOG.add(message);
        Log.i("FirebaseCrash", String.valueOf(message));
    }
}
