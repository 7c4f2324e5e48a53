package com.zalravex.blueairandroid;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sets up the analytics trackers before AnalyticsService chooses the allowed platforms: Firebase
 * starts with collection off, and AnalyticsService turns it on only when the app configuration
 * allows Firebase.
 */
public class AnalyticsTrackers {

    public static void initialize(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
    }
}
