// Stand-in for Crashlytics (not served): keeps log lines, caught exceptions and user keys in memory
// (dropped while its core is disabled) and writes them to the Android log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    /**
     * Nothing here is uploaded, unlike Crashlytics, which sends logs, keys and non-fatal
     * exceptions with its reports.
     */
    public static final List<String> LOG = new ArrayList<>();
    public static final List<Throwable> EXCEPTIONS = new ArrayList<>();
    public static final Map<String, String> KEYS = new HashMap<>();
    private static boolean disabled;

    private Crashlytics(CrashlyticsCore core) {
        disabled = core != null && core.disabled;
    }

    public static synchronized void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
        if (!disabled) LOG.add(tag + ": " + msg);
    }

    public static synchronized void log(String msg) {
        if (!disabled) LOG.add(msg);
    }

    public static synchronized void logException(Throwable t) {
        Log.w("Crashlytics", "non-fatal", t);
        if (!disabled) EXCEPTIONS.add(t);
    }

    public static synchronized void setString(String key, String value) {
        KEYS.put(key, value);
    }

    public static void setUserIdentifier(String id) {
        setString("user_id", id);
    }

    public static void setUserEmail(String email) {
        setString("user_email", email);
    }

    public static void setUserName(String name) {
        setString("user_name", name);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
