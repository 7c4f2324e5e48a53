package com.zalravex.blueairandroid.helpers;

/**
 * Whether one of the app's activities is in the foreground, as told by their onResume and onPause.
 */
public class ApplicationVisible {
    private static volatile boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
